// Stands in for the device PC that QintianSocketComm connects to over TCP: STX (0x02) … ETX (0x03)
// frames of the form STX, 3 command bytes, 4 bytes PC id, 9 bytes location, arguments, ETX. Every
// frame the WCS sends (commands, heartbeats "WAL") is acknowledged by echoing it, which matches
// its bytes 2-3 as QintianSocketComm expects; the WCS's acknowledgements of the PC's own reports
// ('W' + the report's bytes + '1' handled or '0' not) are printed, not echoed. report(text) sends
// a report of its own: command "RD " (type 'D'), this PC's id, location 000000000, the text.
package com.ralvolor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class QintianPcStandIn extends Thread {
	final ServerSocket server;
	private final String pcId;
	private volatile OutputStream out;

	public QintianPcStandIn(int port, String pcId) throws IOException {
		super("Qintian PC stand-in " + port);
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		this.pcId = (pcId + "    ").substring(0, 4);
		setDaemon(true);
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
				System.out.println(getName() + ": connection from " + s.getRemoteSocketAddress());
				out = s.getOutputStream();
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				for (int c; (c = in.read()) >= 0;) {
					if (c == 2)
						frame.reset();
					frame.write(c);
					if (c != 3)
						continue;
					byte[] f = frame.toByteArray();
					String text = new String(f, 1, f.length - 2, StandardCharsets.ISO_8859_1);
					boolean ackOfReport = f.length > 3 && f[1] == 'W' && (f[2] == 'D' || f[2] == 'O' || f[2] == 'R' || f[3] == 'F');
					System.out.println(getName() + (ackOfReport ? ": report acknowledged " : ": got ") + text);
					if (f[0] == 2 && !ackOfReport)
						send(f);
				}
			} catch (IOException e) {
				if (server.isClosed())
					return;
				System.out.println(getName() + ": " + e);
			}
			out = null;
		}
	}

	public void report(String text) throws IOException {
		send(("\2RD " + pcId + "000000000" + text + "\3").getBytes(StandardCharsets.ISO_8859_1));
	}

	private synchronized void send(byte[] f) throws IOException {
		OutputStream o = out;
		if (o == null)
			throw new IOException("no WCS connected");
		o.write(f);
		o.flush();
	}
}
