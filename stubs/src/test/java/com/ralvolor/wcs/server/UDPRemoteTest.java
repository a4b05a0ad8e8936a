package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvolor.stubs.RemoteIoUdpStandIn;

import java.net.DatagramSocket;

import org.junit.jupiter.api.Test;

/** UDPRemote (UDPRemote.main): 读EMD remote模块(替身)的8路输入, 替身把输出接回输入 */
class UDPRemoteTest {
	@Test
	void readsInputs() throws Exception {
		int port;
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		new RemoteIoUdpStandIn(port).start();
		assertTrue(UDPRemote.UDPRemoteConnectWrite("127.0.0.1", port, "8208", "2"));
		assertArrayEquals(new int[] {1, 1, 1, 0, 0, 0, 0, 0}, UDPRemote.UDPRemoteConnectRead("127.0.0.1", port, "8216"));
		// command 4 of a 16-bit module sets output 0 alone
		assertTrue(UDPRemote.UDPRemoteConnectWrite("127.0.0.1", port, "8216", "4"));
		assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0, 0, 0}, UDPRemote.UDPRemoteConnectRead("127.0.0.1", port, "8216"));
	}
}
