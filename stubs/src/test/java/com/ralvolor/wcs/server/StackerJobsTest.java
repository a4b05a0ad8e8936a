package com.ralvolor.wcs.server;

import static com.ralvolor.wcs.server.DeviceJobsTest.ddj;
import static com.ralvolor.wcs.server.DeviceJobsTest.until;
import static org.junit.jupiter.api.Assertions.*;

import com.solrinix.stock.Device;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Issue 16: the stacker DDJ1 carries pallets on the shipped configuration: inbound at ST1 (100/16), a scanned
 * pallet at the entrance SSJ1, its own download (100/21) of outbound and transfer work, and a refused download
 * in the run log (debug 2). The stacker stand-in takes 2 s a move, the WCS waits 6 s between commands.
 */
class StackerJobsTest {

	static String pallet(String kwbh) {
		return ((StockCell) WcsRun.call(99, 25, new StockCell(kwbh))).getTpbh();
	}

	static boolean listed(String carrier) {
		for (Object o : (List<?>) WcsRun.call(99, 4, null))
			if (carrier.equals(((Instruction) o).getCarrier()))
				return true;
		return false;
	}

	/** until, for a stacker's job: up to 40 s */
	static void slowly(java.util.function.BooleanSupplier ok) throws InterruptedException {
		for (int i = 0; i < 400 && !ok.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(ok.getAsBoolean(), () -> WcsRun.call(99, 22, "DDJ1") + " " + ddj().getWarningMsg());
	}

	/** DDJ1 in standby, its warning (e.g. 指令丢失 after another test's bare telegram) and pending command cleared (opr 20) */
	static void ready() throws InterruptedException {
		slowly(() -> ddj().getStatus() == 48 && ddj().isEmpty());
		WcsRun.call(99, 20, "DDJ1");
		until(() -> ddj().getWarningMsg() == null);
	}

	@Test
	void 库台入库() throws Exception {
		ready();
		int m = WcsRun.mark();
		WcsRun.type("wms type=入库;carrier=S16A;carrierLoc=ST1;to=010201");
		WcsRun.type("xt ST1 avail 1");
		WcsRun.type("xt ST1 store 1");
		try {
			WcsRun.type("scan R2}S16A");
			WcsRun.await(m, "WMS: 100/16 [ST1, S16A");
			slowly(() -> "S16A".equals(pallet("010201"))); // picked at ST1's 010002, stored, confirmed
			assertFalse(listed("S16A"));
		} finally {
			WcsRun.type("xt ST1 avail 0");
			WcsRun.type("xt ST1 store 0");
		}
	}

	@Test
	void 入库口扫码() throws Exception {
		WcsRun.type("opc DB1,X1.0=1"); // SSJ1's 线体开机状态
		WcsRun.type("opc DB1,X1.0=0");
		until(() -> !((Device[]) WcsRun.call(99, 1, new Object[] {"SSJ1"}))[0].isOnline());
		WcsRun.type("opc DB1,X1.0=1");
		until(() -> ((Device[]) WcsRun.call(99, 1, new Object[] {"SSJ1"}))[0].isOnline());
		ready();
		WcsRun.type("scan S16B");
		assertEquals("S16B", DeviceEventJobsTest.awaitPallet("SSJ1", "S16B"));
		slowly(() -> WcsRun.log().contains("SSJ1 自动扫托盘条码后，通知DDJ1做好取货准备"));
	}

	@Test
	void 堆垛机下载出库和移库() throws Exception {
		ready();
		WcsRun.call(99, 3, new Object[] {"DDJ1", "set{自动从管理系统下载任务:true}"});
		int m = WcsRun.mark();
		WcsRun.type("wms type=出库;carrier=S16C;from=010202;producer=ST1");
		WcsRun.await(m, "WMS: 100/21 [DDJ1");
		WcsRun.await(m, "hands out");
		slowly(() -> WcsRun.out.indexOf("command (22", m) > 0 && !listed("S16C")); // dropped at ST1's 010002
		assertTrue(WcsRun.out.substring(m).contains("122102)"), "from 010202 to 010002");
		WcsRun.type("wms type=移库;carrier=S16D;from=010301;to=010303");
		slowly(() -> "S16D".equals(pallet("010303")) && !listed("S16D"));
		// a cell outside the layout: refused, the reason in the run log
		WcsRun.type("wms type=出库;carrier=S16E;from=090101;producer=ST1");
		until(() -> WcsRun.log().contains("出库 090101->null S16E 出错,错误的库位号 090101"));
	}
}
