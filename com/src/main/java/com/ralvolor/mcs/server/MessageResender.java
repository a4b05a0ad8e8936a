package com.ralvolor.mcs.server;

/**
 * 重发电报的设备，由ResendThread定时回调。
 */
public interface MessageResender {
	/**
	 * @param content 要重发的电报
	 * @param times 第几次重发
	 */
	public void resend(byte[] content, int times);
}
