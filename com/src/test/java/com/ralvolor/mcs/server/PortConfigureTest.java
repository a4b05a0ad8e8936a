/*
 * Tests that PortConfigure creates a port from the given implementation class name or, with none,
 * as a serial port. It also tests that a port is cached per id and that opening and releasing are
 * reflected by isPortOpend.
 */
package com.ralvolor.mcs.server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import com.solrinix.comm.PortComm;
import org.junit.jupiter.api.Test;

class PortConfigureTest {

	@Test
	void implementClass按连接串连接() throws Exception {
		PortConfigure pc=new PortConfigure();
		try (ServerSocket a=new ServerSocket(0,1,InetAddress.getLoopbackAddress())) {
			a.setSoTimeout(10000);
			// The loopback server socket stands in for the peer that the socket port connects to
			// when opened.
			PortComm p=pc.portInstanceLinkTo("P_DDJ1","127.0.0.1:"+a.getLocalPort(),"com.ralvolor.wcs.server.QintianSocketComm");
			assertEquals("com.ralvolor.wcs.server.QintianSocketComm",p.getClass().getName());
			// A second request for the same id returns the cached port; the new connection string
			// and null class are not applied.
			assertSame(p,pc.portInstanceLinkTo("P_DDJ1","COM9",null));
			pc.openPorts();
			assertTrue(pc.isPortOpend());
			// The open port's connection is waiting in the backlog; accepting and closing it ends
			// that connection before release.
			a.accept().close();
		} finally {
			pc.releaseResource();
		}
		assertFalse(pc.isPortOpend());
	}

	@Test
	void 无implementClass时是串口() throws Exception {
		PortConfigure pc=new PortConfigure();
		PortComm p=pc.portInstanceLinkTo("P_XT1","/dev/不存在的串口",null);
		// Parity "x" is refused with IllegalArgumentException, while "n" is accepted.
		assertThrows(IllegalArgumentException.class,()->p.setParameter("9600,x,8,1"));
		p.setParameter("9600,n,8,1");
		pc.openPorts();
		// The device does not exist, so opening fails without throwing and isPortOpend stays
		// false.
		assertFalse(pc.isPortOpend());
	}
}
