/*
 * Tests AgvServer against a client on loopback and against a port already taken. The server runs
 * connected on its own thread because that call blocks until closed() ends it.
 */
package com.ralvolor.wcs.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** AgvServer: 读客户端的文字到"eof"为止, 回一句问候后关闭连接; closed()结束服务; 端口被占用时抛给调用者 */
class AgvServerTest {
	@Test
	void greetsClientUntilClosed() throws Exception {
		// PORT is static, so setting it to 0 for a free port also affects any later AgvServer in
		// this JVM; the second test sets it again.
		AgvServer.PORT = 0;
		AgvServer server = new AgvServer();
		Thread t = new Thread(() -> {
			try {
				server.connected();
			} catch (IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
		});
		t.start();
		// Waits up to 2 s for connected to bind and publish sock before its port is read.
		for (int i = 0; i < 100 && server.sock == null; i++)
			Thread.sleep(20);
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server.sock.getLocalPort())) {
			s.getOutputStream().write("第一行\n第二行eof\n".getBytes(UTF_8));
			// readAllBytes returns only when the server closes the connection, so this checks both
			// the greeting, which names the client's local port, and the closing.
			assertEquals("Hi," + s.getLocalPort() + ".天朗气清，惠风和畅！", new String(s.getInputStream().readAllBytes(), UTF_8));
		}
		server.closed();
		// join waits up to 2 s, and the thread must be gone, which shows closed() made connected
		// return.
		t.join(2000);
		assertFalse(t.isAlive());
	}

	@Test
	void portInUseReachesCaller() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			AgvServer.PORT = taken.getLocalPort();
			// The constructor runs when the method reference is made, so only connected is inside
			// assertThrows.
			assertThrows(IOException.class, new AgvServer()::connected);
		}
	}
}
