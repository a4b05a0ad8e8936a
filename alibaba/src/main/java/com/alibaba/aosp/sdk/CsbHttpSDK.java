/*
 * Gives callers a small entry point to the CSB HTTP caller: it holds an optional access key and
 * secret key and forwards GET and POST calls to HttpCaller's static methods. Keyed calls read the
 * API name from the "_api_name" parameter, and when the held keys are not both set, the keys are
 * taken from the parameter object instead.
 */
package com.alibaba.aosp.sdk;

import com.alibaba.csb.sdk.HttpCaller;
import com.alibaba.csb.sdk.HttpCallerException;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class CsbHttpSDK {

	private String accessKey;
	private String secretKey;

	public String httpGet(String url) throws HttpCallerException {
		return HttpCaller.doGet(url);
	}
	public String httpGet(String url, HttpParameter params) throws HttpCallerException {
		// Held keys win; otherwise both keys come from the parameters, and if that yields a null
		// access key, HttpCaller sends the call unsigned.
		if(validateAkSk()) {
			return HttpCaller.doGet(url, params.getParameter("_api_name"), params.getParameters(), accessKey, secretKey);
		}
		return HttpCaller.doGet(url, params.getParameter("_api_name"), params.getParameters(),
			params.removeParameter("_api_access_key"), params.removeParameter("_api_secret_key"));
	}
	public String httpPost(String url, HttpParameter params) throws HttpCallerException {
		if(validateAkSk()) {
			return HttpCaller.doPost(url, params.getParameter("_api_name"), params.getParameters(), accessKey, secretKey);
		}
		return HttpCaller.doPost(url, params.getParameter("_api_name"), params.getParameters(),
			params.removeParameter("_api_access_key"), params.removeParameter("_api_secret_key"));
	}

	private boolean isEmpty(String str) {
		return (str == null) || (str.length() == 0);
	}

	/**
	 * True only when both keys are non-null and non-empty, so one missing key sends both lookups
	 * to the parameters.
	 */
	private boolean validateAkSk() {
		if (isEmpty(accessKey) || isEmpty(secretKey)) {
			return false;
		}
		return true;
	}

}
