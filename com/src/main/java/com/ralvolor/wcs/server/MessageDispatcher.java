package com.ralvolor.wcs.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a transport-system telegram into its parts, in the order of the {@code <message>}
 * definition, and hands each part to its owner's 设备上报信号发生变化.
 */
class MessageDispatcher {
	private final List<Part> parts = new ArrayList<Part>();
	private int length;

	void appendPart(Part p) {
		parts.add(p);
		length += p.step;
	}

	/**
	 * msg[from..to) holds the parts. A null msg means the link is lost: every part then gets zero
	 * bytes, which the owners read as "not reporting".
	 */
	void dispatch(byte[] msg, int from, int to) {
		if (msg == null) {
			msg = new byte[length + 1];
			from = 0;
			to = length;
		}
		for (Part p : parts) {
			if (from + p.step > to)
				break;
			DeviceFacade owner = p.ownerFor(msg, from);
			if (owner != null)
				owner.设备上报信号发生变化(msg, from, p.step, p.field);
			from += p.step;
		}
	}
}
