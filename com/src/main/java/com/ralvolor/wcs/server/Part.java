package com.ralvolor.wcs.server;

import java.util.HashMap;
import java.util.Map;

/**
 * One field of a transport-system telegram, as a {@code <byte field owner step>} element defines
 * it: step bytes that go to owner, or, with value-maps, to the device the field's first byte names.
 */
class Part {
	String field;
	DeviceFacade owner;
	int step = 1;
	private final Map<Integer, DeviceFacade> valueMap = new HashMap<Integer, DeviceFacade>();

	void putValueMap(Integer byteValue, DeviceFacade owner) {
		valueMap.put(byteValue, owner);
	}

	DeviceFacade ownerFor(byte[] msg, int index) {
		return owner != null ? owner : valueMap.get(msg[index] & 0xff);
	}
}
