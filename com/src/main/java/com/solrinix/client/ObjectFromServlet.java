/*
 * Immutable serializable reply holding a success flag and one value; RemoteAccesser reads it from
 * the response stream and also builds its own for local failures.
 */
package com.solrinix.client;

import java.io.Serializable;

/**
 * Servlet的应答: 成功时为处理结果, 失败时为错误信息(String)
 */
public class ObjectFromServlet implements Serializable {
	private static final long serialVersionUID = 1L;
	private final boolean success;
	private final Object returnedValue;

	public ObjectFromServlet(boolean success, Object returnedValue) {
		this.success = success;
		this.returnedValue = returnedValue;
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getReturnedValue() {
		return returnedValue;
	}
}
