package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Issue 12, jobs 11: empty-pallet and congestion settings of a transport system (99/41, 42, 43); weight, manual pallet number, pallet search (99/48, 49, 32). */
class SettingsJobsTest {

	@Test
	void 空盘个数与拥堵预防设定() {
		try {
			// SJT1 is the arrival device: offline, it takes no outbound pallet, so no empty pallet is asked of the WMS
			assertArrayEquals(new int[] {4, 2}, (int[]) WcsRun.call(99, 41, new Object[] {"XT1", "SJT1", 4, 2}));
			assertArrayEquals(new int[] {4, 2}, (int[]) WcsRun.call(99, 41, new Object[] {"XT1", "SJT1", null, null}));
			assertEquals(3, WcsRun.call(99, 42, new Object[] {"XT1", 3}));
			assertEquals(3, WcsRun.call(99, 42, new Object[] {"XT1", null}));
			assertEquals(false, WcsRun.call(99, 43, new Object[] {"XT1", false}));
			assertEquals(false, WcsRun.call(99, 43, new Object[] {"XT1", null}));
			assertTrue(WcsRun.request(99, 41, new Object[] {"XT1", "SJT1", 21, 0}).getReturnedValue().toString().contains("个数不能大于20"));
			assertTrue(WcsRun.request(99, 42, new Object[] {"XT1", -1}).getReturnedValue().toString().contains("数值不能小于0"));
		} finally {
			WcsRun.call(99, 41, new Object[] {"XT1", "SJT1", 0, 0});
			WcsRun.call(99, 42, new Object[] {"XT1", 0});
			WcsRun.call(99, 43, new Object[] {"XT1", true});
		}
	}

	@Test
	void 手工称重托盘号与托盘寻位() throws Exception {
		WcsRun.call(99, 48, new Object[] {"SJT1", "512.6"});
		assertTrue(((String) WcsRun.call(99, 22, "SJT1")).contains("<td>称重值<td>512"));
		Object before = WcsRun.call(99, 49, new Object[] {"ST1", null});
		assertNull(WcsRun.call(99, 49, new Object[] {"ST1", "E3P9", before}));
		assertEquals("E3P9", WcsRun.call(99, 49, new Object[] {"ST1", null}));
		assertNull(WcsRun.call(99, 32, "E3P9")); // ST1 empty and idle: not searched
		WcsRun.type("xt ST1 avail 1"); // goods on ST1
		try {
			Object at = null;
			for (int i = 0; i < 50 && at == null; i++, Thread.sleep(100))
				at = WcsRun.call(99, 32, "E3P9");
			assertEquals("ST1", at);
		} finally {
			WcsRun.type("xt ST1 avail 0");
		}
		// the expected old pallet number differs from the device's: refused
		assertInstanceOf(IllegalStateException.class, WcsRun.call(99, 49, new Object[] {"ST1", "E3PX", "WRONG"}));
		assertEquals("E3P9", WcsRun.call(99, 49, new Object[] {"ST1", null}));
	}
}
