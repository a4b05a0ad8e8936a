/*
 * Represents one storage cell identified by its code; the last four characters are column and
 * layer, and whatever precedes them is the row. The row, column and layer getters slice that code
 * from its end. The other fields are mutable state set by callers. Equality, hash and string form
 * use only the code, so a cell can be a map key or set member while its pallet, occupancy or stock
 * data change.
 */
package com.solrinix.stock;

import java.io.Serializable;
import java.util.List;

/**
 * 库位. 库位编号kwbh = 排号 + 2位列号 + 2位层号, 如"20304"为2排3列4层
 */
@SuppressWarnings("rawtypes")
public class StockCell implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String kwbh;
	private String tpbh, zlzt, kwlx;
	private float zyl;
	private List kcxx;

	public StockCell(String kwbh) {
		this.kwbh = kwbh;
	}

	public String getKwbh() {
		return kwbh;
	}

	/**
	 * @return 排号(库位编号去掉列号和层号)
	 */
	public String getLine() {
		// Slicing from the end lets a row of any length work, e.g. "20304" gives "2" and "010203"
		// gives "01". A code shorter than four characters makes substring throw
		// StringIndexOutOfBoundsException.
		return kwbh.substring(0, kwbh.length() - 4);
	}

	/**
	 * @return 排号中的数字
	 */
	public String getLineNo() {
		// Strips every non-digit, so a row such as "A03" yields "03".
		return getLine().replaceAll("\\D", "");
	}

	public String getColumn() {
		// For "20304" this yields "03", and getLayer yields "04".
		return kwbh.substring(kwbh.length() - 4, kwbh.length() - 2);
	}

	public String getLayer() {
		return kwbh.substring(kwbh.length() - 2);
	}

	/** 托盘编号 */
	public String getTpbh() {
		return tpbh;
	}

	public void setTpbh(String tpbh) {
		this.tpbh = tpbh;
	}

	/** 占用率: 0空, 1满 */
	public float getZyl() {
		return zyl;
	}

	public void setZyl(float zyl) {
		this.zyl = zyl;
	}

	public String getZlzt() {
		return zlzt;
	}

	public void setZlzt(String zlzt) {
		this.zlzt = zlzt;
	}

	/** 库位类型 */
	public String getKwlx() {
		return kwlx;
	}

	public void setKwlx(String kwlx) {
		this.kwlx = kwlx;
	}

	/** 库存信息 */
	public List getKcxx() {
		return kcxx;
	}

	public void setKcxx(List kcxx) {
		this.kcxx = kcxx;
	}

	@Override
	public boolean equals(Object o) {
		// Two cells with the same code are equal even when their pallet, occupancy or stock data
		// differ.
		return o instanceof StockCell && kwbh.equals(((StockCell) o).kwbh);
	}

	@Override
	public int hashCode() {
		return kwbh.hashCode();
	}

	@Override
	public String toString() {
		return kwbh;
	}
}
