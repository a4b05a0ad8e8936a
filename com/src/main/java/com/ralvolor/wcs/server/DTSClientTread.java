/*
 * Keeps a background connection to a DTS server and reads its byte stream. It cuts out
 * 10-character messages that start with a prefix, turns each into a compact cell code and submits
 * it with RemoteAccesser.commitRequest. The constructor starts the thread. run loops forever:
 * while no socket is set it calls getMessage, which connects and reads until the stream ends. Once
 * getMessage returns, its closed socket fails the urgent-data probe and is cleared, so the next
 * pass reconnects.
 */
package com.ralvolor.wcs.server;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Time;

/**
 * 连接DTS获取货位和箱号的对应关系
 */
class DTSClientTread extends Thread {

	private Socket socket;
	private String host; // 服务端ip
	private int port; // 服务端端口

	private String pre;
	
	private final int connectTimeout = 10 * 1000;
	
	private static DTSClientTread client = null;
	
	/**
	 * Only the first call's host, port and prefix are used; later calls return that same instance
	 * whatever they pass.
	 */
	public static DTSClientTread getInstance(String host,int port,String pre) {
		if(client == null) {
			client = new DTSClientTread(host, port, pre);
		}
		return client;
	}

	public DTSClientTread(String host, int port,String pre) {
		setHost(host);
		setPort(port);
		setPre(pre);
		start();
	}

	public void run() {

		debug("run()", "client  socket " + socket);
		while (true) {
			try {
				if (socket == null) {
					getMessage(getHost(), getPort());
				} else {
					try {
						// 发送紧急数据检测连接是否断开
						socket.sendUrgentData(0xFF);
					} catch (Exception e) {
						socket.close();
						socket = null;
						debug("run", "socket检测是否断开产生异常，关闭对象 异常：" + e);
					}
				}
			} catch (Exception e) {
				// Any exception that escapes a pass makes run wait connectTimeout, 10 seconds,
				// before the next pass.
				try {
					Thread.sleep(connectTimeout);
				} catch (InterruptedException e1) {
					debug("run", "socket 异常：" + e1);
					break;
				}
			}
		}

	}

	public void getMessage(String host, int port) {
		try {
			socket = connect(host, port);
			InputStream inputStream = socket.getInputStream();
			String returnMsg;
			int length = 0;
			byte[] bytes = new byte[1024];
			String rest = "";
			// Each chunk of up to 1024 bytes is decoded with the default charset and added to what
			// is left of the chunks before. Every message, the 10 characters from a prefix on, is
			// parsed on its own; a message split across chunks waits for its rest.
			while ((length = inputStream.read(bytes)) != -1) {
				debug("getMessage", new String(bytes, 0, length));
				rest += new String(bytes, 0, length);
				int at;
				// With prefix "A" and rest "xxA-01-02-03A-0", the message "A-01-02-03" is parsed
				// and the loop then stops at "A-0", which is shorter than 10 characters.
				while ((at = rest.indexOf(pre)) >= 0 && rest.length() - at >= 10) {
					returnMsg = getKwbh(
							rest.substring(at, at + 10));
					rest = rest.substring(at + 10);
					// 把接收的数据解析成向CMS服务器备注货位箱号的格式后提交
					if (returnMsg != null) {
						 ObjectFromServlet ofs =
						 RemoteAccesser.commitRequest(5,
						 813,
						 returnMsg);
						
						 // A rejected submission is only logged and is not sent again.
						 if (!ofs.isSuccess())
							 debug("getMessage", "提交失败：" + returnMsg + " " + ofs.getReturnedValue());
					} 
				}
				// Text before the last prefix found is dropped; if no prefix is left, all buffered
				// text is discarded.
				rest = at < 0 ? "" : rest.substring(at);
			}
			debug("getMessage", "closing the server socket!");
		} catch (IOException e) {
			debug("getMessage", "socket getMessage 异常：" + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				debug("getMessage", "socket  socket.close() 异常：" + e);
			}
		}

	}

	/**
	 * If connecting fails, this returns whatever the socket field already holds, which is null
	 * when run calls it.
	 */
	public Socket connect(String host, int port) {
		try {
			// 根据主机名获取主机
			InetAddress addr = InetAddress.getByName(host);
			socket = new Socket(addr, port);
			debug("connect", "SOCKET 连接成功！ ");
		} catch (IOException e) {
			debug("connect", "SOCKET 连接失败：" + e);
		}
		return socket;

	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPre() {
		return pre;
	}

	public void setPre(String pre) {
		this.pre = pre;
	}

	/**
	 * 把字符串解析成向CMS服务器备注货位箱号的格式
	 * 
	 * @param dtsAddr   DTS传过来的数据，首位须与前缀一致，后接以分隔符隔开的三段两位编号
	 * @return 前缀加三段编号拼接的字符串，不符合格式时返回null
	 */
	public String getKwbh(String dtsAddr) {
		if(dtsAddr == null || dtsAddr.length() < 10) {
			return null;
		} if(!pre.equals(dtsAddr.substring(0, 1))) {
			return null;
		}
		// Characters 1, 4 and 7 are skipped as separators; e.g. with prefix "A", "A-01-02-03"
		// gives "A010203".
		return pre + dtsAddr.substring(2, 4) + dtsAddr.substring(5, 7) + dtsAddr.substring(8, 10);
	}

	@SuppressWarnings({ "unused", "deprecation" })
	private void debug(String method, String msg) {
		System.out.println(new Time(System.currentTimeMillis()) + "\t"
				+ DTSClientTread.class.getSimpleName() + "\t" + method
				+ "\t" + msg);
	}

}
