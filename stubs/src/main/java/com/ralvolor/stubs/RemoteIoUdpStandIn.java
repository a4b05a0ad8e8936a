// Stands in for the UDP remote I/O module ("EMD8208"/"EMD8216") that UDPRemote reads and writes
// (the height-check frames): a datagram is the model name (7 bytes), the password "12345678", a
// command and its arguments. '2' hi lo sets all outputs, '8' 0 n v sets output n to v, '3' reads:
// the reply is 2 followed by the input bits, which are wired back from the outputs.
package com.ralvolor.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class RemoteIoUdpStandIn extends Thread {
	final DatagramSocket socket;
	private int outputs;

	public RemoteIoUdpStandIn(int port) throws IOException {
		super("remote I/O UDP stand-in " + port);
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public void run() {
		byte[] b = new byte[256];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(b, b.length);
				socket.receive(p);
				int n = p.getLength();
				String head = new String(b, 0, Math.min(n, 15), "ISO-8859-1");
				if (n < 16 || !head.startsWith("EMD82") || !head.endsWith("12345678")) {
					System.out.println(getName() + ": refused " + head);
					continue;
				}
				char cmd = (char) b[15];
				if (cmd == '2' && n >= 18)
					outputs = (b[16] & 0xff) << 8 | b[17] & 0xff;
				else if (cmd == '2' && n == 17)
					outputs = b[16] & 0xff;
				else if (cmd == '8' && n >= 19)
					outputs = (outputs & ~(1 << b[17])) | (b[18] != 0 ? 1 << b[17] : 0);
				else if (cmd == '3') {
					byte[] r = {2, (byte) outputs, (byte) (outputs >> 8)};
					socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
				}
				System.out.println(getName() + ": " + head.substring(0, 7) + " command " + cmd + " → outputs " + Integer.toBinaryString(outputs));
			} catch (IOException e) {
				if (socket.isClosed())
					return;
				System.out.println(getName() + ": " + e);
			}
		}
	}
}
