/*
 * Thrown by OpcConnector.addGroup when a group of that name is already registered.
 */
package com.solrinix.opc;

/**
 * 重复的组名
 */
public class DuplicatedException extends Exception {
	private static final long serialVersionUID = 1L;

	public DuplicatedException(String msg) {
		super(msg);
	}
}
