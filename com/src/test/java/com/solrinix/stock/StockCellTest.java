/*
 * A StockCell splits its number into line, column and layer, two digits each. Cells are equal,
 * with the same hash, when their numbers match, whatever other fields hold; a cell with a
 * different number is not equal.
 */
package com.solrinix.stock;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StockCellTest {

	@Test
	void 库位编号分为排列层且按编号相等() {
		StockCell cell = new StockCell("120304");
		assertEquals("12", cell.getLine());
		assertEquals("03", cell.getColumn());
		assertEquals("04", cell.getLayer());
		// With a leading letter, the line number is still "12".
		assertEquals("12", new StockCell("A120304").getLineNo());
		StockCell same = new StockCell("120304");
		// Setting zyl does not affect equality or hashCode.
		same.setZyl(1f);
		assertEquals(same, cell);
		assertEquals(same.hashCode(), cell.hashCode());
		assertNotEquals(new StockCell("120305"), cell);
	}
}
