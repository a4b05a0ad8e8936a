package com.ralvolor.wcs.server;

import org.junit.jupiter.api.Test;

/** AgvClient: connect()后send()发出指令, 打印服务端(127.0.0.1:60000上的RFID读写器替身)回的一行 */
class AgvClientTest {
	@Test
	void sendsAndPrintsReply() throws Exception {
		WcsRun.type("rfid P004,P004");
		int m = WcsRun.mark();
		AgvClient client = new AgvClient();
		client.connect();
		client.send("x");
		WcsRun.await(m, "客户端接收到:,P004,P004");
	}
}
