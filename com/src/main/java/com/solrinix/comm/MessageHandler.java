/*
 * Callback through which a port passes each received byte range to its handler.
 */
package com.solrinix.comm;

/**
 * 端口收到消息的处理者; msg为null表示通讯断开
 */
public interface MessageHandler {
	void handleMessage(PortComm source, byte[] msg, int begin, int length);
}
