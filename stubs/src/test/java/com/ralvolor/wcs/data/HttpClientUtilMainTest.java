package com.ralvolor.wcs.data;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvolor.stubs.MesStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** HttpClientUtil.main: 向MES(替身)提交allowTopOrDown, 打印MES的应答 */
class HttpClientUtilMainTest {
	@Test
	void postsAllowTopOrDown() throws Exception {
		HttpServer mes = MesStandIn.start(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, UTF_8));
		try {
			HttpClientUtil.main(new String[] {"http://127.0.0.1:" + mes.getAddress().getPort() + "/fsm_nlapp/wdk"});
		} finally {
			System.setOut(old);
			mes.stop(0);
		}
		assertTrue(out.toString(UTF_8).contains("\"codetype\":\"1\""), out.toString(UTF_8));
	}
}
