package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.stock.Device;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** Issue 12, jobs 1-4 and 12: device states, commands, pause, machine start/stop, connect and the background jobs. */
class DeviceJobsTest {
	static Stacker ddj() {
		return (Stacker) ((Device[]) WcsRun.call(99, 1, new Object[] { "DDJ1" }))[0];
	}

	static void until(BooleanSupplier ok) throws InterruptedException {
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(ok.getAsBoolean());
	}

	static void telegram(String port, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream("/tmp/wcs/tty" + port)) {
			out.write(text.getBytes("ISO-8859-1"));
		}
	}

	@Test
	void deviceStatesFedByTheStandIns() throws Exception {
		Stacker s = ddj();
		assertTrue(s.isOnline());
		assertEquals(132, s.getForkPos());
		WcsRun.type("xt ST1 store 1");
		until(() -> ((String) WcsRun.call(99, 22, "ST1")).contains("入库确认<td>是"));
		assertTrue(((List<Map>) WcsRun.call(99, 57, new String[] { "DDJ1" })).get(0).containsKey("underIdle"));
		Instruction in = new Instruction();
		in.setFrom(new StockCell("010001"));
		assertTrue(((String) WcsRun.call(99, 63, new Object[] { in, true })).contains("<caption>SSJ1"));
		assertTrue(((String) WcsRun.call(99, 65, null)).contains("stateChecker"));
	}

	@Test
	void commandsReachTheStackerPlc() throws Exception {
		int m = WcsRun.mark();
		WcsRun.call(99, 3, new Object[] { "DDJ1", "010203" }); // recall to row 1 column 2 layer 3
		WcsRun.await(m, "command (27");
		until(() -> ddj().getColumn() == 2 && ddj().getLayer() == 3);
		until(() -> ddj().getStatus() == 48);
		WcsRun.call(99, 6, "DDJ1");
		until(() -> "急停触发".equals(ddj().getErrorMsg()));
		assertEquals("java.lang.IllegalStateException: 设备未待机", "" + WcsRun.call(99, 3, new Object[] { "DDJ1", null }));
		WcsRun.call(99, 20, "DDJ1");
		until(() -> ddj().getStatus() == 48 && ddj().getErrorMsg() == null);
		assertEquals("java.lang.IllegalStateException: 当前状态并不是“放货完成”", "" + WcsRun.call(99, 44, "DDJ1"));
		telegram("DDJ1", "(220000000000)"); // a store job given to the PLC: 51, then 53 放货完成
		until(() -> ddj().getStatus() == 53);
		m = WcsRun.mark();
		WcsRun.call(99, 44, "DDJ1");
		WcsRun.await(m, "command (2;");
		until(() -> ddj().getStatus() == 48);
	}

	@Test
	void pauseBlocksTheStackerAndOnlineSwitchIsNotImplemented() {
		WcsRun.call(99, 3, new Object[] { "DDJ1", "set{pause:3}" });
		try {
			assertEquals((byte) 3, WcsRun.call(99, 28, new Object[] { "DDJ1", null }));
			assertEquals("java.lang.IllegalStateException: 出入库都暂停了", "" + WcsRun.call(99, 3, new Object[] { "DDJ1", null }));
		} finally {
			assertEquals((byte) 0, WcsRun.call(99, 28, new Object[] { "DDJ1", (byte) 0 }));
		}
		ObjectFromServlet ofs = WcsRun.request(99, 15, new Object[] { "DDJ1", true });
		assertEquals("java.lang.UnsupportedOperationException: 暂未实现", ofs.getReturnedValue());
	}

	@Test
	void machineStartStopWritesTheOpcItem() throws Exception {
		int m = WcsRun.mark();
		WcsRun.call(99, 1000, new Object[] { "BZXT1", "1" });
		WcsRun.call(99, 1000, new Object[] { "QXJ1", "0" }); // 清洗机: only the two-argument form
		WcsRun.await(m, "write {DB1,W10=1}");
		WcsRun.await(m, "write {DB1,W12=0}");
	}

	@Test
	void connectAndBackgroundJobs() throws Exception {
		int m = WcsRun.mark();
		WcsRun.type("opc DB1,X0.1=1"); // 丰田机台 允许下料: told to the MES by the state check
		WcsRun.await(m, "deviceStatusChange {\"form\":{\"changetime\"");
		WcsRun.await(m, "agvStatusUP"); // the MES report, the AGV server's car state
		assertEquals(Boolean.FALSE, WcsRun.call(99, 33, Boolean.FALSE));
		assertEquals(Boolean.FALSE, WcsRun.call(99, 33, null));
		assertEquals("通讯断开", ddj().getErrorMsg());
		assertEquals(Boolean.TRUE, WcsRun.call(99, 33, Boolean.TRUE));
		until(() -> ddj().isOnline() && ddj().getErrorMsg() == null); // the reopened port reads the telegrams again
		assertTrue(WcsRun.call(99, 61, null) instanceof List); // the notifications waiting to be resent
		WcsRun.call(99, 62, Boolean.TRUE);
		assertTrue(((String) WcsRun.call(99, 65, null)).contains("NotifyThread"));
	}

	@Test
	void badTelegramsAreDroppedAndThePortsReadOn() throws Exception {
		telegram("DDJ1-sim", "(13xx");
		telegram("XT1-sim", "xx)");
		// a stand-in telegram cut by the bad bytes may leave a wrong state until the next one: recall once it is taken
		until(() -> WcsRun.call(99, 3, new Object[] { "DDJ1", "010302" }) == null);
		until(() -> ddj().getColumn() == 3 && ddj().getLayer() == 2);
		WcsRun.type("xt ST1 store 0");
		until(() -> ((String) WcsRun.call(99, 22, "ST1")).contains("入库确认<td>否"));
		until(() -> ddj().getStatus() == 48);
	}
}
