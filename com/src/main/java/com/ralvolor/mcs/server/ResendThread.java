/*
 * Holds sent telegrams that await an answer. deleteItem removes one under the list's lock, and
 * byte arrays match only by identity, so the exact array sent must be passed.
 */
package com.ralvolor.mcs.server;

import java.util.LinkedList;
import java.util.List;

/**
 * 电报重发线程：已发送的电报在收到应答(deleteItem)之前由它重发。
 * 调用方只删除电报和停止所有重发线程；没有调用方创建重发线程(Ddj.resendSupport从不赋值)，所以没有要停止的。
 */
public class ResendThread extends Thread {
	/**待应答的电报*/
	private final List<byte[]> items=new LinkedList<byte[]>();

	public void deleteItem(byte[] sentTelegram) {
		synchronized(items) {
			items.remove(sentTelegram);
		}
	}

	public static void destroyAllInstance() {
	}
}
