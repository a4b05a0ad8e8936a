package com.ralvolor.wcs.server;

/**
 * Constants shared by the message handling classes; InstAnalyzer extends it. None are used yet.
 */
public interface MessageConstant {
}
