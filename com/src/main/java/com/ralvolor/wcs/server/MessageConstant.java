package com.ralvolor.wcs.server;

/**
 * Constants shared by the message handling classes; InstAnalyzer extends it. It declares none.
 */
public interface MessageConstant {
}
