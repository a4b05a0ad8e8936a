/*
 * Collects items that are registered with the bridge together and addressed by insertion index.
 * OpcConnector.addGroup sets connector. connect() sends subscription(), and pushed values arrive
 * in update(). update() rewrites changed values, caches the changed items with their previous
 * values, and notifies listeners. syncWrite() converts values to each item's type and sends them
 * through the connector, spacing writes by intervalBetweenContinousWrite. update and syncWrite
 * share the instance lock.
 */
package com.solrinix.opc;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * OPC变量组: 变量按加入顺序编号; 经OpcConnector写入, 活动变量的变化通知各CallbackListener.
 */
public class ItemGroup {
	/** 两次写入之间至少间隔的毫秒数 */
	public long intervalBetweenContinousWrite;

	private final String name;
	private final List<Item> items = new ArrayList<Item>();
	private final List<CallbackListener> listeners = new CopyOnWriteArrayList<CallbackListener>();
	private int updateRate;
	private boolean active = true;
	private String topic;
	/**
	 * Time of the last successful write; syncWrite uses it to compute the wait before the next
	 * one.
	 */
	private long lastWrite;
	/**
	 * Replaced on each update that changes something. Both arrays start empty, so readers see zero
	 * items before the first change.
	 */
	private Item[] cachedActiveItems = new Item[0];
	private Variant[] cachedOldValues = new Variant[0];
	/**
	 * Set by OpcConnector.addGroup; while it is null, syncWrite throws.
	 */
	OpcConnector connector;

	public ItemGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setUpdateRate(int millis) {
		this.updateRate = millis;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	/** 复制另一组的变量定义 */
	public void addItems(ItemGroup source) {
		for (Item x : source.items) {
			// Each copy gets a fresh Variant of the same type with value 0, so the two groups
			// never share values.
			Item item = new Item(x.getID(), new Variant(x.getValue().vt));
			item.setAlias(x.getAlias());
			item.setOwner(x.getOwner());
			item.setActive(x.isActive());
			items.add(item);
		}
	}

	public Item getItem(int index) {
		return items.get(index);
	}

	public int getItemCount() {
		return items.size();
	}

	/** @return 该对象的该别名的变量的序号, 没有时为-1 */
	public int indexOfItemByAlias(Object owner, String alias) {
		for (int i = 0; i < items.size(); i++) {
			Item x = items.get(i);
			// Owner is compared by identity and alias by equals; the first match in insertion
			// order wins.
			if (x.getOwner() == owner && alias.equals(x.getAlias()))
				return i;
		}
		return -1;
	}

	public int[] getIndex(Object owner, String[] aliases) {
		int[] indexes = new int[aliases.length];
		for (int i = 0; i < aliases.length; i++)
			indexes[i] = indexOfItemByAlias(owner, aliases[i]);
		return indexes;
	}

	/** 不论所属对象 */
	public int[] getIndex(String[] aliases) {
		int[] indexes = new int[aliases.length];
		for (int i = 0; i < aliases.length; i++) {
			indexes[i] = -1;
			// Stops at the first match, so with the same alias under several owners the earliest
			// item's index is returned.
			for (int j = 0; j < items.size() && indexes[i] < 0; j++) {
				if (aliases[i].equals(items.get(j).getAlias()))
					indexes[i] = j;
			}
		}
		return indexes;
	}

	public void addCallbackListener(CallbackListener l) {
		listeners.add(l);
	}

	public void removeCallbackListener(CallbackListener l) {
		listeners.remove(l);
	}

	public Item[] getCachedActiveItems() {
		return cachedActiveItems;
	}

	public Variant[] getCachedOldValues() {
		return cachedOldValues;
	}

	public void syncWrite(int index, int value) throws IOException {
		syncWrite(new int[] { index }, 1, new int[] { value });
	}

	/** 把values[k]写入序号为indexes[k]的变量(k<count) */
	public synchronized void syncWrite(int[] indexes, int count, int[] values) throws IOException {
		OpcConnector c = connector;
		if (c == null)
			throw new IOException("ItemGroup " + name + " is not added to an OpcConnector");
		String[] ids = new String[count];
		int[] typed = new int[count];
		for (int k = 0; k < count; k++) {
			Item item = items.get(indexes[k]);
			ids[k] = item.getID();
			// Values are cut to the item's type before sending; for example, 300 written to a UI1
			// item is sent as 44.
			typed[k] = item.getValue().toType(values[k]);
		}
		// With an interval of 500 ms and the last write 200 ms ago, this sleeps 300 ms. The lock
		// is held while sleeping, so other writers of this group queue behind it.
		long wait = lastWrite + intervalBetweenContinousWrite - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException ex) {
				// Interruption is reported as an I/O failure, and nothing is written.
				throw new InterruptedIOException();
			}
		}
		c.write(ids, typed);
		// Set only after the bridge answered OK; a failed write keeps the previous time.
		lastWrite = System.currentTimeMillis();
	}

	boolean isActive() {
		return active;
	}

	/** 向桥登记的内容: 名称, 刷新周期, topic, 各活动变量ID */
	List<String> subscription() {
		// The order matters: connect() takes item IDs from position 3 on and pairs them with the
		// answer fields.
		List<String> line = new ArrayList<String>();
		line.add(name);
		line.add(Integer.toString(updateRate));
		line.add(topic == null ? "" : topic);
		for (Item x : items) {
			if (x.isActive())
				line.add(x.getID());
		}
		return line;
	}

	/** 桥送来的变量值: 改变活动变量的值, 有变化时通知 */
	synchronized void update(Map<String, Integer> values) {
		List<Item> changed = new ArrayList<Item>();
		List<Variant> oldValues = new ArrayList<Variant>();
		for (Item x : items) {
			Integer v = values.get(x.getID());
			if (v == null || !x.isActive())
				continue;
			Variant value = x.getValue();
			int nv = value.toType(v);
			// The comparison uses the typed value, so a raw value that truncates to the stored one
			// is not a change.
			if (nv != value.iValue) {
				// The copy is taken before iValue is overwritten, so listeners get the previous
				// value.
				oldValues.add(value.copy());
				value.iValue = nv;
				changed.add(x);
			}
		}
		if (changed.isEmpty())
			return;
		cachedActiveItems = changed.toArray(new Item[0]);
		cachedOldValues = oldValues.toArray(new Variant[0]);
		CallbackEvent e = new CallbackEvent(this, cachedActiveItems.length);
		// Listeners run on the caller's thread (the receiver thread, or the thread of connect())
		// while this group's lock is held.
		for (CallbackListener l : listeners)
			l.dataChanged(e);
	}
}
