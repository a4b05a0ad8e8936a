/*
 * Tests instruction paths through JkManager without the servlet. It covers queueing at the
 * entrance conveyor, prioritising, resetting a transport system, a stacker binding its outlet to
 * an outward job, and MES status posts kept for a resend. All tests share one manager built once,
 * so they use distinct job numbers and devices.
 */
package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.data.NotifyObject;
import com.solrinix.stock.Instruction;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs' paths through JkManager, without the servlet: row 01 served by DDJ1, whose pallets
 * enter and leave at SSJ1; XT2 holds only a Storage.
 */
class JkManagerTest {
	static JkManager jk;

	@BeforeAll
	static void build(@TempDir File dir) throws Exception {
		JkManager.devices.clear();
		// DDJ1 serves row 01 and links SSJ1, whose preAddr is 010001, and SSJ3. XT2 holds only the
		// storage ST2 that the reset test uses.
		jk = new JkManager(InstAnalyzerImplTest.xml(dir, "server.xml", "<stock cells=\"01=10*5\">"
				+ "<stacker id=\"DDJ1\" linkedDevices=\"SSJ1,SSJ3\"/><transSystem id=\"XT1\">"
				+ "<chain id=\"SSJ1\" preAddr=\"010001\" nextDevice=\"DDJ1\"/><chain id=\"SSJ3\"/></transSystem>"
				+ "<transSystem id=\"XT2\"><Storage id=\"ST2\"/></transSystem></stock>"),
				null, dir, InstAnalyzerImplTest.xml(dir, "client.xml", "<stock><line no=\"01\" devices=\"DDJ1\"/></stock>"));
	}

	@AfterAll
	static void clear() throws Exception {
		// The manager is exited before the static registry is cleared, so its devices stop while
		// still registered.
		jk.exit();
		JkManager.devices.clear();
	}

	static DeviceFacade device(String id) {
		return JkManager.devices.get(id);
	}

	@Test
	void fetchedInstructionIsQueuedAtItsEntranceAndCanBePrioritised() throws Exception {
		Instruction a = InstAnalyzerImplTest.inst(21, null, "010201"), b = InstAnalyzerImplTest.inst(22, null, "010202"),
				c = InstAnalyzerImplTest.inst(23, null, "010203");
		for (Instruction x : new Instruction[] {a, b, c})
			jk.putInstruction(x);// as SsXt, Ssj, Sjt, Gdht … queue what they fetched from the WMS
		DeviceFacade ssj = device("SSJ1");
		// The first queued instruction becomes SSJ1's current one, and b and c wait behind it.
		assertSame(a, ssj.getCurrentInst());
		assertTrue(((List) jk.manageOperation(4, null, null)).containsAll(List.of(a, b, c)));

		// Opr 21 sets priority to -1, which moves c to the head of SSJ1's queue.
		jk.manageOperation(21, c, null);
		assertEquals(-1, c.priority);
		assertSame(c, ssj.instQueue.elements().nextElement());
	}

	@Test
	void resetOfATransSystemResetsItsDevices() throws Exception {
		DeviceFacade storage = device("ST2");
		storage.接收任务(InstAnalyzerImplTest.inst(41, null, "010501"));
		// Opr 3 with XT2 resets every device in that system and returns null; ST2 then holds no
		// current instruction.
		assertNull(jk.manageOperation(3, new Object[] {"XT2", null}, null));
		assertNull(storage.getCurrentInst());
	}

	@Test
	void stackerBindsTheOutletForItsOutwardJob() {
		Ddj ddj = (Ddj) device("DDJ1");
		Instruction out = InstAnalyzerImplTest.inst(51, "010401", null);
		out.setProducer("SSJ3");
		ddj.接收任务(out);
		// Status 0x30 is the code of '0', the status character DdjTest's telegrams use, and fork
		// position 132 matches the fork char those telegrams send.
		ddj.getDevice().setOnline(true);
		ddj.getDevice().setStatus((short) 0x30);
		ddj.getDevice().setForkPos((short) 132);
		TransDevice outlet = (TransDevice) device("SSJ3");
		// jobType 50 and an empty outlet set SSJ3's state for the stacker's check.
		outlet.jobType = 50;
		outlet.getDevice().setEmpty(true);
		// checkState binds the outward job to its outlet SSJ3, which is the job's producer.
		ddj.checkState();
		assertSame(out, outlet.堆垛机绑定出库口任务);
	}

	@Test
	void statusesTheMesDidNotTakeWaitForTheResend() throws Exception {
		String url = HttpClientUtil.getServiceURL();
		// Port 1 on loopback has no listener, so the status post fails.
		HttpClientUtil.setServiceURL("http://127.0.0.1:1/mes");// nothing answers there
		try {
			jk.notifyInstuctionsStatus(List.of(InstAnalyzerImplTest.inst(61, null, "010101")));
		} finally {
			HttpClientUtil.setServiceURL(url);
		}
		// Opr 61 lists the notifications still waiting to be resent, which must include job 61.
		assertTrue(((List<NotifyObject>) jk.manageOperation(61, null, null)).stream().anyMatch(x -> x.inst.getNo() == 61));
	}
}
