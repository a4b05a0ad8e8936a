/*
 * Runs one lifting conveyor station: it turns PLC signal changes into the state of its Elevator,
 * decides when to send a command telegram through the parent SsXt, and hands instructions to
 * neighbouring devices when a pallet leaves or the device returns to standby. Two input paths feed
 * the same fields: raw byte messages in 设备上报信号发生变化 and per-item OPC values in adviseData. Both
 * update jobType, jobNo, presence, position and direction, which checkState, 接收任务 and the 检测
 * predicates then read. A sent telegram is kept in 最近下发给PLC的电报 until a new job number is reported,
 * and checkState waits at least 5 seconds between sends. Registration, outbound-to-inbound
 * conversion and release checks go to the management system through RemoteAccesser. Height, pause
 * warnings and 入库任务列表 are saved to and restored from a versioned stream.
 */
package com.ralvolor.wcs.server;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Device;
import com.solrinix.stock.Elevator;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Specializes TransDevice for an Elevator device, overriding the standby logic, signal decoding,
 * instruction hand-off and status display.
 */
public class Sjt extends TransDevice<Elevator> {

	/**
	 * Used as both the warning text and an identity marker: checkState compares the device warning
	 * against this constant by reference, so it clears only a mismatch warning that it set itself.
	 */
	private static final String warn_托盘号不匹配 = "托盘号不匹配";

	/**
	 * Error texts indexed by the error code the PLC reports; entries 0 and 19 are left null, so
	 * those codes give no text.
	 */
	static final String ERROR[];
	static {
		// 22 slots cover indexes 0 to 21. The byte path subtracts 48 before indexing (a reported
		// byte 53 gives ERROR[5]), while adviseData indexes with the raw value.
		ERROR = new String[22];
		ERROR[1] = "水平运行超时";
		ERROR[2] = "升降运行超时";
		ERROR[3] = "水平运行变频器报警";
		ERROR[4] = "升降运行变频器报警";
		ERROR[5] = "左超限";
		ERROR[6] = "右超限";
		ERROR[7] = "超高";
		ERROR[8] = "超高2";
		ERROR[9] = "超高3";
		ERROR[10] = "未停准";
		ERROR[11] = "前超限";
		ERROR[12] = "后超限";
		ERROR[13] = "光电开关异常";
		ERROR[14] = "超重";
		ERROR[15] = "方向错误";
		ERROR[16] = "拔塞钉失败";
		ERROR[17] = "上升极限";
		ERROR[18] = "下降极限";
		ERROR[20] = "急停";
		ERROR[21] = "未知";
	}

	/**
	 * Shown in the status table only when debug is above 3; nothing in this class assigns it.
	 */
	volatile String weightRaw;
	/**
	 * Set by setWeight and null until a value parses; 再次执行任务 treats null or anything below 10 as
	 * no weight reading.
	 */
	volatile Integer netWeight = null;
	/**
	 * Last raw presence bits. The status table reads 0x01 as a front detection and 0x08 as a rear
	 * detection; the "有货" OPC item stores 8 here.
	 */
	private volatile int newSignalStatus;
	/**
	 * Cleared in 有货到无货信号处理 when the pallet is removed while the device is idle and not moving, and
	 * shown in the status table while set.
	 */
	private volatile DeviceFacade 托盘来自设备;
	/** 是否入库口设备 */
	boolean 入库口设备 = false;
	boolean 接到任务就完成 = false;
	boolean 入库货物有不同高度 = false;
	/**
	 * When true, 再次执行任务 refuses instructions with a positive number until netWeight is at least
	 * 10.
	 */
	boolean 需称重方可入库 = false;
	/** 全自动状态时是否所有托盘全部出库 */
	boolean 所有托盘自动出库 = false;
	/**
	 * Last error message reported; used to report a repeated failure once instead of on every
	 * cycle.
	 */
	private volatile String lastErrMsg;
	/** 空盘自动补给时自动补给空盘个数（默认是补给1个） */
	short 自动出空盘个数 = 1;
	/**
	 * Turns outbound arrivals into finished instructions kept in lastFinishedInstruction, so they
	 * can later be converted into inbound work; it also changes recovery and hand-off in several
	 * methods.
	 */
	boolean 出库转入库 = false;
	/** 是否允许高位未停准时传任务 */
	boolean 允许高位未停准传任务;
	boolean 共用一台设备;
	/**
	 * When set, 出库转入库处理 sends a full pallet straight to an idle linked device instead of asking
	 * the management system for an inbound instruction.
	 */
	boolean 不需要请求管理系统;
	boolean 仅入空盘 = false;
	/** 入库任务分配规则 */
	String[] 入库任务分配规则 = null;
	/** 分配给执行设备的入库任务 */
	LinkedList<Instruction> 入库任务列表 = null;

	/**
	 * Wraps a new Elevator with the given id and gives this device its own instruction queue,
	 * which the recovery code pushes displaced instructions into.
	 */
	public Sjt(String id) {
		super(new Elevator(id));
		instQueue = new Queue<Instruction>();
	}

	/**
	 * Decides, on each call, whether this device should send a telegram, and records why it did
	 * not in 未自动执行原因. Each early return leaves that reason set; the method sends at most one
	 * telegram per call.
	 */
	@Override
	public void checkState() {
		Elevator d = device;
		// An offline device only gets a reason; warnings are left untouched.
		if (!d.isOnline()) {
			未自动执行原因 = "未联机";
			return;
		}
		String wm = d.getWarningMsg();
		// With no pallet on board, warning messages are tidied: if there is none and 可入托盘数 is 0
		// the device gets "出库暂停"; otherwise only the pause and communication messages survive and
		// any other warning is cleared.
		if (!d.isAvailable()) {
			if (wm == null && 可入托盘数 == 0) {
				d.setWarningMsg("出库暂停");
			} else {
				if (wm != null) {
					if (wm == "入库暂停" || wm == "出库暂停" || wm == "通讯断开") {
						if (wm == "出库暂停" && 可入托盘数 > 0) {
							d.setWarningMsg("出库暂停");
						}
					} else {
						d.setWarningMsg(null);
					}
				}
			}
		}
		// Only standby (50) and inbound confirmation (52) can start work; any other state reports
		// "未待机" and clears the two waiting-for-task warnings.
		if ((jobType == 50 || jobType == 52)) {
			if (!isRunning()) {
				if (!d.isAvailable()) {
					// With no pallet, the reason tells whether automatic empty-pallet supply has
					// no live instruction or the pallet simply is not detected.
					if (空盘自动补给 && isCanceled(getCurrentInst())) {
						未自动执行原因 = "无指令";
					} else {
						未自动执行原因 = "未检测到托盘";
					}
					return;
				} else if (d.getErrorMsg() != null) {
					未自动执行原因 = "有报警";
					return;
				}
				// palletNo is read once so every check below compares against the same scanned
				// value, even if a scan arrives meanwhile.
				final String 条码阅读器扫描到的托盘号 = palletNo;
				// Raises the missing-scan warning only when a scanner is fitted, the lift is at
				// the high position and no other warning is showing.
				if (条码阅读器扫描到的托盘号 == null && 安装有托盘扫码器 && wm == null
						&& Boolean.TRUE.equals(d.getLocation())) {
					d.setWarningMsg(" 未扫描到托盘号");
				}
				Instruction 输送设备指令 = getCurrentInst();
				// Once an instruction exists, the no-assembly-task warning no longer applies; the
				// comparison is by reference against the literal.
				if (输送设备指令 != null && "未找到组盘任务" == wm) {
					d.setWarningMsg(null);
				}
				if (出库转入库 && 输送设备指令 == null) {
					未自动执行原因 = "无指令";
					return;
				}
				// Work starts only at the high position unless 允许高位未停准传任务 allows it. Otherwise the
				// reason is "未高位停准".
				if (d.getLocation() == Boolean.TRUE || 允许高位未停准传任务) {
					// Throttle: with the last send at time t, a call at t+3000 gives 3000, under
					// 5000, so it waits. A negative interval, from a clock set back, is not
					// throttled.
					long 间隔时间 = System.currentTimeMillis() - 最近发送电报时间;
					if (间隔时间 < 5000 && 间隔时间 >= 0) {
						未自动执行原因 = "离最近发送电报时间间隔不足5秒";
						return;
					}
					int 任务号 = jobNo;
					// Recovery when the current instruction does not carry the reported job
					// number. It applies only without a scanner or registration point, with job
					// tracing on and not in 出库转入库 mode.
					if (输送设备指令 == null || 输送设备指令.getJobNo() != 任务号) {
						if (!安装有托盘扫码器 && !托盘注册点 && traceJob && !出库转入库) {
							// Looks the job number up across all queues. The last instruction
							// passed on is skipped so it is not pulled back.
							Instruction 队列中任务 = analyzer.findBy(null, 任务号);
							if (队列中任务 != null && 队列中任务 != lastPassedInstruction) {
								TransDevice to = analyzer.getSsjTo(队列中任务);
								if (to == this) {
									DeviceFacade 正执行设备 = analyzer.findDeviceByID(队列中任务.getCarrierLoc());
									// If the instruction already sits on this device it is taken
									// from this queue; if it sits on another TransDevice under the
									// same parent it is adopted directly.
									if (正执行设备 == this) {
										输送设备指令 = fetchInstruction(任务号);
									} else if ((正执行设备 instanceof TransDevice)
											&& ((TransDevice) 正执行设备).getParent() == getParent()) {
										if (debug > 0) {
											debug("待机有货时，当前指令丢失，将任务列表中匹配任务号 " + 任务号 + " 的指令 " + 队列中任务 + " 作为当前指令");
										}
										recordLocation(队列中任务);
										// The old current instruction goes back to the front of
										// the queue and the found one becomes current inside one
										// lock, so the queue and currInst never disagree in
										// between.
										synchronized (this) {
											输送设备指令 = getCurrentInst();
											if (输送设备指令 != null) {
												instQueue.insertBeforeFirst(输送设备指令);
											}
											输送设备指令 = 队列中任务;
											currInst = 队列中任务;
										}
									}
								}
							}
						}
					}
					// Checks the scanned pallet number against the instruction's. A mismatch
					// blocks work with a warning when there is no scanner or this device produced
					// the instruction; otherwise the instruction is voided through instLsnr.error.
					// Both mismatch cases return.
					if (条码阅读器扫描到的托盘号 != null && 输送设备指令 != null) {
						String 指令传递的托盘号 = 输送设备指令.getCarrier();
						if (指令传递的托盘号 != null && 指令传递的托盘号.length() > 0) {
							if (!条码阅读器扫描到的托盘号.equals(指令传递的托盘号)) {
								if (!安装有托盘扫码器 || getID().equals(输送设备指令.getProducer())) {
									String msg = warn_托盘号不匹配;
									未自动执行原因 = msg;
									// The identity check writes the screen message and debug line
									// once, not on every cycle while the mismatch lasts.
									if (d.getWarningMsg() != msg) {
										if (screenID != null) {
											Screen.writeMessage(screenID, msg);
										}
										d.setWarningMsg(msg);
										if (debug > 0) {
											debug("记录的托盘号 " + 条码阅读器扫描到的托盘号 + " 不同于当前指令记录的托盘号 " + 指令传递的托盘号);
										}
									}
								} else {
									if (debug > 1) {
										debug("作废不匹配托盘条码" + 条码阅读器扫描到的托盘号 + " 的当前指令 " + 输送设备指令);
									}
									输送设备指令.setStatus(null);
									instLsnr.error(输送设备指令);
								}
								return;
							} else if (d.getWarningMsg() == warn_托盘号不匹配) {
								d.setWarningMsg(null);
							}
						} else if (!条码阅读器扫描到的托盘号.equals(指令传递的托盘号)) {
							// 指令未记录托盘号时，记录扫到的托盘号
							输送设备指令.setCarrier(条码阅读器扫描到的托盘号);
						}
					}
					// While a sent telegram has no reply yet, the next device must be in standby
					// (50), and so must the device after it when the next one is a TransDevice.
					// This keeps a resend from pushing into a busy neighbour.
					if (最近下发给PLC的电报 != null) {
						DeviceFacade next = getNext();
						if (next != null) {
							if (next.jobType != 50) {
								未自动执行原因 = next + "未待机";
								return;
							} else if (next instanceof TransDevice) {
								next = ((TransDevice) next).getNext();
								if (next != null && next.jobType != 50) {
									未自动执行原因 = next + "未待机";
									return;
								}
							}
						}
					}
					// Cleared before the branches so that a successful send leaves no stale
					// reason.
					未自动执行原因 = null;
					if (输送设备指令 != null) {
						// Inbound instructions, and transfers whose end conveyor is this device,
						// may need the Ddj hand-off below.
						if (analyzer.isInward(输送设备指令)
								|| (analyzer.isTransfer(输送设备指令) && analyzer.getSsjTo(输送设备指令) == this)) {
							DeviceFacade next = getNext();
							// A conveyor that is neither an inlet device nor in 出库转入库 mode passes
							// inbound work on only when the next device is a Ddj.
							if (!入库口设备 && !出库转入库) {
								if (!(next instanceof Ddj)) {
									未自动执行原因 = "中间设备";
									return;
								}
							}
							final TransDevice to = analyzer.getSsjTo(输送设备指令);
							if (next instanceof Ddj) {
								Ddj 对接堆垛机 = (Ddj) next;
								// Hand-off to the Ddj needs all of these: job number match (or an
								// inlet device), 请求入库 not FALSE (null allowed), a target location
								// other than preAddr, this Ddj as the instruction's Ddj, and this
								// device as its end conveyor. Otherwise the reason is set and the
								// conditions are dumped at debug above 3.
								if ((jobNo == 输送设备指令.getJobNo() || 入库口设备) && !Boolean.FALSE.equals(请求入库)
										&& 输送设备指令.getTo() != null && !输送设备指令.getTo().equals(preAddr)
										&& analyzer.getDdjTo(输送设备指令) == 对接堆垛机 && to == this) {
									尝试递交指令给堆垛机(对接堆垛机, 输送设备指令);
								} else {
									未自动执行原因 = this + "当前状态不满足传递任务条件";
									if (debug > 3) {
										StringBuffer sb = new StringBuffer("#checkState()：本设备");
										sb.append(".任务号 ").append(jobNo).append("=?");
										sb.append(输送设备指令).append(".任务号 ").append(输送设备指令.getJobNo());
										if (请求入库 != null) {
											sb.append("\n\t.请求入库?").append(请求入库);
										}
										sb.append("\n\t.preAddr?").append(preAddr);
										sb.append("\n\t当前指令.getTo()").append(输送设备指令.getTo()).append("!=null?");
										sb.append("\n\tanalyzer.getDdjTo(").append(输送设备指令).append(")");
										sb.append(analyzer.getDdjTo(输送设备指令)).append("=?").append(对接堆垛机);
										sb.append("\n\tanalyzer.getSsjTo(").append(输送设备指令).append(")");
										sb.append(to).append("=?本机");
										debug(sb.toString());
									}
								}
								// The Ddj branch ends here whether or not the hand-off was tried,
								// so no telegram is sent to the PLC for it.
								return;
							} else if (to != this) {
								if (to instanceof Ssj
										&& !isCanceled(to.boundFor) && !analyzer.isInward(to.boundFor)
										&& (输送设备指令.getCarrier() == null || !输送设备指令.getCarrier().equals(to.boundFor.getCarrier()))
								) {
									Ssj ssj = (Ssj) to;
								}
								// Binds the target conveyor to this instruction and counts one
								// more pallet heading there. Rebinding only when the bound
								// instruction or its type differs keeps repeated calls from
								// counting the same pallet twice.
								if (to.boundFor != 输送设备指令 || !输送设备指令.getType().equals(to.boundFor.getType())) {
									if (debug > 1) {
										debug("尝试执行指令 " + 输送设备指令 + " 目标设备 " + to + " 时，当前绑定指令为 " + to.boundFor
												+ "，待入库托盘数=" + to.待入托盘数);
									}
									to.boundFor = 输送设备指令;
									to.待入托盘数++;
								}
							}
						}
						// Only the start conveyor of the instruction sends the execute telegram.
						// The result is kept as the pending telegram, and the time starts the
						// 5-second throttle.
						if (analyzer.getSsjFrom(输送设备指令) == this) {
							SsXt parent = getParent();
							最近下发给PLC的电报 = parent.execImmediataly(this, 输送设备指令);
							最近发送电报时间 = System.currentTimeMillis();
							if (debug > 2) {
								debug("下发了执行指令 " + 输送设备指令 + " 的请求");
							}
						} else {
							未自动执行原因 = "中间设备";
						}
					} else if (所有托盘自动出库) {
						// In full-automatic mode with no instruction, a telegram is still sent
						// with a null instruction.
						最近下发给PLC的电报 = getParent().execImmediataly(this, null);
						最近发送电报时间 = System.currentTimeMillis();
					} else if (条码阅读器扫描到的托盘号 != null && 扫码后自动入库确认 && (jobType == 50 || 托盘注册点)) {
						// reset(50) refuses any state but standby on a device that is not a
						// registration point; there it takes the numeric branch, so command byte
						// 50 is sent with a job number.
						reset(50);
					} else {
						// With nothing to send, a still-valid binding for the same job number that
						// is not outbound gets its priority raised by 拥堵后提高指令优先级.
						未自动执行原因 = "没有需要执行的任务";
						if (!isCanceled(boundFor) && jobNo == boundFor.getJobNo()) {
							if (!analyzer.isOutward(boundFor)) {
								拥堵后提高指令优先级(boundFor);
							}
						}
					}
				} else {
					未自动执行原因 = "未高位停准";
				}
			} else {
				未自动执行原因 = "运行中";
			}
		} else {
			// Outside standby, the two waiting-for-task warnings are dropped because they describe
			// a standby situation.
			未自动执行原因 = "未待机";
			if (wm != null) {
				if ("未找到组盘任务" == wm) {
					d.setWarningMsg(null);
				} else if ("等待分配空库位" == wm) {
					d.setWarningMsg(null);
				}
			}
		}
	}

	/**
	 * Overridden with an empty body, so this device makes no periodic management-system request
	 * here.
	 */
	@Override
	public void 定期请求管理系统处理数据() {
	}

	/**
	 * Requests an assembled inbound task (request 100/16) with the device id, scanned pallet,
	 * height, netWeight and an empty lane exclusion list. A success goes to 接收处理来自管理的组盘信息; a
	 * failure becomes 未自动生成任务原因.
	 */
	private void 查找组盘入库任务(final Elevator d, DeviceFacade owner, final String 条码阅读器扫描到的托盘号, String deviceID) {
		String 要排除的巷道号列表 = "";
		Object param = new Object[]{deviceID, 条码阅读器扫描到的托盘号, height, netWeight, 要排除的巷道号列表};
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 16, param);
		Instruction inst;
		if (ofs.isSuccess()) {
			inst = (Instruction) ofs.getReturnedValue();
			接收处理来自管理的组盘信息(this, 条码阅读器扫描到的托盘号, inst);
		} else {
			String errMsg = (String) ofs.getReturnedValue();
			未自动生成任务原因 = errMsg;
			// The error is shown again only when the pallet (compared by reference) or the message
			// changes, so a repeating failure is reported once per pallet.
			if (条码阅读器扫描到的托盘号 != lastPalletNo || !errMsg.equals(lastErrMsg)) {
				lastErrMsg = errMsg;
				lastPalletNo = 条码阅读器扫描到的托盘号;
				if (owner.screenID != null) {
					Screen.writeMessage(owner.screenID, "自动入库出错," + errMsg);
				} else {
					// A height of 50 is reported as high goods and any other value as low goods.
					dso.emitError(deviceID, "处理扫入的条码(" + 条码阅读器扫描到的托盘号 + ")时出错：" + errMsg + "。检测的是"
							+ (height == 50 ? "高货物" : "矮货物") + "，其重量为 " + netWeight);
				}
				if (debug > 1) {
					debug("处理扫入的条码(" + 条码阅读器扫描到的托盘号 + ")时出错：" + errMsg);
				}
			}
		}
	}

	/**
	 * Validates an instruction returned by the management system and puts it into the JkManager. A
	 * null task leads to an empty-pallet request or a no-task warning, and any exception becomes
	 * 未自动生成任务原因.
	 */
	protected void 接收处理来自管理的组盘信息(DeviceFacade owner, final String 条码阅读器扫描到的托盘号, Instruction 组盘任务) {
		final Device d = device;
		try {
			if (组盘任务 != null) {
				// An older instruction for the same pallet must be removed first. If it sits on a
				// device outside this parent's TransDevices the new task is refused; otherwise the
				// old one is voided.
				Instruction 既有指令 = analyzer.findInstructionByPalletNo(条码阅读器扫描到的托盘号);
				if (既有指令 != null) {
					DeviceFacade 既有指令所在设备 = analyzer.findDeviceByID(既有指令.getCarrierLoc());
					if (既有指令所在设备 != this && !(既有指令所在设备 instanceof TransDevice && ((TransDevice) 既有指令所在设备).getParent() == getParent())) {
						d.setWarningMsg(未自动生成任务原因 = "在" + 既有指令所在设备 + "上发现有同托盘号的指令");
						return;
					} else if (((TransDevice) 既有指令所在设备).getNext() != this || 既有指令所在设备.jobType == 50) {
						if (debug > 1) {
							debug("自动删除同托盘号 " + 条码阅读器扫描到的托盘号 + " 在队列中的既有指令 " + 既有指令 + "，设备任务号=" + 既有指令所在设备.jobNo
									+ "，指令任务号=" + 既有指令.getJobNo() + "，本设备任务号=" + jobNo);
						}
					}
					既有指令.setStatus(null);
					instLsnr.error(既有指令);
				}
				// With no target location yet, the task waits. The error is emitted once per
				// pallet, and the warning stays until a later task or the pallet leaving clears
				// it.
				if (组盘任务.getTo() == null) {
					if (条码阅读器扫描到的托盘号 != lastPalletNo) {
						if (owner.screenID != null) {
							Screen.writeMessage(owner.screenID, 条码阅读器扫描到的托盘号 + "入库出错," + "等待分配空库位");
						}
						dso.emitError(d.getID(), "处理扫入的条码(" + 条码阅读器扫描到的托盘号 + ")时出现错误：" + "等待分配空库位"
								+ (height >= 48 ? "。检测的是" + (height == 50 ? "高货物" : "矮货物") : "")
								+ (netWeight != null ? ("，其重量为 " + netWeight) : ""));
						lastPalletNo = 条码阅读器扫描到的托盘号;
					}
					未自动生成任务原因 = "等待分配空库位";
					d.setWarningMsg("等待分配空库位");
					return;
				}
				// Both waiting warnings are removed once a complete task is accepted.
				if ("未找到组盘任务" == d.getWarningMsg()) {
					d.setWarningMsg(null);
				} else if ("等待分配空库位" == d.getWarningMsg()) {
					d.setWarningMsg(null);
				}
				// Marks this device as producer and records the location before putInstruction, so
				// the queue sees where the instruction is. instLsnr is expected to be a JkManager
				// here.
				组盘任务.setProducer(d.getID());
				recordLocation(组盘任务);
				JkManager jm = (JkManager) instLsnr;
				jm.putInstruction(组盘任务);
				if (owner.screenID != null) {
					Screen.writeMessage(owner.screenID, getInstructionInfo(组盘任务));
				}
				if (debug > 1) {
					debug("生成托盘 " + 条码阅读器扫描到的托盘号 + " 的入库指令" + 组盘任务);
				}
			} else {
				// Without a task, an empty pallet is requested if 单次自动入空盘个数 is set (count -1) or 默认入空盘
				// is (1 for low goods, height ≤ 48, and 2 otherwise). Failing both, the missing task is reported.
				if (getParent().单次自动入空盘个数 > 0) {
					// Count -1 is passed when the parent's per-run empty-pallet count is set, and
					// the returned message becomes both the reason and the warning.
					String msg = getParent().请求入空盘(this, -1);
					未自动生成任务原因 = msg;
					d.setWarningMsg(msg);
				} else if (默认入空盘) {
					// For example, a height of 48 requests 1 empty pallet and a height of 50
					// requests 2.
					String msg = getParent().请求入空盘(this, height <= 48 ? 1 : 2);
					未自动生成任务原因 = msg;
					d.setWarningMsg(msg);
				} else {
					if (owner.screenID != null) {
						Screen.writeMessage(owner.screenID, "未找到托盘号 " + 条码阅读器扫描到的托盘号 + " 对应的入库作业指令");
					} else {
						if (条码阅读器扫描到的托盘号 != lastPalletNo) {
							dso.emitError(d.getID(), "未找到托盘号 " + 条码阅读器扫描到的托盘号 + " 对应的入库作业指令");
							lastPalletNo = 条码阅读器扫描到的托盘号;
						}
					}
					未自动生成任务原因 = "未找到组盘任务";
					d.setWarningMsg("未找到组盘任务");
				}
			}
		} catch (Exception ex) {
			// Uses the exception message, or its toString when the message is null, so the reason
			// is never null here.
			未自动生成任务原因 = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			if (owner.screenID != null) {
				Screen.writeMessage(owner.screenID, "入库扫码处理出错," + 未自动生成任务原因);
			} else {
				// Without a screen, the error and the warning are raised once per pallet number.
				if (条码阅读器扫描到的托盘号 != lastPalletNo) {
					dso.emitError(device.getID(), "处理托盘条码(" + 条码阅读器扫描到的托盘号 + ")对应的指令时出现错误：" + ex.getMessage());
					d.setWarningMsg(未自动生成任务原因);
					lastPalletNo = 条码阅读器扫描到的托盘号;
				}
			}
		}
	}

	/**
	 * 请求管理系统判断托盘是否直接放行
	 *
	 * @param tpbh 托盘号，为null时设置警告并返回false
	 */
	private boolean 是否直接放行(String tpbh) {
		// Defaults to not releasing; a failed remote call (request 5/811) also gives false.
		boolean released = false;
		if (tpbh == null) {
			未自动执行原因 = " 未扫描到托盘号";
			device.setWarningMsg(未自动执行原因);
			return false;
		} else {
			ObjectFromServlet ofs = RemoteAccesser.commitRequest(5, 811, tpbh);
			if (ofs.isSuccess()) {
				released = (Boolean) ofs.getReturnedValue();
			}
		}
		return released;
	}

	private boolean 处理入库确认请求() {
		if (debug > 2) {
			debug("处理入库确认请求");
		}
		Elevator d = device;
		// Acts only when the device is still and holds a pallet. Otherwise it returns true with a
		// reason, which callers cannot tell apart from a successful confirmation by the return
		// value alone.
		if (!isRunning() && d.isAvailable()) {
			final String 托盘号 = palletNo;
			if (托盘号 != null) {
				return 确认入有货托盘(托盘号);
			} else {
				// No scanned number gives false and the missing-scan warning.
				d.setWarningMsg(" 未扫描到托盘号");
				未自动生成任务原因 = " 未扫描到托盘号";
				return false;
			}
		}
		未自动生成任务原因 = "正在运行或者前端未检测到托盘";
		return true;
	}

	/**
	 * 注册托盘到管理系统
	 * @param 条码阅读器扫描到的托盘号
	 * @param 自动调用
	 * @return 不为null时为错误信息
	 */
	private String 托盘注册点处理(final String 条码阅读器扫描到的托盘号, boolean 自动调用) {
		// Registers the pallet with the management system (request 100/36), which answers with a
		// destination station string or null.
		Object param = new Object[]{getID(), 条码阅读器扫描到的托盘号};
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 36, param);
		if (ofs.isSuccess()) {
			String 目标站 = (String) ofs.getReturnedValue();
			if (目标站 != null) {
				if (jobType == 50) {
					// The station string must be a decimal address; a non-numeric reply throws
					// NumberFormatException to the caller. The telegram is sent only while in
					// standby.
					int address = Integer.parseInt(目标站);
					int jobNo = instLsnr.generateNextJobNo();
					byte command = '1';
					最近下发给PLC的电报 = getParent().sendSingleByteCommand(this, address, command, jobNo);
					最近发送电报时间 = System.currentTimeMillis();
					if (debug > 1) {
						debug("发送到 " + 目标站 + " 的执行任务电报，任务号：" + jobNo + "，托盘号：" + 条码阅读器扫描到的托盘号);
					}
					// Records the job number for this pallet when sending, so the later job-number
					// report can be matched to the pallet.
					analyzer.put任务号和托盘号(jobNo, 条码阅读器扫描到的托盘号);
					if (debug > 1) {
						debug("发送电报时就记录任务号 " + jobNo + " 对应的托盘 " + 条码阅读器扫描到的托盘号);
					}
				}
			} else {
				// With no destination, a non-inlet device sends command '2' to its own address
				// with job number -1.
				if (!入库口设备) {
					byte command = '2';
					最近下发给PLC的电报 = getParent().sendSingleByteCommand(this, address, command, -1);
					最近发送电报时间 = System.currentTimeMillis();
					if (debug > 1) {
						debug("WMS注册托盘 " + 条码阅读器扫描到的托盘号 + " 未能确定目标站，直接退出");
					}
				}
			}
			// lastPalletNo is updated so the same pallet is not registered again on the next scan.
			if (!入库口设备) {
				lastPalletNo = 条码阅读器扫描到的托盘号;
			}
			return null;
		}
		if (debug > 0) {
			debug("注册托盘 " + 条码阅读器扫描到的托盘号 + " 失败：" + ofs.getReturnedValue());
		}
		// A failure returns the remote value as text; String.valueOf turns a null value into
		// "null", so callers still get a non-null error.
		return String.valueOf(ofs.getReturnedValue());
	}

	/**
	 * Converts the last finished outbound instruction into inbound work. Empty pallets, and full
	 * pallets when 不需要请求管理系统 is set, go straight to an idle linked device. Other full pallets need
	 * an inbound instruction from the management system.
	 */
	private void 出库转入库处理() {
		Instruction 最近完成指令 = lastFinishedInstruction;
		if (最近完成指令 == null) {
			未自动生成任务原因 = "最近完成指令为空";
			return;
		} else if (最近完成指令.emptySalvers >= 1) {
			// Takes the first linked device that is empty and idle; command 49 is sent with the
			// finished job number. Busy devices leave "x未闲置" as the reason.
			DeviceFacade[] linkedDevices = this.linkedDevices;
			if (linkedDevices != null) {
				for (DeviceFacade x : linkedDevices) {
					if (x.isEmpty() && x.检测是否闲置(null)) {
						final int jobNo = 最近完成指令.getJobNo();
						if (debug > 1) {
							debug("出库转入库指令方法，直接将空托盘送到 " + x + "jobNo=" + jobNo);
						}
						最近下发给PLC的电报 = getParent().execImmediataly(this, this, (TransDevice) x, jobNo, 49);
						最近发送电报时间 = System.currentTimeMillis();
						未自动生成任务原因 = "等待PLC执行电报";
						return;
					} else {
						未自动生成任务原因 = x + "未闲置";
						if (debug > 2) {
							debug("出库转入库指令方法，无货？" + x.isEmpty() + " && 闲置？" + x.检测是否闲置(null));
						}
					}
				}
			} else {
				未自动生成任务原因 = "出库转入库设备没有设定关联设备属性";
				return;
			}
		} else {
			if (debug > 2) {
				debug("最近完成非空盘指令=" + 最近完成指令);
			}
			// A full pallet needs a known pallet number that matches the scanned one.
			final String tph = 最近完成指令.getCarrier();
			if (tph == null) {
				Elevator device = this.device;
				未自动生成任务原因 = "未确定托盘号，无法自动转入库";
				device.setWarningMsg("未确定托盘号，无法自动转入库");
			} else if ((palletNo != null || 安装有托盘扫码器) && !tph.equals(palletNo)) {
				// The mismatch case also covers a fitted scanner with nothing scanned:
				// tph.equals(null) is false, so conversion stops with the mismatch warning.
				Elevator device = this.device;
				未自动生成任务原因 = "托盘号不匹配，无法自动转入库";
				device.setWarningMsg("托盘号不匹配，无法自动转入库");
			} else if (analyzer.isInward(最近完成指令)) {
				// An inbound instruction is never converted again.
				未自动生成任务原因 = "最近完成指令不是出库指令";
			} else {
				if (不需要请求管理系统) {
					DeviceFacade[] linkedDevices = this.linkedDevices;
					if (linkedDevices != null) {
						for (DeviceFacade x : linkedDevices) {
							if (x.isEmpty() && x.检测是否闲置(null)) {
								final int jobNo = 最近完成指令.getJobNo();
								if (debug > 1) {
									debug("出库转入库指令方法，直接将满盘送到 " + x + "jobNo=" + jobNo);
								}
								最近下发给PLC的电报 = getParent().execImmediataly(this, this, (TransDevice) x, jobNo, 49);
								最近发送电报时间 = System.currentTimeMillis();
								未自动生成任务原因 = "等待PLC执行电报";
								return;
							} else {
								未自动生成任务原因 = x + "未闲置";
								if (debug > 2) {
									debug("出库转入库指令方法，无货？" + x.isEmpty() + " && 闲置？" + x.检测是否闲置(null));
								}
							}
						}
						return;
					} else {
						未自动生成任务原因 = "出库转入库设备没有设定关联设备属性";
						return;
					}
				}
				String msg = null;
				final String deviceID = getID();
				Object param = new Object[]{deviceID, 最近完成指令};
				// Request 100/35 sends the finished instruction; the answer is the inbound
				// instruction, or an error text on failure.
				ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 35, param);
				if (ofs.isSuccess()) {
					final Instruction 入库指令 = (Instruction) ofs.getReturnedValue();
					if (入库指令 != null) {
						// An inbound instruction without a target location waits for a free slot
						// and is not registered.
						if (入库指令.getTo() == null) {
							device.setWarningMsg("等待分配空库位");
							未自动生成任务原因 = "等待分配空库位";
							return;
						}
						// The pallet type and priority carry over from the outbound job, so the
						// pallet keeps its orientation and urgency.
						入库指令.palletType = 最近完成指令.palletType;
						入库指令.priority = 最近完成指令.priority;
						recordLocation(入库指令);
						入库指令.setProducer(deviceID);
						JkManager jm = (JkManager) instLsnr;
						try {
							device.setWarningMsg(null);
							未自动生成任务原因 = null;
							jm.putInstruction(入库指令);
							// With a goto device and allocation rules configured, the instruction
							// is also kept in 入库任务列表. 检测出库托盘最终抵达设备是否允许出库 counts these entries
							// against each device's quota.
							String gotox = 最近完成指令.getGotoDevice();
							if (gotox != null) {
								入库指令.setGotoDevice(gotox);
								// 以下处理，把指令分配给指定设备执行
								if (入库任务分配规则 != null) {
									if (入库任务列表 == null) {
										入库任务列表 = new LinkedList<Instruction>();
									}
									入库任务列表.addLast(入库指令);
								}
							}
							return;
						} catch (Exception e) {
							未自动生成任务原因 = e.getMessage() != null ? e.getMessage() : e.toString();
							msg = "接收入库指令 " + 入库指令 + " 出错：" + 未自动生成任务原因;
							if (!msg.equals(lastErrMsg)) {
								error(e, "接收入库指令" + 入库指令);
								lastErrMsg = msg;
							}
							device.setWarningMsg(未自动生成任务原因);
						}
					} else {
						msg = "尝试自动生成 " + 最近完成指令 + " 的入库指令为空";
						Elevator device = this.device;
						未自动生成任务原因 = "管理返回的入库指令为空";
						device.setWarningMsg("管理返回的入库指令为空");
					}
				} else {
					msg = "尝试自动生成 " + 最近完成指令 + " 的入库指令时出错：" + ofs.getReturnedValue();
					device.setWarningMsg(未自动生成任务原因 = (String) ofs.getReturnedValue());
				}
				// msg is set on every path that reaches here; the error is emitted only when it
				// differs from the last one.
				if (!msg.equals(lastErrMsg)) {
					dso.emitError(deviceID, msg);
					lastErrMsg = msg;
				}
			}
		}
	}

	/**
	 * Manual re-execution: it checks each precondition in turn and throws IllegalStateException
	 * with the reason. It holds the device lock, so the current instruction cannot change
	 * meanwhile.
	 */
	@Override
	public synchronized void 再次执行任务(Instruction inst) {
		Elevator d = device;
		if (!d.isOnline()) {
			throw new IllegalStateException(this + " 未联机");
		} else if (jobType == 50 || Boolean.TRUE.equals(请求入库)) {
			if (!d.isAvailable()) {
				throw new IllegalStateException(this + " 没有托盘");
			}
		} else {
			throw new IllegalStateException(this + " 未待机");
		}
		Instruction curr = getCurrentInst();
		// A different instruction is accepted only when nothing is current and the analyzer lookup
		// by producer and job number returns this same object.
		if (curr == null || curr.getNo() != inst.getNo()) {
			if (curr != null || inst != analyzer.findBy(inst.getProducer(), inst.getJobNo())) {
				throw new IllegalStateException("只允许执行 " + this + " 的当前执行指令，指令号为：" + (curr != null ? curr.getNo() : 0));
			}
			curr = inst;
			currInst = inst;
		}
		DeviceFacade next = getNext();
		if (next instanceof Ddj) {
			// Refused while the next Ddj is unloading onto this device, since its pallet would
			// collide with the one being sent.
			if (((Ddj) next).offloadingTarget == this && ((Ddj) next).beOffloading) {
				throw new IllegalStateException("堆垛机正在往此设备卸货，不能接收出库库位为前端位置的指令");
			}
		}
		if (analyzer.getSsjFrom(curr) != this) {
			throw new IllegalArgumentException(this + " 是中间输送机，不能下发任务");
		}
		// The weight check applies only to instructions with a positive number; null or under 10
		// counts as missing.
		if (需称重方可入库 && (netWeight == null || netWeight < 10) && curr.getNo() > 0) {
			throw new IllegalStateException("没有读取到称重数据");
		}
		// A scanned number that differs from the instruction's pallet number stops execution; an
		// instruction without a pallet number passes.
		final String 条码阅读器扫描到的托盘号 = palletNo;
		if (条码阅读器扫描到的托盘号 != null) {
			final String 指令传递的托盘号 = curr.getCarrier();
			if (指令传递的托盘号 != null && 指令传递的托盘号.length() > 0) {
				if (!条码阅读器扫描到的托盘号.equals(指令传递的托盘号)) {
					throw new RuntimeException("当前作业指令记录的托盘号 " + 指令传递的托盘号 + " 不同于扫码器扫描的托盘号 " + 条码阅读器扫描到的托盘号);
				}
			}
		}

		TransDevice to = analyzer.getSsjTo(curr);
		if (to instanceof Ssj && !isCanceled(to.boundFor) && !analyzer.isInward(to.boundFor)) {
			Ssj ssj = (Ssj) to;
		}
		// The target conveyor is bound unconditionally here, unlike checkState, which also counts
		// the pallet.
		to.boundFor = curr;

		// Cleared before the attempt so that only a reason set during 尝试执行任务 becomes the thrown
		// exception.
		未自动执行原因 = null;
		尝试执行任务(curr, true);
		if (未自动执行原因 != null) {
			throw new IllegalStateException(未自动执行原因);
		}
	}

	@Override
	public void 设备上报信号发生变化(final byte[] messageBytes, int start, int length, String aliasOfItem) {
		// Item names are compared by reference with the literals, so the caller must pass the same
		// interned strings.
		if ("jobNo" == aliasOfItem) {
			// A NUL byte just before the job number field makes the update be skipped.
			if (start > 0 && messageBytes[start - 1] == '\0') {
				return;
			}
			int old = jobNo;
			int newJobNo = DeviceFacade.getJobNo(messageBytes, start);
			if (old != newJobNo) {
				jobNo = newJobNo;
				// The previous job number is kept for the status table and for the
				// registration-point check in 设备上报新任务号.
				lastJobNo = old;
				if (newJobNo != 0) {
					设备上报新任务号(newJobNo);
				}
			}
		} else {
			// For every other item a value of 0 means the PLC is not reporting: the state is set
			// to 0 and the device to offline once.
			int nwVal = read(messageBytes, start);
			if (nwVal == 0) {
				if (jobType != 0) {
					jobType = 0;
					device.setOnline(false);
				}
				return;
			}
			if (debug >= 10) {
				debug("信号 " + aliasOfItem + " 当前值＝" + nwVal);
			}
			Elevator d = device;
			if ("avail" == aliasOfItem) {
				boolean old = d.isAvailable();
				newSignalStatus = nwVal;
				// Bits 0x01 or 0x08 mean a pallet is present. 0x20 means high and 0x10 low, with
				// high winning when both are set; for example 0x21 gives present and high.
				d.setAvailable((nwVal & 0x09) != 0);
				d.setVerticalLocation((nwVal & 0x20) != 0 ? Boolean.TRUE : (nwVal & 0x10) != 0 ? Boolean.FALSE : null);
				// On a present-to-empty change the next byte gives the direction: 129 means TRUE,
				// '2' (50) means FALSE, anything else null.
				if (old && !d.isAvailable()) {
					int direct = read(messageBytes, start + 1);
					Boolean direction = 129 == direct ? Boolean.TRUE : '2' == direct ? Boolean.FALSE : null;
					有货到无货信号处理(direction,jobNo);
				}
			} else if ("move" == aliasOfItem) {
				// Horizontal bits 0 and 1 take precedence; vertical direction from bits 2 and 3 is
				// set only when the lift is not moving horizontally.
				Boolean newDirection = (nwVal & 0x01) != 0 ? Boolean.TRUE // bit0
						: (nwVal & 0x02) != 0 ? Boolean.FALSE : null; // bit1
				d.setHorizonalDirection(newDirection);
				if (newDirection == null) {
					newDirection = (nwVal & 0x04) != 0 ? Boolean.TRUE // bit2
							: (nwVal & 0x08) != 0 ? Boolean.FALSE : null; // bit3
					d.setVerticalDirection(newDirection);
				} else {
					d.setVerticalDirection(null);
				}
			} else if ("status" == aliasOfItem) {
				// Online means a state above 49; the values 48 and 49 count as offline.
				d.setOnline(nwVal > 49);
				int lastStatus = jobType;
				jobType = (short) nwVal;
				// In inbound confirmation (52), with a pallet, no pending telegram and an inbound
				// current instruction, the telegram is sent here. If the instruction's job number
				// equals the reported one it gets a new number first, so the PLC sees a change.
				if (nwVal == 52) {
					if (d.isAvailable() && 最近下发给PLC的电报 == null) {
						Instruction curr = getCurrentInst();
						if (curr != null && analyzer.isInward(curr)) {
							TransDevice to = analyzer.getSsjTo(curr);
							if (to instanceof Ssj && to.boundFor != null && !analyzer.isInward(to.boundFor)) {
								Ssj bus = (Ssj) to;
							}
							if (curr.getJobNo() == jobNo) {
								curr.setJobNo(instLsnr.generateNextJobNo());
							}
							to.boundFor = curr;
							最近下发给PLC的电报 = getParent().execImmediataly(this, curr);
							最近发送电报时间 = System.currentTimeMillis();
						}
					}
				} else if (nwVal == 50 && (lastStatus == 49 || lastStatus == 51)) {
					// 转入待机
					int avail = read(messageBytes, start + 1);
					// Entering standby from 49 or 51 reads the next byte with the same 0x09
					// presence mask as "avail".
					设备上报转入待机((avail & 0x09) != 0);
				} else if (nwVal == 51 && lastStatus == 50) {
					// 开始执行任务
					设备上报开始执行任务();
				} else if (lastStatus == 48 && nwVal == 50) {
					// 切换到联机
					设备上报切换到联机();
				}
			} else if ("error" == aliasOfItem) {
				// Byte codes start at 48: for example '3' (51) gives index 3. Only codes above 48
				// are reported and shown on the screen.
				int index = nwVal - 48;
				d.setErrorMsg(getError(ERROR, index));
				if (nwVal > 48) {
					dso.emitError(d.getID(), d.getErrorMsg());
					if (screenID != null) {
						Screen.writeMessage(screenID, d.getErrorMsg());
					}
				}
			} else if ("heightType" == aliasOfItem) {
				// Stored raw; elsewhere 50 means high goods and values from 48 up mean a
				// measurement exists.
				height = nwVal;
			}
		}
	}

	/**
	 * Handles OPC items, where each signal is a separate variant; only bit 0 of most items
	 * matters. Unknown items go to the superclass.
	 */
	@Override
	protected void adviseData(String aliasOfItem, Variant oldValue, Variant newValue) {
		Elevator d = device;
		int nwVal = newValue.iValue;
		if (debug >= 10) {
			if (debug >= 10) {
				debug("信号 " + aliasOfItem + " 当前值＝" + nwVal);
			}
		}
		if ("有货" == aliasOfItem || "前有货" == aliasOfItem) {
			if ("前有货" == aliasOfItem) {
				newSignalStatus = nwVal;
			} else if ("有货" == aliasOfItem) {
				// "前有货" keeps its raw bits, while "有货" is stored as 8 so the status table reports
				// detection at the rear end.
				newSignalStatus = 8;
			}
			boolean 当前有货 = (nwVal & 0x01) == 1;
			boolean 之前有货 = d.isAvailable();
			d.setAvailable(当前有货);
			if (之前有货 && !当前有货) {
				// The direction passed on is the horizontal direction recorded at that moment.
				有货到无货信号处理(d.getHorizonalDirection(), jobNo);
			}
		} else if ("高位" == aliasOfItem) {
			// Each position or direction item sets its own value on 1 and clears it on 0 only if
			// it still holds that item's value. This way a falling "高位" does not wipe a low
			// position set by "低位".
			if ((nwVal & 0x01) == 1) {
				d.setVerticalLocation(Boolean.TRUE);
			} else if (d.getLocation() == Boolean.TRUE) {
				d.setVerticalLocation(null);
			}
		} else if ("低位" == aliasOfItem) {
			if ((nwVal & 0x01) == 1) {
				d.setVerticalLocation(Boolean.FALSE);
			} else if (d.getLocation() == Boolean.FALSE) {
				d.setVerticalLocation(null);
			}
		} else if ("上升" == aliasOfItem) {
			if ((nwVal & 0x01) == 1) {
				d.setVerticalDirection(Boolean.TRUE);
			} else if (d.getVerticalDirection() == Boolean.TRUE) {
				d.setVerticalDirection(null);
			}
		} else if ("下降" == aliasOfItem) {
			if ((nwVal & 0x01) == 1) {
				d.setVerticalDirection(Boolean.FALSE);
			} else if (d.getVerticalDirection() == Boolean.FALSE) {
				d.setVerticalDirection(null);
			}
		} else if ("水平正转" == aliasOfItem) {
			if ((nwVal & 0x01) == 1) {
				d.setHorizonalDirection(Boolean.TRUE);
				// When an inlet device starts moving forward and the next Ddj is empty and idle,
				// the Ddj is told to prepare a store job from preAddr.
				if (入库口设备 && preAddr != null) {
					DeviceFacade next = getNext();
					if (next instanceof Ddj && next.isEmpty() && next.检测是否闲置(null)) {
						Instruction inst = new Instruction();
						inst.setType("入库");
						inst.setFrom(preAddr);
						((Ddj) next).putReadyToExecuteStoreJob(inst);
					}
				}
			} else if (d.getHorizonalDirection() == Boolean.TRUE) {
				d.setHorizonalDirection(null);
			}
		} else if ("水平反转" == aliasOfItem) {
			if ((nwVal & 0x01) == 1) {
				d.setHorizonalDirection(Boolean.FALSE);
			} else if (d.getHorizonalDirection() == Boolean.FALSE) {
				d.setHorizonalDirection(null);
			}
		} else if ("请求入库" == aliasOfItem) {
			请求入库 = (nwVal & 0x01) == 1 ? Boolean.TRUE : Boolean.FALSE;
		} else if ("允许放货" == aliasOfItem) {
			允许放货 = (nwVal & 0x01) == 1 ? Boolean.TRUE : Boolean.FALSE;
		} else if ("jobNo" == aliasOfItem) {
			// Unlike the byte path, the report is made even for job number 0 and when the number
			// is unchanged.
			lastJobNo = jobNo;
			jobNo = nwVal;
			if (nwVal != 0) {
				if (device.isOnline()) {
				}
			}
			设备上报新任务号(nwVal);
		} else if ("jobType" == aliasOfItem) {
			if (debug >= 3) {
				debug("jobType信号 当前值＝" + nwVal);
			}
			// Small values are shifted into the character range, so 2 becomes 50 and the same
			// state numbers work for both paths.
			if (nwVal < 48) {
				nwVal += 48;
			}
			d.setOnline(nwVal > 49);
			int lastStatus = jobType;
			jobType = (short) nwVal;
			// The transition checks come first. For example, 52 followed by 50 matches none of
			// them, then falls to the last branch and sets 请求入库 to FALSE.
			if (nwVal == 50 && (lastStatus == 49 || lastStatus == 51)) {
				// 转入待机
				设备上报转入待机(d.isAvailable());
			} else if (nwVal == 51 && lastStatus == 50) {
				// 开始执行任务
				设备上报开始执行任务();
			} else if (lastStatus == 48 && nwVal == 50) {
				// 切换到联机
				设备上报切换到联机();
			} else if (nwVal == 52) {
				请求入库 = Boolean.TRUE;
			} else if (lastStatus == 52) {
				请求入库 = Boolean.FALSE;
			}
		} else if ("error" == aliasOfItem) {
			// The raw value is the index here. With 默认入空盘, an over-height message is taken as a
			// high-goods reading (height 50), not an error; any other value resets height to 0.
			String msg = getError(ERROR, nwVal);
			if (默认入空盘) {
				if (msg != null && msg.startsWith("超高")) {
					height = 50;
					msg = null;
				} else {
					height = 0;
				}
			}
			d.setErrorMsg(msg);
			if (msg != null) {
				dso.emitError(d.getID(), msg);
			}
		} else {
			super.adviseData(aliasOfItem, oldValue, newValue);
		}
	}

	/**
	 * Runs when the pallet leaves. It settles the pallet counter, passes the traced instruction on
	 * and clears the pallet data.
	 */
	private void 有货到无货信号处理(Boolean direction, int jobNo) {
		if (debug > 6) {
			debug("有货->无货");
		}
		if (device.getWarningMsg() == "等待分配空库位") {
			device.setWarningMsg(null);
		}
		// The expected-pallet count is decremented only while the device is working (state above
		// 50).
		if (待入托盘数 > 0) {
			if (jobType > 50) {
				待入托盘数--;
			}
		}
		final String tph = palletNo;
		// A removal while idle and not moving only forgets the source device and clears its
		// screen.
		if (direction == null && 检测是否闲置(null)) {
			DeviceFacade x = 托盘来自设备;
			if (x != null) {
				if (x.screenID != null) {
					Screen.writeMessage(x.screenID, null);
				}
				if (debug > 0) {
					debug("在静止状态下移走托盘后，清除托盘取自设备信息");
				}
				托盘来自设备 = null;
			}
		} else if (jobNo != 0) {
			// With tracing, the instruction matching the job number is passed to a neighbour, then
			// the data is cleared below. Without it, or when none is found, the data is cleared
			// only at the high position.
			if (traceJob) {
				Instruction target = fetchInstruction(jobNo);
				if (target != null) {
					有货到无货传指令(tph, target);
				} else {
					if (!托盘注册点 && debug > 2) {
						debug("有货到无货时，指令队列中未找到任务号为 " + jobNo + " 对应的指令");
					}
					if (Boolean.TRUE.equals(device.getLocation())) {
						有货到无货清数据(tph);
					}
					return;
				}
			} else {
				if (Boolean.TRUE.equals(device.getLocation())) {
					有货到无货清数据(tph);
				}
				return;
			}
		}
		有货到无货清数据(tph);
	}

	/**
	 * Passes the instruction to the first previous device, then the first next device, that
	 * reports this device's job number (the field, not a parameter). A device that already
	 * received it is skipped, so it does not bounce back.
	 */
	private void 有货到无货传指令(String tph, Instruction target) {
		DeviceFacade[] rcv = previous;
		if (rcv != null) {
			for (int i = 0; i < rcv.length; i++) {
				DeviceFacade df = rcv[i];
				if (df.jobNo == jobNo) {
					if (df.lastPassedInstruction != target) {
						if (debug > 1) {
							debug("有货到无货时，将指令" + target + "递交给" + df);
						}
						try {
							// In 出库转入库 mode, an inbound instruction leaving after an outbound one
							// means the outbound one has been converted and can be forgotten.
							if (出库转入库 && analyzer.isOutward(lastFinishedInstruction) && analyzer.isInward(target)) {
								lastFinishedInstruction = null;
							}
							lastPassedInstruction = target;
							df.接收任务(target);
							// fetchNext runs only after the neighbour accepted the instruction; an
							// exception skips it and is logged.
							fetchNext(target);
						} catch (Exception ex) {
							error(ex, "传递指令 " + target + " 给 " + df);
						}
						return;
					} else {
						debug("有货到无货时，试图重新传回指令 " + target + " 给" + df);
					}
				}
			}
		}
		rcv = nextDevices;
		if (rcv != null) {
			for (int i = 0; i < rcv.length; i++) {
				DeviceFacade df = rcv[i];
				if (df.jobNo == jobNo) {
					if (df.lastPassedInstruction != target) {
						if (debug > 1) {
							debug("有货到无货时，将指令" + target + "递交给" + df);
						}
						try {
							if (出库转入库 && analyzer.isOutward(lastFinishedInstruction) && analyzer.isInward(target)) {
								lastFinishedInstruction = null;
							}
							lastPassedInstruction = target;
							df.接收任务(target);
							fetchNext(target);
						} catch (Exception ex) {
							error(ex, "传递指令 " + target + " 给 " + df);
						}
						return;
					} else {
						debug("有货到无货时，试图重新传回指令 " + target + " 给" + df);
					}
				}
			}
		}
		if (debug > 1) {
			debug("有货到无货时，没有匹配本设备任务号 " + jobNo + " 的前后设备");
		}
	}

	/**
	 * Moves the scanned number to lastPalletNo and drops material type. A high reading falls back
	 * to 48, which the status table shows as low.
	 */
	private void 有货到无货清数据(String tph) {
		if (tph != null) {
			if (debug > 1) {
				debug("有货到无货时，清除托盘号" + tph);
			}
			lastPalletNo = tph;
			palletNo = null;
		}
		if (materialType != null) {
			materialType = null;
		}
		if (height > 48) {
			height = 48;
		}
	}

	private void 设备上报开始执行任务() {
		if (debug > 6) {
			debug("待机->执行任务");
		}
	}

	private void 设备上报切换到联机() {
		if (debug > 6) {
			debug("上报联机");
		}
		// A switch to online discards the pending telegram, so checkState may send a new one.
		byte[] 最近下发给PLC的电报 = this.最近下发给PLC的电报;
		if (最近下发给PLC的电报 != null) {
			debug("切换到联机时，清除未执行电报 " + new String(最近下发给PLC的电报));
			this.最近下发给PLC的电报 = null;
		}
	}

	/**
	 * Entry point for instructions from neighbours and the queue; the device lock serializes it
	 * with 再次执行任务 and 设备上报转入待机.
	 */
	@Override
	public synchronized void 接收任务(Instruction inst) {
		if (ignoreInvalid(inst)) {
			return;
		}
		// In 出库转入库 mode, outbound instructions and those ending at preAddr are finished at once
		// and kept as lastFinishedInstruction for later conversion. An unconverted outbound one
		// being replaced is reported.
		if (出库转入库) {
			if (!analyzer.isInward(inst) || preAddr.equals(inst.getTo())) {
				recordLocation(inst);
				if (lastFinishedInstruction != null && !analyzer.isInward(lastFinishedInstruction)) {
					dso.emitError(getID(), "接收新指令 " + inst + " 时，覆盖了上次未自动转入库执行的指令 " + lastFinishedInstruction);
				}
				instLsnr.finish(lastFinishedInstruction = inst);
				return;
			}
		}
		// An instruction whose Ddj differs from the Ddj next to this device is in the wrong aisle;
		// it is recorded but not accepted.
		if (inst.getTo() != null) {
			Ddj ddj = analyzer.getDdjTo(inst);
			if (ddj != null) {
				DeviceFacade next = getNext();
				if (next instanceof Ddj && next != ddj) {
					debug("next " + next + " != getDdjTo(" + inst + ") " + analyzer.getDdjTo(inst));
					dso.emitError(getID(), "忽略接收到走错道的托盘任务：" + inst);
					recordLocation(inst);
					return;
				}
			}
		}
		// An instruction with no location is accepted only when nothing is current and a pallet is
		// on board.
		if (inst.getCarrierLoc() == null) {
			if (getCurrentInst() != null) {
				throw new IllegalStateException(this + "只能接收一个任务");
			} else if (isEmpty()) {
				throw new IllegalStateException(this + "上未检测有托盘");
			} else if (正在放货) {
				debug("堆垛机往此设备放货时接收到指令 " + inst);
			}
		} else if (jobType == 50 && jobNo == inst.getJobNo()) {
			// In standby with a matching job number, the instruction goes straight on: outbound to
			// a previous device, inbound to a next device, in each case one reporting the same job
			// number.
			if (analyzer.isOutward(inst)) {
				DeviceFacade[] ps = previous;
				if (ps == null) {
					return;
				}
				for (int i = 0; i < ps.length; i++) {
					DeviceFacade df = ps[i];
					if (df.jobNo == jobNo) {
						if (df.lastPassedInstruction != inst) {
							if (debug > 5) {
								debug("接收到出库指令时，设备处于待机状态，直接将" + inst.getNo() + "递交给" + df);
							}
							try {
								lastPassedInstruction = inst;
								df.接收任务(inst);
								fetchNext(inst);
							} catch (Exception ex) {
								error(ex, "传递指令 " + inst + " 给" + df);
							}
							return;
						} else {
							debug("试图将刚接收到指令 " + inst + " 重新传回给" + df);
						}
					}
				}
			} else if (analyzer.isInward(inst) && nextDevices != null) {
				DeviceFacade[] next = nextDevices;
				for (int i = 0; i < next.length; i++) {
					DeviceFacade df = next[i];
					if (df.jobNo == jobNo) {
						if (df.lastPassedInstruction != inst) {
							if (debug > 5) {
								debug("接收到入库指令时，设备处于待机状态，直接将" + inst.getNo() + "递交给" + df);
							}
							try {
								lastPassedInstruction = inst;
								df.接收任务(inst);
								fetchNext(inst);
							} catch (Exception ex) {
								error(ex, "传递指令 " + inst + " 给" + df);
							}
							return;
						} else {
							debug("试图将刚接收到指令 " + inst + " 重新传回给" + df);
						}
					}
				}
			}
		}
		// An outbound instruction ending here next to a Ddj becomes current if it starts at
		// preAddr. Otherwise it is finished immediately, since the pallet has arrived.
		if (getNext() instanceof Ddj && analyzer.isOutward(inst) && analyzer.getSsjTo(inst) == this) {
			if (preAddr != null && preAddr.equals(inst.getFrom())) {
				if (isCanceled(currInst)) {
					recordLocation(inst);
					currInst = inst;
					jobNo = inst.getJobNo();
				} else {
					throw new IllegalStateException(this + "只能接收一个任务");
				}
			} else {
				recordLocation(inst);
				instLsnr.finish(lastFinishedInstruction = inst);
				if (debug > 2) {
					debug("接收并直接完成指令 " + inst + "。当时检测有货？" + !isEmpty());
				}
			}
		} else if (preAddr != null && preAddr.equals(inst.getTo())) {
			// An instruction targeting preAddr has arrived and is finished.
			recordLocation(inst);
			instLsnr.finish(lastFinishedInstruction = inst);
			if (debug > 2) {
				debug("接收并直接完成指令 " + inst + "。当时检测有货？" + !isEmpty());
			}
		} else {
			super.接收任务(inst);
		}
	}

	@Override
	protected void 设备上报新任务号(int newJobNo) {
		// A new job number means the PLC took the telegram, so the pending telegram is cleared
		// after the superclass handling.
		super.设备上报新任务号(newJobNo);
		if (debug > (托盘注册点 ? 1 : 2)) {
			debug("上报任务号" + newJobNo);
		}
		最近下发给PLC的电报 = null;
		if (托盘注册点) {
			// A registration point records the pallet for job numbers 1 to 49999 only with a
			// pallet present, state 50 or above and lastJobNo not negative.
			if (newJobNo > 0 && newJobNo < 50000 && !isEmpty() && jobType >= 50 && lastJobNo >= 0) {
				final String 托盘号 = palletNo;
				if (托盘号 != null) {
					analyzer.put任务号和托盘号(newJobNo, 托盘号);
					if (debug > 1) {
						debug("上报任务号 " + newJobNo + " 时，记录对应的托盘号 " + 托盘号);
					}
				}
			}
			return;
		}
		// In 出库转入库 mode the pallet number of the queued instruction is mapped to the reported job
		// number.
		if (出库转入库) {
			if (newJobNo > 0) {
				Instruction 执行指令 = fetchInstruction(newJobNo);
				if (执行指令 != null && 执行指令.getCarrier() != null) {
					analyzer.put任务号和托盘号(newJobNo, 执行指令.getCarrier());
				}
			}
		}
	}

	/**
	 * Handles entry into standby. It resets the height reading, drops a stale conversion, recovers
	 * or adopts an instruction, then finishes it or passes it to a neighbour.
	 */
	private synchronized void 设备上报转入待机(boolean 上面有货) {
		if (debug > 6) {
			debug("->待机");
		}
		if (检测是否闲置(null) && height > 48) {
			height = 48;
		}
		Instruction 最近完成指令;
		// An empty standby in 出库转入库 mode ends the conversion chance; a full outbound pallet lost
		// this way is reported.
		if (出库转入库 && !上面有货 && (最近完成指令 = lastFinishedInstruction) != null) {
			if (jobNo > 0 && 最近完成指令.emptySalvers == 0 && !analyzer.isInward(最近完成指令)) {
				dso.emitError(getID(), "设备上报转入待机时，清除了上次未自动转入库执行的指令 " + 最近完成指令);
			}
			lastFinishedInstruction = null;
		}
		if (!traceJob) {
			return;
		}
		Instruction curr = getCurrentInst();
		int 任务号 = jobNo;
		// Job number 0 falls back to the current instruction.
		Instruction 执行的指令 = 任务号 != 0 ? fetchInstruction(任务号) : curr;
		// Recovery when nothing matches but a pallet is present. It first uses the last passed
		// instruction with the same job number, unless it is canceled, already on a Ddj, or this
		// device started it.
		if (执行的指令 == null && 上面有货) {
			Instruction foundInstruction = null;
			String myName = getID();
			if (lastPassedInstruction != null && lastPassedInstruction.getJobNo() == 任务号) {
				foundInstruction = lastPassedInstruction;
				if (isCanceled(foundInstruction)) {
					dso.emitError(myName, "待机时，指令 " + foundInstruction + " 已作废");
					return;
				}
				Object x = foundInstruction.getCarrierLoc();
				DeviceFacade 正执行设备 = analyzer.findDeviceByID(x);
				if (正执行设备 instanceof Ddj) {
					foundInstruction = null;
				} else if (analyzer.getSsjFrom(foundInstruction) == this) {
					dso.emitError(myName, "待机时有货！之前已经将指令 " + foundInstruction + "传递到"
							+ foundInstruction.getCarrierLoc());
					return;
				}
				if (foundInstruction != null) {
					debug("出现错误：待机时有货，系统自动取回之前有无货信号切换时传递的指令" + foundInstruction);
				}
			} else if (任务号 != 0 && (previous != null || nextDevices != null)) {
				// Otherwise the global lookup by job number is used. It is not adopted when the
				// instruction sits on a Ddj, in 出库转入库 mode, or when a previous or next device
				// already reports that job number.
				foundInstruction = analyzer.findBy(null, 任务号);
				if (foundInstruction != null) {
					Object x = foundInstruction.getCarrierLoc();
					DeviceFacade 正执行设备 = analyzer.findDeviceByID(x);
					if (正执行设备 instanceof Ddj) {
						foundInstruction = null;
					} else if (出库转入库) {
						debug("待机时，自己任务队列中未找到匹配当前任务号任务号（" + 任务号
								+ "）的指令，但在总任务列表中找到此对应的的指令 " + foundInstruction);
						foundInstruction = null;
					} else {
						debug("待机时，从任务列表中读入同一任务号（" + 任务号 + "）的指令作为当前指令 " + foundInstruction);
						debug("设备的承接设备：" + (previous != null));
						if (previous != null) {
							DeviceFacade[] ps = previous;
							for (int i = 0; i < ps.length; i++) {
								DeviceFacade df = ps[i];
								debug("设备上报待机当前任务号：" + 任务号);
								debug("设备上报待机时承接设备任务号：：" + df.jobNo);
								if (df.jobNo == 任务号 && 任务号 > 0) {
									debug("任务已经传到承接设备，此时任务已经传到 " + foundInstruction.getCarrierLoc());
									return;
								}
							}
						} else if (nextDevices != null) {
							DeviceFacade[] ns = nextDevices;
							for (int i = 0; i < ns.length; i++) {
								DeviceFacade df = ns[i];
								debug("设备上报待机当前任务号：" + 任务号);
								debug("设备上报待机时承接设备任务号：：" + df.jobNo);
								if (df.jobNo == 任务号 && 任务号 > 0) {
									debug("任务已经传到承接设备，此时任务已经传到 " + foundInstruction.getCarrierLoc());
									return;
								}
							}
						} else if (analyzer.getSsjFrom(foundInstruction) == this) {
							if (!正执行设备.isEmpty() || 正执行设备.jobType == 51 && 正执行设备.jobNo == jobNo) {
								debug("待机时试图要从任务列表中找入库口任务，此时任务已经传到 " + foundInstruction.getCarrierLoc());
								return;
							}
						} else if (analyzer.getSsjTo(foundInstruction) == this) {
							// When the instruction is meant to end here, the binding on the device
							// that holds it is released.
							DeviceFacade df = analyzer.findDeviceByID(x);
							if (df instanceof TransDevice && ((TransDevice) df).boundFor == foundInstruction) {
								((TransDevice) df).boundFor = null;
								if (debug > 3) {
									debug(" 清除 " + df + " 上的绑定指令 " + foundInstruction);
								}
							}
						}
					}
				}
			}
			// Adopting a found instruction: a current one with the same pallet means the found one
			// is a duplicate and is voided. A current one with no pallet, or one that differs from
			// the scanned number, goes back to the queue front.
			if (foundInstruction != null) {
				synchronized (this) {
					recordLocation(foundInstruction);
					if (curr != null) {
						String 当前指令的托盘号 = curr.getCarrier();
						if (当前指令的托盘号 != null) {
							if (当前指令的托盘号.equals(foundInstruction.getCarrier())) {
								instLsnr.error(foundInstruction);
								return;
							}
							if (!当前指令的托盘号.equals(palletNo)) {
								instQueue.insertBeforeFirst(curr);
								curr = null;
							}
						} else {
							instQueue.insertBeforeFirst(curr);
							curr = null;
						}
					}
					if (curr == null) {
						执行的指令 = foundInstruction;
						currInst = foundInstruction;
						if (screenID != null) {
							Screen.writeMessage(screenID, getInstructionInfo(执行的指令, true));
						}
					}
				}
			}
		}
		if (执行的指令 == null) {
			if (debug > 1 && 任务号 > 0 && linkedDevices == null
					&& (lastPassedInstruction == null || lastPassedInstruction.getJobNo() != 任务号)) {
				debug("转入待机时，没有匹配本设备任务号 " + 任务号 + " 的作业指令");
			}
			// With no instruction, a valid binding for this job number is dropped; the current
			// instruction, if any, is then used.
			if (!isCanceled(boundFor) && boundFor.getJobNo() == 任务号) {
				boundFor = null;
			}
			if (curr == null) {
				return;
			}
			执行的指令 = curr;
		}
		// A pallet that arrived at its end conveyor finishes the instruction when it is outbound
		// or targets preAddr, and it is remembered as lastFinishedInstruction.
		if (上面有货 && analyzer.getSsjTo(执行的指令) == this
				&& (analyzer.isOutward(执行的指令) || preAddr != null && preAddr.equals(执行的指令.getTo()))) {
			lastFinishedInstruction = 执行的指令;
			instLsnr.finish(执行的指令);
			if (debug > 2) {
				debug("转入待机且检测有货后，直接完成指令 " + 执行的指令);
			}
			if (isCanceled(执行的指令)) {
				fetchNext(执行的指令);
			}
			return;
		}
		if (任务号 == 0) {
			return;
		}
		DeviceFacade[] rcv = previous;
		// Inlet devices skip the previous devices; otherwise the hand-off follows the same order
		// as in 有货到无货传指令.
		if (rcv != null && !入库口设备) {
			for (int i = 0; i < rcv.length; i++) {
				DeviceFacade df = rcv[i];
				if (df.jobNo == 任务号) {
					if (df.lastPassedInstruction != 执行的指令) {
						if (debug > 1) {
							debug("待机时，将" + 执行的指令.getNo() + "递交给" + df);
						}
						try {
							if (出库转入库 && analyzer.isOutward(lastFinishedInstruction) && analyzer.isInward(执行的指令)) {
								lastFinishedInstruction = null;
							}
							lastPassedInstruction = 执行的指令;
							df.接收任务(执行的指令);
							fetchNext(执行的指令);
						} catch (Exception ex) {
							error(ex, "传递指令 " + 执行的指令 + " 给 " + df);
						}
						return;
					} else {
						debug("转入待机时，试图重新传回指令 " + 执行的指令 + " 给" + df);
					}
				}
			}
		}
		rcv = nextDevices;
		if (rcv != null) {
			for (int i = 0; i < rcv.length; i++) {
				DeviceFacade df = rcv[i];
				if (df.jobNo == 任务号) {
					if (df.lastPassedInstruction != 执行的指令) {
						if (debug > 1) {
							debug("待机时，将" + 执行的指令 + "递交给" + df);
						}
						try {
							if (出库转入库 && analyzer.isOutward(lastFinishedInstruction) && analyzer.isInward(执行的指令)) {
								lastFinishedInstruction = null;
							}
							lastPassedInstruction = 执行的指令;
							df.接收任务(执行的指令);
							fetchNext(执行的指令);
						} catch (Exception ex) {
							error(ex, "传递指令 " + 执行的指令 + " 给 " + df);
						}
						return;
					} else {
						debug("转入待机时，试图重新传回指令 " + 执行的指令 + " 给" + df);
					}
				}
			}
		}
		if (debug > 1) {
			debug("转入待机时，没有匹配本设备任务号 " + 任务号 + " 的前后设备");
		}
	}

	/**
	 * 供子类覆盖
	 */
	protected void notifyToIdle() {
	}

	/**
	 * Says whether an outbound pallet may be delivered here. The device must be ready (state 50 or
	 * above, empty or moving in reverse, online, no error or warning, not at the low position);
	 * then bindings, supply checks and the final device are consulted.
	 */
	@Override
	public boolean 检测是否可以承接出库托盘(final boolean hasStoreJob, final Instruction x) {
		final Elevator d = device;
		boolean ok = jobType >= 50 && (d.isAvailable()== false || Boolean.FALSE.equals(d.getHorizonalDirection())) && d.isOnline()
				&& d.getErrorMsg() == null && d.getWarningMsg() == null && !Boolean.FALSE.equals(d.getLocation());
		if (ok) {
			// A live binding to a different instruction ending here, or to an empty-pallet supply
			// job, blocks x.
			if (!isCanceled(boundFor) && (x == null || boundFor.getNo() != x.getNo())) {
				if (analyzer.getSsjTo(boundFor) == this || (空盘自动补给 && boundFor.emptySalvers > 0)) {
					ok = false;
				}
			}
			if (ok && 空盘自动补给 && 自动补盘闲置检查设备 != null) {
				for (DeviceFacade 设备 : 自动补盘闲置检查设备) {
					if (!设备.检测是否闲置(null)) {
						ok = false;
						break;
					}
				}
			}
			// Only early steps (below 2) with non-negative priority check their final goto device.
			if (ok && x != null && x.step < 2 && x.priority >= 0) {
				String gotoDeviceID = x.getGotoDevice();
				if (gotoDeviceID != null) {
					ok = 检测出库托盘最终抵达设备是否允许出库(gotoDeviceID, x.getCarrier());
				}
			}
			// On refusal, a binding to x itself is released so x does not hold this device.
			if (!ok) {
				if (!isCanceled(boundFor) && x != null && boundFor.getNo() == x.getNo()) {
					boundFor = null;
				}
			}
		}
		return ok;
	}

	private boolean 检测出库托盘最终抵达设备是否允许出库(String gotoDeviceID, String 托盘号) {
		boolean ok = true;
		try {
			TransDevice gotoDevice = (TransDevice) analyzer.findDeviceByID(gotoDeviceID);
			// A final device without free capacity refuses, and so does one bound to an outbound
			// pallet with a different pallet number.
			if (gotoDevice.可入托盘数 <= 0) {
				ok = false;
			} else {
				Instruction bound = gotoDevice.boundFor;
				if (!isCanceled(bound) && analyzer.isOutward(bound)) {
					if (debug > 3) {
						debug("检测是否运行承接出库托盘方法#" + gotoDeviceID + ".boundFor=" + bound);
					}
					ok = bound.getCarrier() == null || bound.getCarrier().equals(托盘号);
				}
				// 设定了分配规则时，按规则中出现的次数限制分配给该设备的入库任务数
				if (ok&&入库任务列表!=null){
					// The quota is the number of times the device id occurs in 入库任务分配规则. With
					// rules {A, B, A}, A gets 2; two live entries for A refuse a third. An id not
					// in the rules gets 0, which ++cnt never equals, so it is not limited.
					int max=0;
					for (String rule : 入库任务分配规则) {
						if (rule.equals(gotoDeviceID)) {
							max++;
						}
					}
					int cnt=0;
					Iterator<Instruction> all = 入库任务列表.descendingIterator();
					while(all.hasNext()){
						Instruction inst = all.next();
						// Entries whose status is null are removed while counting, which keeps the
						// list from growing with finished work.
						if (inst.getStatus()==null){
							all.remove();
							continue;
						}
						String id = inst.getGotoDevice();
						if(id.equals(gotoDeviceID)) {
							if(++cnt==max){
								ok = false;
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception is logged and the value of ok reached so far is returned, so a missing
			// final device does not block delivery.
			error(e, "检测出库托盘最终抵达设备是否允许出库");
		}
		return ok;
	}

	@Override
	public boolean 检测是否允许取走托盘(Instruction target) {
		Elevator d = device;
		// A pallet may be taken in standby when online, 请求入库 is not FALSE, a pallet is present
		// with no error, the lift is at the high position and not moving vertically.
		if (jobType == 50 && d.isOnline() && !Boolean.FALSE.equals(请求入库) && d.isAvailable()
				&& d.getErrorMsg() == null && Boolean.TRUE.equals(d.getLocation()) && d.getVerticalDirection() == null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean 检测是否闲置(final Instruction forTarget) {
		Elevator d = device;
		// Idle means standby, online, 允许放货 not FALSE, no pallet, no error or warning, no vertical
		// movement, and no current instruction.
		boolean ok = jobType == 50 && d.isOnline() && !Boolean.FALSE.equals(允许放货) && !d.isAvailable() && d.getErrorMsg() == null
				&& d.getWarningMsg() == null && d.getVerticalDirection() == null;
		if (ok) {
			Instruction curr = getCurrentInst();
			if (curr != null) {
				if (debug > 8) {
					debug("#检测是否闲置.curr=" + curr);
				}
				ok = false;
			}
		}
		return ok;
	}

	@Override
	public boolean isRunning() {
		if (super.isRunning()) {
			return true;
		}
		Elevator d = device;
		// Horizontal movement counts as running only away from the high position; any vertical
		// movement counts.
		if ((d.getHorizonalDirection() != null && d.getLocation() != Boolean.TRUE) || d.getVerticalDirection() != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		return !device.isAvailable();
	}

	@Override
	public boolean is入库口设备() {
		return 入库口设备;
	}

	@Override
	public boolean isOnline() {
		return device.isOnline();
	}

	/**
	 * Builds the HTML status table shown to operators from the current fields. It reads the state
	 * without locking, so values may come from different moments.
	 */
	@Override
	public String 获取详细状态信息() {
		final Elevator d = device;
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		if (preAddr != null) {
			sb.append('（').append(preAddr).append('）');
		}
		sb.append("<tr><th>监视项<th>当前值");
		sb.append("<tr><td>垂直位置<td>");
		Boolean verticalLocation = d.getLocation();
		if (Boolean.TRUE == verticalLocation) {
			sb.append("高位停准");
		} else if (verticalLocation != null) {
			sb.append("低位停准");
		} else {
			sb.append("未停准");
		}
		if (d.isAvailable()) {
			final int signalStatus = newSignalStatus;
			if (signalStatus != 0) {
				sb.append("<tr><td>探货信号<td>");
				// Bit 0x01 is the front and 0x08 the rear detection; both together show as
				// detected at both ends.
				if ((signalStatus & 0x01) != 0 && (signalStatus & 0x08) != 0) {
					sb.append("前后端检测有货");
				} else if ((signalStatus & 0x01) != 0) {
					sb.append("前端检测有货");
				} else {
					sb.append("后端检测有货");
				}
			}
		}
		if (jobType >= 48) {
			sb.append("<tr><td>上报的任务号<td>");
			if (isOnline()) {
				sb.append("<font color=green>");
			}
			sb.append(jobNo);
			if (jobNo != lastJobNo && lastJobNo >= 0) {
				sb.append("(上次为").append(lastJobNo).append(")");
			}
			String jobInfo;
			// 48 and 50 show as standby, 49 and 51 as executing, 52 as inbound confirmation.
			switch (jobType) {
				case 48:
				case 50:
					jobInfo = "待机";
					break;
				case 49:
				case 51:
					jobInfo = "执行任务";
					break;
				case 52:
					jobInfo = "入库确认";
					break;
				default:
					jobInfo = "未知";
			}
			sb.append("<tr><td>作业状态<td>").append(jobInfo);
		}
		Instruction curr = getCurrentInst();
		if (curr != null) {
			sb.append("<tr><td>当前作业指令<td>");
			if (curr.getProducer() != null) {
				sb.append(curr.getProducer()).append('.');
			}
			sb.append(curr.getJobNo());
			sb.append(' ').append(curr.getType());
			String zltph;
			if ((zltph = curr.getCarrier()) != null && zltph.length() > 0) {
				sb.append("<BR>托盘 ");
				sb.append(zltph);
			}
			DeviceFacade 来自 = analyzer.getSsjFrom(curr);
			if (来自 != this) {
				sb.append("<tr><td>货物来自<td>").append(来自);
			}
			DeviceFacade 送往 = analyzer.getSsjTo(curr);
			if (送往 != null && 送往 != this) {
				sb.append("<tr><td>货物送往<td>").append(送往);
			} else if (curr.getTo() != null) {
				sb.append("<tr><td>入库库位<td>").append(curr.getTo());
			}
			Queue q = instQueue;
			if (q != null && q.size() > 0) {
				sb.append("<tr><td>队列中指令<td>");
				@SuppressWarnings("unchecked")
				Enumeration<Instruction> insts = q.elements();
				// Lists up to 6 non-canceled job numbers, then "...共" with the queue size. The
				// count check comes before appending, so the seventh entry triggers the cut.
				final int max = 5;
				int cnt = 0;
				while (insts.hasMoreElements()) {
					Instruction inst = insts.nextElement();
					if (!isCanceled(inst)) {
						if (cnt > 0) {
							sb.append(',');
						}
						if (cnt > max) {
							sb.append("...共 ").append(q.size());
							break;
						}
						sb.append(inst.getJobNo());
						++cnt;
					}
				}
			}
		}
		String tph = palletNo;
		// With a pallet but no scan, the number comes from the job-number mapping, except at a
		// registration point, which shows "未知".
		if (tph == null && d.isAvailable()) {
			tph = "未知";
			if (!托盘注册点) {
				tph = analyzer.get托盘号(jobNo);
			}
		}
		if (tph != null && tph.length() > 0) {
			sb.append("<tr><td>托盘号<td>").append(tph);
			// The identity test marks numbers that came directly from the scanner and shows a
			// conflicting job-number mapping in red.
			if (安装有托盘扫码器 && tph == palletNo) {
				sb.append("(来自扫码器)");
				if (!托盘注册点) {
					String 任务号对应托盘 = analyzer.get托盘号(jobNo);
					if (任务号对应托盘 != null && !任务号对应托盘.equals(tph)) {
						sb.append("<br><font color=red>").append(任务号对应托盘).append("(根据任务号跟踪)</font>");
					}
				}
			}
		}
		if ((tph = lastPalletNo) != null && tph.length() > 0) {
			sb.append("<tr><td>上次托盘号<td>").append(tph);
		}
		if (d.isAvailable() && palletType != null) {
			sb.append("<tr><td>托盘方向<td>").append(palletType.intValue() == 1 ? "反向" : "正向");
		}
		if (weightRaw != null && debug > 3) {
			sb.append("<tr><td>称重信息<td>").append(weightRaw);
		}
		if (netWeight != null) {
			sb.append("<tr><td>称重值<td>").append(netWeight);
		}
		if (height >= 48) {
			sb.append("<tr><td>货物高度<td>").append(height == 50 ? "高" : "矮");
		}
		if (最近下发给PLC的电报 != null) {
			sb.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
		}
		if (最近发送电报时间 > 0) {
			sb.append("<tr><td>最近发送电报时间<td>").append(formatTime(最近发送电报时间));
		}
		if (托盘来自设备 != null) {
			sb.append("<tr><td>托盘来自<td>").append(托盘来自设备);
		}
		if (super.请求入库 != null) {
			sb.append("<tr><td>入库确认<td>");
			if (super.请求入库) {
				sb.append("是");
			} else {
				if (需要按入库确认才能入库 && d.isAvailable()) {
					sb.append("<font color=red>否");
				} else {
					sb.append("否");
				}
			}
		}
		if (super.允许放货 != null) {
			sb.append("<tr><td>允许放货<td>");
			if (super.允许放货) {
				sb.append("是");
			} else {
				if (!d.isAvailable()) {
					sb.append("<font color=red>否");
				} else {
					sb.append("否");
				}
			}
		}
		if ((curr = super.lastFinishedInstruction) != null) {
			sb.append("<tr><td>最近完成指令<td>");
			sb.append(curr.getJobNo()).append("(指令号：").append(curr.getNo()).append(')');
			if (curr.emptySalvers > 0) {
				sb.append(" 空盘数 ").append(curr.emptySalvers);
			}
			sb.append(curr.getType());
			if ((tph = curr.getCarrier()) != null && tph.length() > 0) {
				sb.append(" 托盘 ").append(curr.getCarrier());
			}
		}
		if ((curr = super.lastPassedInstruction) != null) {
			sb.append("<tr><td>最近传递指令<td>");
			sb.append(curr.getJobNo()).append("(指令号：").append(curr.getNo()).append(')');
			if (curr.emptySalvers > 0) {
				sb.append(" 空盘数 ").append(curr.emptySalvers);
			}
			sb.append(curr.getType());
			if ((tph = curr.getCarrier()) != null && tph.length() > 0) {
				sb.append(" 托盘 ").append(tph);
			}
		}
		if (!isCanceled(curr = 堆垛机绑定出库口任务)) {
			sb.append("<tr><td colspan=2>绑定了堆垛机出库任务");
			if (curr.getProducer() != null) {
				sb.append(curr.getProducer()).append('.');
			}
			sb.append(curr.getJobNo());
			sb.append("(指令号").append(curr.getNo());
			if ((tph = curr.getCarrier()) != null && tph.length() > 0) {
				if (curr.emptySalvers > 0) {
					sb.append(" 空盘 ");
				} else {
					sb.append(" 托盘 ");
				}
				sb.append(tph);
			}
			sb.append(')');
		}
		if (!isCanceled(curr = boundFor)) {
			sb.append("<tr><td colspan=2><font color=red>绑定了");
			if (curr.emptySalvers > 0) {
				sb.append("空盘");
			}
			sb.append(curr.getType());
			sb.append("任务");
			sb.append(curr.getJobNo());
			if (curr.getCarrier() != null) {
				sb.append(" 托盘号：").append(curr.getCarrier());
			}
			sb.append(')');
		}
		if (待入托盘数 != 0) {
			sb.append("<tr><td>待入托盘数<td>").append(待入托盘数);
		}
		// Integer.MAX_VALUE is treated as no capacity limit and is not shown.
		if (可入托盘数 != Integer.MAX_VALUE) {
			sb.append("<tr><td>可入托盘数<td>").append(可入托盘数);
		}
		if (isRunning()) {
			String msg = 获取堆垛机货叉动作信息();
			if (msg != null && msg.length() > 0) {
				sb.append("<tr><td colspan=2><font color=red>").append(msg);
			}
		}
		if (未自动执行原因 != null) {
			sb.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因);
		}
		if (未自动生成任务原因 != null) {
			sb.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);
		}
		return sb.toString();
	}

	void setWeight(String 称重值) {
		if (debug > 4) {
			debug("收到称重值：" + 称重值);
		}
		try {
			// Decimals are truncated: "12.7" gives 12. Text that does not parse leaves the
			// previous weight in place.
			netWeight = 称重值.indexOf('.') < 0 ? Integer.parseInt(称重值) : (int) Double.parseDouble(称重值);
		} catch (NumberFormatException e) {
			// 忽略无法解析的称重值
		}
	}

	@Override
	public void reset(Object argument) {
		Elevator d = device;
		// "rkzt" and "ckzt" toggle their pause warning; any other warning already present is
		// thrown instead of being replaced.
		if ("rkzt".equals(argument)) {
			// 切换入库暂停
			String msg = d.getWarningMsg();
			if (msg == null) {
				d.setWarningMsg("入库暂停");
			} else if ("入库暂停".equals(msg)) {
				d.setWarningMsg(null);
			} else {
				throw new RuntimeException(msg);
			}
		} else if ("ckzt".equals(argument)) {
			// 切换出库暂停
			String msg = d.getWarningMsg();
			if (msg == null) {
				d.setWarningMsg("出库暂停");
			} else if ("出库暂停".equals(msg)) {
				d.setWarningMsg(null);
			} else {
				throw new RuntimeException(msg);
			}
		} else if (托盘注册点) {
			// A registration point needs a pallet; a registration failure for a scanned pallet is
			// thrown.
			if (isEmpty()) {
				throw new IllegalStateException("上面未检测到托盘");
			}
			final String 条码阅读器扫描到的托盘号 = palletNo;
			if (条码阅读器扫描到的托盘号 != null) {
				String msg = 托盘注册点处理(条码阅读器扫描到的托盘号, false);
				if (msg != null) {
					throw new RuntimeException(msg);
				}
			} else {
				托盘注册点处理(null, false);
			}
		} else if (jobType != 50) {
			throw new IllegalStateException("设备未待机");
		} else if (isEmpty()) {
			// An empty device can only request empty pallets, and only when nothing is current, it
			// is at the high position and it is the parent's arrival device. Otherwise the call
			// does nothing.
			if (getCurrentInst() != null) {
				throw new IllegalStateException("等上面指令执行完成后操作");
			} else if (!Boolean.TRUE.equals(device.getLocation())) {
				throw new IllegalStateException("不在高位停准状态");
			} else if (getParent().空盘抵达设备 == this) {
				String msg = getParent().请求出空盘(this, argument, 自动出空盘个数);
				if (msg != null) {
					throw new IllegalStateException(msg);
				}
			}
		} else if ("rkp".equals(argument)) {
			if (getCurrentInst() != null) {
				throw new IllegalStateException("等上面指令执行完成后操作");
			}
			SsXt parent = getParent();
			parent.请求入空盘(this, 1);
		} else {
			SsXt parent = getParent();
			byte command;
			// The command byte comes from a Number, or a String decoded by Integer.decode ("0x31"
			// gives 49). Anything else, or a decode failure, gives 50.
			if (argument instanceof Number) {
				command = ((Number) argument).byteValue();
			} else {
				try {
					if (argument instanceof String) {
						command = Integer.decode((String) argument).byteValue();
					} else {
						command = 50;
					}
				} catch (Exception e) {
					command = 50;
				}
			}
			int jobNo = 0;
			Instruction curr = getCurrentInst();
			// The job number must differ from the reported one so the PLC sees a new job; the
			// current instruction gets a fresh number when they match.
			if (curr != null) {
				jobNo = curr.getJobNo();
				if (jobNo == this.jobNo) {
					jobNo = instLsnr.generateNextJobNo();
					curr.setJobNo(jobNo);
				}
			} else {
				jobNo = instLsnr.generateNextJobNo();
			}
			// Commands go to the next TransDevice's address when there is one, otherwise to this
			// device's own address.
			int 目标站 = address;
			if (getNext() instanceof TransDevice){
				目标站 = ((TransDevice) getNext()).address;
			}
			最近下发给PLC的电报 = parent.sendSingleByteCommand(this, 目标站, command, jobNo);
			最近发送电报时间 = System.currentTimeMillis();
			if (debug > 4) {
				debug("调用了reset操作。command＝" + (char) command + "目标站=" + 目标站 + ",jobNo=" + jobNo);
			}
			// The pallet on board is mapped to the job number just sent, so it can be found when
			// the number is reported.
			if (!isEmpty() && palletNo != null) {
				analyzer.put任务号和托盘号(jobNo, palletNo);
				if (debug > 1) {
					debug("调用reset后，记录任务号：" + jobNo + " 对应的托盘号 " + palletNo);
				}
			}
		}
	}

	@Override
	public void 通知扫到条码(final String 托盘号, final Boolean 手动) {
		super.通知扫到条码(托盘号, 手动);
		// Job number -1 makes a scan mark the device as holding a pallet at the high position.
		if (jobNo == -1) {
			device.setAvailable(true);
			device.setVerticalLocation(Boolean.TRUE);
		}
		if (托盘号 != null) {
			if (device.getWarningMsg() == " 未扫描到托盘号") {
				device.setWarningMsg(null);
			}
			Ddj x;
			// An automatic scan can tell an idle, empty Ddj next to this device to prepare a store
			// job at preAddr before any instruction exists.
			if (Boolean.FALSE.equals(手动) && 扫码后发取货准备 && preAddr != null && getNext() instanceof Ddj
					&& (x = (Ddj) getNext()).检测是否闲置(null) && x.isEmpty()) {
				Instruction inst = new Instruction();
				inst.setType("入库");
				inst.setFrom(preAddr);
				inst.setTo(preAddr);
				x.putReadyToExecuteStoreJob(inst);
				if (debug > 1) {
					debug("自动扫托盘条码后，通知" + x + "做好取货准备");
				}
			}
			// At a registration point, an existing instruction for the scanned pallet is accepted
			// if it targets preAddr and voided otherwise.
			if (托盘注册点) {
				Instruction inst = analyzer.findInstructionByPalletNo(托盘号);
				if (inst != null) {
					if (preAddr != null && preAddr.equals(inst.getTo())) {
						debug("扫描到托盘条码时，自动接收到此设备的指令" + inst);
						接收任务(inst);
					} else {
						debug("扫描到托盘条码时，自动作废到此设备的指令" + inst);
						inst.setStatus(null);
						instLsnr.error(inst);
					}
				}
			}
			if (jobNo > 0) {
				// A registration point maps the pallet to the job number only for automatic scans
				// with a pallet present; other devices map it for any scan.
				if (!托盘注册点 || (Boolean.FALSE.equals(手动) && !isEmpty())) {
					analyzer.put任务号和托盘号(jobNo, 托盘号);
					if (debug > 1 && 手动 != null) {
						debug((Boolean.FALSE.equals(手动) ? "自动扫描到" : "手动设置") + "托盘号时，记录任务号 " + jobNo + " 对应的托盘号 "
								+ 托盘号);
					}
				}
			}
		}
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		super.保存状态到文件(os);
		// The version number written here selects what 从文件中恢复状态 reads back, so the write order
		// must match it.
		os.writeInt(2); // version
		os.writeInt(height);
		// The pause flags are saved by comparing the warning against the literals by reference, so
		// only the exact pause strings set by this class count.
		os.writeBoolean(device.getWarningMsg() == "入库暂停");
		os.writeBoolean(device.getWarningMsg() == "出库暂停");
		os.writeObject(入库任务列表);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(is);
		int version = is.readInt();
		// Version 0 restores nothing extra, version 1 adds height and the pause flags, and version
		// 2 adds 入库任务列表. If both flags were saved, "出库暂停" wins because it is set last.
		if (version > 0) {
			height = is.readInt();
			if (is.readBoolean()) {
				device.setWarningMsg("入库暂停");
			}
			if (is.readBoolean()) {
				device.setWarningMsg("出库暂停");
			}
			if (version > 1) {
				入库任务列表 = (LinkedList<Instruction>) is.readObject();
			}
		}
	}

}
