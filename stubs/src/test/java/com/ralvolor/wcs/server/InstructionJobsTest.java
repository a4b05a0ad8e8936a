package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Issue 12, jobs 5-9: new instructions (99/5, 1001, 1002), re-execute, prioritise, change entrance (16, 21, 60),
 * finish (9, 40) and delete (10, 39, 66), the AGV action frame (86), the fire alarm job (58). AGV jobs run between
 * the agv addresses 98 and 99, where no station is, so the WCS answers every phase itself; MES work orders (包装)
 * go to 包装机2 BZJ2, whose OPC items 当前产量清零/订单生产总量 are DB1,W4/W6.
 */
class InstructionJobsTest {

	static Instruction inst(String type, String producer, String mesNo) {
		Instruction i = new Instruction();
		i.setType(type);
		i.setProducer(producer);
		i.setMesNO(mesNo);
		i.setIsDownAgv("1");
		i.setStartAddr("98");
		i.setGotoDevice("99");
		return i;
	}

	static Instruction order(String mesNo, int qty, String cell) {
		Instruction i = inst("包装", "BZJ2", mesNo);
		i.setQty(qty);
		i.setTo(new StockCell(cell));
		i.setCarrier("P" + mesNo);
		return i;
	}

	static Instruction find(String mesNo) {
		for (Object o : (List<?>) WcsRun.call(99, 4, null))
			if (mesNo.equals(((Instruction) o).getMesNO()))
				return (Instruction) o;
		return null;
	}

	static void gone(String mesNo) throws InterruptedException {
		for (int i = 0; i < 150 && find(mesNo) != null; i++)
			Thread.sleep(100);
		assertNull(find(mesNo), mesNo);
	}

	/** The AGV server's index of a job, once the WCS has acknowledged its phase 1 (BUSY). */
	static String agvIndex(int mark, String mesNo) throws InterruptedException {
		String out = WcsRun.await(mark, "job ikey " + mesNo);
		String index = out.substring(out.indexOf("job ikey " + mesNo)).split("index ")[1].split("\\s")[0];
		WcsRun.await(mark, "ack index " + index + " phase 1 ");
		return index;
	}

	@Test
	void 新指令_AGV作业与上下料请求发给AGV服务器() throws Exception {
		int m = WcsRun.mark();
		assertTrue((Integer) WcsRun.call(99, 5, new Object[] {inst("AGV单工", "FH630JT1", "5101"), ""}) < 0);
		WcsRun.call(99, 1001, inst("上料请求", "FH630JT1", "5102"));
		WcsRun.call(99, 1002, new Object[] {inst("下料请求", "ZX1", "5103"), null});
		WcsRun.await(m, "job ikey 5101 type 1 from 98 to 99");
		WcsRun.await(m, "job ikey 5102 type 3 from 98 to 99");
		WcsRun.await(m, "job ikey 5103 type 4 from 98 to 99");
		ObjectFromServlet dup = WcsRun.request(99, 1001, inst("上料请求", "FH630JT1", "5101"));
		assertFalse(dup.isSuccess());
		assertTrue(dup.getReturnedValue().toString().contains("mes编号重复"));
		// the AGV server runs each job to its end (phase 26): the WCS finishes and drops it
		gone("5101");
		gone("5102");
		gone("5103");
	}

	@Test
	void 新指令_设备状态清零写电控门与高度检测框架() throws Exception {
		int m = WcsRun.mark();
		assertEquals(0, WcsRun.call(99, 5, new Object[] {inst("设备状态清零", "AD1", null), "0"}));
		WcsRun.await(m, "Modbus stand-in 1503: function 5"); // door coils 1 and 0 reset
		WcsRun.call(99, 1001, inst("设备状态清零", "GDK1", null));
		WcsRun.await(m, "UDP stand-in 6936: EMD820x command 2 → outputs 1000000000");
	}

	@Test
	void MES工单存储下发_再次执行_优先_换口_完成() throws Exception {
		int m = WcsRun.mark();
		WcsRun.call(99, 1001, order("5201", 40, "010104"));
		WcsRun.await(m, "DB1,W6=40");
		WcsRun.call(99, 1001, order("5202", 50, "010105"));
		Instruction first = find("5201"), second = find("5202");
		assertEquals(Instruction.BUSY, first.getStatus());
		assertEquals(Instruction.READY, second.getStatus()); // one order at a time on a machine
		WcsRun.call(99, 16, second); // re-execute while another order runs: it waits
		assertEquals(Instruction.READY, find("5202").getStatus());
		WcsRun.call(99, 21, second);
		ObjectFromServlet bad = WcsRun.request(99, 60, new Object[] {second, "XX9"});
		assertFalse(bad.isSuccess());
		assertTrue(bad.getReturnedValue().toString().contains("错误的出入库口"));
		WcsRun.call(99, 60, new Object[] {second, "BZJ1"});
		assertEquals("BZJ1", find("5202").getProducer());
		WcsRun.call(99, 60, new Object[] {find("5202"), "BZJ2"});
		m = WcsRun.mark();
		first.setFootprint("MES"); // came from the MES: the MES is told
		WcsRun.call(99, 9, first);
		String mes = WcsRun.await(m, "instStatusChange");
		assertTrue(mes.contains("\\\"mesNO\\\":\\\"5201\\\"") && mes.contains("\\\"status\\\":\\\"2\\\""), mes);
		StockCell cell = (StockCell) WcsRun.call(99, 25, new StockCell("010104"));
		assertEquals(1f, cell.getZyl());
		assertEquals("P5201", cell.getTpbh());
		WcsRun.await(m, "DB1,W6=50"); // the next order goes to the machine
		assertNull(find("5201"));
		assertEquals(Instruction.BUSY, find("5202").getStatus());
		WcsRun.call(99, 40, new Object[] {find("5202").getNo(), "WMS"});
		assertNull(find("5202"));
		assertFalse(WcsRun.request(99, 9, inst("AGV单工", "FH630JT1", "5203")).isSuccess()); // not in the list
	}

	@Test
	void MES工单写入失败时不算已下发() throws Exception {
		Instruction engrave = inst("刻字", "KZJ1", "5501"); // the shipped group has no 每箱接料数量 for 刻字机 KZJ1
		engrave.setQty(10);
		WcsRun.call(99, 1001, engrave);
		assertEquals(Instruction.READY, find("5501").getStatus());
		WcsRun.call(99, 10, find("5501"));
	}

	@Test
	void 删除_运行中拒绝连带删除_手工与强制删除() throws Exception {
		int m = WcsRun.mark();
		WcsRun.call(99, 1001, order("5301", 60, "010201"));
		WcsRun.await(m, "DB1,W6=60");
		WcsRun.call(99, 1001, order("5302", 70, "010202"));
		Object refused = WcsRun.call(99, 39, find("5301").getNo());
		assertTrue(refused instanceof IllegalStateException && refused.toString().contains("控制设备已经执行"));
		WcsRun.call(99, 10, find("5301"));
		assertNull(find("5301"));
		m = WcsRun.mark();
		WcsRun.call(99, 16, find("5302")); // none runs now: re-execute sends it
		WcsRun.await(m, "DB1,W6=70");
		assertEquals(Instruction.BUSY, find("5302").getStatus());
		WcsRun.call(99, 1001, order("5303", 80, "010203"));
		assertNull(WcsRun.call(99, 39, find("5303").getNo()));
		assertNull(find("5303"));
		WcsRun.call(99, 66, find("5302"));
		assertNull(find("5302"));

		m = WcsRun.mark();
		WcsRun.call(99, 5, new Object[] {inst("AGV单工", "FH630JT1", "5304"), "0"});
		String index = agvIndex(m, "5304");
		WcsRun.call(99, 10, find("5304")); // running on the AGV: the AGV server is told to delete it
		WcsRun.await(m, "delete index " + index);
		gone("5304");

		m = WcsRun.mark();
		Instruction fromMes = inst("AGV单工", "FH630JT1", "5305");
		fromMes.setFootprint("MES");
		WcsRun.call(99, 5, new Object[] {fromMes, "0"});
		agvIndex(m, "5305");
		WcsRun.call(99, 66, find("5305"));
		String mes = WcsRun.await(m, "\\\"status\\\":\\\"5\\\""); // AGVERR
		assertTrue(mes.contains("\\\"mesNO\\\":\\\"5305\\\""), mes);
		assertNull(find("5305"));
	}

	@Test
	void AGV动作帧() throws Exception {
		int m = WcsRun.mark();
		WcsRun.call(99, 86, new Object[] {14, 9001, 1});
		WcsRun.await(m, "ack index 9001 phase 14 retval 1");
	}

	@Test
	void 火警任务() throws Exception {
		Instruction fire = new Instruction();
		fire.setType("灭火");
		fire.setProducer("SSJ1");
		fire.setFrom(new StockCell("010203"));
		int m = WcsRun.mark();
		assertNull(WcsRun.call(99, 58, fire));
		WcsRun.await(m, "write {DB2,W0=1, DB2,W2=2, DB2,W4=3, DB2,W6="); // the stacker goes to row 1 column 2 layer 3
		WcsRun.await(m, "DB2,W8=12}"); // command 0x3c
		WcsRun.call(99, 58, fire); // the same again: only a new job number
		long cnt = ((List<?>) WcsRun.call(99, 4, null)).stream().filter(o -> "灭火".equals(((Instruction) o).getType())).count();
		assertEquals(1, cnt);
		for (Object o : (List<?>) WcsRun.call(99, 4, null))
			if ("灭火".equals(((Instruction) o).getType()))
				WcsRun.call(99, 10, o);
		fire.setFrom(new StockCell("090101")); // a row that no stacker serves
		assertFalse(WcsRun.request(99, 58, fire).isSuccess());
		for (Object o : (List<?>) WcsRun.call(99, 4, null))
			if ("灭火".equals(((Instruction) o).getType()))
				WcsRun.call(99, 10, o);
	}

	@Test
	void AGV双工由双工链路报告相位() throws Exception {
		Instruction duplex = inst("AGV双工", "FH630JT1", "5401");
		duplex.setFootprint("MES");
		ObjectFromServlet put = WcsRun.request(99, 5, new Object[] {duplex, "0"});
		assertEquals("java.lang.IllegalArgumentException: 不可识别的指令类型：AGV双工", put.getReturnedValue()); // stored all the same
		assertEquals(Instruction.READY, find("5401").getStatus());
		assertFalse(WcsRun.request(99, 9, find("5401")).isSuccess()); // an AGV job is not finished by hand
		int m = WcsRun.mark();
		WcsRun.type("agv duplex 5401");
		String out = WcsRun.await(m, "duplex job ikey 5401");
		String index = out.substring(out.indexOf("duplex job ikey 5401")).split("index ")[1].split("\\s")[0];
		Instruction busy = find("5401");
		for (int i = 0; i < 30 && busy != null && !Instruction.BUSY.equals(busy.getStatus()); i++, busy = find("5401"))
			Thread.sleep(100);
		assertEquals(Instruction.BUSY, busy.getStatus()); // phase 1
		assertEquals(index, busy.getAgvJobNO());
		gone("5401"); // 13 and 15 go to car 2 (AgvCar), 26 finishes it there
		String mes = WcsRun.await(m, "\\\"mesNO\\\":\\\"5401\\\"");
		assertTrue(mes.lines().anyMatch(l -> l.contains("instStatusChange") && l.contains("\\\"mesNO\\\":\\\"5401\\\"") && l.contains("\\\"status\\\":\\\"2\\\"")), mes);
	}
}
