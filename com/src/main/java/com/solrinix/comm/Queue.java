/*
 * FIFO queue over a LinkedList in which every method is synchronized on the queue itself. exists
 * and remove match items by identity, not by equals.
 */
package com.solrinix.comm;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

/**
 * 先进先出队列, 不阻塞: 空时get()返回null
 */
public class Queue<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final LinkedList<T> list = new LinkedList<T>();

	public synchronized void put(T item) {
		list.addLast(item);
	}

	/**
	 * 插到队首, 成为下一个get()的对象
	 */
	public synchronized void insertBeforeFirst(T item) {
		list.addFirst(item);
	}

	/**
	 * 取出并移除队首, 队列空时返回null
	 */
	public synchronized T get() {
		return list.isEmpty() ? null : list.removeFirst();
	}

	public synchronized boolean exists(T item) {
		for (T t : list)
			if (t == item)
				return true;
		return false;
	}

	public synchronized boolean remove(T item) {
		// Removes only the first identical reference; any further occurrences of the same
		// reference stay queued.
		for (java.util.Iterator<T> it = list.iterator(); it.hasNext();)
			if (it.next() == item) {
				it.remove();
				return true;
			}
		return false;
	}

	public synchronized int size() {
		return list.size();
	}

	/**
	 * @return 队首在前的快照
	 */
	public synchronized Enumeration<T> elements() {
		// The Vector copy lets callers iterate without holding the lock while other threads change
		// the queue.
		return new Vector<T>(list).elements();
	}
}
