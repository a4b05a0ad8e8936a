package com.ralvolor.wcs.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvolor.stubs.RfidReaderStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** AgvClient: connect()后send()发出指令, 打印服务端(127.0.0.1:60000上的RFID读写器替身)回的一行 */
class AgvClientTest {
	@Test
	void sendsAndPrintsReply() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			AgvClient.PORT = free.getLocalPort();
		}
		RfidReaderStandIn reader = new RfidReaderStandIn(AgvClient.PORT);
		reader.setTags("P004,P004");
		reader.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, UTF_8));
		try {
			AgvClient client = new AgvClient();
			client.connect();
			client.send("x");
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString(UTF_8).contains("客户端接收到:,P004,P004"));
	}
}
