package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Gaps of issue 12 on the jobs' paths through JkManager, without the servlet: row 01 served by DDJ1, whose pallets
 * enter and leave at SSJ1; XT2 holds only a Storage.
 */
class JkManagerGapsTest {
	static JkManager jk;
	static ServerSocket agvServer;

	@BeforeAll
	static void build(@TempDir File dir) throws Exception {
		JkManager.devices.clear();
		agvServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		jk = new JkManager(InstAnalyzerImplTest.xml(dir, "server.xml", "<stock cells=\"01=10*5\" agvOneEnabled=\"1\""
				+ " agvServerIP_one=\"127.0.0.1\" agvServerPort_one=\"" + agvServer.getLocalPort() + "\">"
				+ "<stacker id=\"DDJ1\" linkedDevices=\"SSJ1,SSJ3\"/><transSystem id=\"XT1\">"
				+ "<chain id=\"SSJ1\" preAddr=\"010001\" nextDevice=\"DDJ1\"/><chain id=\"SSJ3\"/><清洗机 id=\"QX1\"/></transSystem>"
				+ "<transSystem id=\"XT2\"><Storage id=\"ST2\"/></transSystem></stock>"),
				null, dir, InstAnalyzerImplTest.xml(dir, "client.xml", "<stock><line no=\"01\" devices=\"DDJ1\"/></stock>"));
	}

	@AfterAll
	static void clear() throws Exception {
		jk.exit();
		agvServer.close();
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
		assertSame(a, ssj.getCurrentInst());
		assertTrue(((List) jk.manageOperation(4, null, null)).containsAll(List.of(a, b, c)));

		jk.manageOperation(21, c, null);
		assertEquals(-1, c.priority);
		assertSame(c, ssj.instQueue.elements().nextElement());
	}

	@Test
	void finishedMesOrderDispatchesTheNextOne() throws Exception {
		Instruction first = order("M31"), next = order("M32");
		jk.manageOperation(16, first, null);
		assertEquals(Instruction.BUSY, first.getStatus());
		jk.manageOperation(9, first, null);
		assertEquals(Instruction.BUSY, next.getStatus());
		assertFalse(((List) jk.manageOperation(4, null, null)).contains(first));
	}

	/** opr 1001 keeps a MES work order and sends it to the machine while none of its orders runs */
	static Instruction order(String mesNo) throws Exception {
		Instruction x = new Instruction();
		x.setType("清洗");
		x.setProducer("QX1");
		x.setMesNO(mesNo);
		assertNull(jk.manageOperation(1001, x, null));
		return x;
	}

	@Test
	void scannerNoReadClearsThePalletNumber() {
		DeviceFacade ssj = device("SSJ1");
		ssj.palletNo = "P1";
		ScanInputManager scanners = new ScanInputManager(jk);
		scanners.mapScannerIdAndDevice("R1", ssj);
		ScanInputManager.Scanner scanner = scanners.new Scanner();
		scanner.owner = device("XT1");
		byte[] line = "R1}NoRead\r\n".getBytes(StandardCharsets.US_ASCII);
		scanner.handleMessage(null, line, 0, line.length);
		assertNull(ssj.palletNo);
	}

	@Test
	void resetOfATransSystemResetsItsDevices() throws Exception {
		DeviceFacade storage = device("ST2");
		storage.接收任务(InstAnalyzerImplTest.inst(41, null, "010501"));
		assertNull(jk.manageOperation(3, new Object[] {"XT2", null}, null));
		assertNull(storage.getCurrentInst());
	}

	@Test
	void stackerBindsTheOutletForItsOutwardJob() {
		Ddj ddj = (Ddj) device("DDJ1");
		Instruction out = InstAnalyzerImplTest.inst(51, "010401", null);
		out.setProducer("SSJ3");
		ddj.接收任务(out);
		ddj.getDevice().setOnline(true);
		ddj.getDevice().setStatus((short) 0x30);
		ddj.getDevice().setForkPos((short) 132);
		TransDevice outlet = (TransDevice) device("SSJ3");
		outlet.jobType = 50;
		outlet.getDevice().setEmpty(true);
		ddj.checkState();
		assertSame(out, outlet.堆垛机绑定出库口任务);
	}

	@Test
	void agvActionFrameCarriesPhaseIndexAndReturnValue() throws Exception {
		jk.sco.connect();
		try (Socket agv = agvServer.accept()) {
			jk.manageOperation(86, new Object[] {13, 5, 2}, null);
			agv.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(agv.getInputStream());
			int b;
			while ((b = in.readUnsignedByte()) != 0x87)
				assertEquals(1, b);// heartbeat
			byte[] f = new byte[19];
			in.readFully(f);
			assertEquals(0x6D, f[8]);
			assertEquals(5, f[12]);// index
			assertEquals(13, f[16]);// phase
			assertEquals(2, f[18]);// return value
		} finally {
			jk.sco.disconnect(false);
		}
	}
}
