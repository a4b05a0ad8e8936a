// Stands in for the MES that HttpClientUtil posts to (MesService): takes the form posts
// _SRVNAME, _SRVMETHOD and _DATA={"form":{...}}, prints them, and answers
// {"result":{"codetype":"1","resultinst":[...]}} when the method is one HttpClientUtil calls and its
// form carries every field that method sends (instStatusChange: resultinst holds the instructions
// it got), otherwise {"result":{"codetype":"0","desc":"..."}}.
package com.ralvolor.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MesStandIn {
	static final Map<String, String[]> FIELDS = Map.of(
			"deviceStatusChange", new String[] {"producer", "code", "value", "changetime", "remark"},
			"instStatusChange", new String[] {"instresult"},
			"allowTopOrDown", new String[] {"producer", "type"},
			"agvStatusUP", new String[] {"name", "state", "energyLevel", "positionAngle", "positionX", "positionY"});

	/** Starts the MES on 127.0.0.1:port (0 picks a free port); any path is served. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", MesStandIn::answer);
		server.start();
		return server;
	}

	static void answer(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		String method = form.get("_SRVMETHOD");
		System.out.println("MES " + form.get("_SRVNAME") + "." + method + " " + form.get("_DATA"));
		JSONObject result = new JSONObject();
		try {
			JSONObject data = JSONObject.parseObject(form.get("_DATA")).getJSONObject("form");
			String[] fields = FIELDS.get(method);
			if (fields == null)
				throw new IllegalArgumentException("unknown method " + method);
			for (String f : fields)
				if (!data.containsKey(f))
					throw new IllegalArgumentException(method + " lacks " + f);
			result.put("codetype", "1");
			result.put("resultinst", "instStatusChange".equals(method) ? JSONArray.parseArray(data.getString("instresult")) : new JSONArray());
		} catch (RuntimeException e) {
			result.put("codetype", "0");
			result.put("desc", String.valueOf(e.getMessage()));
		}
		JSONObject reply = new JSONObject();
		reply.put("result", result);
		byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
