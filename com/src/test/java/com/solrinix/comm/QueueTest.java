/*
 * Checks the Queue: put appends at the tail, insertBeforeFirst goes before the head, and remove
 * and exists find items by value. get takes from the head and returns null once the queue is
 * empty.
 */
package com.solrinix.comm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class QueueTest {

	@Test
	void 先进先出且可插到队首() {
		Queue<String> q = new Queue<String>();
		q.put("a");
		q.put("b");
		q.insertBeforeFirst("c");
		assertEquals("[c, a, b]", Collections.list(q.elements()).toString());
		assertTrue(q.remove("a"));
		assertFalse(q.exists("a"));
		assertEquals("c", q.get());
		assertEquals("b", q.get());
		assertNull(q.get());
		assertEquals(0, q.size());
	}
}
