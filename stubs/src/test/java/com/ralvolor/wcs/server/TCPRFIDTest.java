package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralvolor.stubs.RfidReaderStandIn;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** TCPRFID (TCPRFID.main): 向RFID读写器(替身)发"1", 读回它场内的标签 */
class TCPRFIDTest {
	@Test
	void readsTags() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		RfidReaderStandIn reader = new RfidReaderStandIn(port);
		reader.setTags("P001,P001");
		reader.start();
		assertEquals(",P001,P001", TCPRFID.TCPRFIDConnectRead("127.0.0.1", port, "1").trim());
		assertEquals(",P001,P001", TCPRFID.TCPRFIDConnectRead("127.0.0.1", port, "1")); // no trailing NULs
	}
}
