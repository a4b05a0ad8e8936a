/*
 * Callbacks a device uses while carrying out work instructions: finishing, errors, status reports
 * for one or several instructions, job number allocation and stock cell updates.
 */
package com.ralvolor.mcs.server;

import com.solrinix.stock.Instruction;

import java.util.List;

/**
 * 设备执行作业指令过程中的回调。
 */
public interface InstructionListener {
	public void finish(Instruction inst);
	public void finish_inst(Instruction inst);
	public void error(Instruction inst);
	public void notifyInstuctionStatus(Instruction inst);
	public void notifyInstuctionsStatus(List<Instruction> insts);
	public int generateNextJobNo();
	/**
	 * 出库前把库存中该库位的库存信息补到指令的取货库位上
	 */
	public void refillStoreInfo(Instruction pickOutInstruction);
	public void updateCellData(Instruction reference);
}
