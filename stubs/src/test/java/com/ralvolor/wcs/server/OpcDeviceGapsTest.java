package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvolor.stubs.OpcBridgeStandIn;
import com.solrinix.opc.OpcConnector;
import com.solrinix.stock.Instruction;
import com.solrinix.xml.RootElementGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Gap of issue 12 on the OPC path, with the OPC bridge stand-in: a signal of a transport system's group reaches a
 * Storage, which overrides only the three-argument adviseData; a work order that 包装机2 cannot write is not taken
 * as sent.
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
				+ "<transSystem id=\"XT9\"><Storage id=\"ST9\"/><包装机2 id=\"BZJ9\"/></transSystem>"
				+ "<fieldBusSystem portReceive=\"0\" hostRequest=\"127.0.0.1\" portRequest=\"" + bridge.getPort() + "\">"
				+ "<group name=\"G_XT9\" owner=\"XT9\"><item name=\"DB9,B2\" alias=\"线体开机状态\" owner=\"ST9\"/>"
				+ "<item name=\"DB9,W4\" alias=\"当前产量清零\" owner=\"BZJ9\"/><item name=\"DB9,W6\" alias=\"订单生产总量\" owner=\"BZJ9\"/></group>"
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
