package com.alibaba.aosp.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * CSB调用的Http请求参数
 */
public class HttpParameter {

	private Map<String, String> parameters = new HashMap<String, String>();

	public HttpParameter parameter(String key, String value) {
		parameters.put(key, value);
		return this;
	}

	public HttpParameter parameters(Map<String, String> params) {
		parameters.putAll(params);
		return this;
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	/**
	 * The live map, so removeParameter also takes the key out of a map already handed out.
	 */
	public Map<String, String> getParameters() {
		return parameters;
	}

	public String removeParameter(String key) {
		return parameters.remove(key);
	}
}
