package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	private volatile StockCell 最近执行任务的取货地址;
	boolean 双伸货叉 = false;
	boolean 反馈放货完成状态;

	@Override
	public void setLinkedDevices(DeviceFacade[] linkedDevices) {
		super.setLinkedDevices(linkedDevices);

		// The map is rebuilt on every call. preAddr and preAddr2 both map to the same device, and
		// a later device with the same cell replaces an earlier one.
		库位号设备号映射 = new Hashtable<StockCell, TransDevice>();
		TransDevice sx = null;
		for (DeviceFacade x : linkedDevices) {
			try {
				if (x != null) {
					sx = (TransDevice) x;
					if (sx.preAddr != null) {
						库位号设备号映射.put(sx.preAddr, sx);
					}
					if (sx.preAddr2 != null) {
						库位号设备号映射.put(sx.preAddr2, sx);
					}
				}
			} catch (Exception e) {
				debug(x + ".preAddr=" + sx.preAddr);
			}
		}
	}

	private Map<StockCell, TransDevice> 库位号设备号映射;

	/**
	 * 处理设备上报的满入或浅货位有货
	 * 
	 * @param 是目标库位满入
	 *            true 为目标库位满入，false 为浅货位有货
	 */
	private void 设备上报满入(boolean 是目标库位满入) {
		Instruction curr = getCurrentInst();
		if (isCanceled(curr) || jobNo != curr.getJobNo() || Instruction.FULL_IN.equals(curr.getStatus())) { // 如果该指令已经是满入状态，后续再有同样情况的报警时，不做处理
			dso.emitError(getID(), (是目标库位满入 ? "满入"
					: "浅库位有货时设备上报的任务号 " + jobNo + (curr != null ? "不同于当前指令 " + curr + " 的任务号" + curr.getJobNo() : "")));
			return;
		}

		if (!是目标库位满入) {
			synchronized (this) {
				if (!device.isEmpty()) { // 放货时浅货位有货
					StockCell 要求操作的深库位 = 获取放货地址(curr);
					StockCell 深货位托盘临时转入库位 = null;
					StockCell 浅货位托盘临时转入库位 = null;
					StockCell 浅货位库位 = 获取浅货位地址(要求操作的深库位);
					// 获取浅货位地址 returns the same cell when the target is not a deep cell, so an
					// identity comparison is enough.
					if (浅货位库位 == 要求操作的深库位) {
						debug("上报浅货位有货时，入库库位 " + 要求操作的深库位 + " 不是深库位");
						return;
					}

					// This asks for two temp cells. Index 0 takes the deep pallet and index 1
					// takes the shallow one. Fewer than two, or a failed request, leaves the deep
					// cell null and ends as FULL_IN.
					ObjectFromServlet ofs = RemoteAccesser.commitRequest(100,
							29, new Object[] { 要求操作的深库位.getKwbh(),
									获取所有的临时入库库位列表(), Integer.valueOf(2) });
					if (ofs.isSuccess()) {
						String[] kwbh = (String[]) ofs.getReturnedValue();
						// 需要两个临时库位
						if (kwbh.length < 2) {
							debug("未找到存放深货位 " + 要求操作的深库位 + " 和浅货位 " + 浅货位库位 + " 上两个托盘的临时存放库位");
						} else {
							深货位托盘临时转入库位 = new StockCell(kwbh[0]);
							浅货位托盘临时转入库位 = new StockCell(kwbh[1]);
						}
					} else {
						dso.emitError(getID(), "获取临时转入浅货位出错：" + ofs.getReturnedValue());
					}

					if (深货位托盘临时转入库位 == null) { // 找不到托盘临时存放地址
						curr.setStatus(Instruction.FULL_IN);
						instLsnr.error(curr);
						return;
					}

					dso.emitError(getID(), "执行指令" + curr + "的放货操作时，检测到浅货位 " + 浅货位库位 + " 有货");
					clearWarning();

					Instruction 深库位托盘转回指令 = null;
					Instruction 浅库位托盘临时转走指令 = null;
					Instruction 浅库位托盘转回指令 = null;
					Instruction 浅库位转入深库位指令 = null;

					int jobNo = instLsnr.generateNextJobNo();
					// Generated instructions get a negative id offset by 30000, so jobNo 12 gives
					// -30012. The shallow-move path below uses 10000 instead.
					Instruction 深货位托盘临时存放指令 = new Instruction(-jobNo - 30000); // 制定的任务没有
																					// no，直接给一个
																					// id
					深货位托盘临时存放指令.setJobNo(curr.getJobNo());
					深货位托盘临时存放指令.setCarrierLoc(curr.getCarrierLoc());
					深货位托盘临时存放指令.setType("转库");
					深货位托盘临时存放指令.setProducer(curr.getProducer());
					深货位托盘临时存放指令.setCarrier(curr.getCarrier());
					深货位托盘临时存放指令.setFrom(最近执行任务的取货地址 != null ? 最近执行任务的取货地址 : 要求操作的深库位);
					深货位托盘临时存放指令.setTo(深货位托盘临时转入库位);
					深货位托盘临时存放指令
							.setRemark("放货时浅库位有货后，本来要入深货位" + curr.getTo() + "的托盘临时放到中转库位" + 深货位托盘临时转入库位);
					深货位托盘临时存放指令.step = curr.step;

					jobNo = instLsnr.generateNextJobNo();
					// curr is reused as the move-back from the temp cell. step is reset to 0 so it
					// starts again from pickup.
					深库位托盘转回指令 = curr;
					深库位托盘转回指令.setStatus(Instruction.READY);
					深库位托盘转回指令.setJobNo(jobNo);
					深库位托盘转回指令.setFrom(深货位托盘临时转入库位);
					深库位托盘转回指令.step = 0;

					if (curr.getFootprint() != null && curr.getTo() == 要求操作的深库位 && "拣选回库".equals(curr.getType())) {
					}

					if (浅库位转入深库位指令 == null) {
						jobNo = instLsnr.generateNextJobNo();
						浅库位托盘临时转走指令 = new Instruction(-jobNo - 30000); // 制定的任务没有
																			// no，直接给一个
																			// id
						浅库位托盘临时转走指令.setJobNo(jobNo);
						浅库位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
						浅库位托盘临时转走指令.setType("转库");
						浅库位托盘临时转走指令.setProducer(curr.getProducer());
						浅库位托盘临时转走指令.setFrom(浅货位库位);
						浅库位托盘临时转走指令.setTo(浅货位托盘临时转入库位);
						浅库位托盘临时转走指令
								.setRemark(curr.getTo() + "放货时浅库位" + 浅货位库位 + "有货后，浅货位上托盘临时放到中转库位" + 浅货位托盘临时转入库位);

						jobNo = instLsnr.generateNextJobNo();
						浅库位托盘转回指令 = new Instruction(-jobNo - 30000); // 制定的任务没有
																			// no，直接给一个
																			// id
						浅库位托盘转回指令.setJobNo(jobNo);
						浅库位托盘转回指令.setCarrierLoc(curr.getCarrierLoc());
						浅库位托盘转回指令.setType("转库");
						浅库位托盘转回指令.setProducer(curr.getProducer());
						浅库位托盘转回指令.setFrom(浅货位托盘临时转入库位);
						浅库位托盘转回指令.setTo(浅货位库位);
						浅库位托盘转回指令
								.setRemark(curr.getTo() + "放货时浅库位 " + 浅货位库位 + " 上托盘从中转库位" + 浅货位托盘临时转入库位 + "转回");
					}

					// insertBeforeFirst puts each instruction at the head, so the insertion order
					// is reversed. Queue order is shallow move-away (-4), deep return (-3),
					// shallow return (-2). The temp store (-5) runs first because it becomes
					// currInst directly.
					synchronized (this) {

						if (浅库位转入深库位指令 == null) {
							浅库位托盘转回指令.priority = -2;
							instQueue.insertBeforeFirst(浅库位托盘转回指令);
							analyzer.getInstsContainer(浅库位托盘转回指令.getProducer()).add(浅库位托盘转回指令);
						}

						深库位托盘转回指令.priority = -3;
						instQueue.insertBeforeFirst(深库位托盘转回指令);

						if (浅库位转入深库位指令 == null) {
							浅库位托盘临时转走指令.priority = -4;
							instQueue.insertBeforeFirst(浅库位托盘临时转走指令);
							analyzer.getInstsContainer(浅库位托盘临时转走指令.getProducer()).add(浅库位托盘临时转走指令);
						} else {
							浅库位转入深库位指令.priority = -4;
							instQueue.insertBeforeFirst(浅库位转入深库位指令);
							analyzer.getInstsContainer(浅库位转入深库位指令.getProducer()).add(浅库位转入深库位指令);
						}

						深货位托盘临时存放指令.priority = -5;
						currInst = 深货位托盘临时存放指令;
						analyzer.getInstsContainer(深货位托盘临时存放指令.getProducer()).add(深货位托盘临时存放指令);
					}

					return;
				} else { // 取货时浅货位有货
					StockCell 要求操作的深库位 = 获取取货地址(curr);
					StockCell 浅货位库位 = 获取浅货位地址(要求操作的深库位);

					// Record the shallow cell as occupied through a throwaway 入库 instruction with
					// no 0.
					Instruction x = new Instruction(0);
					x.setType("入库");
					x.setTo(浅货位库位);
					instLsnr.updateCellData(x);

					// With a positive priority, curr is deferred behind another executable
					// instruction and retried later.
					if (curr.priority > 0) {
						synchronized (this) {
							Instruction 下一个可执行的任务 = instQueue.size() > 0 ? 从任务队列中取一条可执行的指令(true) : null;
							if (下一个可执行的任务 != null) {
								currInst = 下一个可执行的任务;
								instQueue.put(curr);
								// This cap keeps repeated deferrals from overflowing.
								if (curr.priority < Integer.MAX_VALUE) {
									curr.priority++;
								}
								clearWarning();
								return;
							}
						}
					}

					dso.emitError(getID(), "执行指令" + curr + "的取货操作时，检测到浅货位 " + 浅货位库位 + " 有货");
					// This returns null when no temp cell is found or neither side can take the
					// pallet. The warning is cleared only when the moves are queued.
					if (尝试临时转走浅货位上托盘(curr, 要求操作的深库位, 浅货位库位, "取") != null) {
						clearWarning();
					}

					return;
				}
			}
		} else {
			if (!analyzer.isOutward(curr)) {
				instLsnr.updateCellData(curr);
			}

			curr.setStatus(Instruction.FULL_IN);
			instLsnr.error(curr);

			if (反馈放货完成状态) {
				Instruction x;
				// With a source cell, a separate 入库 report under the same no carries FULL_IN, and
				// curr itself is not reported.
				if (curr.getFrom() != null) {
					// 如果当前指令有源库位
					x = new Instruction(curr.getNo());
					x.setType("入库");
					x.setTo(curr.getTo());
					x.setStatus(Instruction.FULL_IN);
				} else {
					x = curr;
				}
				反馈作业指令放货动作完成(x, false);
			}

			// For a transfer whose source is not a conveyor-linked cell, a pallet still on the
			// fork is sent back to its source. The old destination is kept for changeDestination.
			if (analyzer.isTransfer(curr) && !isEmpty() && 找到对接输送设备(curr.getFrom()) == null) {
				if (debug > 0) {
					debug("执行 " + curr + " 时上报满入，自动将托盘转回到出库库位");
				}

				StockCell 修改前库位号 = curr.getTo();
				curr.setTo(curr.getFrom());

				changeDestination(curr, 修改前库位号);
			}
		}
	}

	/**
	 * 按库位号查找对接的输送设备
	 */
	TransDevice 找到对接输送设备(StockCell 目标库位) {
		// Returns null when no devices have been linked yet or the cell is null.
		if (库位号设备号映射 != null && 目标库位 != null) {
			if (库位号设备号映射.get(目标库位) != null) {
				return 库位号设备号映射.get(目标库位);
			}
		}

		return null;
	}

	private StockCell 尝试临时转走浅货位上托盘(Instruction curr, StockCell 要求操作的深库位, StockCell 浅货位库位,
			String 操作原因) {
		StockCell 浅货位托盘临时转入库位 = null;
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100,
				29, new Object[] { 要求操作的深库位.getKwbh(), 获取所有的临时入库库位列表() });
		if (ofs.isSuccess()) {
			String[] kwbh = (String[]) ofs.getReturnedValue();
			// 检查是否有自己可以用的临时库位
			if (kwbh.length < 1) {
				debug("未找到存放浅货位 " + 浅货位库位 + " 上托盘的临时存放库位");
			} else {
				浅货位托盘临时转入库位 = new StockCell(kwbh[0]);
			}
		} else {
			dso.emitError(getID(), "获取临时转入浅货位出错：" + ofs.getReturnedValue());
		}
		if (浅货位托盘临时转入库位 == null) { // 找不到托盘临时存放地址
			device.setWarningMsg("找不到浅货位上托盘临时存放地址");
			if (debug > 0) {
				debug("尝试执行指令 " + curr + " 前，检测到目标库位的浅货位上有货，尝试转走浅货位 " + 浅货位库位 + " 上托盘前，未找到临时中转库位");
			}

			return null;
		}
		clearWarning();

		Instruction 浅货位托盘临时转走指令 = null;
		Instruction 浅库位托盘转回指令 = null;
		// && binds tighter than ||. The outbound-conveyor check runs only when the first clause is
		// false, that is when this stacker is not the put-down side.
		if (curr.getTo() != null && analyzer.getDdjTo(curr) == this // 放货
				|| analyzer.getSsjFrom(curr).检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), curr)) { // 取货

			if (浅货位托盘临时转走指令 == null) {
				int jobNo = instLsnr.generateNextJobNo();
				浅货位托盘临时转走指令 = new Instruction(-jobNo - 10000); // 制定的任务没有
																		// no，直接给一个
																		// id
				浅货位托盘临时转走指令.setJobNo(jobNo);
				浅货位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
				浅货位托盘临时转走指令.setType("转库");
				浅货位托盘临时转走指令.setProducer(curr.getProducer());
				浅货位托盘临时转走指令.setFrom(浅货位库位);
				浅货位托盘临时转走指令.setTo(浅货位托盘临时转入库位);
				浅货位托盘临时转走指令.setRemark(操作原因 + "深货位 " + 要求操作的深库位 + " 上托盘时，浅货位 " + 浅货位库位
						+ " 上托盘临时放入中转库位 " + 浅货位托盘临时转入库位);

				jobNo = instLsnr.generateNextJobNo();
				浅库位托盘转回指令 = new Instruction(-jobNo - 10000); // 制定的任务没有
																	// no，直接给一个
																	// id
				浅库位托盘转回指令.setJobNo(jobNo);
				浅库位托盘转回指令.setCarrierLoc(curr.getCarrierLoc());
				浅库位托盘转回指令.setType("转库");
				浅库位托盘转回指令.setProducer(curr.getProducer());
				浅库位托盘转回指令.setFrom(浅货位托盘临时转入库位);
				浅库位托盘转回指令.setTo(浅货位库位);
				浅库位托盘转回指令.setRemark(
						操作原因 + "深货位 " + 要求操作的深库位 + " 上托盘时，浅货位 " + 浅货位库位 + " 上托盘从中转库位 " + 浅货位托盘临时转入库位 + " 转回");
			}

			synchronized (this) {
				if (浅库位托盘转回指令 != null) {
					浅库位托盘转回指令.priority = -2;
					instQueue.insertBeforeFirst(浅库位托盘转回指令);
					analyzer.getInstsContainer(浅库位托盘转回指令.getProducer()).add(浅库位托盘转回指令);
				}

				curr.setStatus(Instruction.READY);
				// A transfer gets -1 and anything else -3. Either way, curr is inserted after the
				// return instruction, so it ends up ahead of it in the queue.
				curr.priority = analyzer.isTransfer(curr) ? -1 : -3;
				instQueue.insertBeforeFirst(curr);

				if (浅货位托盘临时转走指令 != null) {
					浅货位托盘临时转走指令.priority = -4;
					currInst = 浅货位托盘临时转走指令;

					analyzer.getInstsContainer(浅货位托盘临时转走指令.getProducer()).add(浅货位托盘临时转走指令);
				}
			}

			return 浅货位托盘临时转入库位;
		}

		return null;
	}

	/**
	 * 设备上报空出：将当前指令置为空出状态，并取下一条指令
	 */
	private synchronized void 设备上报空出() {
		Instruction curr = currInst;
		if (isCanceled(curr) || jobNo != curr.getJobNo()) {
			return;
		}

		// An empty-out during an inward job is logged and otherwise ignored, so the instruction
		// state is left unchanged.
		if (analyzer.isInward(curr)) { // 这种情况不应该出现，但如果出现了就不搭理这个不该出现的“空出”
			debug(
					"出现错误：执行入库作业指令 " + curr + " 时，出现空出。此时列层值为 " + device.getColumn() + "," + device.getLayer());

			return;
		}

		curr.setStatus(Instruction.EMPTY_OUT);
		instLsnr.error(curr);

		instLsnr.updateCellData(curr);

		// On a double-deep fork, an empty-out on a transfer also clears and reports the first
		// queued transfer that picks from this destination.
		if (双伸货叉 && "转库".equals(curr.getType())) {
			Enumeration<Instruction> all = instQueue.elements();
			StockCell to = curr.getTo();
			while (all.hasMoreElements()) {
				Instruction x = all.nextElement();
				if ("转库".equals(x.getType()) && to.equals(x.getFrom())) {
					x.setStatus(null);
					instLsnr.error(x);
					clearWarning();
					break;
				}
			}
		}

		removeReadyToExecuteStoreJob(curr);

		fetchNext(curr);

		if (反馈放货完成状态) {
			Instruction x;
			if (curr.getTo() != null) {
				// 如果当前指令有目标参数
				x = new Instruction(curr.getNo());
				x.emptySalvers = curr.emptySalvers;
				x.setType("整盘出库");
				x.setFrom(curr.getFrom());
				x.setCarrier(curr.getCarrier());
				x.setProducer(curr.getProducer());
			} else {
				x = curr;
			}
			反馈作业指令放货动作完成(x, false);
		}
	}

	private void 设备上报开始执行任务(int jobType) {
		if (debug > 7) {
			debug("从待机转入运行 " + Integer.toHexString(jobType) + ", 此时上报任务号 " + jobNo);
		}

		switch (jobType) {
		case 0x37:
			if (screenID != null) { // 有些设备没有屏
				Screen.writeMessage(screenID, "召回,起始列 " + device.getColumn() + ",起始层 " + device.getLayer());
			}
			break;
		case 0x38:
			if (screenID != null) { // 有些设备没有屏
				Screen.writeMessage(screenID, "急停,列层 " + device.getColumn() + "，" + device.getLayer() + "叉"
						+ (device.getForkPos() == 0x84 ? "在" : "不在") + "原位");
			}
			break;
		default:
			break;
		}
	}
}
