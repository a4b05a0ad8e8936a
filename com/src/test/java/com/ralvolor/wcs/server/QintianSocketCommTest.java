package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** QintianSocketComm against a device PC played by a server socket. */
class QintianSocketCommTest {
	@Test
	void framesAreReadWithoutAWriteThread() throws Exception {
		LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
		try (ServerSocket pc = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			QintianSocketComm comm = new QintianSocketComm("127.0.0.1:" + pc.getLocalPort());
			comm.setParameter("writeInterval=0");// no write thread, no reply awaited
			comm.addMessageHandler((source, msg, begin, length) -> {
				if (msg != null)
					got.add(new String(msg, begin, length));
			});
			comm.open();
			try (Socket s = pc.accept()) {
				s.getOutputStream().write("\u0002WAL?PC01000000000\u0003".getBytes());
				assertEquals("WAL?PC01000000000", got.poll(10, TimeUnit.SECONDS));
			} finally {
				comm.close();
			}
		}
	}
}
