/*
 * Sends HTTP GET and POST calls to CSB-style APIs, optionally signed. The keyed methods merge the
 * URL's query pairs with the caller's map, add the reserved "_api_*" entries and, when an access
 * key is given, a SignUtil signature over all of them; GET writes the result back into the query,
 * POST into a form body. Overloads without keys use the credentials stored by setCredential, which
 * are static and shared by every caller in the JVM. Each request opens and closes its own
 * HttpClient, and failures reach the caller as HttpCallerException.
 */
package com.alibaba.csb.sdk;

import com.alibaba.aosp.security.sdk.SignUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http 调用工具类
 */
public class HttpCaller {
	private static final Logger log = LoggerFactory.getLogger(HttpCaller.class);
	/**
	 * Read once when the class loads; true only when the system property http.caller.DEBUG is
	 * "true", ignoring case, and it turns on printing of URLs and parameters to standard output.
	 */
	private static final Boolean DEBUG = Boolean
			.getBoolean("http.caller.DEBUG");
	private static final String DEFAULT_CHARSET = "UTF-8";
	/**
	 * Null until setCredential runs; a null access key makes the default-credential overloads send
	 * unsigned calls.
	 */
	private static String defaultAK = null;
	private static String defaultSK = null;

	private HttpCaller() {
	}

	public static void setCredential(String accessKey, String securityKey) {
		defaultAK = accessKey;
		defaultSK = securityKey;
	}

	/**
	 * Re-reads the string's bytes in another charset; the default pair ISO-8859-1 to UTF-8
	 * recovers UTF-8 text that was decoded as Latin-1, since Latin-1 maps each byte to one char.
	 * Null is returned as is.
	 */
	public static String changeCharset(String result, String oldCharsetName,
			String charsetName) throws HttpCallerException {
		if (result == null) {
			return result;
		}
		try {
			return new String(result.getBytes(oldCharsetName), charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new HttpCallerException(e);
		}
	}

	public static String changeCharset(String result)
			throws HttpCallerException {
		return changeCharset(result, "ISO-8859-1", DEFAULT_CHARSET);
	}

	public static String doGet(String requestURL, String apiName,
			Map<String, String> paramsMap) throws HttpCallerException {
		return doGet(requestURL, apiName, paramsMap, defaultAK, defaultSK);
	}

	/**
	 * Each query pair needs a non-empty key before "=", so "a=1&b" or "=1" throws. Only the first
	 * "=" splits, so a value may itself contain "=". Values are URL-decoded, as they are encoded
	 * again when sent. A URL without "?" yields an empty map.
	 */
	private static Map<String, String> parseUrlParamsMap(String requestURL)  throws HttpCallerException{
		// A URL ending in a bare "?" also throws, as its one empty pair has no "=".
		boolean questionMarkFlag = requestURL.contains("?");
		Map<String, String> urlParamsMap = new HashMap<String, String>();
		if (questionMarkFlag) {
			int pos = requestURL.indexOf("?");
			String paramStr = requestURL.substring(pos + 1);
			String[] params = paramStr.split("&");
			for (String param : params) {
				pos = param.indexOf("=");
				if (pos <= 0) {
					throw new HttpCallerException("bad request URL, url params error:" + requestURL);
				}
				urlParamsMap.put(param.substring(0, pos),
						URLDecoder.decode(param.substring(pos + 1)));
			}
		}
		return urlParamsMap;
	}

	public static String doGet(String requestURL, String apiName,
			Map<String, String> paramsMap, String accessKey, String securityKey)
			throws HttpCallerException {
		return doGet(requestURL, apiName, null, paramsMap, accessKey, securityKey);
	}

	public static String doGet(String requestURL, String apiName,
			String version, Map<String, String> paramsMap, String accessKey, String securityKey)
			throws HttpCallerException {
		// Validation and URL parsing run before the try, so their HttpCallerException reaches the
		// caller unwrapped.
		validateParams(apiName, accessKey, securityKey);

		Map<String, String> urlParamsMap = parseUrlParamsMap(requestURL);
		// Map entries replace URL query pairs with the same key; newParamsMap then overwrites
		// "_api_name" and "_api_timestamp", plus any other reserved entry it sets.
		if (paramsMap != null) {
			urlParamsMap.putAll(paramsMap);
		}
		Map<String,String> newParamsMap = newParamsMap(urlParamsMap, apiName, version, accessKey, securityKey);
		// The query is stripped because its pairs are already in the map and are written back
		// below.
		requestURL = trimUrl(requestURL);

		StringBuffer params = new StringBuffer();
		for (Map.Entry<String, String> kv : newParamsMap.entrySet()) {
			if (params.length() > 0)
				params.append("&");
			if (kv.getValue() == null) {
				continue;
			}
			// Keys are written as they are while values are URL-encoded, matching the
			// decode-values-only rule of parseUrlParamsMap.
			params.append(kv.getKey()).append("=")
					.append(URLEncoder.encode(kv.getValue()));

		}

		String newRequestURL = requestURL + "?" + params.toString();
		log.debug("requestURL=" + requestURL + " newRequestURL=" + newRequestURL);
		if (DEBUG) System.out.println("-- requestURL=" + newRequestURL);
		HttpGet httpGet = new HttpGet(newRequestURL);
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = HttpClients.createDefault();

		try {
			try {
				// The signature goes in a header as well as in the query; with no access key,
				// neither header is sent.
				if (accessKey != null) {
					httpGet.addHeader("X-AOSP-ACCESS-KEY", accessKey);
					httpGet.addHeader("X-AOSP-SIGNATURE", newParamsMap.get("_api_signature"));
					if (DEBUG) System.out.println("-- signature parameters are " + newParamsMap);
				}
				response = httpClient.execute(httpGet);
				// The inner finally closes the response and then the client; the outer catch wraps
				// any failure, including one from close, in HttpCallerException.
				return EntityUtils.toString(response.getEntity());
			} finally {
				if (response != null) {
					response.close();
				}
				httpClient.close();
			}
		} catch (Exception e) {
			throw new HttpCallerException(e);
		}
	}

	/**
	 * Sends the URL unchanged, with no signing, parameter rewriting or headers.
	 */
	public static String doGet(String requestURL) throws HttpCallerException {
		HttpGet httpGet = new HttpGet(requestURL);
		if (DEBUG) System.out.println("requestURL=" + requestURL);
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = HttpClients.createDefault();
		try {
			try {
				response = httpClient.execute(httpGet);
				return EntityUtils.toString(response.getEntity());
			} finally {
				if (response != null) {
					response.close();
				}
				httpClient.close();
			}
		} catch (Exception e) {
			throw new HttpCallerException(e);
		}
	}

	/**
	 * Chains to the version overload with a null version, which then uses the default credentials.
	 */
	public static String doPost(String requestURL, String apiName,
			Map<String, String> paramsMap) throws HttpCallerException {
		return doPost(requestURL, apiName, null, paramsMap);
	}

	public static String doPost(String requestURL, String apiName,
			String version, Map<String, String> paramsMap) throws HttpCallerException {
		return doPost(requestURL, apiName, version, paramsMap, defaultAK, defaultSK);
	}

	public static String doPost(String requestURL, String apiName,
			Map<String, String> paramsMap, String accessKey, String securityKey)
			throws HttpCallerException {
		return doPost(requestURL, apiName, null, paramsMap, accessKey, securityKey);
	}

	public static String doPost(String requestURL, String apiName, String version,
			Map<String, String> paramsMap, String accessKey, String securityKey)
			throws HttpCallerException {
		validateParams(apiName, accessKey, securityKey);

		// The query must be parsed before trimUrl drops it; its pairs then travel in the form
		// body, not the URL.
		Map<String, String> urlParamsMap = parseUrlParamsMap(requestURL);
		if (paramsMap != null) {
			urlParamsMap.putAll(paramsMap);
		}
		requestURL = trimUrl(requestURL);

		Map<String, String> newParamsMap = newParamsMap(urlParamsMap, apiName, version, accessKey, securityKey);
		HttpPost httpPost = createPost(requestURL, newParamsMap);
		// Headers are set after createPost; the signature entry is also in the body.
		if (accessKey != null) {
			httpPost.addHeader("X-AOSP-ACCESS-KEY", accessKey);
			httpPost.addHeader("X-AOSP-SIGNATURE", newParamsMap.get("_api_signature"));
			if (DEBUG) {
				System.out.println("signature parameters are "+newParamsMap);
	        }
			log.debug("signature parameters are "+newParamsMap);
		}

		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = HttpClients.createDefault();
		try {
			try {
				response = httpClient.execute(httpPost);
				return EntityUtils.toString(response.getEntity());
			} finally {
				if (response != null) {
					response.close();
				}
				httpClient.close();
			}
		} catch (Exception e) {
			throw new HttpCallerException(e);
		}
	}

	/**
	 * Builds a new map, so the map passed in is not changed. "_api_timestamp" is the current time
	 * in milliseconds, so two calls with equal input get different signatures. The signature is
	 * taken after "_api_access_key" is added and before "_api_signature" is, so it covers every
	 * other entry; SignUtil gets no timestamp argument, so no "_TIMESTAMP" entry is signed.
	 * Without an access key, the security key is unused.
	 */
	private static Map<String, String> newParamsMap(Map<String, String> paramsMap,
			String apiName, String version, String accessKey, String securityKey) {
		Map<String, String> newParamsMap = new HashMap<String, String>();
		if (paramsMap != null) {
			newParamsMap.putAll(paramsMap);
		}
		newParamsMap.put("_api_name", apiName);
		if(version != null) {
			newParamsMap.put("_api_version", version);
		}
		newParamsMap.put("_api_timestamp", String.valueOf(System.currentTimeMillis()));
		if (accessKey != null) {
			newParamsMap.put("_api_access_key", accessKey);
			newParamsMap.put("_api_signature", SignUtil.sign(newParamsMap, securityKey));
		}
		return newParamsMap;
	}

	private static String trimUrl(String requestURL) {
		int pos = requestURL.indexOf("?");
		String ret = requestURL;
		if (pos >= 0) {
			ret = requestURL.substring(0, pos);
			if (DEBUG) {
				System.out.println("-- orignal url=" + requestURL);
				System.out.println("-- new url=" + ret);

			}
		}
		return ret;
	}

	/**
	 * Only null is checked, so empty strings pass; a null access key is allowed and means an
	 * unsigned call, whatever the security key is.
	 */
	private static void validateParams(String apiName, String accessKey, String securityKey) throws HttpCallerException {
		if (apiName == null) {
			throw new HttpCallerException(new InvalidParameterException("param apiName can not be null!"));
		}
		if (accessKey != null && securityKey == null) {
			throw new HttpCallerException(new InvalidParameterException("param securityKey can not be null for a given accessKey!"));
		}
	}

	/**
	 * Puts every entry into a form-encoded UTF-8 body on a POST to the given URL.
	 */
	protected static HttpPost createPost(String url, Map<String, String> params) {
		if (DEBUG) System.out.println("-- request url=" + url);
		HttpPost httpPost = new HttpPost(url);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		Set<String> keySet = params.keySet();
		for (String key : keySet) {
			if (DEBUG) System.out.println("-- Name=" + key + " value=" + params.get(key));
			nvps.add(new BasicNameValuePair(key, params.get(key)));
		}
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, DEFAULT_CHARSET));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return httpPost;
	}
}
