/*
 * Tests LogHandler's per-day log files through maintainLog, where 'R' reads and 'D' deletes, plus
 * the static readLog over a file written by LogWriter. The first test logs two entries today, then
 * checks filtering by text, an empty earlier day, a search spanning two days, deletion, and
 * logging again after deletion.
 */
package com.ralvolor.mcs.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Calendar;

import com.solrinix.log.LogWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogHandlerTest {

	@Test
	void 日志按天写入查找和删除(@TempDir File dir) throws Exception {
		LogHandler h=new LogHandler(dir,"指令日志");
		h.log(new StringBuffer("自动完成 A1\t任务号 7"));
		h.log(new StringBuffer("手工删除 B2"));
		Calendar today=Calendar.getInstance();
		String found=(String)h.maintainLog('R',today,"任务号 7",1);
		assertTrue(found.contains("自动完成 A1"));
		assertFalse(found.contains("B2"));
		// With no filter, both entries come back, one per line.
		assertEquals(2,((String)h.maintainLog('R',today,null,1)).split(System.lineSeparator()).length);
		Calendar yesterday=(Calendar)today.clone();
		yesterday.add(Calendar.DAY_OF_MONTH,-1);
		assertEquals("",h.maintainLog('R',yesterday,null,1));
		// Starting yesterday with a span of 2, the search reaches today's file and finds the B2
		// entry.
		assertTrue(((String)h.maintainLog('R',yesterday,"B2",2)).contains("手工删除 B2"));
		// Deleting today's file returns 1, after which today's read is empty.
		assertEquals(1,h.maintainLog('D',today,null,1));
		assertEquals("",h.maintainLog('R',today,null,1));
		h.log(new StringBuffer("删除后继续记录"));
		assertTrue(((String)h.maintainLog('R',today,null,1)).contains("删除后继续记录"));
		h.releaseResource();
	}

	@Test
	void 读运行日志的最后几行(@TempDir File dir) throws Exception {
		LogWriter w=new LogWriter("Axis",dir,"{yyMM\\dd}run.log");
		w.setLogLevel(1);
		for(int i=1;i<=4;i++)
			w.log("第"+i+"行",1);
		w.stop();
		// Asks for the last 2 newline-separated lines containing 行, so of the four lines only 第3行
		// and 第4行 remain.
		String last=LogHandler.readLog(w.getLogFile(Calendar.getInstance()),"行","\n",2);
		assertFalse(last.contains("第2行"));
		assertTrue(last.contains("第3行")&&last.contains("第4行"));
		// A missing file gives null rather than an empty string.
		assertNull(LogHandler.readLog(new File(dir,"无此文件.log"),null,"\n",0));
	}
}
