package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvolor.stubs.StandIns;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 12, jobs 15: debug levels (99/7), port configuration (14), console redirect (17), motor runtime (13), password (18, 19). */
class DiagnosticsJobsTest {

	static Object level(String id) {
		for (Object row : (Vector<?>) WcsRun.call(99, 7, null))
			if (id.equals(((Vector<?>) row).get(0)))
				return ((Vector<?>) row).get(1);
		return null;
	}

	@Test
	void 调试等级() {
		Object ssj = level("SSJ1"), port = level("P_DDJ1");
		try {
			assertNull(WcsRun.call(99, 7, new Vector<>(List.of(new Vector<>(List.of("SSJ1", 3)), new Vector<>(List.of("P_DDJ1", 4))))));
			assertEquals(Arrays.asList(3, 4), Arrays.asList(level("SSJ1"), level("P_DDJ1")));
		} finally {
			WcsRun.call(99, 7, new Vector<>(List.of(new Vector<>(List.of("SSJ1", ssj)), new Vector<>(List.of("P_DDJ1", port)))));
		}
	}

	@Test
	void 端口配置() throws Exception {
		Hashtable<?, ?> config = (Hashtable<?, ?>) WcsRun.call(99, 14, null);
		assertEquals("/tmp/wcs/ttySCAN1", config.get("P_SCAN1"));
		assertTrue(((List<?>) config.get("linkDevices")).containsAll(List.of("P_DDJ1", "P_XT1", "P_SCAN1")));
		assertNotNull(config.get("availablePorts"));
		Properties p = new Properties();
		p.setProperty("P_SCAN1", Paths.get(StandIns.TTY + StandIns.SCAN).toRealPath().toString()); // the pty itself
		try {
			WcsRun.call(99, 14, p);
			assertEquals(p.get("P_SCAN1"), ((Hashtable<?, ?>) WcsRun.call(99, 14, null)).get("P_SCAN1"));
			WcsRun.type("scan R2}E3C1"); // the port was opened again on the new name
			for (int i = 0; i < 50 && !"E3C1".equals(WcsRun.call(99, 49, new Object[] {"ST1", null})); i++)
				Thread.sleep(100);
			assertEquals("E3C1", WcsRun.call(99, 49, new Object[] {"ST1", null}));
		} finally {
			p.setProperty("P_SCAN1", StandIns.TTY + StandIns.SCAN);
			WcsRun.call(99, 14, p);
		}
	}

	@Test
	void 控制台输出转到TCP端口() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			listener.setSoTimeout(5000);
			WcsRun.call(99, 17, listener.getLocalPort());
			try (Socket s = listener.accept(); InputStream in = s.getInputStream()) {
				s.setSoTimeout(5000);
				System.out.println("E3 redirected");
				byte[] b = new byte[65536];
				StringBuilder got = new StringBuilder();
				for (int n; got.indexOf("E3 redirected") < 0 && (n = in.read(b)) > 0;)
					got.append(new String(b, 0, n, StandardCharsets.UTF_8));
				WcsRun.call(99, 17, null);
				assertTrue(got.indexOf("E3 redirected") >= 0, got::toString);
			}
		}
		int m = WcsRun.mark();
		WcsRun.type("rfid E3T1");
		WcsRun.await(m, "RFID reader: holds [E3T1]"); // System.out is back
	}

	@Test
	void 电机运行时间() throws Exception {
		Date start = new Date();
		assertEquals(0L, WcsRun.call(99, 13, new Object[] {"DDJ1X", start, null}));
		WcsRun.type("opc DB2,B10=1"); // DDJ1's motorStatus: X runs
		Thread.sleep(1500);
		WcsRun.type("opc DB2,B10=0");
		long x = 0;
		for (int i = 0; i < 50 && x == 0; i++, Thread.sleep(100))
			x = (Long) WcsRun.call(99, 13, new Object[] {"DDJ1X", start, null});
		assertTrue(x >= 1, "seconds " + x);
		assertEquals(0L, WcsRun.call(99, 13, new Object[] {"DDJ1Y", start, null}));
		assertEquals(0L, WcsRun.call(99, 13, new Object[] {"DDJ1X", new Date(), null}));
	}

	@Test
	void 检查和修改密码(@TempDir File dir) throws Exception {
		File f = new File(dir, "password");
		System.setProperty("wcs.passwordFile", f.getPath());
		try {
			assertInstanceOf(IllegalAccessException.class, WcsRun.call(99, 18, "secret".getBytes(StandardCharsets.UTF_8)));
			// sha256("secret"), as an operator sets the first password (README)
			Files.writeString(f.toPath(), "2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b\n");
			assertNull(WcsRun.call(99, 18, "secret".getBytes(StandardCharsets.UTF_8)));
			assertFalse(WcsRun.request(99, 19, new Object[] {"wrong", "新密码"}).isSuccess());
			assertNull(WcsRun.call(99, 19, new Object[] {"secret", "新密码"}));
			assertNull(WcsRun.call(99, 18, "新密码".getBytes(StandardCharsets.UTF_8)));
			assertInstanceOf(IllegalAccessException.class, WcsRun.call(99, 18, "secret".getBytes(StandardCharsets.UTF_8)));
		} finally {
			System.clearProperty("wcs.passwordFile");
		}
	}
}
