package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvolor.stubs.StandIns;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stock;
import com.solrinix.stock.StockCell;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Issue 12, jobs 10: the local inventory (99/23, 24, 25, 26, 47) and WCS against WMS cells (99/46), row 02 of the shipped cells="01=5*3;02=5*3". */
class InventoryJobsTest {

	@Test
	void 库位读取更改与批量更改写入库存文件() throws Exception {
		assertInstanceOf(Stock.class, WcsRun.call(99, 23, null));
		StockCell c = new StockCell("020501");
		c.setTpbh("E3P1");
		c.setZyl(1f);
		assertNull(WcsRun.call(99, 26, new Object[] {c, false, false}));
		StockCell got = (StockCell) WcsRun.call(99, 25, new StockCell("020501"));
		assertEquals("E3P1", got.getTpbh());
		assertEquals(1f, got.getZyl());
		StockCell column = new StockCell("020502");
		column.setZyl(1f);
		WcsRun.call(99, 26, new Object[] {column, false, true}); // the whole column 05
		StockCell[] row = (StockCell[]) WcsRun.call(99, 24, "02");
		assertEquals(15, row.length);
		assertEquals("020503", row[14].getKwbh());
		assertEquals(1f, row[14].getZyl());
		Vector<Vector> bulk = new Vector<>();
		bulk.add(new Vector<>(Arrays.asList("020503", "E3P2", "0")));
		bulk.add(new Vector<>(Arrays.asList("020502", "E3P3", null)));
		WcsRun.call(99, 47, new Object[] {"02", bulk});
		row = (StockCell[]) WcsRun.call(99, 24, "02");
		assertEquals(Arrays.asList(null, 0f, "E3P2", 0f), Arrays.asList(row[13].getTpbh(), row[13].getZyl(), row[14].getTpbh(), row[14].getZyl()));
		File dat = new File(new File(WcsRun.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "wcs/data/02.dat");
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dat))) {
			assertEquals(5, in.readShort());
			assertEquals(3, in.readShort());
			StockCell[] stored = (StockCell[]) in.readObject();
			assertEquals("E3P1", stored[12].getTpbh());
			assertEquals("E3P2", stored[14].getTpbh());
		}
	}

	@Test
	void 监控和管理库位比对() {
		Instruction done = new Instruction(9301);
		done.setStatus(Instruction.FINISHED);
		done.setCarrier("E3P4");
		done.setTo(new StockCell("020401"));
		assertTrue(new RemoteAccesser("http://127.0.0.1:" + StandIns.WMS + "/wms").commitRequestInternal(100, 1, new Object[] {done}, false).isSuccess());
		Vector<Vector> rows = (Vector<Vector>) WcsRun.call(99, 46, "02");
		assertEquals(15, rows.size());
		assertEquals(Arrays.asList("020401", "E3P4", "1", "0"), rows.get(9));
	}

	@Test
	void 未配置的排与错误的库位编号() {
		assertNull(WcsRun.call(99, 24, "09"));
		assertFalse(WcsRun.request(99, 46, "09").isSuccess());
		assertFalse(WcsRun.request(99, 47, new Object[] {"09", new Vector()}).isSuccess());
		assertFalse(WcsRun.request(99, 26, new Object[] {new StockCell("02AB01"), false, false}).isSuccess());
	}
}
