/*
 * Tests that AgvStatusTimerJob schedules itself on the given Timer and first prints its output
 * after about two seconds. The test detects each run by capturing System.out.
 */
package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Timer;

import org.junit.jupiter.api.Test;

/** AgvStatusTimerJob: 在给它的Timer上每2秒执行一次 */
class AgvStatusTimerJobTest {
	@Test
	void runsEveryTwoSeconds() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// A daemon timer cannot keep the JVM alive if cancel is not reached.
		Timer timer = new Timer(true);
		// stdout is swapped before the job starts, so the job's first print is captured; the
		// finally block restores it.
		System.setOut(new PrintStream(out, true));
		long start = System.nanoTime(), waited;
		try {
			new AgvStatusTimerJob(timer).setAutoDownloadInterval(5.0);
			// Polls up to 100 times 100 ms, about 10 s, for the job's run of eleven 1s.
			for (int i = 0; i < 100 && !out.toString().contains("11111111111"); i++)
				Thread.sleep(100);
			waited = (System.nanoTime() - start) / 1000000;
		} finally {
			System.setOut(old);
			timer.cancel();
		}
		assertTrue(out.toString().contains("11111111111"));
		// 1900 ms rather than 2000 leaves room for timer and clock jitter while still ruling out
		// an immediate first run.
		assertTrue(waited >= 1900, "first run after " + waited + " ms"); // not before the 2 s period
	}
}
