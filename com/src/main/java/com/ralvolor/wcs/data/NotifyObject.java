/*
 * Pairs an instruction with the time it was registered; toString prints both, tab-separated, with
 * the time as a JDBC timestamp.
 */
package com.ralvolor.wcs.data;

import com.solrinix.stock.Instruction;

import java.io.Serializable;

/**
 * 待反馈状态到管理系统的作业指令。
 */
public class NotifyObject implements Serializable {
	private static final long serialVersionUID = 1L;
	/**指令执行状态的副本*/
	public final Instruction inst;
	/**登记时间*/
	public final long time=System.currentTimeMillis();

	public NotifyObject(Instruction clonedInst) {
		inst=clonedInst;
	}

	public String toString() {
		return inst+"\t"+new java.sql.Timestamp(time);
	}
}
