// Stands in for the OPC bridge, the gateway between the WCS's OpcConnector (com.solrinix.opc) and
// the PLCs' OPC server. It speaks OpcConnector's protocol (described at the top of OpcConnector):
// keeps every item's value (0 until set), answers CONNECT, ADD (with the current values) and WRITE,
// and pushes each change, from a write or typed on its console as a PLC signal would change
// ("DB200,B10=3", several separated by spaces), to the receive port of every connected connector.
// Start (README): mvn -q -pl stubs exec:java -Dexec.mainClass=com.ralvolor.stubs.OpcBridgeStandIn
// argument (-Dexec.args): the request port, default 4840.
package com.ralvolor.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OpcBridgeStandIn {
	private final ServerSocket server;
	private final DatagramSocket pusher = new DatagramSocket();
	private final Map<String, Integer> values = new ConcurrentHashMap<>();
	private final Set<InetSocketAddress> receivers = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException, InterruptedException {
		OpcBridgeStandIn bridge = new OpcBridgeStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 4840);
		System.out.println("OPC bridge stand-in on 127.0.0.1:" + bridge.getPort() + "; type item=value to change an item");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = console.readLine()) != null;) {
			Map<String, Integer> changes = new LinkedHashMap<>();
			try {
				for (String one : line.trim().split("\\s+")) {
					int eq = one.indexOf('=');
					if (eq > 0)
						changes.put(one.substring(0, eq), Integer.valueOf(one.substring(eq + 1)));
				}
				bridge.set(changes);
			} catch (NumberFormatException ex) {
				System.out.println("not item=value: " + line);
			}
		}
		// without a console (stdin closed) it serves on until stopped
		new java.util.concurrent.CountDownLatch(1).await();
	}

	/** Listens on 127.0.0.1:port (0 picks a free port). */
	public OpcBridgeStandIn(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "OPC bridge");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int get(String id) {
		return values.getOrDefault(id, 0);
	}

	/** Applies the values and pushes those that changed. */
	public synchronized void set(Map<String, Integer> changes) {
		StringBuilder changed = new StringBuilder();
		changes.forEach((id, v) -> {
			if (v != get(id)) {
				values.put(id, v);
				changed.append(id).append('\t').append(v).append('\n');
			}
		});
		if (changed.length() == 0)
			return;
		byte[] b = changed.toString().getBytes(StandardCharsets.UTF_8);
		for (InetSocketAddress r : receivers) {
			try {
				pusher.send(new DatagramPacket(b, b.length, r));
			} catch (IOException ex) {
				System.out.println("push to " + r + ": " + ex);
			}
		}
		System.out.print("changed:\n" + changed);
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				new Thread(() -> serve(s), "OPC bridge " + s.getRemoteSocketAddress()).start();
			} catch (IOException ex) {
				if (!server.isClosed())
					System.out.println("accept: " + ex);
			}
		}
	}

	private void serve(Socket s) {
		InetSocketAddress receiver = null;
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
			for (String line; (line = in.readLine()) != null;) {
				String[] f = line.split("\t", -1);
				StringBuilder answer = new StringBuilder("OK");
				try {
					switch (f[0]) {
						case "CONNECT":
							receiver = new InetSocketAddress(s.getInetAddress(), Integer.parseInt(f[1]));
							receivers.add(receiver);
							System.out.println("connector " + receiver + ", protocol " + f[2]);
							break;
						case "ADD":
							for (int i = 4; i < f.length; i++)
								answer.append('\t').append(get(f[i]));
							System.out.println("group " + f[1] + " (updateRate " + f[2] + ", topic " + f[3] + "): " + (f.length - 4) + " items");
							break;
						case "WRITE":
							Map<String, Integer> changes = new LinkedHashMap<>();
							for (int i = 1; i + 1 < f.length; i += 2)
								changes.put(f[i], Integer.valueOf(f[i + 1]));
							System.out.println("write " + changes);
							set(changes);
							break;
						default:
							answer = new StringBuilder("ERR\tunknown request " + f[0]);
					}
				} catch (RuntimeException ex) {
					answer = new StringBuilder("ERR\t" + ex);
				}
				out.println(answer);
			}
		} catch (IOException ex) {
			System.out.println("connection: " + ex);
		} finally {
			if (receiver != null)
				receivers.remove(receiver);
		}
	}
}
