// Stands in for the AGV dispatch server that SocketClientOne (single-station AGVs) and
// SocketClient (double-station AGVs) connect to, speaking their 0x87CD frames. It ignores the
// 0x01 heartbeats, takes job (0x71), action/ack (0x6D) and delete (0x6E) frames, and runs each job
// as AGV car `car`: 28-byte 0x0073 status frames for phase 1 (taken, busy), the station hand-shakes
// (at the start address: 4 and 6 for an unload request; at the goto address: 8 at rfidGate when
// set, 80 at door when set, 14 and 16 for a load request, else 13 and 15, 81 at door), then 26
// (done). Each phase waits for the WCS's ack (0x6D with that phase and index); an ack with retval
// 2, no ack within ACK_WAIT ms or a delete ends the job with phase 48 (error) or, for a delete, 26.
// It reports the car's state (phase 113, idle) on each connect and after each job. As the duplex
// server (SocketClient's link, car 2) it answers nothing: another system gives it its jobs, here
// duplex(ikey), whose phases 1, 13, 15 (no station: address 0) and 26 it reports on the link opened last.
package com.ralvolor.stubs;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgvServerStandIn extends Thread {
	static final long ACK_WAIT = 300000;
	final ServerSocket server;
	final int car;
	/** agv address of an RFID gate that load jobs pass (phase 8), 0 for none */
	public volatile int rfidGate;
	/** agv address of a door (or height frame) that jobs pass: phases 80 and 81 around the goto station, 0 for none */
	public volatile int door;
	private int nextIndex = 1;
	/** index → last ack {phase, retval}; -1 phase = deleted */
	private final Map<Integer, int[]> acks = new ConcurrentHashMap<>();
	/** the WCS's connection opened last */
	private volatile DataOutputStream link;

	public AgvServerStandIn(int port, int car) throws IOException {
		super("AGV server stand-in");
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		this.car = car;
		setDaemon(true);
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				System.out.println("AGV server: connection from " + s.getRemoteSocketAddress());
				new Thread(() -> serve(s), "AGV server " + s.getPort()).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try (s; InputStream in = s.getInputStream()) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			link = out;
			send(out, 0, 113, car, 0); // phase 113: address = car, ikey = state
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) > 0) {
				for (int i = 0; i < n;) {
					if ((b[i] & 0xff) != 0x87 || i + 12 > n) { // heartbeat 0x01 or a stray byte
						i++;
						continue;
					}
					int type = b[i + 9] & 0xff;
					int len = type == 0x71 ? 26 : type == 0x6E ? 14 : n - i >= 20 && b[i + 18] == 0 ? 20 : 18;
					if (i + len > n)
						break;
					int f12 = u16(b, i + 12);
					if (type == 0x71) {
						int ikey = u16(b, i + 16), jobType = u16(b, i + 20), from = u16(b, i + 22), to = u16(b, i + 24);
						int index;
						synchronized (this) {
							index = nextIndex++;
						}
						System.out.println("AGV server: job ikey " + ikey + " type " + jobType + " from " + from + " to " + to + " → index " + index);
						new Thread(() -> runJob(out, index, ikey, jobType, from, to), "AGV job " + index).start();
					} else if (type == 0x6D) {
						int retval = len == 20 ? u16(b, i + 18) : 0;
						System.out.println("AGV server: ack index " + f12 + " phase " + u16(b, i + 16) + " retval " + retval);
						acks.put(f12, new int[] {u16(b, i + 16), retval});
					} else if (type == 0x6E) {
						System.out.println("AGV server: delete index " + f12);
						acks.put(f12, new int[] {-1, 0});
					}
					synchronized (acks) {
						acks.notifyAll();
					}
					i += len;
				}
			}
		} catch (IOException e) {
			System.out.println("AGV server: " + e);
		}
		System.out.println("AGV server: connection closed");
	}

	private void runJob(DataOutputStream out, int index, int ikey, int jobType, int from, int to) {
		List<int[]> steps = new ArrayList<>(); // {phase, address}
		steps.add(new int[] {1, 0});
		if (jobType == 4) {
			steps.add(new int[] {4, from});
			steps.add(new int[] {6, from});
		}
		if (jobType == 3 && rfidGate > 0)
			steps.add(new int[] {8, rfidGate});
		if (door > 0)
			steps.add(new int[] {80, door});
		steps.add(new int[] {jobType == 3 ? 14 : 13, to});
		steps.add(new int[] {jobType == 3 ? 16 : 15, to});
		if (door > 0)
			steps.add(new int[] {81, door});
		for (int[] step : steps) {
			try {
				Thread.sleep(1000);
				send(out, index, step[0], step[1], ikey);
				int[] ack = waitAck(index, step[0]);
				if (ack == null || ack[0] < 0 || ack[1] == 2) {
					send(out, index, ack != null && ack[0] < 0 ? 26 : 48, step[1], ikey);
					return;
				}
			} catch (InterruptedException | IOException e) {
				System.out.println("AGV server: job " + index + " " + e);
				return;
			}
		}
		try {
			Thread.sleep(1000);
			send(out, index, 26, to, ikey);
			Thread.sleep(1000);
			send(out, index, 113, car, 0);
		} catch (InterruptedException | IOException e) {
			System.out.println("AGV server: job " + index + " " + e);
		}
	}

	/** A job another system gave the duplex server: its phases, one a second, on the link. */
	public void duplex(int ikey) {
		DataOutputStream out = link;
		int index;
		synchronized (this) {
			index = nextIndex++;
		}
		System.out.println("AGV server: duplex job ikey " + ikey + " → index " + index);
		new Thread(() -> {
			for (int phase : new int[] {1, 13, 15, 26})
				try {
					Thread.sleep(1000);
					send(out, index, phase, 0, ikey);
				} catch (InterruptedException | IOException e) {
					System.out.println("AGV server: job " + index + " " + e);
					return;
				}
		}, "AGV job " + index).start();
	}

	private int[] waitAck(int index, int phase) throws InterruptedException {
		long end = System.currentTimeMillis() + ACK_WAIT;
		synchronized (acks) {
			for (long left = ACK_WAIT; left > 0; left = end - System.currentTimeMillis()) {
				int[] ack = acks.get(index);
				if (ack != null && (ack[0] == phase || ack[0] < 0))
					return ack;
				acks.wait(left);
			}
		}
		System.out.println("AGV server: no ack for index " + index + " phase " + phase);
		return null;
	}

	/** A 28-byte status frame: [12..13] index, [16..17] phase, [18..19] address, [20] car, [26..27] ikey. */
	private void send(DataOutputStream out, int index, int phase, int address, int ikey) throws IOException {
		byte[] f = {(byte) 0x87, (byte) 0xCD, 0, 8, 0, 20, 0, 1, 0, 0x73, 0, 16, (byte) (index >> 8), (byte) index, 1, 0x14,
				(byte) (phase >> 8), (byte) phase, (byte) (address >> 8), (byte) address, (byte) car, 0, 0, 0, 0, 0, (byte) (ikey >> 8), (byte) ikey};
		System.out.println("AGV server: index " + index + " phase " + phase + " address " + address + " car " + car + " ikey " + ikey);
		synchronized (out) {
			out.write(f);
			out.flush();
		}
	}

	private static int u16(byte[] b, int i) {
		return (b[i] & 0xff) << 8 | b[i + 1] & 0xff;
	}
}
