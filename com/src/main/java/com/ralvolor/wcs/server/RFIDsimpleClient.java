/*
 * Sends one text message to an RFID reader over a new TCP socket and returns the reply.
 * connectServer connects, writes mes, waits one second, makes one read into a 1024-byte buffer and
 * decodes the whole buffer as GB2312, then closes everything in finally. The socket and streams
 * are held in static fields that all calls share. On a connect or IO error the stack trace is
 * printed and null is returned.
 */
package com.ralvolor.wcs.server;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 通过Socket连接RFID读写器，读取电子标签相关信息
 * 
 */
public class RFIDsimpleClient extends Thread {
	static Socket s = null;
	static InputStream is = null;
	static OutputStream os = null;
	static BufferedWriter bw = null;

	public static String connectServer(String ip, int port, String mes) throws IOException {
		String back = null;
		try {
			s = new Socket(ip, port); // 连接网络中的服务器，对方地址+端口号
			is = s.getInputStream();// 获得socket中的输入流
			os = s.getOutputStream();// 向socket中写入流
			bw = new BufferedWriter(new OutputStreamWriter(os));// 装饰一下，用BufferedWriter
			// 向服务器发送信息
			bw.write(mes);// 向服务器发送
			bw.flush();// 刷新缓冲区
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} // 让线程休息一会
			byte[] buf = new byte[1024];// 读取服务器返回的数据，设置缓冲区阈值
			// A single read call; the unfilled bytes of the buffer are decoded too, as NUL
			// characters.
			is.read(buf);
			back = new String(buf, "gb2312");
			System.out.println("服务器：" + back);// 输出
		} catch (UnknownHostException e) { // 未找到host
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// 关闭所有资源
			if (s != null)
				s.close();
			if (is != null)
				is.close();
			if (os != null)
				os.close();
			if (bw != null)
				bw.close();
		}
		return back;
	}

	/**
	 * Needs a prior connectServer call, since the fields start as null.
	 */
	public static void close() throws IOException {
		s.close();
		is.close();
		os.close();
		bw.close();
	}

	public static void main(String[] args) throws Exception {
		String ip = "127.0.0.1";
		int port = 60000;
		String mes = "2";
		connectServer(ip, port, mes);
	

	}
}
