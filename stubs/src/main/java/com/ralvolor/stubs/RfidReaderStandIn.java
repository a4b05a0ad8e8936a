// Stands in for the RFID reader that TCPRFID (RFIDCheck) and RFIDsimpleClient read over TCP: for
// each connection it reads the request text and answers, in GB2312, the tags it holds as
// ",TAG,TAG,…" (RFIDCheck passes a read of at least two tags that all equal the job's lpxx). The
// tags are set with setTags (typed on the stand-ins' console).
package com.ralvolor.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RfidReaderStandIn extends Thread {
	final ServerSocket server;
	private volatile List<String> tags = new ArrayList<>();

	public RfidReaderStandIn(int port) throws IOException {
		super("RFID reader stand-in");
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	/** The tags in the reader's field, e.g. "P001,P001,P001". */
	public void setTags(String commaSeparated) {
		tags = new ArrayList<>(Arrays.asList(commaSeparated.split("[,\\s]+")));
		System.out.println("RFID reader: holds " + tags);
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
				byte[] b = new byte[256];
				int n = in.read(b);
				s.setSoTimeout(100); // the rest of a request sent in pieces (AgvClient writes byte by byte)
				try {
					for (int r; n > 0 && n < b.length && (r = in.read(b, n, b.length - n)) > 0; n += r);
				} catch (java.net.SocketTimeoutException e) {
				}
				StringBuilder reply = new StringBuilder();
				for (String t : tags)
					reply.append(',').append(t);
				System.out.println("RFID reader: read " + (n > 0 ? new String(b, 0, n) : "") + " → " + reply);
				out.write(reply.toString().getBytes(Charset.forName("GB2312")));
				out.flush();
			} catch (IOException e) {
				if (server.isClosed())
					return;
				System.out.println("RFID reader: " + e);
			}
		}
	}
}
