package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.solrinix.stock.Instruction;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Issue 12, jobs 13: scanner codes to processCode, AGV status frames to the instructions and to the stations: the
 * machine FH630JT1 (agv address 10, its gas device through OPC items of G1), the
 * door AD1 (agv address 7, Modbus I/O 1503), the presence check ZX1 (address 8, input 0 of XT1's I/O 1502), the RFID
 * check RF1 (address 11); the height frame GDK1's lights (UDP I/O 6936) from its presence inputs (Modbus I/O 502).
 */
class DeviceEventJobsTest {

	static Object pallet(String device) {
		return WcsRun.call(99, 49, new Object[] {device, null});
	}

	static Object awaitPallet(String device, Object expected) throws InterruptedException {
		for (int i = 0; i < 50 && !java.util.Objects.equals(expected, pallet(device)); i++)
			Thread.sleep(100);
		return pallet(device);
	}

	static Instruction inst(String mesNo) {
		for (Object o : (List<?>) WcsRun.call(99, 4, null))
			if (mesNo.equals(((Instruction) o).getMesNO()))
				return (Instruction) o;
		return null;
	}

	/** Puts an AGV job (99/5) and gives the AGV server's index of it. */
	static String agvJob(String type, String mesNo, String producer, String from, String to) throws InterruptedException {
		Instruction i = new Instruction();
		i.setType(type);
		i.setIsDownAgv("1");
		i.setProducer(producer);
		i.setTemno(producer);
		i.setLpxx("E3R1");
		i.setMesNO(mesNo);
		i.setStartAddr(from);
		i.setGotoDevice(to);
		i.setStatus("0");
		int m = WcsRun.mark();
		WcsRun.call(99, 5, new Object[] {i, "0"});
		String out = WcsRun.await(m, "job ikey " + mesNo);
		return out.substring(out.indexOf("job ikey " + mesNo)).split("index ")[1].split("\\s")[0];
	}

	@Test
	void 扫码器条码交给设备() throws Exception {
		WcsRun.type("scan R2}E3S1"); // reader R2 is mapped to ST1 (scannerMap)
		assertEquals("E3S1", awaitPallet("ST1", "E3S1"));
		WcsRun.type("scan R2}NoRead");
		assertNull(awaitPallet("ST1", null));
		WcsRun.call(99, 3, new Object[] {"SSJ1", "set{online:true}"}); // checks apply to an online device only
		WcsRun.type("scan E3-S2");
		assertEquals("E3-S2", awaitPallet("SSJ1", "E3-S2"));
		WcsRun.type("scan e3s3"); // not [A-Z0-9-]
		assertNull(awaitPallet("SSJ1", null));
		WcsRun.type("scan E3-S4");
		awaitPallet("SSJ1", "E3-S4");
		WcsRun.type("scan E3-123456789012345678"); // 21 characters: longer than 20
		assertNull(awaitPallet("SSJ1", null));
	}

	@Test
	void AGV经过电控门到在席检测货位() throws Exception {
		WcsRun.type("io 1503 101"); // door AD1 open (input 0) and locked (input 2)
		WcsRun.type("io 1502 1"); // ZX1 empty
		WcsRun.type("agv door 7");
		try {
			int m = WcsRun.mark();
			String index = agvJob("AGV单工", "3101", "AD1", "99", "8");
			WcsRun.await(m, "ack index " + index + " phase 1 ");
			Instruction busy = inst("3101");
			assertEquals(Instruction.BUSY, busy.getStatus());
			assertEquals(index, busy.getAgvJobNO());
			WcsRun.await(m, "ack index " + index + " phase 80 ");
			WcsRun.await(m, "ack index " + index + " phase 13 ");
			WcsRun.type("io 1502 0"); // the AGV has put its load on ZX1
			WcsRun.await(m, "ack index " + index + " phase 15 ");
			WcsRun.await(m, "index " + index + " phase 81 ");
			Thread.sleep(1500);
			assertFalse(WcsRun.await(m, "phase 81").contains("ack index " + index + " phase 81 "), "door still locked");
			WcsRun.type("io 1503 -"); // unlocked
			WcsRun.await(m, "ack index " + index + " phase 81 ");
			WcsRun.await(m, "ack index " + index + " phase 26 ");
			InstructionJobsTest.gone("3101");
		} finally {
			WcsRun.type("agv door 0");
			WcsRun.type("io 1503 -");
			WcsRun.type("io 1502 -");
		}
	}

	@Test
	void AGV在机台下料时通气装置交互() throws Exception {
		WcsRun.call(99, 3, new Object[] {"FH630JT1", "set{online:true}"});
		WcsRun.type("opc DB1,X0.1=1"); // 允许下料
		try {
			int m = WcsRun.mark();
			WcsRun.call(99, 3, new Object[] {"FH630JT1", "set{errorMsg:急停}"});
			String index = agvJob("下料请求", "3104", "FH630JT1", "10", "97");
			WcsRun.await(m, "index " + index + " phase 4 ");
			DeviceJobsTest.until(() -> ((String) WcsRun.call(99, 22, "FH630JT1")).contains("未自动执行任务原因<td>有报警"));
			Thread.sleep(1000); // a few more state checks
			assertFalse(WcsRun.out.substring(m).contains("write {DB1,X0.4=1}"), "no telegram while the machine has an alarm");
			WcsRun.call(99, 3, new Object[] {"FH630JT1", "set{errorMsg:}"});
			WcsRun.await(m, "write {DB1,X0.4=1}"); // 启动通气装置
			WcsRun.type("opc DB1,X0.2=1"); // 通气装置启动成功
			WcsRun.await(m, "ack index " + index + " phase 4 ");
			assertTrue(WcsRun.await(m, "index " + index + " phase 6 ").contains("write {DB1,X0.6=1}")); // 工作中
			WcsRun.await(m, "write {DB1,X0.5=1}"); // 关闭通气装置
			WcsRun.type("opc DB1,X0.3=1"); // 通气装置关闭成功
			WcsRun.await(m, "ack index " + index + " phase 6 ");
			assertTrue(WcsRun.await(m, "write {DB1,X0.6=0}").contains("write {DB1,X0.7=1}")); // 下料完成, no longer 工作中
			WcsRun.await(m, "ack index " + index + " phase 26 ");
		} finally {
			WcsRun.call(99, 3, new Object[] {"FH630JT1", "set{errorMsg:}"});
			WcsRun.type("opc DB1,X0.1=0 DB1,X0.2=0 DB1,X0.3=0");
		}
	}

	/** Waits for the UDP I/O stand-in to report outputs ending in the given bits (outputs 1 and 0). */
	static void awaitLights(int mark, String bits) throws InterruptedException {
		java.util.regex.Pattern p = java.util.regex.Pattern.compile("6936: EMD\\w+ command 8 → outputs (?:[01]*" + bits + "|" + bits.replaceFirst("^0+(?=.)", "") + ")\\b");
		for (int i = 0; i < 100 && !p.matcher(WcsRun.out.substring(mark)).find(); i++)
			Thread.sleep(100);
		assertTrue(p.matcher(WcsRun.out.substring(mark)).find(), "outputs …" + bits);
	}

	@Test
	void 高度检测框架按在席信号写指示灯() throws Exception {
		int m = WcsRun.mark();
		WcsRun.type("io 502 1"); // GDK1 (linked to itself) reads goods present twice: writes 5 and 7
		try {
			awaitLights(m, "00");
		} finally {
			m = WcsRun.mark();
			WcsRun.type("io 502 -"); // none present: writes 4 and 7
		}
		awaitLights(m, "01");
	}

	@Test
	void RFID检测通过与不通过() throws Exception {
		WcsRun.type("agv rfid 11");
		try {
			WcsRun.type("rfid E3R1,E3R1");
			int m = WcsRun.mark();
			String index = agvJob("上料请求", "3102", "FH630JT1", "99", "97");
			WcsRun.await(m, "ack index " + index + " phase 8 retval 1");
			WcsRun.await(m, "ack index " + index + " phase 26 ");
			WcsRun.type("rfid E3R1,E3R2");
			m = WcsRun.mark();
			index = agvJob("上料请求", "3103", "FH630JT1", "99", "97");
			WcsRun.await(m, "ack index " + index + " phase 8 retval 2");
			WcsRun.await(m, "ack index " + index + " phase 143 ");
			assertEquals(Instruction.AGVERR, inst("3103").getStatus());
			WcsRun.call(99, 3, new Object[] {"RF1", "set{port:1}"}); // the reader can't be reached: both reads fail
			m = WcsRun.mark();
			index = agvJob("上料请求", "3104", "FH630JT1", "99", "97");
			WcsRun.await(m, "ack index " + index + " phase 8 retval 2");
		} finally {
			WcsRun.call(99, 3, new Object[] {"RF1", "set{port:60000}"});
			WcsRun.type("agv rfid 0");
		}
	}
}
