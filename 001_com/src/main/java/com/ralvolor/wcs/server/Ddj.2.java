package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.ralvolor.mcs.server.ResendThread;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.comm.Queue;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Stacker facade that parses status telegrams, reports alarms and pulls pallet-forming or outbound
 * tasks from the management system.
 */
public class Ddj extends DeviceFacade<Stacker> implements MessageHandler,
		MotorStatusChangeObserver, MessageResender {

	/**
	 * Bits 0 and 1 block fetching new tasks while either is set; the whole byte is also sent with
	 * the task request.
	 */
	private volatile byte pause = 0;
	protected volatile DeviceFacade targetToOffload;
	/** 错误信息 */
	private static final String[] ERROR;
	/** 入库托盘来自的设备，为空时即本设备 */
	private volatile TransDevice 入库托盘来自设备;
	private ResendThread resendSupport;
	private volatile byte[] lastSentCommandBytes;
	/** 最近发送任务电报的时间 */
	private volatile long 最近发送任务电报时间;
	/**
	 * Null means no telegram yet, so the first disconnect is also reported.
	 */
	private volatile Boolean linked;
	/** 待回库的指令 */
	final List<Instruction> 待回库指令 = new ArrayList<>();
	boolean 自动从管理系统下载任务;
	private volatile String lastErrMsg;

	/** 最近由状态51或53转入待机状态(48)的时间 */
	volatile long 最近转入待机时间;

	/** 单次上空盘的个数。如果指定的值大于0则上入库机后总是自动指定这么多个空盘入库 */
	private int 单次自动入空盘个数;
	/** 最近执行的取货准备任务 */
	private Instruction 最近执行的取货准备任务;
	/** 最近执行的取货准备任务完成时间 */
	private long 最近取货准备完成时间;
	/** 最近状态改变的时间 */
	private long 最近状态改变时间 = 0L;

	/**
	 * Messages go to the screen of the inbound pallet's source device, or this device's screen
	 * when there is none.
	 */
	private void 查找组盘任务() {
		DeviceFacade owner = 入库托盘来自设备;
		if (owner == null)
			owner = this;
		Stacker d = device;
		String deviceID = d.getID();
		Object[] os = new Object[5];
		os[0] = deviceID;
		os[1] = palletNo;
		os[2] = 0;
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 16, os);
		if (ofs.isSuccess()) {
			try {
				Instruction inst = (Instruction) ofs.getReturnedValue();
				if (inst != null) {
					if (inst.getTo() == null) {// 目标库位未找到
						// The error is emitted once per pallet number; the warning is set on every
						// poll.
						if (palletNo != lastPalletNo) {
							if (owner.screenID != null)
								Screen.writeMessage(owner.screenID, palletNo
										+ "入库出错," + " 未分配可入空库位");
							dso.emitError(deviceID, "处理扫入的条码("
									+ palletNo + ")时出现错误："
									+ " 未分配可入空库位");
							lastPalletNo = palletNo;
						}
						d.setWarningMsg(" 未分配可入空库位");
						return;
					}
					inst.setProducer(deviceID);
					inst.step = 2;
					JkManager jm = (JkManager) instLsnr;
					jm.putInstruction(inst);
					if (owner.screenID != null)
						Screen.writeMessage(owner.screenID, getInstructionInfo(inst));

				} else if (单次自动入空盘个数 <= 0) {//没有所需指令单，本设备不配设自动上空盘
					if (owner.screenID != null)
						Screen.writeMessage(owner.screenID, "未找到托盘号 "
								+ palletNo + " 对应的入库作业指令");
					else if (palletNo != lastPalletNo) {
						dso.emitError(deviceID, "未找到托盘号 " + palletNo
								+ " 对应的入库作业指令");
						lastPalletNo = palletNo;
					}
					d.setWarningMsg(" 未找到组盘任务");
				} else {// 自动上空盘入库
					ofs = RemoteAccesser.commitRequest(100, 23, new Object[] {
							Integer.valueOf(单次自动入空盘个数), deviceID, palletNo,
							Integer.valueOf(0) });
					if (!ofs.isSuccess())
						return;
					Instruction nw = (Instruction) ofs.getReturnedValue();
					if (nw == null) {
						if (screenID != null) {
							String msg = this + "上入空盘" + palletNo
									+ ",等待分配可入库位";
							Screen.writeMessage(screenID, msg);
						} else {
							String msg = "等待分配可入库位";
							device.setWarningMsg(msg);
						}
						return;
					}
					nw.setProducer(deviceID);
					nw.setType("入库");
					nw.setRemark(nw.getProducer() + "入" + nw.emptySalvers
							+ "个空盘");
					try {
						JkManager jm = (JkManager) instLsnr;
						nw.step = 2;
						jm.putInstruction(nw);
					} catch (Exception e) {
						String msg = e.getMessage();
						if (msg == null)
							msg = e.toString();
						device.setWarningMsg(msg);
						if (screenID != null) {
							msg = "处理 " + this + "上空盘入库指令出错,"
									+ e.getMessage();
							Screen.writeMessage(screenID, msg);
						}
						if (e.getMessage() == null)
							e.printStackTrace();
					}
				}
			} catch (Exception ex) {
				d.setWarningMsg(ex.getMessage());
				if (owner.screenID != null)
					Screen.writeMessage(owner.screenID, "入库扫码处理出错,"
							+ ex.getMessage());
				else if (palletNo != lastPalletNo) {
					dso.emitError(deviceID, "处理托盘条码(" + palletNo
							+ ")对应的指令时出现错误：" + ex.getMessage());
					lastPalletNo = palletNo;
				}
			}
		} else {
			String errMsg = (String) ofs.getReturnedValue();
			d.setWarningMsg(errMsg);
			if (palletNo != lastPalletNo || !errMsg.equals(lastErrMsg)) {
				lastErrMsg = errMsg;
				lastPalletNo = palletNo;
				if (owner.screenID != null)
					Screen.writeMessage(owner.screenID, "自动入库出错,"
							+ errMsg);
				else
					dso.emitError(deviceID, "处理扫入的条码(" + palletNo
							+ ")时出错："
							+ errMsg);
				if (debug > 1)
					debug("处理扫入的条码(" + palletNo
							+ ")时出错："
							+ errMsg);
			}
		}
	}
	/**
	 * Null only reads the current count; 0 turns off automatic empty-pallet inbound, and negative
	 * values are rejected.
	 */
	public int 设定自动入空盘的个数(Integer cnt) {
		if (cnt != null) {
			if (cnt.intValue() < 0)
				throw new IllegalArgumentException("数值不能小于0");
			单次自动入空盘个数 = cnt.intValue();
		} else
			cnt = Integer.valueOf(单次自动入空盘个数);
		return cnt.intValue();
	}
	@Override
	public void 定期请求管理系统处理数据() {
		Stacker d = device;
		if (!d.isOnline() || d.getErrorMsg() != null)
			return;
		short status = d.getStatus();
		if (status >= 56)
			return;
		boolean 载货台上有货 = !d.isEmpty();
		if (targetToOffload != null && 载货台上有货)
			return;
		if (载货台上有货) {
			// Looks up a task for the scanned pallet only when status is 50, nothing is assigned,
			// at least 5000 ms have passed since the last task telegram and at least 200 ms since
			// standby.
			if(status == 50 && 安装有托盘扫码器 && jobNo == 0 && isCanceled(currInst)
						&& System.currentTimeMillis() - 最近发送任务电报时间 >= 5000
						&& System.currentTimeMillis() - 最近转入待机时间 >= 200) {
				if(palletNo != null) {
					查找组盘任务();
                } else {//未扫描到托盘号
                    d.setWarningMsg(" 未扫描到托盘号");
                }
			}
		}
		if (!自动从管理系统下载任务)
			return;
		if (debug > 7)
			debug("定期请求管理系统处理数据");
		StringBuffer 非这些库位 = null;
		// Asks for a new task only with an empty platform, at status 48 or while unloading, and
		// with pause bits 0 and 1 clear.
		if(!载货台上有货//无货
				&& (status == 48 || 检测是否正在卸货中())//定位完成或正在卸货中
				&&(pause & 3) == 0) {
			Instruction 当前指令 = getCurrentInst();
			List<String> 不是这些出库口 = null;
			StringBuffer 非这些指令号 = null;
			if (!isCanceled(当前指令)) {// 当前有任务
				非这些指令号 = new StringBuffer();
				Queue<Instruction> q = instQueue;
				// Outward instructions with a positive number and priority below Integer.MAX_VALUE
				// are excluded by number; cells are quoted and comma-joined, e.g. 'A01','A02'.
				if (!analyzer.isInward(当前指令) && 当前指令.priority != Integer.MAX_VALUE
						&& 当前指令.getNo() > 0)
					非这些指令号.append(当前指令.getNo());
				if (当前指令.getFrom() != null) {
					非这些库位 = new StringBuffer();
					非这些库位.append('\'').append(当前指令.getFrom().getKwbh()).append('\'');
				}
				if (q.size() > 0) {
					Enumeration<Instruction> insts = q.elements();
					while (insts.hasMoreElements()) {
						Instruction next = insts.nextElement();
						if (!analyzer.isInward(next) && next.priority != Integer.MAX_VALUE
								&& next.getNo() > 0) {
							if (非这些指令号.length() > 0)
								非这些指令号.append(',');
							非这些指令号.append(next.getNo());
						}
						if (next.getFrom() != null) {
							if (非这些库位 == null)
								非这些库位 = new StringBuffer();
							else
								非这些库位.append(',');
							非这些库位.append('\'').append(next.getFrom().getKwbh()).append('\'');
						}
					}
				}
				if (debug > 7 && 非这些指令号.length() > 0)
					debug("提取管理系统指令的条件.非这些指令号="
							+ 非这些指令号);
			}//end 当前有任务
			List<Instruction> 待回库指令 = this.待回库指令;
			if(待回库指令.size() > 0) {
				// Stepping i back after remove keeps the next element from being skipped.
				for(int i = 0; i < 待回库指令.size(); i++) {
					Instruction x = 待回库指令.get(i);
					if(isCanceled(x))
						待回库指令.remove(i--);
					else {// 排除待回库指令的库位
						if (非这些库位 == null)
							非这些库位 = new StringBuffer();
						else
							非这些库位.append(',');
						// Uses the target cell, or the source cell when there is no target.
						非这些库位.append('\'').append((x.getTo()!=null?x.getTo():x.getFrom()).getKwbh()).append('\'');
					}
				}
			}
			ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 21, new Object[] { 
					getID(),
					不是这些出库口 != null && 不是这些出库口.size() > 0 ? 不是这些出库口.toArray()
							: null ,
					非这些指令号 != null ? 非这些指令号.toString() : null,
					非这些库位 != null && 非这些库位.length() > 0 ? 非这些库位.toString() :null,
					Byte.valueOf(pause)});
			if (ofs.isSuccess()) {
				Instruction nw = (Instruction) ofs.getReturnedValue();
				if (nw != null) {
					try {
						JkManager jm = (JkManager) instLsnr;
						if (debug > 5)
							debug("尝试让本设备接收新任务" + nw);
						jm.putInstruction(nw);
					} catch (Exception e) {
						if (screenID != null)
							Screen.writeMessage(screenID, e.getMessage());
						if (debug > 1) {
							String msg = "处理自动下载的指令 " + nw + " 出错,"
									+ e.getMessage();
							debug(msg);
							if (e.getMessage() == null)
								e.printStackTrace();
						}
					}
				} else if (debug > 7)
					debug("定期请求管理系统处理数据，未获取到任何可执行的指令");
			} else if (debug > 0) {
				String msg = "获取可执行的出库任务报错,"
						+ ofs.getReturnedValue();
				if (screenID != null)
					Screen.writeMessage(screenID, msg);
				debug(msg);
			}
		}
	}
	@Override
	public void handleMessage(PortComm source, byte[] msgBytes, int start,
			int length) {
		// Null bytes mean the link dropped; the error is emitted only on the change from linked or
		// unknown.
		if (msgBytes == null) {
			if (linked == null || linked == true) {
				linked = Boolean.FALSE;
				String last = device.getErrorMsg();
				String nw = "通讯断开";
				if (last != nw) {
					device.setErrorMsg(nw);
					dso.emitError(getID(), nw);
				}
				device.setOnline(false);
			}
			return;
		}
		// The error text is cleared only when the link comes back after a drop.
		if (linked == Boolean.FALSE)
			device.setErrorMsg(null);
		linked = Boolean.TRUE;
		if (debug > 6)
			debug("收到电报：" + toString(msgBytes, start, start + length));
		checkMessage(msgBytes, start, length);
		Stacker d = device;
		// Layout after the first byte: version, mode flag, status, 4-byte job number, error code,
		// ASCII row/column/layer, signals 1 and 2, direction bits, two 8-char positions, signal 3,
		// load byte, fork position, Z direction, then a 12-byte pallet number when version is 50.
		int i = start + 1;
		short version = (short) read(msgBytes, i++);
		short flag = (short) read(msgBytes, i++);
		// Mode takes the flag in the high byte, e.g. 51 (0x33) gives 0x3300.
		d.setMode((short) (flag << 8 & 0xff00));
		boolean lastOnline = d.isOnline();
		d.setOnline(flag == 51);
		flag = read(msgBytes, i++);
		int 之前状态 = d.getStatus();
		int 当前状态 = flag;
		if (当前状态 == 48) {
			// This timestamp feeds the 200 ms standby gate in the periodic request.
			if (之前状态 == 51 || 之前状态 == 53)// 由51或53转入待机状态
				最近转入待机时间 = System.currentTimeMillis();
			else if(之前状态 == 54 && 最近执行的取货准备任务 != null)
				最近取货准备完成时间 = System.currentTimeMillis();
		}
		d.setStatus((short)当前状态);
		if (当前状态 != 之前状态) {
			最近状态改变时间 = System.currentTimeMillis();
		}
		int lastJobNo = jobNo;
		int newJobNo = getJobNo(msgBytes, i);
		i += 4;
		int errorCode = read(msgBytes, i++);
		d.setLine((short) (read(msgBytes, i++) - '0'));// 行
		d.setColumn((short) (read(msgBytes, i++) - '0'));// 列
		d.setLayer((short) (read(msgBytes, i++) - '0'));// 层
		d.updateSignal(1, msgBytes[i++]);
		d.updateSignal(2, msgBytes[i++]);
		flag = read(msgBytes, i++);
		// Bits 0-1 give X direction: none set is null, bit 0 is TRUE, otherwise FALSE; bits 2-3 do
		// the same for Y.
		d.setDirection((flag & 0x3) == 0 ?
				null : (flag & 0x1) != 0 ?
						Boolean.TRUE : Boolean.FALSE);
		d.setYDirection((flag & 0xc) == 0?
				null : (flag & 0x4) != 0 ?
						Boolean.TRUE : Boolean.FALSE);
		int step = 8;
		d.setHorizonalPos(Integer.parseInt(readNoString(msgBytes, i, step)));
		i += step;
		d.setYPos(Integer.parseInt(readNoString(msgBytes, i, step)));
		i += step;
		d.updateSignal(3, msgBytes[i++]);
		flag = read(msgBytes, i++);
		// Bit 1 of the load byte set means the platform holds goods.
		d.setEmpty((flag & 0x2) != 0x2);
		d.updateSignal(4, (byte)flag);
		d.setForkPos(read(msgBytes, i++));
		d.setZDirection(read(msgBytes, i++));
		if (version == 50) {
			// A blank pallet field clears palletNo to null.
			String tph = new String(msgBytes, i, 12).trim();
			palletNo =(tph.length() > 0)?
					tph : null;
		}
		if (newJobNo != lastJobNo) {
			jobNo = newJobNo;//新任务号
			设备上报新任务号(newJobNo);
		}
		// Any received telegram removes the last sent command from resending.
		if (lastSentCommandBytes != null) {
			if (resendSupport != null)
				resendSupport.deleteItem(lastSentCommandBytes);
			lastSentCommandBytes = null;
		}
		// Offline telegrams still update position and status but skip alarm handling.
		if (!d.isOnline())// 设备不在联机模式
			return;
		String newErrMsg = null;
		boolean 错误报警改变 = false;
		// Codes from 48 index ERROR from 0, e.g. 54 reads entry 6.
		if (errorCode >= 48) {
			newErrMsg = getError(ERROR, errorCode - 48);
			d.setErrorMsg(newErrMsg);
			if (newErrMsg != null) {
				// For code 54, the current instruction's cell is prefixed. Otherwise, a previous
				// message that contains this text is kept, so the same alarm is not emitted again.
				if (errorCode == 54) {// 空出
					Instruction currInst = this.currInst;
					if (!isCanceled(currInst)
							&& currInst.getJobNo() == newJobNo) {
						if (currInst.getFrom() != null)
							newErrMsg = currInst.getFrom() + newErrMsg;
						else
							newErrMsg = currInst.getTo() + newErrMsg;
					} else if(lastErrMsg != null && lastErrMsg.indexOf(newErrMsg) >= 0) {
						newErrMsg = lastErrMsg;
						d.setErrorMsg(newErrMsg);
					}
				} else if (errorCode == 53 || errorCode == 64) {// 满入
					Instruction currInst = this.currInst;
					if (!isCanceled(currInst)
							&& currInst.getJobNo() == newJobNo) {
						StockCell rkkw = 
								d.isEmpty() ? currInst.getFrom(): currInst.getTo();
						newErrMsg = rkkw + newErrMsg;
						d.setErrorMsg(newErrMsg);
					} else if(lastErrMsg != null && lastErrMsg.indexOf(newErrMsg) >= 0) {
						newErrMsg = lastErrMsg;
						d.setErrorMsg(newErrMsg);
					}
				} else if (errorCode == 49) {
					d.setErrorMsg(newErrMsg);
					// Fork position 132 is reported as home.
					newErrMsg = (d.getForkPos() == 132 ?// 货叉位置
							"叉原位" : "叉非原位")
							+ newErrMsg;
					// Signal 3 bits 0-4 are the right, left, front, back and top limit switches.
					int 超限开关信号值 = d.getSignalByteValue(3);
					boolean 右超限开关触发 = (超限开关信号值 & 0x1) != 0;
					if (右超限开关触发)
						newErrMsg +=  ".右端";
					boolean 左超限开关触发 = (超限开关信号值 & 0x2) != 0;
					if (左超限开关触发)
						newErrMsg +=  ".左端";
					boolean 前超限开关触发 = (超限开关信号值 & 0x4) != 0;
					if (前超限开关触发)
						newErrMsg +=  ".前端";
					boolean 后超限开关触发 = (超限开关信号值 & 0x8) != 0;
					if (后超限开关触发)
						newErrMsg +=  ".后端";
					boolean 上超限开关触发 = (超限开关信号值 & 0x10) != 0;
					if (上超限开关触发)
						newErrMsg +=  ".上端";
					Instruction currInst = this.currInst;
					if (!isCanceled(currInst)
							&& currInst.getJobNo() == newJobNo) {
						newErrMsg +=  "，对应指令 " + currInst;
					}
					newErrMsg +=  "，所在列层 " + d.getColumn() + " "
							+ d.getLayer();
				}
				// Messages ending in "停准" are never emitted, and a message is emitted only when it
				// differs from the last one.
				if (dso != null && !newErrMsg.endsWith("停准") && !newErrMsg.equals(lastErrMsg)) {
					dso.emitError(d.getID(), newErrMsg);
					错误报警改变 = true;
					lastErrMsg = newErrMsg;
				}
			} else if(lastErrMsg != null) {
				lastErrMsg = null;
				错误报警改变 = true;
			}
		}
		// Empty-out and full-in reports fire only when the alarm just changed; key signals are
		// handled only with no alarm or an ignorable one.
		if(errorCode == 54 && 错误报警改变)
			设备上报空出();
		else if((errorCode == 53 ||errorCode == 64) && 错误报警改变)
			设备上报满入(errorCode == 53);
		else if (errorCode == 0 || 可忽略的报警(newErrMsg))//无报警或可忽略的报警
			无报警下的关键信号处理(lastOnline, 之前状态);
	}
}
