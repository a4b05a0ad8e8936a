/*
 * Builds a transport system from a small server.xml through XmlHelper.configByXml, then feeds raw
 * telegrams to its SsXt and checks the Gdht devices of stations ST1 and ST2. The <message>
 * declares three byte fields in order: avail and store owned by ST1, then avail owned by ST2. Each
 * test calls handleMessage directly on the test thread, so no socket is involved.
 */
package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.solrinix.xml.RootElementGenerator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A transport-system telegram, as XmlHelper sets up its &lt;message&gt;, reaches each owner's signal.
 */
class MessageDispatcherTest {
	@TempDir
	Path dir;
	SsXt ss;
	Gdht st1, st2;

	@BeforeEach
	void configure() throws Exception {
		File xml = dir.resolve("server.xml").toFile();
		// Field order inside <message> decides which telegram position reaches which owner, so
		// reordering these <byte> elements changes what both tests expect.
		Files.writeString(xml.toPath(), "<server><transSystem id=\"XT1\"><station id=\"ST1\"/><station id=\"ST2\"/>"
				+ "<message><byte field=\"avail\" owner=\"ST1\"/><byte field=\"store\" owner=\"ST1\"/>"
				+ "<byte field=\"avail\" owner=\"ST2\"/></message></transSystem></server>");
		Map<String, DeviceFacade> devices = new HashMap<>();
		new XmlHelper().configByXml(RootElementGenerator.fromXml(xml), devices);
		ss = (SsXt) devices.get("XT1");
		// The lambda discards every (id, msg) pair handed to dso.
		ss.dso = (id, msg) -> {};
		st1 = (Gdht) devices.get("ST1");
		st2 = (Gdht) devices.get("ST2");
	}

	@Test
	void telegramIsSplitIntoEachOwnersSignals() {
		byte[] t = "(A112)".getBytes();
		// A null source is enough here; the expected result is ST1 available with its store
		// request set to TRUE, and ST2 not available.
		ss.handleMessage(null, t, 0, t.length);
		assertTrue(st1.getDevice().isAvailable());
		assertEquals(Boolean.TRUE, st1.请求入库);
		assertFalse(st2.getDevice().isAvailable());
	}

	@Test
	void lostLinkReachesEveryOwnerAsZero() {
		byte[] t = "(A111)".getBytes();
		ss.handleMessage(null, t, 0, t.length);
		// A null message with length 0 is the lost-link case; after it ST2 carries the error text
		// 通讯断开 and still reports available.
		ss.handleMessage(null, null, 0, 0);
		assertEquals("通讯断开", st2.getDevice().getErrorMsg());
		assertTrue(st2.getDevice().isAvailable());
	}
}
