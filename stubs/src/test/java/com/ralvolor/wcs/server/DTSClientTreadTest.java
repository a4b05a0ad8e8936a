package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvolor.stubs.WmsStandIn;
import com.solrinix.client.RemoteAccesser;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** DTSClientTread: 从DTS读"P-01-02-03", 把货位P010203报给WMS(替身, 5/813), 100/3查得该货位已占; 分两次读到的和一次读到两条的也报 */
class DTSClientTreadTest {
	@Test
	void reportsCellToWms() throws Exception {
		int wmsPort;
		try (ServerSocket free = new ServerSocket(0)) {
			wmsPort = free.getLocalPort();
		}
		new WmsStandIn(wmsPort, "P01=2*3");
		RemoteAccesser.setRootServlet("http://127.0.0.1:" + wmsPort + "/wms");
		try (ServerSocket dts = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			DTSClientTread client = new DTSClientTread("127.0.0.1", dts.getLocalPort(), "P");
			try (Socket s = dts.accept(); OutputStream out = s.getOutputStream()) {
				out.write("P-01-02-03".getBytes());
				out.flush();
				awaitOccupied("P010203");
				// a message split across two reads, the second read carrying the next message too
				out.write("P-01-01-0".getBytes());
				out.flush();
				Thread.sleep(300);
				out.write("1P-01-01-02".getBytes());
				out.flush();
				awaitOccupied("P010101");
				awaitOccupied("P010102");
			}
			client.interrupt();
		}
	}

	static void awaitOccupied(String kwbh) throws InterruptedException {
		String row = "";
		for (int i = 0; i < 50 && !row.contains("[" + kwbh + ", null, 1]"); i++) {
			Thread.sleep(100);
			row = String.valueOf(RemoteAccesser.commitRequest(100, 3, "P01").getReturnedValue());
		}
		assertTrue(row.contains("[" + kwbh + ", null, 1]"), row);
	}
}
