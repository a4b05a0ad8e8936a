package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
	
	List<String> 执行任务顺序 = null;
	
	CellStatusChecker 库位状态检测接口;
	
	private volatile byte pause = 0;
	private volatile DeviceFacade targetToOffload;
	static byte[] COMMAND_BYTES;
	
	private volatile StockCell 最近执行任务的取货地址;
	private volatile StockCell 最近执行任务的放货地址;
	
	private volatile TransDevice 当前取货任务的取货设备;
	private volatile TransDevice 当前放货任务的卸货设备;
	private volatile byte[] lastSentCommandBytes;
	volatile boolean beOffloading;
	volatile DeviceFacade offloadingTarget;
	private volatile long 最近发送任务电报时间;
	/**调试时步骤。0表示在正常运行模式*/
	private int testStep;
	private long 最近状态改变时间 = 0;

	private Instruction 从任务队列中取一条可执行的指令(boolean 限定浅货位库位) {
		Queue<Instruction> instQueue = this.instQueue;
		List<Instruction> dequeques = new ArrayList<Instruction>(instQueue.size());
		Instruction prefer = null;
		Instruction x = null;
		Stacker d = this.device;
		int 设备所在列 = d.getColumn();
		int 载货台所在层 = d.getLayer();
		boolean 有待执行的入库任务 = hasReadyToExecuteStoreJob();
		Instruction lf = this.lastFinishedInstruction;
		String 上次执行任务类型 = lf != null ? lf.getType() : null;
		int index上次执行出入库口 = -1;
		List<String> 执行任务顺序 = this.执行任务顺序;
		if (执行任务顺序 != null) {
			// With no last finished instruction the lookup uses "" and normally gives -1. The
			// rotation test below then favours index 0, since 0 - (-1) == 1.
			index上次执行出入库口 = 执行任务顺序.indexOf(lf != null ? get出入库口(lf) : "");	//索引为 -1 也没关系
		}
		InstAnalyzer analyzer = this.analyzer;
		while ((x = instQueue.get()) != null) {
			if (isCanceled(x))
				continue;
			
			//既非出库也非入库时，按堆垛机之间的移库判断方向
			boolean 出库任务 = analyzer.isOutward(x);
			// Inward is only tested when not outward. A move between two different stackers counts
			// as outward for the source and inward for the destination.
			boolean 入库任务 = !出库任务 && analyzer.isInward(x);
			if (!(出库任务|入库任务)) {
				Ddj ddjFrom = analyzer.getDdjFrom(x);
				Ddj ddjTo = analyzer.getDdjTo(x);
				if (ddjFrom != ddjTo) {
					if (ddjFrom == this) {
						出库任务 = true;
					} else if (ddjTo == this) {
						入库任务 = true;
					}
				}
			}
			
			StockCell 取货地址 = 获取取货地址(x);
			// Shallow-cell checks apply only to non-inward instructions with priority above 0. If
			// the shallow cell in front of the pick-up or drop cell is not empty, the instruction
			// is deferred.
			if (!入库任务 && 限定浅货位库位 && x.priority > 0) {
				StockCell 浅货位地址 = 获取浅货位地址(取货地址);
				if (取货地址 != 浅货位地址 && !库位状态检测接口.检测是否空库位(浅货位地址)) {
					dequeques.add(x);
					continue;
				}
				if (!出库任务) {
					StockCell 放货地址 = 获取放货地址(x);
					浅货位地址 = 获取浅货位地址(放货地址);
					if (放货地址 != 浅货位地址 && !库位状态检测接口.检测是否空库位(浅货位地址)) {
						dequeques.add(x);
						continue;
					}
				}
			}
			String 任务类型 = x.getType();
			int index出入库口 = -1;
			if (执行任务顺序 != null) {
				index出入库口 = 执行任务顺序.indexOf(get出入库口(x));
			}
			
			//工作区域的判断
			if (出库任务) {
				// Bit 2 of pause holds back outward instructions and bit 1 holds back the rest.
				// reset refuses when both are set.
				if ((pause & 2) != 0) {
					dequeques.add(x);
					continue;
				}
				DeviceFacade 卸货设备 = analyzer.getSsjFrom(x);
				if (!卸货设备.检测是否可以承接出库托盘(有待执行的入库任务, x)) {
					if (debug > 5) {
						debug(new StringBuilder("队列中出库指令")
						.append(x)
						.append(" 的承接托盘设备 ")
						.append(卸货设备)
						.append(" 不能承接托盘")
						.toString());
					}
					dequeques.add(x);
					continue;
				}
				TransDevice 取货点设备 = 找到对接输送设备(获取取货地址(x));
				if (取货点设备 != null && !取货点设备.检测是否允许取走托盘(x)) {
					if (debug > 5) {
						debug(new StringBuilder("队列中出库指令")
						.append(x)
						.append(" 的取货设备 ")
						.append(取货点设备)
						.append(" 不允许取走托盘")
						.toString());
					}
					dequeques.add(x);
					continue;
				}
				// Priority 0 or below is taken at once and ends the scan; later instructions are
				// not examined.
				if (x.priority <= 0) {
					prefer = x;
					break;
				}
			} else {
				if ((pause & 1) != 0) {
					dequeques.add(x);
					continue;
				}
				TransDevice 卸货设备 = 找到对接输送设备(获取放货地址(x));
				if (卸货设备 != null && !卸货设备.检测是否可以承接出库托盘(false, x)) {
					if (debug > 5) {
						debug(new StringBuilder("队列中入库指令")
						.append(x)
						.append(" 的卸货设备 ")
						.append(卸货设备)
						.append(" 不能承接托盘")
						.toString());
					}
					dequeques.add(x);
					continue;
				}
				TransDevice 取货点设备 = 找到对接输送设备(获取取货地址(x));
				if (取货点设备 != null && !取货点设备.检测是否允许取走托盘(x)) {
					if (debug > 5) {
						debug(new StringBuilder("队列中入库指令")
						.append(x)
						.append(" 的取自设备 ")
						.append(取货点设备)
						.append(" 不允许取走托盘")
						.toString());
					}
					dequeques.add(x);
					continue;
				}
				if (x.priority <= 0) {
					prefer = x;
					break;
				}
				//取货地址与载货台当前所在列、层一致时优先执行
				int 取货地址列 = 转换后的列(取货地址);
				int 取货地址层 = Integer.parseInt(取货地址.getLayer());
				// A pick-up at the carriage's current column and layer is taken at once.
				if (取货地址列 == 设备所在列 && 取货地址层 == 载货台所在层) {
					prefer = x;
					break;
				}
			}
			//第一个可执行的任务或优先级更高的任务
			if (prefer != null && x.priority >= prefer.priority) {
				//有执行任务顺序时按其顺序轮换出入库口，没有时优先选择与上次执行类型不同的任务
				if (执行任务顺序 == null && !任务类型.equals(上次执行任务类型) && !prefer.getType().equals(任务类型)) {
					prefer = x;
				} else if (x.priority == prefer.priority) {
					if (执行任务顺序 != null && 执行任务顺序.indexOf(get出入库口(prefer)) != index出入库口) {
						// Rotate through the gate order: take the gate right after the last one
						// used, wrapping from the end. For example, with three gates and last
						// index 2, a candidate at index 0 wins.
						if (index出入库口 - index上次执行出入库口 == 1 ||
								(index出入库口 == 0 && index上次执行出入库口 == 执行任务顺序.size() - 1)) {
							prefer = x;
						}
					} else if (prefer.getType().equals(任务类型)) {
						// For the same type and priority, the earlier start-to-execute time wins.
						if (prefer.getStartToExecuteTime() > x.getStartToExecuteTime()) {
							prefer = x;
						} else {
							if (debug > 5) {
								debug(new StringBuilder("队列中指令")
								.append(x)
								.append(" 的接收任务时间晚于 ")
								.append(prefer)
								.toString());
							}
						}
					} else {
						if (debug > 5) {
							debug(new StringBuilder("队列中指令")
							.append(x)
							.append(" 的类型不同于 ")
							.append(prefer)
							.toString());
						}
					}
				} else {
					if (debug > 6) {
						debug(new StringBuilder("队列中指令")
						.append(x)
						.append(" 的优先级低于")
						.append(prefer)
						.toString());
					}
				}
			} else
				prefer = x;
			
			dequeques.add(x);
		}
		// Walk the deferred list backwards, inserting each at the head, so skipped instructions
		// regain their original order. For example, taken A, B, C becomes C, then B, then A at the
		// head, giving A, B, C. Only the chosen instruction stays out of the queue.
		for (int i = dequeques.size() - 1; i >= 0; i--) {
			x = dequeques.get(i);
			if (x != prefer) {	//不会为 null
				instQueue.insertBeforeFirst(x);
			}
		}
		return prefer;
	}

	private String get出入库口(Instruction inst) {
		String x = inst.getGotoDevice();
		if (x == null)
			x = String.valueOf(inst.getProducer());
		return x;
	}
	
	private int 转换后的列(StockCell 库位) {
		int c = Integer.parseInt(库位.getColumn());
		return c;
	}

	@Override
	public void reset(Object argument) {
		Stacker d = this.device;
		if (this.jobNo == -1) {
			// When jobNo is -1, reset only steps the shown state and sends nothing. Direction
			// cycles null, TRUE, FALSE, null. Y direction cycles null, FALSE, TRUE, null. Z
			// direction wraps from 16 back to 0.
			d.setDirection(d.getDirection() == null ? Boolean.TRUE : (d.getDirection() ? Boolean.FALSE : null));
			d.setYDirection(d.getYDirection() == null ? Boolean.FALSE : (!d.getYDirection() ? Boolean.TRUE : null));
			d.setColumn((short) (d.getColumn() + 1));
			short nw = (short) (d.getZDirection() + 1);
			if (nw > 16)
				nw = 0;
			d.setZDirection(nw);
			return;
		} else if ((this.pause & 3) == 3) {
			throw new IllegalStateException("出入库都暂停了");
		}
		if (!d.isOnline())
			throw new IllegalStateException("设备未联机");
		if (d.getForkPos() != 132)
			throw new IllegalStateException("货叉不在原位");
		short status = d.getStatus();
		if (status != 48 && status != 50)
			throw new IllegalStateException("设备未待机");
		
		String errorMsg = d.getErrorMsg();
		// Errors ending in these three suffixes do not block a recall; any other error must be
		// cleared first.
		if (errorMsg != null && !errorMsg.endsWith("地址错") && !errorMsg.endsWith("超时") && !errorMsg.endsWith("空出")) {
			throw new IllegalStateException("需要先解警");
		}
		DeviceFacade target = this.targetToOffload;
		// A loaded stacker with a pending offload target gets offload command 51 instead of the
		// recall. The target is cleared so this happens once.
		if (!this.device.isEmpty() && target != null) {
			if (target.jobType != 50)
				throw new IllegalStateException(new StringBuilder("必需在设备 ").append(target).append(" 待机时才能卸货！").toString());
			if (target.isRunning())
				throw new IllegalStateException(new StringBuilder("必需在设备 ").append(target).append(" 静止状态时才能卸货！").toString());
			if (target instanceof Ssj) {
				Chain ssj = ((Ssj) this.targetToOffload).device;
				if (ssj.isAvailAhead())
					throw new IllegalStateException(new StringBuilder("必需在设备 ").append(target).append(" 前端无货时才能卸货！").toString());
			}
			if (debug > 5)
				debug("手工强制发送卸货电报");
			sendSimpleCommand((byte) 51, null);
			this.targetToOffload = null;
			return;
		}
		StockCell addr = null;
		if (argument instanceof String) {
			String callbackAddr = (String) argument;
			addr = new StockCell(callbackAddr);
		}
		byte commandID = 55;
		int jobNo = 0;
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(addr, commandID, jobNo);
		} else {
			// Clone so the shared template is never modified.
			byte[] cmdBytes = COMMAND_BYTES.clone();
			cmdBytes[2] = commandID;
			writeJobNo(cmdBytes, 3, jobNo);
			if (addr != null) {
				// When byte 1 is 0x32 the address goes at offsets 10 and 7; otherwise only at 7.
				if (cmdBytes[1] == 0x32) {
					writeAddr(cmdBytes, addr, 10);
					writeAddr(cmdBytes, addr, 7);
				} else {
					writeAddr(cmdBytes, addr, 7);
				}
			}
			发送电报(cmdBytes, -1);
			this.lastSentCommandBytes = null;
			if (debug > 9)
				debug("下发了召回请求");
		}
	}

	private void writeMessageWithOpc(StockCell addr, byte commandID, int jobNo) {
		final ItemGroup ig = getItemGroup();
		try {
			StringBuffer cmdBytes = new StringBuffer();
			int indexItems[];
			int itemValues[];
			if (addr != null) {
				indexItems = ig.getIndex(new String[]{"排", "列", "层", "任务号", "任务类型"});
				final short[] addrBytes = convertCellNo(addr);
				// Subtracting 0x30 turns digit character codes into values. For example, 0x33
				// becomes 3, and command 55 becomes 7.
				itemValues = new int[] {addrBytes[0] - 0x30, addrBytes[1] - 0x30, addrBytes[2] - 0x30, jobNo, commandID - 0x30};
				cmdBytes.append(itemValues[0]).append(' ').append(itemValues[1]).append(' ').append(itemValues[2]).append(' ');
			} else {
				indexItems = ig.getIndex(new String[]{"任务号", "任务类型"});
				itemValues = new int[] {jobNo, commandID - 0x30};
			}
			ig.syncWrite(indexItems, indexItems.length, itemValues);
			// Both branches end with job number then command type, so the last two values are
			// those two.
			cmdBytes.append(itemValues[itemValues.length - 2]).append(' ').append(itemValues[itemValues.length - 1]);
			String cmdStr = cmdBytes.toString();
			// Command 53 is not recorded as last sent. A non-null record makes 检测是否闲置 report busy.
			if (53 != commandID)
				this.lastSentCommandBytes = cmdStr.getBytes();
			
			if (debug > 1)
				debug(new StringBuilder("给PLC下发电报 ").append(cmdStr).toString());
			switch (commandID) {
			case 49:
			case 50:
			case 51:
				// The send time is kept only for commands 49, 50 and 51.
				this.最近发送任务电报时间 = System.currentTimeMillis();
				break;
			}
			// Any send resets the state-change time to 0.
			this.最近状态改变时间 = 0;
		} catch (Exception ex) {
			debug(new StringBuilder(ex.toString())
			.append(" when write command ")
			.append(commandID)
			.toString());
		}
	}

	@Override
	public void stop() {
		if (this.jobNo == -1) {
			this.device.setEmpty(!this.device.isEmpty());
			this.device.setLayer((short) (this.device.getLayer() + 1));
			short nw = (short) (this.device.getForkPos() + 1);
			// When jobNo is -1, fork position wraps from 144 back to 129.
			if (nw > 144)
				nw = 129;
			this.device.setForkPos(nw);
		} else {
			sendSimpleCommand((byte) 56, null);
			if (debug > 5)
				debug("下发了急停请求");
		}
	}

	public void 手动确认放货完成() {
		if (this.device.getStatus() == 53) {
			sendSimpleCommand((byte) 59, null);
			if (debug > 5)
				debug("下发了强制放货完成通信请求");
		} else
			throw new IllegalStateException("当前状态并不是“放货完成”");
	}

	@Override
	public void clearWarning() {
		Stacker d = this.device;
		// Only with a real job number and testStep at or below 0 does this talk to the device;
		// otherwise state is edited locally.
		if (jobNo != -1 && testStep <= 0) {
			if (d.getWarningMsg() != null)
				this.device.setWarningMsg(null);
			if (d.getErrorMsg() != null) {
				sendSimpleCommand((byte) 53, null);
				if (debug > 9)
					debug("下发了清警请求");
			} else if (this.lastSentCommandBytes != null) {
				this.lastSentCommandBytes = null;
	    	}
			return;
		}
		d.setErrorMsg(null);
		// Column is never set below 0.
		short newColumn = (short) (d.getColumn() - 1); 
		if (newColumn >= 0)
			d.setColumn(newColumn);
		if (!d.isOnline()) {
			d.setOnline(true);
			d.setMode((short) 13056);
			d.setStatus((short) 48);
			d.setForkPos((short) 132);
		}
	}

	@Override
	public Byte pause(Byte type) {
		byte old = this.pause;
		// pause(null) only reads the current flags.
		if (type == null)
			return old;
		this.pause = type;
		return type;
	}

	public boolean 检测是否正在卸货中() {
		if (this.device.getForkPos() != 132 && this.device.getStatus() == 51)
			return true;
		return false;
	}

	public boolean 检测是否正在取货中() {
		if (this.device.getForkPos() != 132 && this.device.getStatus() == 49)
			return true;
		return false;
	}

	public boolean 正执行可中断作业() {
		if (!this.device.isEmpty())
			return false;
		short status = this.device.getStatus();
		if (status != 54 && status != 53
				&& status != 55
				&& status != 48)
			return false;
		return true;
	}

	@Override
	public boolean 检测是否闲置(Instruction forTarget) {
		Stacker d = this.device;
		// Idle also requires that no command is still recorded as last sent.
		boolean ok = d.isOnline() && this.lastSentCommandBytes == null && d.getForkPos() == 132;
		if (ok) {
			short status = d.getStatus();
			ok = status == 48 || status == 50;
			if (ok) {
				String m = d.getErrorMsg();
				ok = 可下发任务的报警(m);
				if (ok) {
					Instruction curr = this.currInst;
					ok = isCanceled(curr) || !Instruction.FULL_IN.equals(curr.getStatus());
				}
			}
		}
		return ok;
	}

	@Override
	public boolean isRunning() {
		Stacker d = this.device;
		if (d.getStatus() == 48 || d.getStatus() == 56)
			return false;
		return true;
	}

	@Override
	public boolean isEmpty() {
		return this.device.isEmpty();
	}

	private void sendSimpleCommand(byte commandID, Instruction an) {
		int jobNo = this.jobNo;
		StockCell addr = null;
		if (an != null) {
			// Commands 54 and 60 keep this handler's own job number.
			if (54 != commandID && 60 != commandID)
				jobNo = an.getJobNo();
			// An empty carriage targets the pick-up cell and a loaded one the drop cell. Each is
			// remembered for later commands.
			if (this.device.isEmpty()) {
				addr = 最近执行任务的取货地址 = 获取取货地址(an);
				
				if (commandID == 49) {
					当前取货任务的取货设备 = 找到对接输送设备(addr);
					当前放货任务的卸货设备 = null;
				}
			} else {
				addr = 最近执行任务的放货地址 = 获取放货地址(an);
				if (commandID == 50) {
					当前放货任务的卸货设备 = 找到对接输送设备(addr);
				}
			}
			
		}

		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(addr, commandID, jobNo);
			return ;
		}
		byte[] cmdBytes = COMMAND_BYTES.clone();
		cmdBytes[2] = commandID;
		writeJobNo(cmdBytes, 3, jobNo);
		if (addr != null) {
			if (cmdBytes[1] == 0x32) {
				// For 50 and 51 in the 0x32 layout, offset 10 gets the drop address and offset 7
				// the last pick-up address. Offset 7 is left as in the template when there is
				// none.
				if (commandID == 51 || commandID == 50) {
					writeAddr(cmdBytes, addr, 10);
					addr = 最近执行任务的取货地址;
					if (addr != null)
						writeAddr(cmdBytes, addr, 7);
				} else {
					writeAddr(cmdBytes, addr, 10);
					writeAddr(cmdBytes, addr, 7);
				}
			} else {
				writeAddr(cmdBytes, addr, 7);
			}
		}
		发送电报(cmdBytes, commandID != 56 && commandID == 55 && commandID == 53 ? 0 : -1);
	}

	public synchronized boolean 尝试卸货() {
		final Instruction an = fetchInstruction(jobNo);
		if (an == null) {
			if (targetToOffload != null)
				targetToOffload = null;
			if (debug > 1)
				debug("申请卸货时，指令丢失");
			return false;
		}
		
		TransDevice targetToOffload = null;
		if (!this.isEmpty()) {
			// A loaded stacker is at least at step 5.
			if (an.step <= 4)
				an.step = 5;
			targetToOffload = 获取卸货设备(an);
			if (targetToOffload == null) {
				if (debug > 1)
					debug(new StringBuilder()
					.append(an)
					.append(" 申请卸货到 ")
					.append(an.getTo())
					.append(" 失败")
					.toString());
				// With no resolvable target, command 51 is still sent and the pending target is
				// set to null.
				this.targetToOffload = targetToOffload;
				offloadingTarget = null;
				sendSimpleCommand((byte) 51, an);
				return false;
			}
			StockCell to = an.getTo();
			if (!targetToOffload.检测是否闲置(an)) {
				if (debug > 1)
					debug(new StringBuilder()
					.append(an)
					.append(" 申请卸货到 ")
					.append(targetToOffload)
					.append(" 失败")
					.toString());
				// This compares references. getTo may be replaced during the idle check, so the
				// target is resolved again.
				if (an.getTo() != to)
					targetToOffload =  获取卸货设备(an);
				if (targetToOffload instanceof Fpc)
					((Fpc) targetToOffload).gotoOffloadPosition(an);
				this.targetToOffload = targetToOffload;
				offloadingTarget = null;
				return false;
			}
			sendSimpleCommand((byte) 51, an);
			if (an.getTo() != to)
				targetToOffload =  获取卸货设备(an);
			this.targetToOffload = null;
			offloadingTarget = targetToOffload;
			beOffloading = true;
			an.step = 5;
			if (debug > 2)
				debug(new StringBuilder()
				.append(an)
				.append(" 成功申请卸货")
				.toString());
		} else {
			//取货
			targetToOffload = 找到对接输送设备(an.getFrom());
			if (targetToOffload != null && !targetToOffload.检测是否允许取走托盘(an)) {
				if (debug > 0)
					debug(new StringBuilder()
					.append(an)
					.append(" 从 ")
					.append(targetToOffload)
					.append(" 申请取货失败")
					.toString());
				this.targetToOffload = targetToOffload;
				return false;
			}
			sendSimpleCommand((byte) 51, an);
			// Only step 3 advances to 4; other steps stay.
			if (an.step == 3)
				an.step = 4;
			this.targetToOffload = null;
			if (debug > 2)
				debug(new StringBuilder()
				.append(an)
				.append(" 成功申请取货")
				.toString());
		}
		return true;
	}

	/**
	 * Outward moves, and transfers ending at another stacker, use analyzer.getSsjFrom. All others
	 * use the conveyor at the destination cell.
	 */
	private TransDevice 获取卸货设备(Instruction an) {
		TransDevice targetToOffload;
		//获取卸货设备
		if (analyzer.isOutward(an)) {
			targetToOffload = analyzer.getSsjFrom(an);
		} else if (analyzer.isTransfer(an) && analyzer.getDdjTo(an) != this) {
			targetToOffload = analyzer.getSsjFrom(an);
		} else
			targetToOffload = 找到对接输送设备(an.getTo());
		return targetToOffload;
	}

}
