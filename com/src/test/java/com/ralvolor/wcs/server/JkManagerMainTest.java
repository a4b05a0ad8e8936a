/*
 * Tests that JkManager.main prints an AGV job frame, checked on captured standard output.
 */
package com.ralvolor.wcs.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** JkManager.main: 打印AGV单工作业指令帧(mesno 1, type 1, 取货点200, 放货点100) */
class JkManagerMainTest {
	@Test
	void printsAgvJobFrame() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// The output contains Chinese text, so stdout is captured with an explicit UTF-8 encoding
		// and read back the same way.
		System.setOut(new PrintStream(out, true, UTF_8));
		try {
			JkManager.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// In hexadecimal, 00C8 is 200 and 0064 is 100, the pick and drop points.
		assertTrue(out.toString(UTF_8).contains("十六进制下发：ikey:0001/type:0001/qhd:00C8/fhd:0064"));
		// The frame is 26 bytes: the 12-byte header's length field 000E adds 14 body bytes.
		assertTrue(out.toString(UTF_8).contains("下发agv指令数据:87CD0008001200010071000E0180000100010001000100C80064"));
	}
}
