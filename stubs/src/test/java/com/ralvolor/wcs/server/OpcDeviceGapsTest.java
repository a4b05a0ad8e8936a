package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvolor.stubs.OpcBridgeStandIn;
import com.ralvolor.stubs.WmsStandIn;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.OpcConnector;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.xml.RootElementGenerator;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Gap of issue 12 on the OPC path, with the OPC bridge stand-in: a signal of a transport system's group reaches a
 * Storage, which overrides only the three-argument adviseData. Issue 24: the allocator FPC9 fed by its OPC items
 * drops its pallet (the cell 010103 leaves by SSJ8), the lift SJT9 hands over its instruction, the conveyor SSJ7
 * finishes an inward instruction to its transfer cell, the NG station's fork is its own,
 * and a work order that 包装机2 cannot write is not taken as sent.
 */
class OpcDeviceGapsTest {
	static OpcBridgeStandIn bridge;
	static JkManager jk;

	@BeforeAll
	static void build(@TempDir File dir) throws Exception {
		System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
		bridge = new OpcBridgeStandIn(0);
		File xml = new File(dir, "server.xml");
		Files.writeString(xml.toPath(), "<stock cells=\"01=10*5\">"
				+ "<transSystem id=\"XT9\"><Storage id=\"ST9\"/><chain id=\"SSJ9\" address=\"4\"/><chain id=\"SSJ8\" address=\"6\"/>"
				+ "<chain id=\"SSJ7\" address=\"7\" preAddr=\"010104\"/><elevator id=\"SJT9\" address=\"3\"/>"
				+ "<allocator id=\"FPC9\" address=\"5\"/><allocator id=\"FPC8\" address=\"8\"><入库转出库 库位=\"010103\" 出库口=\"SSJ8\"/></allocator><包装机2 id=\"BZJ9\"/>"
				+ "</transSystem>"
				+ "<fieldBusSystem portReceive=\"0\" hostRequest=\"127.0.0.1\" portRequest=\"" + bridge.getPort() + "\">"
				+ "<group name=\"G_XT9\" owner=\"XT9\"><item name=\"DB9,B2\" alias=\"线体开机状态\" owner=\"ST9\"/>"
				+ "<item name=\"DB9,B3\" alias=\"探货信号\" owner=\"FPC9\"/><item name=\"DB9,B4\" alias=\"jobType\" owner=\"FPC9\"/>"
				+ "<item name=\"DB9,W6\" alias=\"任务号\" owner=\"FPC9\"/><item name=\"DB9,B8\" alias=\"目标站\" owner=\"FPC9\"/>"
				+ "<item name=\"DB9,B9\" alias=\"执行任务\" owner=\"FPC9\"/><item name=\"DB9,B13\" alias=\"探货信号\" owner=\"FPC8\"/>"
				+ "<item name=\"DB9,B14\" alias=\"jobType\" owner=\"FPC8\"/><item name=\"DB9,W16\" alias=\"任务号\" owner=\"FPC8\"/>"
				+ "<item name=\"DB9,B18\" alias=\"目标站\" owner=\"FPC8\"/><item name=\"DB9,B19\" alias=\"执行任务\" owner=\"FPC8\"/>"
				+ "<item name=\"DB9,W20\" alias=\"当前产量清零\" owner=\"BZJ9\"/><item name=\"DB9,W22\" alias=\"订单生产总量\" owner=\"BZJ9\"/></group>"
				+ "</fieldBusSystem></stock>");
		JkManager.devices.clear();
		jk = new JkManager(RootElementGenerator.fromXml(xml), dir, dir, RootElementGenerator.fromXml(xml));
		OpcConnector.getInstance(0).connect();
	}

	@AfterAll
	static void stop() throws Exception {
		jk.exit();
		JkManager.devices.clear();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	@Test
	void transSystemSignalReachesTheStorage() throws Exception {
		bridge.set(Map.of("DB9,B2", 1));
		await(() -> JkManager.devices.get("ST9").isOnline());
	}

	static Instruction inward(int jobNo, String to, String carrier) {
		Instruction x = new Instruction(jobNo);
		x.setJobNo(jobNo);
		x.setType("入库");
		x.setProducer("SSJ9");
		x.setCarrier(carrier);
		x.setTo(new StockCell(to));
		return x;
	}

	/** the car (FPC9 at DB9,B3…, FPC8 at DB9,B13…) loaded (探货信号) in standby with the instruction; SSJ8 and SSJ9 not in standby */
	static Fpc loadedCar(String id, int item, Instruction x) throws InterruptedException {
		Fpc fpc = (Fpc) JkManager.devices.get(id);
		fpc.接收任务(x);
		bridge.set(Map.of("DB9,B" + item, 1, "DB9,B" + (item + 1), 2));
		await(() -> fpc.jobType == 50 && !fpc.isEmpty());
		return fpc;
	}

	@Test
	void loadedCarDropsItsPallet() throws Exception {
		Fpc fpc = loadedCar("FPC9", 3, inward(901, "010102", null));
		fpc.checkState();
		await(() -> bridge.get("DB9,B8") == 4 && bridge.get("DB9,B9") == 2); // to SSJ9
	}

	@Test
	void loadedCarDropsAMappedCellsPalletAtItsExit() throws Exception {
		Instruction x = inward(902, "010103", null);
		Fpc fpc = loadedCar("FPC8", 13, x);
		assertEquals("SSJ8不在待机状态", assertThrows(IllegalStateException.class, () -> fpc.再次执行任务(x)).getMessage());
		fpc.checkState(); // turns it into an outbound job from 010103 through SSJ8
		await(() -> bridge.get("DB9,B18") == 6 && bridge.get("DB9,B19") == 2);
	}

	/** SJT9 online in standby with goods at the high position, no telegram pending */
	static Sjt lift(int jobType, Instruction x) {
		Sjt sjt = (Sjt) JkManager.devices.get("SJT9");
		sjt.getDevice().setOnline(true);
		sjt.getDevice().setAvailable(true);
		sjt.getDevice().setVerticalLocation(Boolean.TRUE);
		sjt.jobType = (short) jobType;
		sjt.jobNo = x == null ? 0 : x.getJobNo();
		sjt.palletNo = null;
		sjt.最近下发给PLC的电报 = null;
		sjt.允许高位未停准传任务 = sjt.入库口设备 = sjt.扫码后自动入库确认 = false;
		sjt.currInst = x;
		sjt.instQueue = new Queue<Instruction>();
		if (x != null)
			x.setCarrierLoc("SJT9");
		return sjt;
	}

	@Test
	void liftHandsOverOffTheHighPositionWhenAllowed() {
		Sjt sjt = lift(50, null);
		sjt.getDevice().setVerticalLocation(null);
		sjt.允许高位未停准传任务 = true;
		sjt.checkState();
		assertEquals("没有需要执行的任务", sjt.未自动执行原因);
	}

	@Test
	void entryLiftCountsItsPalletOnceForTheTarget() {
		Sjt sjt = lift(50, inward(911, "010102", "P911"));
		sjt.入库口设备 = true;
		TransDevice<?> ssj9 = (TransDevice<?>) JkManager.devices.get("SSJ9");
		ssj9.待入托盘数 = 0;
		sjt.checkState();
		sjt.checkState();
		assertEquals(1, ssj9.待入托盘数);
	}

	@Test
	void liftConfirmingEntryLeavesTheScannedPalletAlone() {
		Sjt sjt = lift(52, null);
		sjt.palletNo = "P912";
		sjt.扫码后自动入库确认 = true;
		sjt.checkState(); // no reset(50) in state 52
		assertEquals("没有需要执行的任务", sjt.未自动执行原因);
	}

	@Test
	void liftInStandbyTakesTheRecoveredInstruction() {
		Instruction a = inward(913, "010102", "P913"), b = inward(914, "010102", "P914");
		Sjt sjt = lift(51, null);
		sjt.接收任务(a);
		sjt.jobNo = 914;
		b.setCarrierLoc("SSJ9");
		sjt.lastPassedInstruction = b;
		Variant v = new Variant();
		v.iValue = 2;
		sjt.adviseData("jobType", new Variant(), v); // 51 to 50 with goods
		assertSame(b, sjt.getCurrentInst());
	}

	@Test
	void conveyorFinishesAnInwardInstructionToItsTransferCell() {
		TransDevice<?> ssj7 = (TransDevice<?>) JkManager.devices.get("SSJ7");
		Instruction x = inward(915, "010104", null);
		x.setProducer("SSJ7");
		x.setCarrierLoc("SSJ7");
		ssj7.currInst = x;
		ssj7.jobNo = 915;
		ssj7.查找并处理当前任务号对应指令("test");
		assertSame(x, ssj7.lastFinishedInstruction);
	}

	@Test
	void ngStationDrivesItsOwnFork() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		new WmsStandIn(port, "");
		RemoteAccesser.setRootServlet("http://127.0.0.1:" + port + "/");
		assertTrue(new NG站("NG9").堆垛机从本设备取货(null, true));
		assertEquals("1", ((Map<?, ?>) RemoteAccesser.commitRequest(5, 42, "NG9").getReturnedValue()).get("Current_Status")); // its fork is in
	}

	@Test
	void 包装机2工单写入失败时不算已下发() throws Exception {
		Instruction order = new Instruction();
		order.setType("包装");
		order.setQty(40);
		order.setStatus(Instruction.READY);
		OpcConnector.getInstance(0).disconnect(); // the connection to the controller is lost
		try {
			((包装机2) JkManager.devices.get("BZJ9")).下发MES工单任务(order);
		} finally {
			OpcConnector.getInstance(0).connect();
		}
		assertEquals(Instruction.READY, order.getStatus());
	}
}
