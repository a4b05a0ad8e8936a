package com.ralvolor.wcs.server;

import com.solrinix.stock.StockCell;

/**
 * Tells the stacker whether a stock cell is free; JkManager answers from its store data.
 */
public interface CellStatusChecker {
	boolean 检测是否空库位(StockCell cell);
}
