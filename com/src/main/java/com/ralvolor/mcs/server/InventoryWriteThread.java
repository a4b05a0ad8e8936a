/*
 * Writes one row's stock file in a fixed order: column count, layer count, then the cell array. A
 * reader must read them back in that order.
 */
package com.ralvolor.mcs.server;

import com.solrinix.stock.StockCell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * 把一排库位的库存信息写入该排的库存文件：列数、层数、库位数组。
 */
public class InventoryWriteThread {

	public static synchronized void writeOnce(File f, short columns, short layers, StockCell[] cells) {
		try (ObjectOutputStream os=new ObjectOutputStream(new FileOutputStream(f))) {
			os.writeShort(columns);
			os.writeShort(layers);
			os.writeObject(cells);
		} catch (IOException ex) {
			// An I/O failure is rethrown unchecked with the file name, so callers need no throws
			// clause.
			throw new RuntimeException("写库存文件"+f+"失败", ex);
		}
	}
}
