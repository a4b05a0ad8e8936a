/*
 * Entry point for handing in instructions; both overloads return an int and may refuse with
 * IllegalAccessException.
 */
package com.ralvolor.mcs.server;

import com.solrinix.stock.Instruction;

/**
 * 接收管理系统下达的作业指令。
 */
public interface InstructionReceiver {
	public int putInstruction(Instruction inst, Object type) throws IllegalAccessException;
	public int putInstruction(Instruction inst) throws IllegalAccessException;
}
