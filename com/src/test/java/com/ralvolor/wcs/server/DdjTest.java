/*
 * Tests a Ddj stacker without hardware. Proxies stand in for its port and instruction listener,
 * recording sent commands and status notifications, and dso collects error messages. Telegrams are
 * handed straight to handleMessage. Each test builds a fresh Ddj and shares the recording lists
 * only within one test instance.
 */
package com.ralvolor.wcs.server;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvolor.mcs.server.InstructionListener;
import com.solrinix.comm.PortComm;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A stacker Ddj on its own: its telegrams handed in, its commands and reports caught. */
class DdjTest {
	final List<String> errors = new ArrayList<>(), sent = new ArrayList<>();
	final List<Instruction> notified = new ArrayList<>();

	Ddj ddj() {
		// The proxy records each sendMessage payload as ISO-8859-1 text, so every byte maps to one
		// char.
		PortComm port = (PortComm) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PortComm.class }, (p, m, a) -> {
			if (m.getName().equals("sendMessage"))
				sent.add(new String((byte[]) a[0], StandardCharsets.ISO_8859_1));
			// Primitive-returning methods get false or 0 because returning null for a primitive
			// return type throws NullPointerException at the call.
			return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
		});
		Ddj d = new Ddj("DT", new PortComm[] { port });
		d.dso = (id, msg) -> errors.add(msg);
		d.instLsnr = (InstructionListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { InstructionListener.class }, (p, m, a) -> {
			if (m.getName().equals("notifyInstuctionStatus"))
				notified.add((Instruction) a[0]);
			// Only int needs a default here, as the listener's other calls get null.
			return m.getReturnType() == int.class ? 0 : null;
		});
		return d;
	}

	/** the stacker's status telegram, as the stacker stand-in sends it: online, no error, empty, fork home */
	static void telegram(Ddj d, char status, int jobNo) {
		// Builds a fixed-width telegram: "(13", the status char, a 4-digit job number, "0111000",
		// two 8-digit values of 1000, "00", char 132 and "0)". For status '0' and job 7 the job
		// part reads "0007".
		byte[] t = String.format("(13%c%04d0111000%08d%08d00%c0)", status, jobNo, 1000, 1000, (char) 132).getBytes(StandardCharsets.ISO_8859_1);
		// Passing null as the port and the whole array from offset 0 feeds the telegram as if one
		// read delivered it.
		d.handleMessage(null, t, 0, t.length);
	}

	@Test
	void linkingANonConveyorDeviceSkipsIt() {
		Ddj d = ddj();
		// The linked device is a stacker, not a conveyor, so the search skips it and finds no
		// docking conveyor for the cell.
		d.setLinkedDevices(new DeviceFacade[] { new Ddj("DX") });
		assertNull(d.找到对接输送设备(new StockCell("010001")));
	}

	@Test
	void standbyAfterState63EndsTheJob() {
		Ddj d = ddj();
		telegram(d, '0', 0);
		// '?' is character 63, the state the test name refers to, reported here with job 7.
		telegram(d, '?', 7);
		telegram(d, '0', 7); // no instruction: the job's end finds it lost
		assertTrue(errors.stream().anyMatch(e -> e.contains("待机时，当前指令丢失")), errors::toString);
	}

	@Test
	void dropDoneIsReportedUpstream() {
		Instruction inst = new Instruction(5);
		inst.setFrom(new StockCell("010203"));
		// With true the load goes back to its source cell, so the listener is told of a 入库 whose
		// target is that cell.
		ddj().反馈作业指令放货动作完成(inst, true); // back to its cell
		assertEquals(1, notified.size());
		assertEquals("入库", notified.get(0).getType());
		assertEquals(new StockCell("010203"), notified.get(0).getTo());
	}

	@Test
	void aJobCommandIsKeptUntilTheNextTelegram() {
		byte[] template = Ddj.COMMAND_BYTES;
		// COMMAND_BYTES is a static template shared by every Ddj, so the finally block restores it
		// for the other tests.
		Ddj.COMMAND_BYTES = "(2000000000000)".getBytes(StandardCharsets.ISO_8859_1);
		try {
			Ddj d = ddj();
			d.getDevice().setStatus((short) 53);
			d.手动确认放货完成();
			// The confirmation command is sent at once and starts with "(2;", whatever the
			// template's remaining digits.
			assertTrue(sent.get(0).startsWith("(2;"), sent::toString);
			assertTrue(d.获取详细状态信息().contains("未执行电报")); // until the next telegram, for 检测是否闲置
		} finally {
			Ddj.COMMAND_BYTES = template;
		}
	}

	@Test
	void aBooleanFieldIsSetToTheGivenValue() {
		Ddj d = ddj();
		// setFieldValue converts the text "true" or "false" into the boolean field named by the
		// string.
		d.setFieldValue("反馈放货完成状态", "true");
		assertTrue(d.反馈放货完成状态);
		d.setFieldValue("反馈放货完成状态", "false");
		assertFalse(d.反馈放货完成状态);
	}
}
