package com.ralvolor.wcs.server;

import static com.ralvolor.wcs.server.StackerJobsTest.listed;
import static com.ralvolor.wcs.server.StackerJobsTest.pallet;
import static com.ralvolor.wcs.server.StackerJobsTest.ready;
import static com.ralvolor.wcs.server.StackerJobsTest.slowly;

import org.junit.jupiter.api.Test;

/**
 * Issue 18: empty pallets kept at SJT1 (opr 41, 100/24), stored from the station ST1 (100/23), and the allocator FPC1 (100/18, 100/19) fed by its OPC items jobType (DB1,W30) and jobNo (DB1,W32).
 */
class EmptyPalletJobsTest {

	@Test
	void 到达设备保有空盘() throws Exception {
		ready();
		int m = WcsRun.mark();
		WcsRun.type("wms type=整盘出库;carrier=E18A;from=010102;emptySalvers=1;carrierLoc=SJT1");
		WcsRun.call(99, 41, new Object[] {"XT1", "SJT1", 2, 0});
		WcsRun.await(m, "WMS: 100/24 [null, 1, SJT1]");
		WcsRun.await(m, "112103)"); // picked at 010102 for SJT1's 010003
		slowly(() -> WcsRun.out.indexOf("command (2;", m) > 0 && !listed("E18A")); // dropped at SJT1, which finishes it
	}

	@Test
	void 库台入空盘() throws Exception {
		ready();
		int m = WcsRun.mark();
		WcsRun.type("wms carrier=E18B;to=010103;emptySalvers=1;carrierLoc=ST1");
		WcsRun.call(99, 3, new Object[] {"ST1", "rkp"});
		WcsRun.await(m, "WMS: 100/23 [1, ST1, ");
		WcsRun.type("scan R2}E18B"); // ST1's scanner reads the stack
		WcsRun.type("xt ST1 store 1"); // the confirm button: ST1 hands it to DDJ1
		try {
			slowly(() -> "E18B".equals(pallet("010103")) && !listed("E18B")); // from ST1's 010002
		} finally {
			WcsRun.type("xt ST1 store 0");
		}
	}

	@Test
	void 分配车任务() throws Exception {
		WcsRun.type("wms jobNo=9101;startAddr=3;gotoDevice=5;carrierLoc=1");
		int m = WcsRun.mark();
		WcsRun.type("opc DB1,W30=2"); // FPC1 standby (0x32)
		try {
			WcsRun.await(m, "WMS: 100/18 [1]");
			WcsRun.await(m, "write {DB1,W34=3, DB1,W36=5, DB1,W38=9101}");
			WcsRun.await(m, "WMS: 100/19 [9101, 1]"); // started
			WcsRun.type("opc DB1,W32=9101 DB1,W30=3"); // the car runs the job
			WcsRun.type("opc DB1,W30=2");
			WcsRun.await(m, "WMS: 100/19 [9101, 2]"); // finished
		} finally {
			WcsRun.type("opc DB1,W32=0 DB1,W30=0"); // offline: no more polling
		}
	}
}
