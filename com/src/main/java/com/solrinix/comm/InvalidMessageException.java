/*
 * Unchecked exception for a malformed received message; its text records only the position of the
 * offending byte.
 */
package com.solrinix.comm;

/**
 * 收到的报文不合法
 */
public class InvalidMessageException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param offendingIndex 报文中出错字节的位置
	 */
	public InvalidMessageException(int offendingIndex) {
		super("invalid byte at " + offendingIndex);
	}
}
