package com.ralvolor.mcs.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import com.solrinix.stock.StockCell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InventoryWriteThreadTest {

	@Test
	void 一排库位写入后按原格式读回(@TempDir File dir) throws Exception {
		StockCell[] cells={new StockCell("20101"),new StockCell("20102")};
		cells[1].setTpbh("TP9");
		cells[1].setZyl(1f);
		File f=new File(dir,"2.dat");
		InventoryWriteThread.writeOnce(f,(short)1,(short)2,cells);
		try (ObjectInputStream in=new ObjectInputStream(new FileInputStream(f))) {
			assertEquals(1,in.readShort());
			assertEquals(2,in.readShort());
			StockCell[] read=(StockCell[])in.readObject();
			assertEquals("20102",read[1].getKwbh());
			assertEquals("TP9",read[1].getTpbh());
			assertEquals(1f,read[1].getZyl());
		}
	}
}
