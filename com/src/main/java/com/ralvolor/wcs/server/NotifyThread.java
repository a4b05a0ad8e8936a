/*
 * Drains a list of undelivered status notifications, which other code may share, on a background
 * thread, locking on the list itself for each peek and remove. send uses the in-process receiver
 * when one was given. Otherwise it posts the instruction over HTTP, to its feedbackURL or to the
 * default target when that is null. An interrupt during the sleep ends the thread quietly.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.IntructionStatusReceiver;
import com.ralvolor.mcs.server.LogHandler;
import com.ralvolor.wcs.data.NotifyObject;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.stock.Instruction;

import java.util.LinkedList;

/**
 * Re-sends the status notifications that could not be delivered, oldest first, every 10 seconds,
 * the way JkManager.notifyInstuctionStatus sends them. Each is removed once delivered; while the
 * first one fails the later ones wait (opr 62 can drop it).
 */
class NotifyThread extends Thread {
	private final LinkedList<NotifyObject> queue;
	private final LogHandler log;
	private final IntructionStatusReceiver receiver;
	/**
	 * Holds the entry whose failure was last logged. It is compared by identity, so a head that
	 * keeps failing is logged once, not every 10 seconds.
	 */
	private NotifyObject lastFailed;

	NotifyThread(LinkedList<NotifyObject> queue, LogHandler log, IntructionStatusReceiver receiver) {
		super("NotifyThread");
		this.queue = queue;
		this.log = log;
		this.receiver = receiver;
	}

	@Override
	public void run() {
		try {
			while (true) {
				NotifyObject first;
				// The lock is not held while send runs. After each success the head is peeked
				// again, and a failed send leaves it queued.
				while ((first = first()) != null && send(first)) {
					synchronized (queue) {
						queue.remove(first);
					}
					log.log(new StringBuffer("重新反馈指令执行状态成功\n\t\t").append(first));
				}
				Thread.sleep(10000);
			}
		} catch (InterruptedException e) {
		}
	}

	private NotifyObject first() {
		synchronized (queue) {
			return queue.peekFirst();
		}
	}

	private boolean send(NotifyObject no) {
		Instruction inst = no.inst;
		Object error;
		if (receiver != null) {
			try {
				receiver.notifyInstuctionStatus(inst);
				return true;
			} catch (Exception e) {
				error = e.getMessage();
			}
		} else {
			String url = inst.feedbackURL;
			ObjectFromServlet ofs = url == null ? RemoteAccesser.commitRequest(100, 1, inst)
					: new RemoteAccesser(url).commitRequestInternal(100, 1, inst, true);
			if (ofs.isSuccess())
				return true;
			error = ofs.getReturnedValue();
		}
		if (no != lastFailed) {
			lastFailed = no;
			log.log(new StringBuffer("重新反馈指令\n\t\t").append(inst).append("\n\t执行状态时,出现错误：").append(error));
		}
		return false;
	}
}
