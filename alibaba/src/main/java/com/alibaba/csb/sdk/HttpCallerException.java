/*
 * Checked exception for HttpCaller failures, built from a message or wrapping a cause.
 */
package com.alibaba.csb.sdk;

public class HttpCallerException extends Exception {
    public HttpCallerException(Exception e) {
        super(e);
    }

    public HttpCallerException(String msg) {
        super(msg);
    }
}
