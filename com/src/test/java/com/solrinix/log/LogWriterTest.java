/*
 * Checks LogWriter: braces in the file pattern are filled in from the date, and a backslash inside
 * them starts a subfolder. It also checks that only messages at or below the log level are
 * written, with exception text included.
 */
package com.solrinix.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogWriterTest {

	@Test
	void 按日期命名日志文件(@TempDir File dir) {
		Calendar day = new GregorianCalendar(2024, Calendar.JUNE, 15);
		// 15 June 2024 with {yyMM\dd} gives folder 2406 and file 15Mes.log.
		assertEquals(new File(dir, "2406" + File.separator + "15Mes.log"),
				new LogWriter("Axis", dir, "{yyMM\\dd}Mes.log").getLogFile(day));
		assertEquals(new File(dir, "pc1_240615.log"), new LogWriter("h", dir, "pc1_{yyMMdd}.log").getLogFile(day));
	}

	@Test
	void 只写入不高于日志级别的消息(@TempDir File dir) throws Exception {
		LogWriter w = new LogWriter("Axis", dir, "{yyMM\\dd}Mes.log");
		// With level 2, messages of level 1 and 2 are written and level 3 is dropped.
		w.setLogLevel(2);
		w.log("请求:a", 2);
		w.log("调试:b", 3);
		w.log(new IllegalStateException("坏"), "错误:c", 1);
		// Stop comes before the file is read, so that all logged lines are in it by then.
		w.stop();
		String text = Files.readString(w.getLogFile(Calendar.getInstance()).toPath());
		assertTrue(text.contains("Axis 请求:a"));
		assertFalse(text.contains("调试:b"));
		assertTrue(text.contains("IllegalStateException: 坏"));
	}
}
