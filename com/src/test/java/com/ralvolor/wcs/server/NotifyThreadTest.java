/*
 * Starts a NotifyThread over a queue of NotifyObjects and records, through the send callback,
 * which instruction numbers it hands on. The recording list is a CopyOnWriteArrayList because the
 * callback runs on the NotifyThread while the test thread polls its size. The tests check that the
 * queue is sent oldest first and emptied, and that a failed send keeps its entry and those behind
 * it queued.
 */
package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvolor.mcs.server.LogHandler;
import com.ralvolor.wcs.data.NotifyObject;
import com.solrinix.stock.Instruction;

import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The queued status notifications (JkManager.待通知状态指令) are re-sent oldest first.
 */
class NotifyThreadTest {
	@TempDir
	Path dir;
	final List<Integer> sent = new CopyOnWriteArrayList<>();

	LinkedList<NotifyObject> queue(int... nos) {
		LinkedList<NotifyObject> q = new LinkedList<>();
		for (int no : nos)
			q.add(new NotifyObject(new Instruction(no)));
		return q;
	}

	/**
	 * Polls every 50 ms, at most 100 times (about 5 s), until the callback has been reached
	 * attempts times, then interrupts the thread and waits up to 2 s for it to end; a thread still
	 * alive after that fails the test.
	 */
	void runUntil(NotifyThread t, int attempts) throws Exception {
		t.start();
		for (int i = 0; i < 100 && sent.size() < attempts; i++)
			Thread.sleep(50);
		t.interrupt();
		t.join(2000);
		assertFalse(t.isAlive());
	}

	@Test
	void queueIsResentInOrderAndEmptied() throws Exception {
		LinkedList<NotifyObject> q = queue(1, 2, 3);
		runUntil(new NotifyThread(q, new LogHandler(dir.toFile(), "指令日志"), inst -> sent.add(inst.getNo())), 3);
		assertEquals(List.of(1, 2, 3), sent);
		assertTrue(q.isEmpty());
	}

	@Test
	void laterNotificationsWaitBehindAFailedOne() throws Exception {
		LinkedList<NotifyObject> q = queue(1, 2, 3);
		runUntil(new NotifyThread(q, new LogHandler(dir.toFile(), "指令日志"), inst -> {
			sent.add(inst.getNo());
			if (inst.getNo() == 2)
				throw new IllegalStateException("WMS down");
		}), 2);
		// Exactly two attempts are expected, so a retry of instruction 2 before the interrupt
		// would make this fail.
		assertEquals(List.of(1, 2), sent);
		assertEquals(2, q.size());
		// The failed notification stays at the head, with 3 still behind it.
		assertEquals(2, q.getFirst().inst.getNo());
	}
}
