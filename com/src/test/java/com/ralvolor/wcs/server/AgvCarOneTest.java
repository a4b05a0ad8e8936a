/*
 * Tests the AGV job flow end to end. The test acts as the AGV servers on two loopback sockets and
 * as the MES on an HTTP stub. The WCS sends a job frame after opr 5 and answers each status report
 * with an ack frame. The Instruction's status, AGV job number and AGV device follow the reported
 * phases, and status changes are posted to the MES. Each test gets a fresh JkManager whose one-way
 * link is already connected in start.
 */
package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvolor.wcs.data.HttpClientUtil;
import com.solrinix.stock.Instruction;
import com.solrinix.xml.RootElementGenerator;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AGV jobs through SocketClientOne (and the double-station link SocketClient): the test plays the AGV
 * servers on sockets and the MES on HTTP.
 */
class AgvCarOneTest {
	@TempDir
	Path dir;
	ServerSocket agvServer;
	ServerSocket duplexServer;
	Socket agv;
	DataInputStream in;
	HttpServer mes;
	/**
	 * Decoded bodies of every MES request in arrival order; mesPost consumes them.
	 */
	LinkedBlockingQueue<String> mesPosts = new LinkedBlockingQueue<>();
	JkManager jk;

	@BeforeEach
	void start() throws Exception {
		mes = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The "/" context matches every path, so every request, whatever its method name, gets the
		// same reply and is recorded.
		mes.createContext("/", x -> {
			mesPosts.add(URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
			byte[] b = "{\"result\":{\"codetype\":\"1\"}}".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		mes.start();
		HttpClientUtil.setServiceURL("http://127.0.0.1:" + mes.getAddress().getPort() + "/mes");
		// Port 0 takes a free port, and loopback keeps the servers local to the test.
		agvServer = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		duplexServer = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		File xml = dir.resolve("server.xml").toFile();
		// Enables both AGV links, pointing at the two server sockets, and declares AGV 3 and a
		// matcheck ZX1 at address 5 inside XT1.
		Files.writeString(xml.toPath(), "<server agvOneEnabled=\"1\" agvServerIP_one=\"127.0.0.1\" agvServerPort_one=\""
				+ agvServer.getLocalPort() + "\" agvEnabled=\"1\" agvServerIP=\"127.0.0.1\" agvServerPort=\"" + duplexServer.getLocalPort() + "\"><agvone id=\"3\"/><transSystem id=\"XT1\"><matcheck id=\"ZX1\" address=\"5\"/></transSystem></server>");
		dir.resolve("log").toFile().mkdir();
		File client = dir.resolve("client.xml").toFile();
		Files.writeString(client.toPath(), "<client/>");
		jk = new JkManager(RootElementGenerator.fromXml(xml), null, dir.resolve("log").toFile(), RootElementGenerator.fromXml(client));
		jk.connectDevice();
		// connectDevice makes the one-way link connect, and accept blocks until it has, so every
		// test starts with that link up. The duplex link is only accepted by the test that uses
		// it.
		agv = agvServer.accept();
		in = new DataInputStream(agv.getInputStream());
	}

	@AfterEach
	void stop() throws Exception {
		// The JkManager exits before the sockets close, so its links are ended by it rather than
		// by the peers vanishing.
		jk.exit();
		agv.close();
		agvServer.close();
		duplexServer.close();
		mes.stop(0);
	}

	/** opr 5 puts an AGV单工 job, which the WCS keeps as its own */
	Instruction putJob() throws Exception {
		// gotoDevice 5 matches ZX1's address, and mesNO 7 is what the job frame carries in bytes
		// 16 and 17, as the first test checks.
		Instruction inst = new Instruction();
		inst.setType("AGV单工");
		inst.setProducer("ZX1");
		inst.setMesNO("7");
		inst.setStartAddr("200");
		inst.setGotoDevice("5");
		inst.isDownAgv = "1";
		inst.setFootprint("MES");
		// The second array element is the empty string that opr 5 receives alongside the
		// instruction.
		jk.manageOperation(5, new Object[] { inst, "" }, null);
		return inst;
	}

	/**
	 * Writes a 28-byte status report with the same layout as phase1, but with index fixed at 9.
	 * Phase goes in bytes 16–17, addr in 18–19, car in 20 and ikey in 26–27, each big-endian.
	 */
	void send(int phase, int addr, int car, int ikey) throws Exception {
		agv.getOutputStream().write(new byte[] { (byte) 0x87, (byte) 0xCD, 0, 8, 0, 0x16, 0, 1, 0, 0x73, 0, 0x10,
				0, 9, 1, 0x14, (byte) (phase >> 8), (byte) phase, (byte) (addr >> 8), (byte) addr, (byte) car, 0, 0, 0, 0, 0,
				(byte) (ikey >> 8), (byte) ikey });
	}

	/** the next frame from the WCS, skipping the 0x01 heartbeats */
	int[] readFrame() throws Exception {
		agv.setSoTimeout(15000);
		int b;
		// Any byte before the 0x87 start byte must be the heartbeat value 1; anything else fails
		// the test.
		while ((b = in.readUnsignedByte()) != 0x87)
			assertEquals(1, b);
		byte[] f = new byte[12];
		f[0] = (byte) 0x87;
		in.readFully(f, 1, 11);
		// Bytes 10 and 11 give the body length after the 12-byte header: the reports sent here
		// carry 0x0010, so 12 + 16 = 28 bytes.
		byte[] all = new byte[12 + (f[10] & 0xff) * 256 + (f[11] & 0xff)];
		System.arraycopy(f, 0, all, 0, 12);
		in.readFully(all, 12, all.length - 12);
		int[] r = new int[all.length];
		for (int i = 0; i < r.length; i++)
			r[i] = all[i] & 0xff;
		return r;
	}

	/** asserts an action/ack frame (0x6D) for index 9 with the given phase */
	void assertAck(int phase) throws Exception {
		int[] f = readFrame();
		assertEquals(0x6D, f[9]);
		// The frame's bytes 12–13 must carry index 9, the value send always uses, and bytes 16–17
		// the acknowledged phase.
		assertEquals(9, f[12] * 256 + f[13]);
		assertEquals(phase, f[16] * 256 + f[17]);
	}

	String mesPost(String method) throws Exception {
		String p;
		// Each poll waits up to 10 s. Posts for other methods are dropped, so a later call cannot
		// see them.
		while ((p = mesPosts.poll(10, TimeUnit.SECONDS)) != null)
			if (p.contains(method))
				return p;
		// fail throws, so the return only gives the expression its String type.
		return fail("MES got no " + method);
	}

	@Test
	void jobBusyOnPhase1AndFinishedOnPhase26() throws Exception {
		Instruction local = putJob();
		// Byte 9 of 0x71 marks the job frame, and bytes 16–17 carry mesNO 7.
		int[] job = readFrame();
		assertEquals(0x71, job[9]);
		assertEquals(7, job[16] * 256 + job[17]);

		// Phase 1 for ikey 7 makes the job busy and records the report's index 9 as its AGV job
		// number.
		send(1, 0, 0, 7);
		assertAck(1);
		assertEquals(Instruction.BUSY, local.getStatus());
		assertEquals("9", local.getAgvJobNO());
		// The MES body carries escaped JSON, so each quote arrives as a backslash and a quote.
		assertTrue(mesPost("instStatusChange").contains("\\\"status\\\":\\\"1\\\""));

		send(2, 0, 3, 7);// 车3接了任务
		assertAck(2);
		// The car byte 3 from the phase 2 report is stored as the job's AGV device.
		assertEquals("3", local.getAgvDevice());

		// Phase 26 finishes the job: the MES gets status 2 and opr 4's instruction list no longer
		// holds it.
		send(26, 0, 3, 7);
		assertAck(26);
		assertTrue(mesPost("instStatusChange").contains("\\\"status\\\":\\\"2\\\""));
		assertTrue(((List) jk.manageOperation(4, null, null)).isEmpty());
	}

	/** a report split over two reads is taken whole */
	@Test
	void splitReportIsAnswered() throws Exception {
		putJob();
		readFrame();
		// The 28 bytes go out as 10 and then 18, with a flush and a pause between, so the WCS sees
		// them in two reads.
		byte[] f = phase1(9, 7);
		agv.getOutputStream().write(f, 0, 10);
		agv.getOutputStream().flush();
		Thread.sleep(300);
		agv.getOutputStream().write(f, 10, 18);
		// The preemptive timeout fails the test instead of hanging if the halves are never joined
		// into one report.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> assertAck(1));
	}

	/** a 28-byte status frame for index, phase 1 and ikey */
	static byte[] phase1(int index, int ikey) {
		// Index goes in bytes 12–13, phase is fixed at 1, the car byte at 20 is 2, and ikey goes
		// in bytes 26–27, all big-endian.
		return new byte[] { (byte) 0x87, (byte) 0xCD, 0, 8, 0, 0x16, 0, 1, 0, 0x73, 0, 0x10, (byte) (index >> 8), (byte) index,
				1, 0x14, 0, 1, 0, 0, 2, 0, 0, 0, 0, 0, (byte) (ikey >> 8), (byte) ikey };
	}

	void awaitAgvJobNo(Instruction local, String index) throws InterruptedException {
		// Polls up to 50 times 100 ms, about 5 s, because reports on this link are handled off the
		// test thread.
		for (int i = 0; i < 50 && !index.equals(local.getAgvJobNO()); i++)
			Thread.sleep(100);
		assertEquals(index, local.getAgvJobNO());
	}

	@Test
	void duplexLinkTakesSplitAndJoinedReports() throws Exception {
		Instruction local = putJob();
		readFrame();
		// The duplex link connected during start and waits in the server's backlog until accepted
		// here.
		try (Socket duplex = duplexServer.accept()) {
			OutputStream out = duplex.getOutputStream();
			byte[] f = phase1(11, 7);
			out.write(f, 0, 10);// a report over two reads
			out.flush();
			Thread.sleep(300);
			out.write(f, 10, 18);
			// Index 11 becoming the job number proves the split report was rebuilt from its two
			// halves.
			awaitAgvJobNo(local, "11");
			byte[] two = new byte[56];// two reports in one read
			System.arraycopy(phase1(12, 7), 0, two, 0, 28);
			System.arraycopy(phase1(13, 7), 0, two, 28, 28);
			out.write(two);
			// Reports 12 and 13 arrive in one read; ending at 13 shows the buffer was cut into
			// both frames and handled in order.
			awaitAgvJobNo(local, "13");
		}
	}

	/** disconnect(false) ends the link once: the interrupted heartbeat does not disconnect again */
	@Test
	void disconnectEndsTheLinkOnce() throws Exception {
		List<String> logged = new java.util.concurrent.CopyOnWriteArrayList<>();
		// Overriding log captures every message from both links in a thread-safe list.
		com.solrinix.log.LogWriter lw = new com.solrinix.log.LogWriter("test", dir.toFile(), "agv.log") {
			public void log(String msg, int level) {
				logged.add(msg);
			}
		};
		jk.sco.lw = lw;
		jk.sc.lw = lw;
		jk.sco.disconnect(false);
		jk.sc.disconnect(false);
		Thread.sleep(500);
		// Two "Socket断开" entries, one per link, show that neither link logged a second disconnect
		// from its interrupted heartbeat.
		assertEquals(2, logged.stream().filter("Socket断开"::equals).count(), logged.toString());
	}
}
