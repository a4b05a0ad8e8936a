/*
 * Runs CsbHttpSDK against a gateway that CsbGatewayStandIn starts once for the class with secret
 * key "sk". Each test sends a GET or POST and checks the gateway's answer text, which starts with
 * "unsigned" or "signed by <access key>" and then lists the parameters it received.
 */
package com.alibaba.aosp.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csb.sdk.HttpCallerException;
import com.ralvolor.stubs.CsbGatewayStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CsbHttpSDKTest {

	static HttpServer gateway;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, and the URL is then built from the port
		// actually bound.
		gateway = CsbGatewayStandIn.start(0, "sk");
		url = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/csb";
	}

	@AfterAll
	static void stop() {
		gateway.stop(0);
	}

	@Test
	void unsignedGet() throws Exception {
		assertEquals("unsigned {q=1, r=2}", new CsbHttpSDK("ak", "sk").httpGet(url + "?q=1&r=2"));
	}

	@Test
	void signedGetWithTheInstanceKeys() throws Exception {
		String answer = new CsbHttpSDK("ak", "sk").httpGet(url + "?q=1",
				new HttpParameterBuilder().apiName("api").parameter("n", "a b").builder());
		assertTrue(answer.startsWith("signed by ak {"), answer);
		// Query parameters and builder parameters arrive together, and the space in "a b" comes
		// through decoded.
		assertTrue(answer.contains("_api_name=api") && answer.contains("n=a b") && answer.contains("q=1"), answer);
	}

	@Test
	void signedPostWithTheKeysFromTheParameters() throws Exception {
		String answer = new CsbHttpSDK().httpPost(url,
				new HttpParameterBuilder().apiName("api").parameter("n", "v").accessKey("ak").secretKey("sk").builder());
		assertTrue(answer.startsWith("signed by ak {") && answer.contains("n=v"), answer);
		// The secret key given through the builder must not show up among the parameters the
		// gateway received.
		assertFalse(answer.contains("_api_secret_key"), answer);
	}

	@Test
	void accessKeyWithoutSecretIsRefused() {
		// The instance keys are blank and the parameters carry only an access key, so there is no
		// secret to sign with and the call must throw HttpCallerException.
		assertThrows(HttpCallerException.class, () -> new CsbHttpSDK().httpPost(url,
				new HttpParameterBuilder().apiName("api").accessKey("ak").builder()));
	}
}
