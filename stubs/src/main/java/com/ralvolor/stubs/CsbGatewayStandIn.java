// Stands in for the CSB gateway that alibaba's HttpCaller calls. It takes the
// parameters of a GET query or a POST form, recomputes the signature over them (all but
// _api_signature) with the shared secret, refuses a request whose X-AOSP-SIGNATURE differs (403),
// and otherwise answers with the parameters it got. A request without X-AOSP-ACCESS-KEY is unsigned.
// Start (README): mvn -q -pl stubs exec:java -Dexec.mainClass=com.ralvolor.stubs.CsbGatewayStandIn
// arguments (-Dexec.args): port, default 8086; shared secret, default "secret".
package com.ralvolor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taobao.spas.sdk.common.param.ParamNode;
import com.taobao.spas.sdk.common.sign.SpasSigner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CsbGatewayStandIn {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086, args.length > 1 ? args[1] : "secret");
		System.out.println("CSB gateway stand-in on " + server.getAddress());
	}

	/** Starts the gateway on 127.0.0.1:port (0 picks a free port). */
	public static HttpServer start(int port, String secret) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> answer(ex, secret));
		server.start();
		return server;
	}

	private static void answer(HttpExchange ex, String secret) throws IOException {
		Map<String, String> params = new TreeMap<>();
		parse(ex.getRequestURI().getRawQuery(), params);
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), params);
		String accessKey = ex.getRequestHeaders().getFirst("X-AOSP-ACCESS-KEY");
		int status = 200;
		String reply;
		if (accessKey == null) {
			reply = "unsigned " + params;
		} else {
			List<ParamNode> nodes = new ArrayList<>();
			params.forEach((k, v) -> {
				if (!k.equals("_api_signature")) nodes.add(new ParamNode(k, v));
			});
			if (SpasSigner.sign(nodes, secret).equals(ex.getRequestHeaders().getFirst("X-AOSP-SIGNATURE"))) {
				reply = "signed by " + accessKey + " " + params;
			} else {
				status = 403;
				reply = "bad signature";
			}
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void parse(String s, Map<String, String> params) {
		if (s == null) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}
}
