/*
 * Clones an Instruction and checks that changing the copy's status leaves the original READY. It
 * also checks that the copy keeps the same target StockCell object and the same priority, and
 * still equals the original because both have the same number.
 */
package com.solrinix.stock;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class InstructionTest {

	@Test
	void 克隆是独立的浅拷贝() {
		Instruction inst = new Instruction(-30001);
		inst.setTo(new StockCell("20304"));
		inst.priority = -2;
		Instruction copy = (Instruction) inst.clone();
		copy.setStatus(Instruction.FINISHED);
		assertNotSame(inst, copy);
		assertEquals(inst, copy); // the same no: the same instruction
		assertSame(Instruction.READY, inst.getStatus());
		assertSame(inst.getTo(), copy.getTo());
		assertEquals(-2, copy.priority);
	}
}
