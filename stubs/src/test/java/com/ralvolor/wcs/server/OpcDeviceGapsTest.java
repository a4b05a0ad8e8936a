package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvolor.stubs.OpcBridgeStandIn;
import com.solrinix.opc.OpcConnector;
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
 * Gaps of issue 12 on the OPC paths, with the OPC bridge stand-in: machine start (opr 1000) of a washer, a signal of
 * a transport system's group reaching a Storage, and the stacker's motor runtime (opr 13).
 */
class OpcDeviceGapsTest {
	static OpcBridgeStandIn bridge;
	static JkManager jk;

	@BeforeAll
	static void build(@TempDir File dir) throws Exception {
		System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
		bridge = new OpcBridgeStandIn(0);
		File xml = new File(dir, "server.xml");
		Files.writeString(xml.toPath(), "<stock cells=\"01=10*5\"><stacker id=\"DDJ9\"/>"
				+ "<transSystem id=\"XT9\"><清洗机 id=\"QX9\"/><Storage id=\"ST9\"/></transSystem>"
				+ "<fieldBusSystem portReceive=\"0\" hostRequest=\"127.0.0.1\" portRequest=\"" + bridge.getPort() + "\">"
				+ "<group name=\"G_XT9\" owner=\"XT9\"><item name=\"DB9,W0\" alias=\"设备开关\" owner=\"QX9\" active=\"false\"/>"
				+ "<item name=\"DB9,B2\" alias=\"线体开机状态\" owner=\"ST9\"/></group>"
				+ "<group name=\"G_DDJ9\" owner=\"DDJ9\"><item name=\"DB8,B0\" alias=\"motorStatus\" owner=\"DDJ9\"/></group>"
				+ "</fieldBusSystem></stock>");
		JkManager.devices.clear();
		jk = new JkManager(RootElementGenerator.fromXml(xml), dir, dir, RootElementGenerator.fromXml(xml));
		OpcConnector.getInstance(0).connect();
	}

	@AfterAll
	static void stop() throws Exception {
		jk.exit();
		bridge.close();
		JkManager.devices.clear();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	@Test
	void washerIsStartedThroughTheBridge() throws Exception {
		assertNull(jk.manageOperation(1000, new Object[] {"QX9", "1"}, null));
		assertEquals(1, bridge.get("DB9,W0"));
	}

	@Test
	void transSystemSignalReachesTheStorage() throws Exception {
		bridge.set(Map.of("DB9,B2", 1));
		await(() -> JkManager.devices.get("ST9").isOnline());
	}

	@Test
	void stackerMotorRuntimeIsRecorded() throws Exception {
		Object[] query = {"DDJ9X", null, null};
		assertEquals(0L, jk.manageOperation(13, query, null));
		bridge.set(Map.of("DB8,B0", 1));// X motor runs
		Thread.sleep(1500);
		bridge.set(Map.of("DB8,B0", 0));
		await(() -> {
			try {
				return ((Long) jk.manageOperation(13, query, null)) >= 1;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
