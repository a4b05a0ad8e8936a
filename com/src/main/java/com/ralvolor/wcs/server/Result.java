package com.ralvolor.wcs.server;

/**
 * Outcome of a call: whether it succeeded and a message.
 */
public class Result {

	private boolean ok;
	private String message;

	public Result() {
	}

	public Result(boolean ok, String message) {
		this.ok = ok;
		this.message = message;
	}
}
