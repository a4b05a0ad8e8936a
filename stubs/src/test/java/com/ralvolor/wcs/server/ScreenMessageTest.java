package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Issue 12, job 14: messages and power of the LED screens (99/45) through the LED controller stand-in. The text
 * "restartComputer" runs shutdown -r on the host: never sent here.
 */
class ScreenMessageTest {

	@Test
	void 显示屏信息与开关机() throws Exception {
		int m = WcsRun.mark();
		assertNull(WcsRun.call(99, 45, "S1#E3 入库 P001"));
		WcsRun.await(m, "LED screen 1: shows \"E3 入库 P001\"");
		m = WcsRun.mark();
		WcsRun.call(99, 45, "S1#关机\r\nS1#开机");
		assertTrue(WcsRun.await(m, "LED screen 1: on").contains("LED screen 1: off"));
		m = WcsRun.mark();
		WcsRun.call(99, 45, "E3 所有屏"); // no screen id: every screen
		WcsRun.await(m, "LED screen 1: shows \"E3 所有屏\"");
		assertTrue(WcsRun.request(99, 45, "S9#关机").getReturnedValue().toString().contains("未识别的显示屏名称 S9"));
	}
}
