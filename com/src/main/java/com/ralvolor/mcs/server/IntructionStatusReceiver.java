/*
 * A single-method contract for accepting a status report on one instruction.
 */
package com.ralvolor.mcs.server;

import com.solrinix.stock.Instruction;

/**
 * 接收作业指令执行状态的反馈。
 */
public interface IntructionStatusReceiver {
	public void notifyInstuctionStatus(Instruction inst) throws Exception;
}
