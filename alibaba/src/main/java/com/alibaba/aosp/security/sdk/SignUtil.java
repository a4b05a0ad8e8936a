/*
 * Turns request parameters into a list of name/value nodes and signs them with a secret key
 * through SpasSigner. Parameters can come from a URL query plus a form body, from a map, or from
 * an argument array joined into one "_SIGNBODY" value. A "_TIMESTAMP" node is added when a
 * positive timestamp is given, and always for argument arrays. addToUrl appends one encoded pair
 * to a URL.
 */
package com.alibaba.aosp.security.sdk;

import com.taobao.spas.sdk.common.param.ParamNode;
import com.taobao.spas.sdk.common.sign.SpasSigner;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 签名工具
 * 
 */
public class SignUtil {

	private static final Logger log = LoggerFactory.getLogger(SignUtil.class);
	private static final String TS_KEY = "_TIMESTAMP"; // 时间戳
	private static final String SB_KEY = "_SIGNBODY";

	// 此方法用于签名
	private static Map<String, String> parse(String url, boolean getFlag) {
		// Text without "?" is parsed whole, so a form body works too. A pair that does not split
		// into exactly two parts is skipped: "a=b=c" gives three and "a=" gives one, as split
		// drops trailing empty strings. Only query values (getFlag true) are URL-decoded, so "a+b"
		// becomes "a b".
		if (url == null || url.isEmpty()) {
			return Collections.emptyMap();
		}
		int index = url.indexOf("?");
		String paramStr = url;
		Map<String, String> map = new HashMap<String, String>();
		if (index != -1) {
			paramStr = url.substring(index + 1);
		}
		if (!paramStr.contains("=")) {
			return map;
		}
		String[] paramPairs = paramStr.split("&");
		if (paramPairs != null) {
			for (String param : paramPairs) {
				String[] strs = param.split("=");
				if (2 != strs.length) {
					log.info("can not parse the url: param=" + param);
					continue;
				}
				String key = strs[0];
				String value = strs[1];
				if (getFlag) {
					map.put(URLDecoder.decode(key), URLDecoder.decode(value)); //testurl=a+b
				} else {
					map.put(key, value);
				}
			}
		}
		return map;
	}

	// 用于签名
	private static List<ParamNode> convert(Map<String, String> map) {
		List<ParamNode> list = new ArrayList<ParamNode>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			ParamNode paramNode = new ParamNode(entry.getKey(),
					entry.getValue());
			list.add(paramNode);
		}
		return list;
	}

	public static List<ParamNode> caculateParms(String url, String postBody) {
		Map<String, String> paramMap = new HashMap<String, String>();
		// Body pairs are added last, so they replace URL pairs with the same key.
		paramMap.putAll(parse(url, true));
		paramMap.putAll(parse(postBody, false));

		return convert(paramMap);
	}

	static List<String> toSignParams(List<ParamNode> params) {
		List<String> ret = new ArrayList<String>();
		if (params != null) {
			for (ParamNode pn : params) {
				ret.add(pn.getName());
			}
		}
		return ret;
	}

	public static void appendTimestamp(List<ParamNode> paramNodeList,
			long timestamp) {
		if (paramNodeList == null) {
			return;
		}
		// An existing "_TIMESTAMP" node is kept and no second one is added.
		if (toSignParams(paramNodeList).contains(TS_KEY)) {
			return;
		}
		ParamNode ts = new ParamNode(TS_KEY, String.valueOf(timestamp));
		paramNodeList.add(ts);
	}

	/*
	 * 用于签名验证。
	 * @param getUrl 获取url的query部分。
	 * @param postBody post内容。
	 */
	public static String sign(String getUrl, String postBody, String secretKey) {
		List<ParamNode> paramNodeList = caculateParms(getUrl, postBody);

		return sign(paramNodeList, secretKey, 0);
	}

	public static String sign(Map<String, String> newParamsMap, String secretKey) {
		List<ParamNode> paramNodeList = convert(newParamsMap);
		return sign(paramNodeList, secretKey, 0);
	}

	/*
	 * 计算签名
	 * @param paramNodeList
	 * @param secretKey String
	 * @param timestamp long mills
	 * @return String
	 */
	public static String sign(List<ParamNode> paramNodeList, String secretKey,
			long timestamp) {
		if (paramNodeList == null) {
			paramNodeList = new ArrayList<ParamNode>();
		}
		// A timestamp of 0, as passed by both two-argument overloads, adds no timestamp node.
		if (timestamp > 0) {
			appendTimestamp(paramNodeList, timestamp);
		}
		return SpasSigner.sign(paramNodeList, secretKey);
	}

	public static List<ParamNode> calcSignContent(List<Object> args,
			long timestamp) {
		StringBuffer sb = new StringBuffer();
		// Null arguments are skipped and every other value is followed by "|", so ["a", null, 5]
		// gives "a|5|".
		for (Object obj : args) {
			if (obj != null) {
				sb.append(obj.toString()).append("|");
			}
		}
		List<ParamNode> ret = Arrays.asList(new ParamNode(SB_KEY, sb.toString()),
				new ParamNode(TS_KEY, String.valueOf(timestamp)));
		log.info("sign-info XXXXX:"+ret);
		return ret;
	}


	public static String sign(Object[] args, String secKey, long timestamp) {
		return SpasSigner.sign(calcSignContent(Arrays.asList(args), timestamp),
				secKey);
	}

	public static String addToUrl(String url, String key, String value) {
		url = (url == null ? "" : url);
		if (url.contains("=")) {
			url += "&";
		} else if (!url.contains("?")) {
			url += "?";
		}
		url += URLEncoder.encode(key) + "=" + URLEncoder.encode(value);
		return url;
	}
}
