/*
 * Pads strings to a fixed width with a chosen character.
 */
package com.solrinix.util;

/**
 * 字符串工具
 */
public class StringKit {

	/**
	 * 用pad把s补足到length个字符, left为true时补在左边
	 */
	public static String paddingChar(String s, int length, char pad, boolean left) {
		StringBuilder sb = new StringBuilder();
		// A string already at or beyond length gets no padding and is not truncated.
		for (int i = s.length(); i < length; i++)
			sb.append(pad);
		return left ? sb + s : s + sb;
	}
}
