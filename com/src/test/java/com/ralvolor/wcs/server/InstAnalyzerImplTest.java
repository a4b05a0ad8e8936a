/*
 * Tests InstAnalyzerImpl as JkManager wires it from two XML layouts. It checks inward, outward and
 * transfer routing between stackers and conveyors, plus the pick and drop cells each stacker
 * computes. It also covers lookups in the instruction lists, moving an instruction to a new
 * entrance, and refusing cells outside the layout. All tests share one JkManager built once, so
 * each uses its own job number.
 */
package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.xml.Element;
import com.solrinix.xml.RootElementGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * InstAnalyzerImpl as JkManager builds it: rows 01 and 02 served by DDJ1, row 03 by DDJ2; the pallet
 * enters and leaves at SSJ1, DDJ1 docks SSJ2, DDJ2 docks SSJ3.
 */
class InstAnalyzerImplTest {
	static JkManager jk;
	static InstAnalyzer analyzer;
	static Ddj ddj1, ddj2;

	@BeforeAll
	static void build(@TempDir File dir) throws Exception {
		// The device registry is static and shared with other test classes, so it is emptied
		// before building and after all tests.
		JkManager.devices.clear();
		// Each row is declared with 10 columns and 5 layers, so a valid cell code has column 01–10
		// and layer 01–05.
		jk = new JkManager(xml(dir, "server.xml", "<stock cells=\"01=10*5;02=10*5;03=10*5\">"
				+ "<stacker id=\"DDJ1\" linkedDevices=\"SSJ2\"/><stacker id=\"DDJ2\" linkedDevices=\"SSJ3\"/>"
				+ "<transSystem id=\"XT1\"><chain id=\"SSJ1\" nextDevice=\"SSJ2\"/>"
				+ "<chain id=\"SSJ2\" preAddr=\"010001\" nextDevice=\"DDJ1\"/>"
				+ "<chain id=\"SSJ3\" preAddr=\"030001\" nextDevice=\"DDJ2\"/></transSystem></stock>"),
				null, dir, xml(dir, "client.xml", "<stock><line no=\"01\" devices=\"DDJ1\"/>"
						+ "<line no=\"02\" devices=\"DDJ1\"/><line no=\"03\" devices=\"DDJ2\"/></stock>"));
		ddj1 = (Ddj) JkManager.devices.get("DDJ1");
		ddj2 = (Ddj) JkManager.devices.get("DDJ2");
		// Both stackers share one analyzer from the manager, so reading it from DDJ1 is enough.
		analyzer = ddj1.analyzer;
	}

	@AfterAll
	static void clear() {
		JkManager.devices.clear();
	}

	static Element xml(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return RootElementGenerator.fromXml(f);
	}

	/**
	 * Every test instruction is an inward job produced at SSJ1; a null from or to leaves that cell
	 * unset.
	 */
	static Instruction inst(int jobNo, String from, String to) {
		Instruction x = new Instruction(jobNo);
		x.setJobNo(jobNo);
		x.setProducer("SSJ1");
		x.setType("入库");
		x.setFrom(from == null ? null : new StockCell(from));
		x.setTo(to == null ? null : new StockCell(to));
		return x;
	}

	@Test
	void inwardEntersAtItsEntranceAndIsPickedAtTheStackersConveyor() {
		// "020305" is row 02, column 03, layer 05; row 02 belongs to DDJ1, which picks at SSJ2's
		// preAddr 010001.
		Instruction x = inst(11, null, "020305");
		assertTrue(analyzer.isInward(x));
		assertSame(JkManager.devices.get("SSJ1"), analyzer.getSsjFrom(x));
		assertSame(ddj1, analyzer.getDdjTo(x));
		assertEquals(new StockCell("010001"), ddj1.获取取货地址(x));
		assertEquals(new StockCell("020305"), ddj1.获取放货地址(x));
	}

	@Test
	void outwardIsDroppedAtTheStackersConveyorAndLeavesAtItsEntrance() {
		Instruction x = inst(12, "020305", null);
		assertTrue(analyzer.isOutward(x));
		assertSame(ddj1, analyzer.getDdjFrom(x));
		assertSame(JkManager.devices.get("SSJ1"), analyzer.getSsjTo(x));
		assertEquals(new StockCell("010001"), ddj1.获取放货地址(x));
	}

	@Test
	void transferBetweenStackersGoesOverBothConveyors() {
		// Row 01 is DDJ1's and row 03 is DDJ2's. DDJ1 drops at SSJ2's preAddr 010001, and DDJ2
		// picks at SSJ3's preAddr 030001.
		Instruction x = inst(13, "010101", "030101");
		assertTrue(analyzer.isTransfer(x));
		assertSame(ddj1, analyzer.getDdjFrom(x));
		assertSame(ddj2, analyzer.getDdjTo(x));
		assertEquals(new StockCell("010001"), ddj1.获取放货地址(x));
		assertEquals(new StockCell("030001"), ddj2.获取取货地址(x));
	}

	@Test
	void findsWhatWMCSServerRestoresByJobAndMesNumber() throws Exception {
		Instruction x = inst(14, null, "010101");
		x.setMesNO("M14");
		List<Instruction> restored = new ArrayList<Instruction>();
		restored.add(x);
		// The list is keyed SSJ3 although the producer is SSJ1. findBy with null searches every
		// list, while findBy with SSJ1 only looks in SSJ1's list, so the second lookup misses.
		jk.instContainers.put("SSJ3", restored);
		jk.任务号托盘号映射表.put(14, "P14");
		assertSame(x, analyzer.findBy(null, 14));
		assertNull(analyzer.findBy("SSJ1", 14));
		assertEquals(List.of(x), analyzer.findInstructionByMesNo("M14"));
		assertEquals("P14", analyzer.get托盘号(14));
	}

	@Test
	void changedEntranceMovesTheInstructionToItsNewList() throws Exception {
		Instruction x = inst(16, null, "010103");
		jk.getInstsContainer(x).add(x);
		// Opr 60 with a new entrance id sets the producer and moves the instruction from SSJ1's
		// list to SSJ2's.
		jk.manageOperation(60, new Object[] {x, "SSJ2"}, null);
		assertEquals("SSJ2", x.getProducer());
		assertSame(x, analyzer.findBy("SSJ2", 16));
		assertNull(analyzer.findBy("SSJ1", 16));
	}

	@Test
	void cellOutsideTheLayoutIsRefused() {
		// "011105" is row 01, column 11, layer 05. Column 11 is beyond the row's 10 columns, so
		// the instruction is refused with IllegalAccessException.
		assertThrows(IllegalAccessException.class, () -> jk.putInstruction1(inst(17, null, "011105")));
	}
}
