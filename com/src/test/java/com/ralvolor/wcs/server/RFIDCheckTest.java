/*
 * Checks RFIDCheck.test on tag strings: two or more identical tags give "0", differing or single
 * tags give "1", and an empty string gives "-1".
 */
package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** RFIDCheck.test (RFIDCheck.main): 读到的标签串里至少两个标签且都是同一个码 */
class RFIDCheckTest {
	@Test
	void checksTagString() {
		// The leading comma leaves an empty first entry, and the expected result is still "0".
		assertEquals("0", RFIDCheck.test(",001,001,001,001"));
		assertEquals("1", RFIDCheck.test("001,002"));
		assertEquals("1", RFIDCheck.test("001"));
		assertEquals("-1", RFIDCheck.test(""));
	}
}
