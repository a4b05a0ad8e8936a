/*
 * Forwards every byte written to a TCP socket opened in the constructor, so a PrintStream can be
 * built on it; flush passes through, and close closes the socket. The two static fields just hold
 * the streams in use before redirection.
 */
package com.ralvolor.mcs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

/**
 * 把输出发送到远程TCP监听端口，用于把System.out/err重定向到客户端。
 */
public class TCPOutputStream extends OutputStream {
	/**重定向之前的System.out和System.err*/
	public static PrintStream initialSystemOut, initialSystemErr;

	private final Socket socket;
	private final OutputStream out;

	public TCPOutputStream(String host, int port) throws IOException {
		socket=new Socket(host,port);
		out=socket.getOutputStream();
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b,off,len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		socket.close();
	}
}
