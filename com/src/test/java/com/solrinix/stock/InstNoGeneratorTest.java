/*
 * InstNoGenerator gives negative job numbers -1, -2, ... down to the limit, then starts again at
 * -1. storeNoIntoFile saves its position, so a new generator on the same file goes on from there.
 */
package com.solrinix.stock;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstNoGeneratorTest {

	@Test
	void 重启后作业号接着排且到限后回到开头(@TempDir File dir) throws Exception {
		File f = new File(dir, "wcsJobNo.ser");
		InstNoGenerator g = new InstNoGenerator(f, -3, false);
		assertEquals(-1, g.nextNeg());
		assertEquals(-2, g.nextNeg());
		g.storeNoIntoFile();
		g = new InstNoGenerator(f, -3, false);
		// The first generator stopped after -2, so the new one continues at -3, the limit, and
		// then wraps back to -1.
		assertEquals(-3, g.nextNeg());
		assertEquals(-1, g.nextNeg());
	}
}
