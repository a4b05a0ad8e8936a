package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvolor.stubs.WmsStandIn;

import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Issue 17: on server-wms.xml (no {@code <jkb>}; the execution wms of stubs/pom.xml, a JVM of its own) the status
 * of an instruction with a footprint goes to the WMS (100/1), or to its feedbackURL; an undelivered one waits for
 * NotifyThread (opr 61, 62). Each instruction comes in at ST1 (100/16) and DDJ1 stores it.
 */
class StatusReportJobsTest {

	/** What was printed since mark, once it holds text (a stacker's job: up to 40 s). */
	static void awaitJob(int mark, String text) throws InterruptedException {
		for (int i = 0; i < 400 && WcsRun.out.indexOf(text, mark) < 0; i++)
			Thread.sleep(100);
		assertTrue(WcsRun.out.indexOf(text, mark) >= 0, text);
	}

	static void inbound(String wms, String pallet) throws InterruptedException {
		WcsRun.type(wms);
		WcsRun.type("xt ST1 avail 1");
		WcsRun.type("xt ST1 store 1");
		try {
			int m = WcsRun.mark();
			WcsRun.type("scan R2}" + pallet);
			awaitJob(m, "command (2;");
		} finally {
			WcsRun.type("xt ST1 avail 0");
			WcsRun.type("xt ST1 store 0");
		}
	}

	@Test
	void 状态反馈给管理系统() throws Exception {
		int m = WcsRun.mark();
		inbound("wms type=入库;carrier=S17A;carrierLoc=ST1;to=010203;footprint=WMS", "S17A");
		awaitJob(m, "WMS: status report no 1 job");
		awaitJob(m, "入库 status 2 pallet S17A");
		assertTrue(WcsRun.out.substring(m).contains("入库 status 1 pallet S17A"), "BUSY");
		for (Object row : (Vector<?>) WcsRun.call(99, 46, "01"))
			if (((Vector<?>) row).get(0).equals("010203"))
				assertEquals(List.of("010203", "S17A", "1", "1"), row); // the WMS's cell is the WCS's
	}

	@Test
	void 反馈失败后重发() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		inbound("wms type=入库;carrier=S17B;carrierLoc=ST1;to=010301;footprint=WMS;feedbackURL=http://127.0.0.1:" + port + "/wms", "S17B");
		for (int i = 0; i < 100 && ((List<?>) WcsRun.call(99, 61, null)).size() < 2; i++)
			Thread.sleep(100);
		List<?> waiting = (List<?>) WcsRun.call(99, 61, null);
		assertEquals(2, waiting.size(), waiting::toString); // BUSY and FINISHED
		WcsRun.call(99, 62, Boolean.TRUE); // drops the first
		assertEquals(1, ((List<?>) WcsRun.call(99, 61, null)).size());
		int m = WcsRun.mark();
		new WmsStandIn(port, "01=5*3"); // back
		awaitJob(m, "入库 status 2 pallet S17B"); // NotifyThread, every 10 s
		for (int i = 0; i < 50 && !((List<?>) WcsRun.call(99, 61, null)).isEmpty(); i++)
			Thread.sleep(100);
		assertTrue(((List<?>) WcsRun.call(99, 61, null)).isEmpty());
	}
}
