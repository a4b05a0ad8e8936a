package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralvolor.stubs.RfidReaderStandIn;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** RFIDsimpleClient (RFIDsimpleClient.main): 向RFID读写器(替身)发"2", 读回它场内的标签 */
class RFIDsimpleClientTest {
	@Test
	void readsTags() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		RfidReaderStandIn reader = new RfidReaderStandIn(port);
		reader.setTags("P002,P003");
		reader.start();
		assertEquals(",P002,P003", RFIDsimpleClient.connectServer("127.0.0.1", port, "2").trim());
	}
}
