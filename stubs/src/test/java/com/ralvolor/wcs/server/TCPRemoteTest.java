package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ralvolor.stubs.RemoteIoModbusStandIn;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** TCPRemote (TCPRemote.main): 用Modbus-TCP读remote模块(替身)的8路输入 */
class TCPRemoteTest {
	@Test
	void readsInputs() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		RemoteIoModbusStandIn io = new RemoteIoModbusStandIn(port);
		io.setInputs(0b101);
		io.start();
		assertArrayEquals(new int[] {1, 0, 1, 0, 0, 0, 0, 0}, TCPRemote.TCPRemoteConnectRead("127.0.0.1", port, "8208"));
		// an unknown module type sends nothing
		assertArrayEquals(new int[16], TCPRemote.TCPRemoteConnectRead("127.0.0.1", port, "8000"));
		assertFalse(TCPRemote.TCPRemoteConnectWrite("127.0.0.1", port, "8000", "1"));
	}
}
