/*
 * Tests WMCSServer's catalog 100 in embedded Jetty with Derby as its database. Instructions
 * written to the interface table are fetched, handed to JkManager, and sent as AGV jobs to the
 * socket server the test plays. Status, finishing, deleting and routes are written back. The
 * servlet and the AGV link start once for the class, so each test uses its own instruction number.
 */
package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * catalog 100 of WMCSServer (in embedded Jetty, Derby as its db): the interface table's instructions reach
 * JkManager, which sends AGV jobs to the AGV server the test plays.
 */
class JkglManagerTest {
	@TempDir
	static File dir;
	static Server server;
	static ServerSocket agvServer;
	static Socket agv;
	static RemoteAccesser wcs;

	@BeforeAll
	static void start() throws Exception {
		JkManager.devices.clear();
		// Derby writes its log into the temporary directory instead of the working directory.
		System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
		agvServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The jkb element maps the table's columns to Instruction properties, e.g. ZLBH to no and
		// QHD to startAddr. Route data goes to JKB_LX.
		Files.writeString(new File(dir, "server.xml").toPath(), "<stock agvOneEnabled=\"1\" agvServerIP_one=\"127.0.0.1\" agvServerPort_one=\""
				+ agvServer.getLocalPort() + "\"><agvone id=\"3\"/><transSystem id=\"XT1\"><matcheck id=\"ZX1\" address=\"5\"/></transSystem>"
				+ "<jkb table=\"JKB_ZL\" received=\"JSSJ\" routeTable=\"JKB_LX\""
				+ " fields=\"no=ZLBH;type=ZLLX;producer=CRKK;status=ZT;mesNO=MESBH;startAddr=QHD;gotoDevice=FHD;remark=BZ\"/></stock>");
		Files.writeString(new File(dir, "client.xml").toPath(), "<client/>");
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder holder = context.addServlet(WMCSServer.class, "/wcs");
		holder.setInitParameter("fileStockXml.server", dir + "/server.xml");
		holder.setInitParameter("fileStockXml.client", dir + "/client.xml");
		holder.setInitParameter("log.path", dir.getPath());
		holder.setInitParameter("inventoryDataStoreDir", dir.getPath());
		holder.setInitParameter("db.url", "jdbc:derby:" + dir + "/db;create=true");
		// The servlet connects its devices on startup, and init order 1 loads it when Jetty
		// starts, so the AGV link is accepted below.
		holder.setInitParameter("connect_device_on_startup", "true");
		holder.setInitOrder(1);
		server.setHandler(context);
		server.start();
		agv = agvServer.accept();
		wcs = new RemoteAccesser("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/wcs");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		agv.close();
		agvServer.close();
		JkManager.devices.clear();
	}

	static Object call(int opr, Object param) {
		ObjectFromServlet ofs = wcs.commitRequestInternal(100, opr, param, false);
		// A failed call shows the returned value as its message.
		assertTrue(ofs.isSuccess(), String.valueOf(ofs.getReturnedValue()));
		return ofs.getReturnedValue();
	}

	static Instruction inst(int no, String type, String producer) {
		Instruction x = new Instruction(no);
		x.setType(type);
		x.setProducer(producer);
		x.setMesNO(String.valueOf(no));
		x.setStartAddr("200");
		x.setGotoDevice("5");
		return x;
	}

	/** the instruction numbered no in the table, as opr 51 fetches it */
	static Instruction fetched(int no) {
		for (Instruction x : (List<Instruction>) call(51, null))
			if (x.getNo() == no)
				return x;
		return null;
	}

	@Test
	void sentInstructionIsFetchedReachesTheAgvAndItsStatusIsWrittenBack() throws Exception {
		// Opr 52 writes the instruction into the table and returns 1, and the table then shows it
		// READY.
		assertEquals(1, call(52, inst(7, "上料请求", "ZX1")));
		Instruction x = fetched(7);
		assertEquals(Instruction.READY, x.getStatus());

		DataInputStream in = new DataInputStream(agv.getInputStream());
		agv.setSoTimeout(15000);
		while (in.readUnsignedByte() != 0x87)// 跳过心跳
			;
		// The 0x87 start byte has already been read, so offsets here are one less than frame
		// positions: job[8] is frame byte 9, and job[16] is the low byte of mesNO.
		byte[] job = new byte[25];
		in.readFully(job);
		assertEquals(0x71, job[8]);// 作业指令
		assertEquals(7, job[16]);// mesno
		assertEquals(3, job[20]);// 上料

		x.setStatus(Instruction.BUSY);
		// Opr 53 writes the changed status back, as a second fetch shows.
		assertEquals(1, call(53, x));
		assertEquals(Instruction.BUSY, fetched(7).getStatus());
	}

	@Test
	void instructionRefusedByJkManagerIsWrittenBackCancelled() {
		// Producer NONE matches no device, so JkManager refuses it; the row's status stays null
		// and the remark names the missing device.
		call(52, inst(8, "上料请求", "NONE"));
		Instruction x = fetched(8);
		assertNull(x.getStatus());
		assertTrue(x.getRemark().contains("设备未找到"));
	}

	@Test
	void finishAndDelete() {
		call(52, inst(9, "设备状态清零", "ZX1"));
		// Opr 55 marks instruction 9 finished and opr 54 deletes it, each returning 1, with only
		// the number given.
		assertEquals(1, call(55, new Instruction(9)));
		assertEquals(Instruction.FINISHED, fetched(9).getStatus());
		assertEquals(1, call(54, new Instruction(9)));
		assertNull(fetched(9));
	}

	@Test
	void routes() {
		call(56, new Object[] { 'W', "200", "5", "SSJ1,ZX1" });
		// Writing the same start and end again replaces the device list, so the read shows one row
		// with ZX1.
		call(56, new Object[] { 'W', "200", "5", "ZX1" });
		assertArrayEquals(new Object[] { "200", "5", "ZX1" }, ((List<Object[]>) call(56, new Object[] { 'R' })).get(0));
		// 'D' removes the route by start and end and returns 1, leaving the list empty.
		assertEquals(1, call(56, new Object[] { 'D', "200", "5" }));
		assertTrue(((List) call(56, new Object[] { 'R' })).isEmpty());
	}

	@Test
	void unknownOperation() {
		// Opr 57 is outside this catalog's operations, so OPERATION_NOT_DEFINED comes back as a
		// successful result.
		assertEquals(OperationInterface.OPERATION_NOT_DEFINED, call(57, null));
	}
}
