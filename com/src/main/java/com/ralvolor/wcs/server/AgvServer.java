/*
 * Listens on a fixed port and gives each accepted connection its own thread. That thread reads
 * UTF-8 text up to a line containing "eof" or the end of the stream, prints it, writes one
 * greeting naming the client's port and closes the connection. connected blocks in its accept loop
 * until accept throws, for example after closed shuts the server socket from another thread.
 */
package com.ralvolor.wcs.server;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;

public class AgvServer {
	public static int PORT = 60001;

	public ServerSocket sock = null;

	public void connected() throws IOException {
		// A port that can't be bound, e.g. one in use, throws to the caller.
		sock = new ServerSocket(PORT);
		try {
			while (true) {
				Socket client = sock.accept();
				new HandlerThread(client);
			}
		} catch (Exception e) {
		}
	}

	public void closed() {
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private class HandlerThread implements Runnable {
		private Socket sc;

		/**
		 * The constructor starts the thread itself, so creating a HandlerThread is enough to serve
		 * the client.
		 */
		public HandlerThread(Socket client) {
			sc = client;
			new Thread(this).start();
		}

		public void run() {
			try {

				BufferedReader br = null;
				br = new BufferedReader(new InputStreamReader(
						sc.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String temp;
				int index;
				// 读取到"eof"标记或流结束为止
				while ((temp = br.readLine()) != null) {
					// Text from "eof" on is dropped; e.g. the line "abceofxyz" adds only "abc" and
					// stops reading.
					if ((index = temp.indexOf("eof")) == -1) {
						sb.append(temp);
					} else {
						sb.append(temp.substring(0, index));
						break;
					}
				}
				System.out.println("Form Cliect[port:" + sc.getPort()
						+ "] 消息内容:" + sb.toString());

				Writer writer = new OutputStreamWriter(sc.getOutputStream(),
						"UTF-8");
				writer.write(String.format("Hi,%d.天朗气清，惠风和畅！",
						sc.getPort()));
				writer.flush();
				writer.close();
				System.out.println("To Cliect[port:" + sc.getPort()
						+ "] 回复客户端的消息发送成功");

				br.close();
				sc.close();

			} catch (EOFException e) {
				System.out.println("服务器EOFException异常");
			} catch (IOException e) {
				System.out.println("服务器EOFException异常");
			} finally {
				if (sc != null) {
					try {
						sc.close();
					} catch (Exception e1) {
						sc = null;
					}
				}
			}
		}
	}
}
