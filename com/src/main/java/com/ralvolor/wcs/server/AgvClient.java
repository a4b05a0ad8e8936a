/*
 * Opens a TCP connection to a fixed local port, writes a fixed command string and prints the one
 * line the server sends back; connect must run before send, which uses the socket connect sets.
 */
package com.ralvolor.wcs.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class AgvClient {
	public final static String IP = "127.0.0.1";
	public final static int PORT = 60000;

	Socket socket = null;
	String inst = "";

	/*
	 * 连接服务器
	 */
	public void connect() throws IOException {
		// If connecting fails, the exception goes to the caller, who then has nothing to send on.
		socket = new Socket(IP, PORT);
	}

	public void send(String ss) {
		DataOutputStream out = null;
		DataInputStream in = null;

		String s = "sssssssssss";// 指令
		try {
			/* 向服务器写数据,必须先写入后读出,否则读不出来 */
			out = new DataOutputStream(socket.getOutputStream());
			out.writeBytes(s);

			/* 读取服务器返回的数据 */
			in = new DataInputStream(socket.getInputStream());
			System.out.println("客户端接收到:" + in.readLine());
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The socket is closed whether or not the exchange worked, so each send needs a fresh
			// connect before it.
			if (socket != null)
				try {
					socket.close();
				} catch (IOException e1) {
				}
		}

	}

	public void closed() {
		if (socket != null)
			try {
				socket.close();
			} catch (IOException e1) {
			}
	}

}
