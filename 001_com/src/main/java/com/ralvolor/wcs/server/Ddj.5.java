package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.Iterator;
import java.util.Map;

/**
 * Drives one Stacker: reacts to its pick-up and put-down completion reports, and decides whether
 * the current instruction may be sent to it.
 */
public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	private volatile byte pause = 0;
	private volatile StockCell 最近执行任务的放货地址;
	private volatile TransDevice 当前取货任务的取货设备;
	private volatile TransDevice 当前放货任务的卸货设备;
	private volatile TransDevice 承接出库托盘设备;
	private volatile TransDevice 入库托盘来自设备;
	private volatile Instruction autoBackRetrievalInstruction;
	private volatile int 提前传递到输送设备的任务号 = -1;
	
	boolean 双伸货叉 = false;
	
	Map<String, String> 入库转出库的库位;
	private Instruction 最近执行的取货准备任务;
	private long 最近取货准备完成时间;
	
	private synchronized void 设备上报取货任务完成() {
		Stacker d = device;
		int 本堆垛机当前任务号 = jobNo;
		if (!d.isEmpty()) {
			// Job number 0 only releases the pick-up device. No put-down is sent.
			if (本堆垛机当前任务号 == 0) {
				TransDevice x = 当前取货任务的取货设备;
				if (x != null) {
					x.堆垛机从本设备取货(this, false);
				}
				return;
			}
			Instruction curr = currInst;
			if (isCanceled(curr)) {
				d.setWarningMsg("指令丢失");
				dso.emitError(d.getID(), "取货完成后，当前指令丢失。设备上报的任务号 " + 本堆垛机当前任务号);
				return;
			}
			if (curr.getJobNo() == 本堆垛机当前任务号) {
				if (d.getErrorMsg() == null) {
					尝试放货(curr);
				}
			} else {
				Instruction inst = fetchInstruction(本堆垛机当前任务号);
				if (inst != null) {
					StockCell addr;
					TransDevice x;
					// When a priority < -1 instruction is current but the device reports a normal
					// one, and its pick-up cell has no conveyor, the pallet goes back into that
					// cell. addr is only assigned when the first test passes, and x is always null
					// in this branch.
					if ((curr.priority < -1 && inst.priority >= -1) && ((x = 找到对接输送设备(addr = 获取取货地址(inst))) == null)) {
						最近执行任务的放货地址 = addr;
						当前放货任务的卸货设备 = x;
						int jobNo = inst.getJobNo();
						autoBackRetrievalInstruction = inst;
						writeMessageWithOpc(addr, (byte)0x32, jobNo);
						inst.step = 3;
						if (debug > 0) {
							debug("取货完成时，因为有火情探测任务 " + curr + "，将正常指令 " + inst + " 托盘放回取出库位 ");
						}
					} else if (d.getErrorMsg() == null && !"火情探测".equals(inst.getType())) {
						尝试放货(inst);
					}
				} else {
					d.setWarningMsg("任务号不匹配");
					dso.emitError(d.getID(), "取货完成后，当前作业指令 " + curr + " 的任务号 " + curr.getJobNo() + " 不同于设备上报的任务号 " + 本堆垛机当前任务号);
				}
			}
		} else {
			d.setWarningMsg("取货完成后上面无货");
			dso.emitError(d.getID(), "上报取货完成信号后，载货台上无托盘！当前指令为 " + currInst);
		}
	}
	
	private void 尝试放货(Instruction inst) {
		if (debug > 2) {
			debug("收到取货完成电报后，立即发送指令 " + inst + " 的放货电报");
		}
		TransDevice x = 找到对接输送设备(获取放货地址(inst));
		// A busy destination conveyor leaves step unchanged, so the put-down can be retried.
		if (x != null && !x.检测是否闲置(inst)) {
			未自动执行原因 = x + "不处于闲置状态";
			return;
		}
		if (入库转出库的库位 != null && analyzer.isInward(inst)) {
			放货前指令转换(inst, 入库转出库的库位);
		}
		x = 当前取货任务的取货设备;
		// The pick-up device is forgotten only once it accepts the handover.
		if ((x != null && x.堆垛机从本设备取货(this, false))) {
			当前取货任务的取货设备 = null;
		}
		sendSimpleCommand((byte) 0x32, inst);
		inst.step = 3;
	}

	/**
	 * Rewrites curr in place into an outward "整盘出库" from its target cell. The first key that is a
	 * prefix of the cell number wins, so with overlapping prefixes the map's iteration order
	 * decides.
	 */
	private void 放货前指令转换(Instruction curr, Map<String, String> 入库转出库的库位) {
		synchronized (curr) {
			StockCell to = curr.getTo();
			if (to != null) {
				String kwbh = to.getKwbh();
				Iterator<Map.Entry<String, String>> iterator = 入库转出库的库位.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> one = iterator.next();
					if (kwbh.startsWith(one.getKey())) {
						String 出库口 = one.getValue();
						if (analyzer.getDdjTo(curr) != this) {
							curr.setFootprint(null);
						}
						curr.setType("整盘出库");
						curr.setFrom(to);
						curr.setTo(null);
						analyzer.changeEntrance(curr, 出库口);
						break;
					}
				}
			}
		}
	}
	
	private synchronized void 设备上报放货完成() {
		int 本堆垛机当前任务号 = jobNo;
		if (device.isEmpty()) {
			Instruction curr = currInst;
			// The job was handed to the conveyor early, so the acknowledgement carries the
			// conveyor's instruction only if its job number matches, otherwise null. No step is
			// updated.
			if (提前传递到输送设备的任务号 == 本堆垛机当前任务号) {
				DeviceFacade x = 承接出库托盘设备;
				Instruction inst = x != null ? x.getCurrentInst() : null;
				sendSimpleCommand((byte) 0x3B, (inst != null && inst.getJobNo() == 本堆垛机当前任务号) ? inst : null);
			} else if (isCanceled(curr)) {
				device.setWarningMsg("指令丢失");
				dso.emitError(device.getID(), "放货完成后，当前指令丢失。设备上报的任务号 " + 本堆垛机当前任务号);
			} else if (curr.getJobNo() == 本堆垛机当前任务号) {
				sendSimpleCommand((byte) 0x3B, curr);
				curr.step = 6;
			} else {
				Instruction inst = fetchInstruction(本堆垛机当前任务号);
				if (inst != null) {
					sendSimpleCommand((byte) 0x3B, inst);
					inst.step = 6;
				} else {
					device.setWarningMsg("任务号不匹配");
					dso.emitError(device.getID(), "放货完成后，当前作业指令 " + curr + " 的任务号 " + curr.getJobNo() + " 不同于设备上报的任务号 " + 本堆垛机当前任务号);
				}
			}
		} else {
			device.setWarningMsg("放货完成后上面有货");
			dso.emitError(device.getID(), "上报放货完成信号后，载货台上有托盘！当前指令为 " + currInst);
		}
	}

	@Override
	public boolean isOnline() {
		return device.isOnline();
	}

	private synchronized boolean 尝试执行任务(Instruction curr, boolean 自动调用) {
		if (curr != currInst) {
			未自动执行原因 = "出现严重错误：尝试执行的任务" + curr + "不是当前任务" + currInst;
			return false;
		}
		// A FULL_IN instruction needs no stacker move. It counts as done.
		if (Instruction.FULL_IN.equals(curr.getStatus())) {
			changeDestination(curr, null);
			return true;
		}
		boolean outward = analyzer.isOutward(curr);
		boolean transfer = !outward && analyzer.isTransfer(curr);
		// A transfer whose destination belongs to another stacker is handled as outward from this
		// stacker's side.
		if (transfer && analyzer.getDdjTo(curr) != this) {
			outward = true;
			transfer = false;
		}
		boolean 取货任务 = device.isEmpty();
		boolean 当前指令可执行 = true;
		TransDevice 承接出库托盘的设备 = null;
		if (outward) {
			if ((pause & 2) != 0) {
				未自动执行原因 = "出库作业被暂停，出库指令执行请求被挂起";
				当前指令可执行 = false;
			}
			if (当前指令可执行) {
				承接出库托盘的设备 = analyzer.getSsjFrom(curr);
				if (!承接出库托盘的设备.检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), curr)) {
					未自动执行原因 = 承接出库托盘的设备 + "不允许接收出库托盘";
					if (debug > 4) {
						debug("准备执行出库指令 " + curr + " 时，承接托盘的" + 承接出库托盘的设备 + "不允许接收出库托盘，执行请求被挂起");
					}
					当前指令可执行 = false;
				} else if (取货任务) {
					TransDevice 取货点设备 = 找到对接输送设备(获取取货地址(curr));
					if (取货点设备 != null && !取货点设备.检测是否允许取走托盘(curr)) {
						未自动执行原因 = 取货点设备 + " 未上报托盘可被叉取";
						当前指令可执行 = false;
					}
				}
			}
			if (当前指令可执行) {
				// An SsXt is resolved to one concrete device, and the instruction's entrance is
				// rewritten to it.
				if (承接出库托盘的设备 instanceof SsXt) {
					TransDevice 具体的承接出库托盘的设备 = 
							((SsXt) 承接出库托盘的设备).获取任意一台可承接出库托盘的设备(this, curr);
					if (具体的承接出库托盘的设备 == null) {
						未自动执行原因 = "未找到承接出库托盘设备";
						当前指令可执行 = false;
					} else {
						承接出库托盘的设备 = 具体的承接出库托盘的设备;
						analyzer.changeEntrance(curr, 承接出库托盘的设备.getID());
					}
				}
				if (当前指令可执行 && 取货任务) {
					Instruction 最近执行的取货准备任务 = this.最近执行的取货准备任务;
					// Within 5000 ms after another pick-up preparation finished, and while that
					// instruction is neither canceled nor still queued, this one waits. It returns
					// false at once and skips the queue reordering below.
					if (!isCanceled(最近执行的取货准备任务) && curr != 最近执行的取货准备任务 && !instQueue.exists(最近执行的取货准备任务) && 
							System.currentTimeMillis() - 最近取货准备完成时间 < 5000) {
						未自动执行原因 = "等待入库托盘到位";
						return false;
					}
				}
				if (当前指令可执行) {
					synchronized (承接出库托盘的设备) {
						if (debug > 6) {
							debug("下发指令执行电报时，限定 " + 承接出库托盘的设备 + " 上同时出入库的作业指令 " + curr);
						}
						承接出库托盘的设备.boundFor = curr;
						this.承接出库托盘设备 = 承接出库托盘的设备;
						入库托盘来自设备 = null;
					}
					autoBackRetrievalInstruction = null;
				}
			}
		} else if (!"火情探测".equals(curr.getType())) {
			// do/while(false) lets each failed check break out of the remaining checks.
			do {
				// Bit 1 of pause holds back only priority >= -1 work. Bit 2, checked above, holds
				// back all outward work.
				if ((pause & 1) != 0 && curr.priority >= -1) {
					未自动执行原因 = "入库作业被暂停，非出库指令执行请求被挂起";
					当前指令可执行 = false;
					break;
				}
				if (取货任务) {
					TransDevice 取货点设备 = 找到对接输送设备(获取取货地址(curr));
					if (取货点设备 != null) {
						if (!取货点设备.检测是否允许取走托盘(curr)) {
							未自动执行原因 = 取货点设备 + " 未上报托盘可被叉取";
							当前指令可执行 = false;
						} else if (自动调用 && !取货点设备.is入库口设备() && 取货点设备.jobNo > 0 && 取货点设备.jobNo != curr.getJobNo() &&
								(!analyzer.isTransfer(curr) || analyzer.getDdjTo(curr) == this && analyzer.getDdjFrom(curr) != this)) {
							未自动执行原因 = 取货点设备 + "任务号和待执行指令任务号不同";
							if (debug > 0) {
								debug(取货点设备 + " 上托盘对应任务号 " + 取货点设备.jobNo + " 不同于本机当前指令 " + curr + " 的任务号 " + curr.getJobNo() + "，等待人工再次执行");
							}
							当前指令可执行 = false;
						} else if (取货点设备.安装有托盘扫码器) {
							if (取货点设备.palletNo == null) {
								if (curr.getCarrier() != null) {
									未自动执行原因 = 取货点设备 + " 未扫描到托盘号";
									当前指令可执行 = false;
								}
							} else if (!取货点设备.palletNo.equals(curr.getCarrier())) {
								未自动执行原因 = 取货点设备 + "托盘号和指令记录的托盘号不同";
								当前指令可执行 = false;
							}
						}
					}
					if (当前指令可执行 && 入库转出库的库位 != null && analyzer.isInward(curr)) {
						StockCell to = curr.getTo();
						String kwbh = to.getKwbh();
						Iterator<Map.Entry<String, String>> iterator = 入库转出库的库位.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, String> one = iterator.next();
							if (kwbh.startsWith(one.getKey())) {
								String 出库口 = one.getValue();
								Instruction x = (Instruction) curr.clone();
								x.setProducer(出库口);
								x.setType("整盘出库");
								x.setFrom(to);
								x.setTo(null);
								承接出库托盘的设备 = analyzer.getSsjFrom(x);
								if (!承接出库托盘的设备.检测是否可以承接出库托盘(false, x)){
									未自动执行原因 = 承接出库托盘的设备 + "不允许接收入库托盘";
									当前指令可执行 = false;
								}
								break;
							}
						}
					}
				}
			} while (false);
			if (当前指令可执行) {
				if (!取货任务 && 入库转出库的库位 != null && analyzer.isInward(curr)) {
					放货前指令转换(curr, 入库转出库的库位);
				}
				TransDevice 卸货点设备 = 找到对接输送设备(获取放货地址(curr));
				if (卸货点设备 != null) {
					if (!卸货点设备.检测是否可以承接出库托盘(false, curr)) {
						未自动执行原因 = 卸货点设备 + " 不允许承接入库托盘";
						当前指令可执行 = false;
					}
					this.承接出库托盘设备 = 卸货点设备;
				} else {
					this.承接出库托盘设备 = null;
				}
			}
			if (当前指令可执行) {
				Instruction 最近执行的取货准备任务 = this.最近执行的取货准备任务;
				if (!isCanceled(最近执行的取货准备任务) && curr != 最近执行的取货准备任务 && !instQueue.exists(最近执行的取货准备任务) && 
						System.currentTimeMillis() - 最近取货准备完成时间 < 5000) {
					未自动执行原因 = "等待入库托盘到位";
					return false;
				}
				入库托盘来自设备 = (!transfer) ? analyzer.getSsjTo(curr) : 找到对接输送设备(获取取货地址(curr));
				if (承接出库托盘的设备 != null) {
					if (debug > 2) {
						debug("下发指令执行电报时，限定 " + 承接出库托盘的设备 + " 上同时出入库的作业指令 " + curr);
					}
					承接出库托盘的设备.boundFor = curr;
				}
			}
		}
		if (当前指令可执行) {
			// A non-null result from the double-deep preprocessing is returned as is, and 确定执行任务
			// is skipped.
			if (取货任务 && 双伸货叉 && curr.priority >= -1 ) {
				Boolean 进行了预处理 = 执行深货位取货任务前预处理(curr, outward, transfer);
				if (debug > 4) {
					debug("进行了预处理:" + 进行了预处理);
				}
				if (进行了预处理 != null) {
					return 进行了预处理; 
				}
			}
			确定执行任务(curr, 取货任务);
			return true;
		}
		// Only automatic calls on an empty stacker try other queued instructions.
		if (!自动调用) {
			return false;
		}
		if (!取货任务) {
			return false;
		}
		int sizeBefore = instQueue.size();
		if (sizeBefore > 0) {
			Instruction prefer = 从任务队列中取一条可执行的指令(false);
			if (prefer != null) {
				// curr goes back to the head of the queue and prefer becomes current before the
				// recursive try.
				instQueue.insertBeforeFirst(curr);
				currInst = prefer;
				return 尝试执行任务(prefer, true);
			}
			
			if (debug > 5) {
				debug("尝试执行指令 " + curr + " 不能自动执行时，从队列中也未找到能执行的其他指令");
			}
		}
		// Only an instruction at step 0 gets a preparation move to its pick-up column and layer,
		// and only if the stacker is not already there.
		if (curr.step == 0) {
			if (承接出库托盘的设备 != null && !hasReadyToExecuteStoreJob() && !(承接出库托盘的设备 instanceof SsXt)) {
				Instruction latest = 承接出库托盘的设备.lastPassedInstruction;
				if (!isCanceled(latest) && ("拣选回库".equals(latest.getType()) || "拣选出库".equals(latest.getType()))) {
					return false;
				}
			}
			StockCell from = curr.getFrom();
			if (from != null) {
				Stacker d = device;
				// Throws NumberFormatException when the layer is not numeric.
				if (d.getColumn() != 转换后的列(from) || d.getLayer() != Integer.parseInt(from.getLayer())) {
					sendSimpleCommand((byte) 0x36, curr);
					if (debug > 1) {
						debug("为指令 " + curr.getNo() + " 下发了取货准备请求");
					}
					this.最近执行的取货准备任务 = null;
					if (curr.step == 0) {
						curr.step = 1;
					}
					return true;
				}
			}
		}
		return false;
	}
}
