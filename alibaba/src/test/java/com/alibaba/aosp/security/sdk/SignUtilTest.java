/*
 * Checks that each SignUtil.sign overload gives the same signature as signing the equivalent map:
 * query plus body, a ParamNode list with a timestamp, and an object array with a timestamp. Also
 * checks how addToUrl appends one encoded parameter.
 */
package com.alibaba.aosp.security.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taobao.spas.sdk.common.param.ParamNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SignUtilTest {

	@Test
	void signOverloadsSignTheSameParameters() {
		// query values are URL-decoded; the body wins on a duplicate name
		assertEquals(SignUtil.sign(Map.of("a", "x y", "b", "2", "c", "3"), "sk"),
				SignUtil.sign("http://h/p?a=x+y&b=1", "b=2&c=3", "sk"));
		// a single parameter is signed too
		assertEquals(SignUtil.sign(Map.of("a", "1", "b", "2"), "sk"), SignUtil.sign("http://h/p?a=1", "b=2", "sk"));
		List<ParamNode> list = new ArrayList<>(List.of(new ParamNode("a", "1")));
		assertEquals(SignUtil.sign(Map.of("a", "1", "_TIMESTAMP", "5"), "sk"), SignUtil.sign(list, "sk", 5));
		// The expected _SIGNBODY "a|5|" shows that each non-null element is followed by '|' and
		// the null element is left out.
		assertEquals(SignUtil.sign(Map.of("_SIGNBODY", "a|5|", "_TIMESTAMP", "7"), "sk"),
				SignUtil.sign(new Object[] {"a", null, 5}, "sk", 7));
	}

	@Test
	void addToUrl() {
		assertEquals("http://h/p?k=a+b", SignUtil.addToUrl("http://h/p", "k", "a b"));
		assertEquals("http://h/p?x=1&k=v", SignUtil.addToUrl("http://h/p?x=1", "k", "v"));
		// A trailing '?' with nothing after it is reused, so no '&' is added.
		assertEquals("http://h/p?k=v", SignUtil.addToUrl("http://h/p?", "k", "v"));
	}
}
