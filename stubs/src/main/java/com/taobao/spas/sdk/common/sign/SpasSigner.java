// Stands in for com.taobao.spas.sdk.common.sign.SpasSigner (served by no
// registry): HMAC-SHA1 over the name=value pairs sorted by name and joined by "&", in Base64.
package com.taobao.spas.sdk.common.sign;

import com.taobao.spas.sdk.common.param.ParamNode;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SpasSigner {

	public static String sign(List<ParamNode> paramNodeList, String secretKey) {
		String content = paramNodeList.stream().sorted(Comparator.comparing(ParamNode::getName))
				.map(ParamNode::toString).collect(Collectors.joining("&"));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
