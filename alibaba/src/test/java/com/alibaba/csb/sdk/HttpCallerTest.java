/*
 * Exercises the static HttpCaller calls against a gateway that CsbGatewayStandIn starts once with
 * secret key "sk". The gateway's answer shows whether a request was signed and which parameters
 * arrived. The last test checks how changeCharset re-decodes text.
 */
package com.alibaba.csb.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvolor.stubs.CsbGatewayStandIn;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpCallerTest {

	static HttpServer gateway;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		gateway = CsbGatewayStandIn.start(0, "sk");
		url = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/csb";
	}

	@AfterAll
	static void stop() {
		gateway.stop(0);
	}

	@Test
	void doGetWithTheDefaultKeysMergesQueryThenMapThenReservedNames() throws Exception {
		// setCredential sets static default keys, so the finally block clears them to keep them
		// out of the other tests in this class.
		HttpCaller.setCredential("ak", "sk");
		try {
			String answer = HttpCaller.doGet(url + "?a=1&b=1&_api_name=x", "api", Map.of("b", "2"));
			// The expected text shows the query first, then the map overriding b, then _api_name
			// replaced by the api argument.
			assertTrue(answer.startsWith("signed by ak {") && answer.contains("a=1, b=2") && answer.contains("_api_name=api,"), answer);
			// an encoded query value arrives as it was meant
			answer = HttpCaller.doGet(url + "?a=x%20y", "api", null);
			assertTrue(answer.startsWith("signed by ak {") && answer.contains("a=x y}"), answer);
		} finally {
			HttpCaller.setCredential(null, null);
		}
	}

	@Test
	void doPostSendsTheQueryInTheSignedBody() throws Exception {
		String answer = HttpCaller.doPost(url + "?a=1", "api", "1.0", Map.of("b", "2"), "ak", "sk");
		assertTrue(answer.startsWith("signed by ak {") && answer.contains("_api_version=1.0") && answer.contains("a=1, b=2"), answer);
	}

	@Test
	void withoutAccessKeyTheCallGoesUnsigned() throws Exception {
		// A null access key sends the request unsigned, even though a secret key is given.
		assertTrue(HttpCaller.doGet(url, "api", Map.of("b", "2"), null, "sk").startsWith("unsigned {"));
	}

	@Test
	void refusesBadQueryAndMissingNames() {
		// A query pair with no '=' and a missing api name must both be refused.
		assertThrows(HttpCallerException.class, () -> HttpCaller.doGet(url + "?a=1&b", "api", null, "ak", "sk"));
		assertThrows(HttpCallerException.class, () -> HttpCaller.doGet(url, null, null, "ak", "sk"));
	}

	@Test
	void changeCharset() throws Exception {
		// Builds the garbled text that UTF-8 bytes give when read as ISO-8859-1; changeCharset
		// with no charsets named must turn it back.
		String garbled = new String("中文".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
		assertEquals("中文", HttpCaller.changeCharset(garbled));
		assertNull(HttpCaller.changeCharset(null));
		assertThrows(HttpCallerException.class, () -> HttpCaller.changeCharset("x", "UTF-8", "no-such-charset"));
	}
}
