/*
 * Builds the parameter object for CsbHttpSDK by chaining calls; accessKey, secretKey and apiName
 * store their values under the reserved "_api_access_key", "_api_secret_key" and "_api_name" keys
 * that CsbHttpSDK reads back.
 */
package com.alibaba.aosp.sdk;

import java.util.Map;

/**
 * CSB调用的Http请求参数Builder
 */
public class HttpParameterBuilder {

	private HttpParameter params = new HttpParameter();

	public HttpParameterBuilder parameter(String key, String value) {
		this.params.parameter(key, value);
		return this;
	}

	public HttpParameterBuilder parameters(Map<String, String> params) {
		this.params.parameters(params);
		return this;
	}

	public HttpParameterBuilder accessKey(String accessKey) {
		this.params.parameter("_api_access_key", accessKey);
		return this;
	}

	public HttpParameterBuilder secretKey(String secret) {
		this.params.parameter("_api_secret_key", secret);
		return this;
	}

	public HttpParameterBuilder apiName(String apiName) {
		this.params.parameter("_api_name", apiName);
		return this;
	}

	/**
	 * Returns the same held instance on every call, not a copy.
	 */
	public HttpParameter builder() {
		return params;
	}

}
