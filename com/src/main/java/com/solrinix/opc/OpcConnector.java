/*
 * Talks to a separate OPC bridge: requests go over one line-based TCP connection, and value
 * changes arrive as UDP datagrams on a per-instance receive port. connect() opens both sockets and
 * starts a daemon thread running receive(). It then sends CONNECT and one ADD per active group,
 * and feeds the returned values into each group's update(). request() holds the lock that guards
 * socket, in and out, so only one request is outstanding at a time. The groups map has its own
 * monitor and is copied before iteration.
 */
package com.solrinix.opc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * OPC桥的客户端. 协议(UTF-8文本, 字段以制表符分隔):
 * <ul>
 * <li>请求: 与hostRequest:portRequest的TCP连接上每行一个请求, 桥以一行应答, "OK[\t值...]"或"ERR\t原因".
 * <li>"CONNECT\t接收端口\tprotocol": 此后桥把变量变化推送到本机的该UDP端口; protocol为配置的&lt;fieldBusSystem protocol&gt;, 交给桥.
 * <li>"ADD\t组名\t刷新周期\ttopic\t变量ID...": 登记组的活动变量, 应答"OK\t值..."为各变量的当前值.
 * <li>"WRITE\t变量ID\t值[\t变量ID\t值...]": 写入变量.
 * <li>推送: 发往接收端口的UDP报文, 每行"变量ID\t值", 为值已改变的变量.
 * </ul>
 * 每个接收端口一个实例; 接收端口在连接期间打开.
 */
public class OpcConnector {
	/** getInstance()的接收端口 */
	public static final int DEFAULT_PORT_RECEIVE = 4841;
	/**
	 * One connector per receive port, created on first request by getInstance.
	 */
	private static final Map<Integer, OpcConnector> instances = new HashMap<Integer, OpcConnector>();

	private final int portReceive;
	private DatagramSocket receiver;
	/**
	 * Keyed by group name; insertion order decides the order of ADD requests.
	 */
	private final Map<String, ItemGroup> groups = new LinkedHashMap<String, ItemGroup>();
	/**
	 * Guards socket, in, out and receiver; request() and disconnect() re-enter it from connect().
	 */
	private final Object lock = new Object();
	private InetAddress hostRequest = InetAddress.getLoopbackAddress();
	private int portRequest = 4840;
	private String protocol;
	private Socket socket;
	private BufferedReader in;
	private Writer out;

	public static OpcConnector getInstance() {
		return getInstance(DEFAULT_PORT_RECEIVE);
	}

	public static synchronized OpcConnector getInstance(int portReceive) {
		OpcConnector c = instances.get(portReceive);
		if (c == null)
			instances.put(portReceive, c = new OpcConnector(portReceive));
		return c;
	}

	private OpcConnector(int portReceive) {
		this.portReceive = portReceive;
	}

	public void setHostRequest(InetAddress host) {
		this.hostRequest = host;
	}

	public void setPortRequest(int port) {
		this.portRequest = port;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void addGroup(ItemGroup g) throws DuplicatedException {
		synchronized (groups) {
			if (groups.containsKey(g.getName()))
				throw new DuplicatedException("ItemGroup " + g.getName());
			groups.put(g.getName(), g);
		}
		// Groups added while connected are sent to the bridge only by the next connect().
		g.connector = this;
	}

	public ItemGroup getGroup(String name) {
		synchronized (groups) {
			return groups.get(name);
		}
	}

	private List<ItemGroup> groups() {
		synchronized (groups) {
			// A copy, so callers iterate without holding the groups lock.
			return new ArrayList<ItemGroup>(groups.values());
		}
	}

	public boolean isConnected() {
		synchronized (lock) {
			return socket != null;
		}
	}

	/** 连接桥, 登记各活动组, 并取得变量的当前值 */
	public void connect() throws IOException {
		Map<ItemGroup, Map<String, Integer>> initial = new LinkedHashMap<ItemGroup, Map<String, Integer>>();
		synchronized (lock) {
			if (socket != null)
				return;
			// The UDP port is bound first; if the TCP connect then fails, it is closed so a later
			// attempt can bind it again.
			final DatagramSocket r = new DatagramSocket(portReceive);
			try {
				socket = new Socket(hostRequest, portRequest);
			} catch (IOException ex) {
				r.close();
				throw ex;
			}
			receiver = r;
			// The daemon thread does not keep the JVM alive; it ends when disconnect() closes the
			// socket.
			Thread t = new Thread("OpcConnector:" + r.getLocalPort()) {
				@Override
				public void run() {
					receive(r);
				}
			};
			t.setDaemon(true);
			t.start();
			// Reading an answer times out after 10 s; the timeout is an IOException, so request()
			// disconnects.
			socket.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			request("CONNECT\t" + receiver.getLocalPort() + "\t" + (protocol == null ? "" : protocol));
			for (ItemGroup g : groups()) {
				if (!g.isActive())
					continue;
				List<String> line = g.subscription();
				String[] answer = request("ADD\t" + String.join("\t", line));
				Map<String, Integer> values = new HashMap<String, Integer>();
				// The subscription is name, rate, topic, IDs, and the answer is OK followed by
				// values, so ID i maps to field i-2. For [g, 500, "", A, B] and the answer
				// OK<tab>5<tab>7, A gets 5 and B gets 7.
				for (int i = 3; i < line.size(); i++)
					values.put(line.get(i), Integer.valueOf(answer[i - 2]));
				initial.put(g, values);
			}
		}
		// Applied after the lock is released, so listener callbacks do not run while it is held.
		for (Map.Entry<ItemGroup, Map<String, Integer>> e : initial.entrySet())
			e.getKey().update(e.getValue());
	}

	public void disconnect() throws IOException {
		synchronized (lock) {
			if (socket != null) {
				// socket is cleared first, so isConnected() turns false and later requests fail at
				// once; closing receiver ends the receive loop.
				Socket s = socket;
				socket = null;
				receiver.close();
				s.close();
			}
		}
	}

	void write(String[] ids, int[] values) throws IOException {
		StringBuilder line = new StringBuilder("WRITE");
		for (int k = 0; k < ids.length; k++)
			line.append('\t').append(ids[k]).append('\t').append(values[k]);
		request(line.toString());
	}

	/** 发送一行请求, 返回应答的各字段; 连接失败时断开 */
	private String[] request(String line) throws IOException {
		synchronized (lock) {
			if (socket == null)
				throw new IOException("OpcConnector not connected");
			String answer;
			try {
				out.write(line + "\n");
				out.flush();
				answer = in.readLine();
				if (answer == null)
					throw new IOException("OPC bridge closed the connection");
			} catch (IOException ex) {
				disconnect();
				throw ex;
			}
			// The limit -1 keeps trailing empty fields, so every value keeps its position.
			String[] fields = answer.split("\t", -1);
			// An ERR answer throws with the full answer as message and leaves the connection open;
			// only I/O errors and end of stream disconnect.
			if (!"OK".equals(fields[0]))
				throw new IOException("OPC bridge: " + answer);
			return fields;
		}
	}

	private void receive(DatagramSocket r) {
		// Sized for the largest UDP payload, so a datagram is not truncated.
		byte[] buffer = new byte[65536];
		while (!r.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				r.receive(p);
				Map<String, Integer> values = new HashMap<String, Integer>();
				// Lines without a tab, or starting with one, are skipped; trim() removes trailing
				// whitespace such as a CR.
				for (String line : new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\n")) {
					int tab = line.indexOf('\t');
					if (tab > 0)
						values.put(line.substring(0, tab), Integer.valueOf(line.substring(tab + 1).trim()));
				}
				// Every active group gets the whole map and picks only the IDs of its own items.
				for (ItemGroup g : groups()) {
					if (g.isActive())
						g.update(values);
				}
			} catch (Exception ex) {
				// A malformed number aborts the whole datagram before any group is updated.
				// Exceptions after close come from shutdown and are not printed.
				if (!r.isClosed())
					ex.printStackTrace();
			}
		}
	}
}
