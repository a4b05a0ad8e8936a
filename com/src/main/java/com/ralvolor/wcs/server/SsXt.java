/*
 * Groups sub-devices in a TreeMap keyed by device ID and acts as their communication hub. OPC data
 * changes are routed to each item's owner device, and port telegrams are checked for framing and
 * then passed to msgDispather. Commands go out by one of two paths: when itemGroup is set they are
 * written to OPC items, otherwise a clone of the commandBytes template is filled and sent through
 * the port. checkState is called repeatedly; it polls a remote status source and tracks the
 * heartbeat time to switch linked between true and false. Empty-pallet inbound and outbound
 * instructions are requested from a remote servlet and queued in the JkManager, and the related
 * counters are saved and restored in a fixed order.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.InvalidMessageException;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.Item;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Device;
import com.solrinix.stock.Elevator;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Subsystem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * 子系统
 *
 * @param <T> 子设备类型
 */
public class SsXt<T extends TransDevice> extends TransDevice<Subsystem>
		implements MessageHandler,MessageResender {

	/**
	 * 子设备分组时，每行的设备个数。默认为4
	 */
	int subDevicesPerLine = 4;
	// 该子系统包含的所有子设备
	protected final Map<String, T> subDevices = new TreeMap<String, T>();
    // 子系统驱动（PortComm模式）
	protected PortComm port;

	/**
	 * PortComm模式下的电报模板
	 */
	private byte[] commandBytes;
	// 电报分发
    MessageDispatcher msgDispather;
    /**
     * 该子系统的通讯是否正常
     */
    private Boolean linked;

	/**
	 * 有任务无托盘时是否需提示
	 */
	boolean 有任务无托盘需提示 = false;

	/**
	 * 远程状态查询的地址、端口和类型
	 */
	String ip = null;
	/**
	 * Used together with ip and remotetype; polling runs only when both ip and remotetype are
	 * non-null.
	 */
	int port_remote;// 端口
	String remotetype = null;

	/**
	 * checkState replaces the whole array on each remote read; volatile makes the new reference
	 * visible to readers on other threads.
	 */
	volatile int[] status;

	/**
	 * Registering as the port's message handler makes handleMessage receive this port's telegrams;
	 * a null port leaves only the OPC path usable.
	 */
	public SsXt(String id, PortComm port, byte[] commandBytes) {
		super(new Subsystem(id));
		this.port = port;
		this.commandBytes = commandBytes;
		if(port!=null)
			port.addMessageHandler(this);
	}

	/**
	 * Leaves port and commandBytes null, so this subsystem depends on itemGroup for sending;
	 * sendSingleByteCommand without an item group then just returns null.
	 */
	public SsXt(String id) {
		super(new Subsystem(id));
	}

	/**
	 * 复位所有子设备
	 */
	public void reset(Object argument) {
		// Any failure is wrapped in IllegalStateException carrying only the message text, and
		// sub-devices after the failing one are not reset.
		try {
			Iterator i = subDevices.values().iterator();
			while (i.hasNext())
				((DeviceFacade) i.next()).reset(null);
		} catch (Exception ex) {
			throw new IllegalStateException(ex.toString());
		}
	}

	/**
	 * Millisecond timestamps; 0 means no heartbeat received yet or no remote request made yet.
	 */
	private long 最近接收心跳时间, 最近请求Remote的时间;

	/**
	 * 每隔一段时间，检查子系统的通讯状态
	 */
	@Override
	public void checkState() {

		//定时请求Remote
		if(ip!=null){
			long now = System.currentTimeMillis();
			// Throttles remote reads to at most one per 5000 ms; the first call reads at once
			// because the timestamp starts at 0, and the timestamp is taken after the read, so a
			// slow read lengthens the gap.
			if (remotetype!=null && now-最近请求Remote的时间 > 5000){
				status =TCPRemote.TCPRemoteConnectRead(ip, port_remote, remotetype);
				最近请求Remote的时间 =System.currentTimeMillis();
			}
		}

		//该子系统设备通讯状态切换时
		if (最近接收心跳时间 <= 0)
			return; // 尚未收到过心跳
		// Example: last heartbeat at 1000 ms and now at 11000 ms gives 10000, which counts as a
		// lost link.
		if (System.currentTimeMillis() - 最近接收心跳时间 >= 10000) {
			// 超过10秒，没有收到心跳，视为通讯断开
			if (linked == null || linked == true) {
				// Runs only on the change from null or true to lost, so repeated polls do not emit
				// the error again.
				final String msg = "通讯断开";
				if (debug > 1)
					debug(msg);
				dso.emitError(getID(), msg);
				linked = false;

                for (T x : this.subDevices.values()) {
                    Device d = x.device;
                    // Existing warnings are kept; only sub-devices without a warning get the
                    // disconnect text.
                    if( d.getWarningMsg() == null )
                        d.setWarningMsg(msg);
                }
            }
		}else if(this.linked == Boolean.FALSE){
		    // Recovery runs only when linked is exactly FALSE, meaning a disconnect was recorded
		    // before.
		    device.setWarningMsg(null);
			linked = true;

            for (T x : this.subDevices.values()) {
                Device d = x.device;
                // The reference comparison matches the same string literal set during the
                // disconnect above, so only those warnings are cleared.
                if( d.getWarningMsg() == "通讯断开" ) {
                    d.setWarningMsg(null);
                }
            }
        }
	}

	/**
	 * OPC数据变化时，把数据转交给各item所属的设备处理
	 */
	@Override
	public void dataChanged(CallbackEvent e) {
		// Items and old values are read from the group's cache and matched by index; the event
		// gives how many entries are valid.
		ItemGroup target = (ItemGroup) e.getSource();
		Item[] items = target.getCachedActiveItems();
		Variant[] oldValues = target.getCachedOldValues();
		int n = e.getCntItems();
		for (int i = 0; i < n; i++) {
			Item item = items[i];
			if (item == null)
				continue;
			try {
				// An item without an owner is bound to the first sub-device in ID order, and the
				// binding stays on the item. With no sub-devices, next() throws; the catch below
				// logs that error.
				DeviceFacade df = (DeviceFacade) item.getOwner();
				if (df == null)
					item.setOwner(df = subDevices.values().iterator().next());
				df.adviseData(item.getID(), item.getAlias(), oldValues[i],
						item.getValue());
			} catch (Exception ex) {
				// A failure for one item is logged and the loop goes on with the remaining items.
				error(ex, item.getOwner() + ".adviseData "
						+ item.getAlias() + ":" + ex.toString());
			}
		}
	}

	/**
	 * 处理子系统通用数据：工作模式转发给子设备及关联设备，心跳记录接收时间
	 */
	@Override
	protected void adviseData(String itemID, String aliasOfItem,
			Variant oldValue, Variant newValue) {
		// Mode 0 means online. The flag is pushed only to Elevator and Chain sub-devices, then the
		// raw values go to every linked device.
		if (aliasOfItem == "mode") { // 工作模式为0时联机
			boolean online = (newValue.iValue == 0);
			for (DeviceFacade x : this.subDevices.values()) {
				Device d = x.getDevice();
				if (d instanceof Elevator)
					((Elevator) d).setOnline(online);
				else if (d instanceof Chain)
					((Chain) d).setOnline(online);
			}
			if (this.linkedDevices != null) {
				for (DeviceFacade trans : this.linkedDevices) {
					trans.adviseData(aliasOfItem, oldValue, newValue);
				}
			}
		} else if ("Heartbeat" == aliasOfItem) {
			// checkState compares this time against the 10-second limit.
			最近接收心跳时间 = System.currentTimeMillis();
			// heartbeat:心跳
		}
	}

	public void handleMessage(PortComm source, byte[] msg, final int start,
			final int length) {
		// Level 12 logs each received telegram in full.
		if (debug == 12)
			debug("收到电报："
					+ toString(msg, start, length));

		if (msg != null) {
			// The link is marked up before the framing check, so even a badly framed telegram
			// proves the link is alive.
			if (linked != Boolean.TRUE)
				linked = true;
			// A framing error throws InvalidMessageException out of this method, so the dispatch
			// below is skipped.
			checkMessage(msg, start, length);
		} else {
			// A null message reports a disconnect; repeats are ignored once linked is already
			// false.
			if (linked != null && linked == false)
				return;

			final String msg1 = "通讯断开";
			if (debug > 1)
				debug(msg1);
			dso.emitError(getID(), msg1);
			linked = false;

			// Only the first sub-device in ID order gets the error message.
			Iterator<T> e = subDevices.values().iterator();
			if (e.hasNext())
				e.next().device.setErrorMsg(msg1);
		}

		// The dispatch range skips the first two bytes and ends one byte before the end: a 10-byte
		// telegram at offset 0 gives 2 and 9.
		msgDispather.dispatch(msg,start+2,start+length-1);
	}

	/**
	 * 检查电报是否以'('开头、以')'结尾
	 *
	 * @throws InvalidMessageException
	 *             电报格式不正确
	 */
	private void checkMessage(byte[] msg, int begin, int length)
			throws InvalidMessageException {
		// Example: "(ab)(cd" of length 7 fails because the last byte is 'd'. The loop finds ')' at
		// index 3, and after the increment the exception carries 4, the length up to and including
		// the first ')'. If no ')' is found, it carries length.
		if (msg[begin] != '(' || msg[begin + length - 1] != ')') {
			if (debug > 5)
				debug("连接的串口上报的电报不正确");

			int i;
			for (i = 0; i < length; ++i) {
				if (')' == msg[i + begin]) {
					++i;// 跳到第一个包尾之后
					break;
				}
			}
			throw new InvalidMessageException(i);
		}
	}

	/**
	 * 下发单一任务
	 *
	 * @param deviceFacade
	 *            请求下发指令的设备
	 * @param address
	 *            目标站地址
	 * @param commandID
	 * @param jobNo
	 *            任务号，为0时自动生成，为负数时不下发任务号
	 * @return 下发的内容，失败时为null
	 */
	public byte[] sendSingleByteCommand(T deviceFacade, int address,
			byte commandID, int jobNo) {

		// The OPC path is taken when an item group is set; otherwise the port telegram path is
		// used.
		final ItemGroup ig = this.itemGroup;
		if (ig != null) {
			final String 任务变量 = "执行任务";
			int opcItem任务类型 = ig.indexOfItemByAlias(deviceFacade, 任务变量);
			if (opcItem任务类型 >= 0) {
				// Turns an ASCII digit into its value, e.g. '3' (51) becomes 3; any byte of 48 or
				// more is reduced by 48.
				if (commandID >= '0')
					commandID -= '0';

				// A negative jobNo skips looking up the job-number item, so only the task type is
				// written.
				int opcItem任务号 = (jobNo >= 0 ? ig.indexOfItemByAlias(deviceFacade,
						"任务号") : -1);
				if (opcItem任务号 < 0) {
					try {
						ig.syncWrite(opcItem任务类型, commandID);
						if (deviceFacade.debug > 1)
							debug(deviceFacade + "执行单一任务" + commandID + " 的请求");
						// Returns just the command byte as the record of what was sent.
						return new byte[] { commandID };
					} catch (Exception e) {
						error(e, deviceFacade + "下发单一任务" + commandID + " 报文失败");
					}
				} else {

					// Job number 0 is replaced by the next one from the instruction listener.
					if (jobNo == 0)
						jobNo = instLsnr.generateNextJobNo();

					int opcItem目标站 = ig.indexOfItemByAlias(deviceFacade, "目标站");
					try {
						if (opcItem目标站 < 0) {
							// Job number and task type go in one synchronous write; the result is
							// text such as "15,3" for job 15 and command 3.
							ig.syncWrite(new int[] { opcItem任务号, opcItem任务类型 }, 2,
									new int[] { jobNo, commandID });
							if (deviceFacade.debug > 1)
								debug(deviceFacade + "下发执行单一任务" + commandID
										+ " 的请求，任务号 " + jobNo);
							return new StringBuffer().append(jobNo).append(',')
									.append(commandID).toString().getBytes();
						} else {
							// Writes job number, target station and task type together; the result
							// looks like "15,7,3".
							ig.syncWrite(new int[] { opcItem任务号, opcItem目标站,
									opcItem任务类型 }, 3, new int[] { jobNo, address,
									commandID });
							if (deviceFacade.debug > 1)
								debug(deviceFacade + "下发执行单一任务" + commandID
										+ " 的请求，任务号 " + jobNo + "，目标站 " + address);
							return new StringBuffer().append(jobNo).append(',')
									.append(address).append(',').append(commandID)
									.toString().getBytes();
						}
					} catch (Exception e) {
						error(e, deviceFacade + "下发单一任务" + commandID
								+ " 报文失败，任务号 " + jobNo);
					}
				}
			} else
				debug("组" + ig.getName() + "未给设备 " + deviceFacade
						+ " 定义Opc Item：" + 任务变量);
			// Reached after a missing task item or a failed write.
			return null;
		} else {
			// Port mode needs the telegram template; without it nothing is sent.
			if(commandBytes==null){
				if (debug > 0)
					debug(deviceFacade + "尝试下发电报" + Integer.toHexString(commandID));

				return null;
			}
			// Works on a clone so the template stays unchanged. Layout: byte 2 is the command,
			// bytes 3 to 6 are the job number, byte 7 is the requesting device's address and byte
			// 8 is the target, so the template needs at least 9 bytes.
			byte[] mybuff = commandBytes.clone();

			int index = 2;
			write(mybuff, index++, commandID);
			writeJobNo(mybuff, index, jobNo);
			index += 4;
			write(mybuff, index++, deviceFacade.address);// 去向站/车
			write(mybuff, index, address);// 目的站/车
			try {
				sendCommandBytes(mybuff, 0);
				if (deviceFacade.debug > 4)
					debug(deviceFacade + "下发了执行单一任务"
							+ Integer.toHexString(commandID) + "（设备地址"
							+ Integer.toHexString(address) + "）的请求");
				return mybuff;
			} catch (Exception ex) {
				error(ex, deviceFacade + " 发送单一命令 " + commandID);
			}
			return null;
		}
	}

	/**
	 * 下发单一任务
	 *
	 * @param deviceFacade
	 *            请求下发指令的设备
	 * @param commandID
	 * @param jobNo
	 * @param singlejobtype OPCitem
	 * @return 下发的内容，失败时为null
	 */
	public byte[] sendSingleByteCommand(T deviceFacade, int commandID,
			int jobNo,String singlejobtype) {

		final ItemGroup ig = this.itemGroup;
		if (ig != null) {
			// The task item alias is supplied by the caller, and unlike the other overload no
			// ASCII digit conversion is done.
			int opcItem任务类型 = ig.indexOfItemByAlias(deviceFacade, singlejobtype);
			if (opcItem任务类型 < 0) {
				debug("组" + ig.getName() + "未给设备 " + deviceFacade
						+ " 定义Opc Item：" + singlejobtype);
				return null;
			}

			int opcItem任务号 = (jobNo >= 0 ? ig.indexOfItemByAlias(deviceFacade,
					"任务号") : -1);
			if (opcItem任务号 < 0) {
				try {
					ig.syncWrite(opcItem任务类型, commandID);
					if (deviceFacade.debug > 1)
						debug(deviceFacade + "执行单一任务" + commandID + " 的请求");
					// The job number is included even when negative, e.g. "-1,5".
					return (""+jobNo+","+commandID).getBytes();
				} catch (Exception e) {
					error(e, deviceFacade + "下发单一任务" + commandID + " 报文失败");
					return null;
				}
			} else {
				try {
					ig.syncWrite(new int[] { opcItem任务号, opcItem任务类型 }, 2,
							new int[] { jobNo, commandID });
					if (deviceFacade.debug > 1)
						debug(deviceFacade + "下发执行单一任务" + commandID + " 的请求，任务号 " + jobNo);
					return (""+jobNo+","+commandID).getBytes();
				} catch (Exception e) {
					error(e, deviceFacade + "下发单一任务" + commandID + " 报文失败，任务号 " + jobNo);
				}
			}
			return null;
		} else {
			// This overload sends nothing in port mode.
			return null;
		}

	}

	/**
	 * 执行一条指令
	 *
	 * @param deviceFacade
	 *            请求下发指令的设备
	 * @param inst
	 *            请求执行的指令，可为null
	 * @return 下发的内容，失败时为null
	 */
	public byte[] execImmediataly(T deviceFacade, final Instruction inst) {

		// For an Fpc holding goods, the Fpc itself is the start; otherwise the analyzer derives
		// the start from the instruction. Without an instruction, a non-Fpc device is its own
		// start.
		TransDevice ssjStart;
		if (deviceFacade instanceof Fpc) {
			Fpc fpc = (Fpc) deviceFacade;
			if (!fpc.getDevice().isEmpty())// 有货，说明任务在下方
				ssjStart = fpc;
			else
				ssjStart = analyzer.getSsjFrom(inst);
		} else if (inst != null)
			ssjStart = analyzer.getSsjFrom(inst);
		else
			ssjStart = deviceFacade;

		// Mirrors the start choice: an empty Fpc is the end, so one end of an Fpc transfer is
		// always the Fpc.
		TransDevice ssjEnd;
		if (deviceFacade instanceof Fpc) {
			Fpc fpc = (Fpc) deviceFacade;
			if (fpc.getDevice().isEmpty())
				ssjEnd = fpc;
			else
				ssjEnd = analyzer.getSsjTo(inst);
		} else if (inst != null)
			ssjEnd = analyzer.getSsjTo(inst);
		else
			ssjEnd = deviceFacade;

		// Binds the instruction to the end device only when that device's current binding is
		// canceled and the move spans two different devices.
		if (isCanceled(ssjEnd.boundFor) && ssjStart != ssjEnd)
			ssjEnd.boundFor = inst;

		if (debug > 0)
			debug(ssjStart + " > " + ssjEnd);

		final ItemGroup ig = this.itemGroup;
		if (ig == null) {
			// Port telegram with the fixed command byte 0x31; the job number is 0 when there is no
			// instruction.
			byte[] mybuff = commandBytes.clone();
			int index = 2;
			write(mybuff, index++, 0x31);
			int jobNo = 0;
			if (inst != null) {
				jobNo = inst.getJobNo();
				// When the instruction's job number equals the one the device already holds, a new
				// number is generated and stored in the instruction, so the device receives a
				// different number.
				if (deviceFacade.jobNo == jobNo)
					inst.setJobNo(jobNo = instLsnr.generateNextJobNo());
			}
			writeJobNo(mybuff, index, jobNo);
			index += 4;
			write(mybuff, index++, ssjStart.address);
			write(mybuff, index, ssjEnd.address);
			try {
				sendCommandBytes(mybuff, 0);
				if (deviceFacade.debug > 1 && inst != null)
					debug(deviceFacade + "下发了执行指令" + inst + "的请求，任务号："
							+ inst.getJobNo());
				return mybuff;
			} catch (Exception e) {
				error(e,
						deviceFacade + "下发了执行指令" + inst + "的请求");
			}
			return null;
		}

		String 任务变量 = "执行任务";
		// If the device has no general task item, the alias falls back to the inbound or outbound
		// request item, chosen by analyzer.isInward.
		int opcItem任务类型 = ig.indexOfItemByAlias(deviceFacade, 任务变量);
		if (opcItem任务类型 < 0) {
			任务变量 = (analyzer.isInward(inst) ? "请求入库" : "请求出库");
			opcItem任务类型 = ig.indexOfItemByAlias(deviceFacade, 任务变量);
		}
		if (opcItem任务类型 >= 0) {
			int opcItem任务号 = ig.indexOfItemByAlias(deviceFacade, "任务号");
			if (opcItem任务号 < 0) {
				try {
					// Without a job-number item, only the value 1 is written to the task item.
					ig.syncWrite(opcItem任务类型, 1);
					if (deviceFacade.debug > 2)
						debug("下发了执行指令 " + inst + " 的请求");
					return "1".getBytes();
				} catch (Exception e) {
					error(e, inst + " 发送请求出库报文");
				}
				return null;
			}

			int opcItem目标站 = ig.indexOfItemByAlias(deviceFacade, "目标站");
			if (opcItem目标站 < 0) {
				try {
					// The job number comes from the instruction when present, otherwise from the
					// device.
					int 任务号 = inst != null ? inst.getJobNo() : deviceFacade.jobNo;
					ig.syncWrite(new int[] { opcItem任务号, opcItem任务类型 }, 2,
							new int[] { 任务号, 1 });
					if (deviceFacade.debug > 2)
						debug("下发了执行指令 " + inst + " 的请求，任务号 " + 任务号);

					return (Integer.toString(任务号) + ",1").getBytes();
				} catch (Exception e) {
					error(e, inst + " 发送 " + 任务变量 + " 报文");
				}
				return null;
			}

			try {
				short 目的地 = ssjEnd.address;
				// If the end device has a negative address, the start address is used instead;
				// that may also be negative and is still written.
				if (目的地 < 0) {
					if (deviceFacade.debug > 0)
						debug("未配置目标设备 " + ssjEnd + " 的address属性值");
					目的地 = ssjStart.address;
					if (目的地 < 0 && deviceFacade.debug > 0)
						debug("也未配置起始设备 " + ssjStart + " 的address属性值");
				}
				// Pallet type 1 selects task type 2; every other case uses 1.
				final int cmdByte = (inst != null && inst.palletType == 1 ? 2 : 1);
				final int 任务号 = inst != null ? inst.getJobNo() : deviceFacade.jobNo;
				ig.syncWrite(new int[] { opcItem任务号, opcItem目标站, opcItem任务类型 },
						3, new int[] { 任务号, 目的地, cmdByte });
				if (deviceFacade.debug > 1)
					debug("下发了执行指令 " + inst + " 的请求，任务号 " + 任务号
							+ "，目的地址 " + 目的地 + "，任务类型 " + cmdByte);

				// Result text is job,destination,type, e.g. "120,5,1".
				return new StringBuffer().append(任务号).append(',').append(目的地)
						.append(',').append(cmdByte).toString().getBytes();
			} catch (Exception e) {
				error(e, inst + " 发送 " + 任务变量 + " 报文");
			}
			return null;
		}

		debug("组" + ig.getName() + "未给设备 " + deviceFacade + " 定义OPC Item：执行任务");
		return null;
	}

	/**
	 * 下发将起始设备上的托盘运送到目的设备上的电报
	 *
	 * @param deviceFacade
	 *            触发下发的设备
	 * @param srcDev
	 *            起始位置设备
	 * @param descDev
	 *            终止位置设备
	 * @param jobNo
	 *            任务号
	 * @param commandID
	 *            任务类型
	 * @return 下发的内容，失败时为null
	 */
	public byte[] execImmediataly(DeviceFacade deviceFacade, T srcDev,
			T descDev, int jobNo, int commandID) {

		// Port mode uses the same layout as the single command: the command at byte 2, the job
		// number in bytes 3 to 6, and the source and destination addresses in bytes 7 and 8.
		final ItemGroup ig = this.itemGroup;
		if (ig == null) {

			byte[] mybuff = commandBytes.clone();
			int index = 2;
			write(mybuff, index++, commandID);// 任务类型
			writeJobNo(mybuff, index, jobNo);
			index += 4;
			write(mybuff, index++, srcDev.address);// 去向站/车
			write(mybuff, index, descDev.address);// 目的站/车

			try {
				sendCommandBytes(mybuff, 0);
				if (deviceFacade.debug > 1) {
					// When the source is empty and the destination is loaded, the log names the
					// move in the opposite direction.
					if (srcDev.isEmpty() && !descDev.isEmpty()) {
						debug(deviceFacade + "下发了将 " + descDev
								+ " 上托盘运送到 " + srcDev + " 上的电报。任务号 "
								+ jobNo);
					} else {
						debug(deviceFacade + "下发了将 " + srcDev + " 上托盘运送到 "
								+ descDev + " 上的电报。任务号 " + jobNo);
					}
				}
				return mybuff;
			} catch (Exception e) {
				error(e, deviceFacade + "下发将 " + srcDev
						+ " 上托盘运送到 " + descDev + " 上的电报 "
						+ commandID);
			}
			return null;
		}

		try {
			if (deviceFacade.debug > 1) {
				if (srcDev.isEmpty() && !descDev.isEmpty()) {
					debug(deviceFacade + "下发将 " + descDev + " 上托盘运送到 "
							+ srcDev + " 上的电报。任务号 " + jobNo);
				} else {
					debug(deviceFacade + "下发将 " + srcDev + " 上托盘运送到 "
							+ descDev + " 上的电报。任务号 " + jobNo);
				}
			}
			// The three aliases are resolved in the same order as the values written below: job
			// number, destination, task type.
			int[] indexItems = ig.getIndex(deviceFacade,
					new String[] { "任务号", "目标站", "执行任务" });

			final short 目的地 = descDev.address;
			// Same ASCII digit conversion as in sendSingleByteCommand.
			if (commandID >= '0')
				commandID -= '0';
			ig.syncWrite(indexItems, indexItems.length, new int[] { jobNo, 目的地,
					commandID });
			if (deviceFacade.debug > 1)
				debug(deviceFacade + "下发了电报。任务号 " + jobNo + "，目的地 " + 目的地
						+ "，任务类型 " + commandID);

			return new StringBuffer().append(jobNo).append(',').append(目的地)
					.append(',').append(commandID).toString().getBytes();
		} catch (Exception ex) {
			error(ex, deviceFacade + "下发将 " + srcDev
					+ " 上托盘运送到 " + descDev + " 上的电报 " + commandID);
		}
		return null;
	}

	/**
	 * 实际从串口发送出去。
	 *
	 * @param commandMsg
	 * @param times
	 *            第几次重发，0表示首次发送
	 */
	private void sendCommandBytes(byte[] commandMsg, int times) {
		// A resend count above 0 is reported as an error event before sending.
		if (times > 0)
			dso.emitError(getID(), times + " 次重发电报");
		port.sendMessage(commandMsg);
		if (debug > 1)
			debug(" 下发了电报 " + toString(commandMsg, 0, commandMsg.length));
	}

	/**
	 * 重发电报
	 *
	 * @param commandMsg
	 * @param times
	 *            第几次重发本包
	 */
	public void resend(byte[] commandMsg, int times) {
		try {
			// Send failures during a resend are only logged, never thrown.
			sendCommandBytes(commandMsg, times);
		} catch (Exception e) {
			debug(times + " 次重发电报失败：" + e.getMessage());
		}
	}

	public void addSubDevice(T child) {
		// A child with an existing ID replaces the earlier one; the parent link lets the child
		// reach this subsystem.
		this.subDevices.put(child.getID(), child);
		child.setParent(this);
	}

	public Map<String, T> getSubDevices() {
		// Returns the live map, not a copy.
		return subDevices;
	}

	public T getSubDevice(String id) {
		return this.subDevices.get(id);
	}

	/**
	 * 直接返回传入的状态
	 */
	public Byte pause(Byte b) {
		return b;
	}

	/**
	 * 空盘抵达设备可承接出库托盘时，请求出空盘
	 */
	public void 定期请求管理系统处理数据() {

		// Requests empty pallets only when a delivery device is set and can currently take an
		// outbound pallet, using the configured filter and maximum count.
		T x = 空盘抵达设备;
		if (x!=null && x.检测是否可以承接出库托盘(false,null)) {
			String msg = 请求出空盘(x, 自动出空盘筛选条件, 单次出空盘个数最大值);
			if (msg != null && debug > 1)
				debug(x + "自动出空盘：" + msg);
		}
	}

	// 自动补足的空盘个数
	int 自动补足的空盘个数 = 0;

	// 即将到达托盘数
	int arrivingEmptyPallets = 0;

	/**
	 * A null cntMax only reads the current values. Otherwise the count must be between 0 and 20.
	 * The delivery device is set only if none is set yet, so the first one stays. Example: (dev,
	 * 5, 2) stores 5 and 2 and returns {5, 2}.
	 */
	int[] 设定自动补足的空盘个数(T 空盘抵达设备, Integer cntMax, Integer 即将到达托盘数) {
		if (cntMax != null) {
			if (cntMax < 0)
				throw new IllegalArgumentException("个数不能小于0");
			if (cntMax > 20)
				throw new IllegalArgumentException("个数不能大于20");

			自动补足的空盘个数 = cntMax;
			arrivingEmptyPallets = 即将到达托盘数;
			if (this.空盘抵达设备 == null)
				this.空盘抵达设备 = 空盘抵达设备;
		} else {
			cntMax = 自动补足的空盘个数;
			即将到达托盘数 = arrivingEmptyPallets;
		}

		return new int[] { cntMax, 即将到达托盘数 };
	}

	/**
	 * 该设备可承接出库托盘时，请求无托盘出库
	 */
	T 空盘抵达设备;
	/**
	 * 是否启用拥堵预防
	 */
	boolean 启用拥堵预防 = true;

	/**
	 * 自动出空盘筛选条件
	 */
	String 自动出空盘筛选条件 = null;

	int 单次出空盘个数最大值 = 1; // 单次出空盘个数最大值

	/**
	 * 请求由系统分配巷道出空盘
	 *
	 * @param trigger
	 *            出库托盘将到达的设备
	 * @param goods
	 *            限定出库库位所在的巷道，可选
	 * @param cnt
	 *            单次出空盘个数最大值
	 * @return null 成功 或 不为空是出错信息
	 */
	String 请求出空盘(T trigger, Object goods, int cnt) {
			// Sends the filter, the count and the trigger ID in one remote request; the returned
			// object holds either an Instruction or error text.
			ObjectFromServlet ofs = RemoteAccesser.commitRequest(
					100,
					24,
					new Object[] { goods, Integer.valueOf(cnt), trigger.getID() });

		String msg = null;
		if (ofs.isSuccess()) {
			Instruction nw = (Instruction) ofs.getReturnedValue();
			if (nw == null)
				msg = "未找到可出库位";
			else {
				// The instruction is marked as a full-pallet outbound with priority 2 before it is
				// queued.
				nw.setProducer(trigger.getID());
				nw.setType("整盘出库");
				nw.setRemark(nw.emptySalvers + "个空盘");
				nw.priority = 2;
				try {
					// instLsnr must be a JkManager; a failed cast or a failed queue is returned as
					// an error message.
					JkManager jm = (JkManager) instLsnr;
					jm.putInstruction(nw);
					// The trigger is bound only after the queue accepts the instruction.
					trigger.boundFor = nw;
				} catch (Exception e) {
					msg = "接收自动生成的空盘出库任务报错：" + e.toString();
				}
			}
		} else
			msg = "自动从货架取空托盘报错："
					+ ofs.getReturnedValue();
		// null means success; any other value is the error text.
		return msg;
	}

	/**
	 * 单次自动入空盘个数
	 */
	int 单次自动入空盘个数;

	/**
	 * A null argument only reads the current value; a negative argument is rejected.
	 */
	public int 设定自动入空盘的个数(Integer cnt) {
		if (cnt != null) {
			if (cnt < 0) {
				throw new IllegalArgumentException("数值不能小于0");
			}
			单次自动入空盘个数 = cnt;
		} else { // 读取当前自动入空盘个数
			cnt = 单次自动入空盘个数;
		}
		return cnt;
	}

	/**
	 * 该设备上有空托盘时，请求系统分配空盘库位
	 *
	 * @param trigger
	 *            该设备
	 * @param cnt
	 *            负数：使用单次自动入空盘个数；0：按1个处理
	 * @return null 成功 或 不为空是出错信息
	 */
	public String 请求入空盘(T trigger, int cnt) {
		// Refused while the trigger holds an instruction that is not canceled.
		if (!isCanceled(trigger.getCurrentInst()))// 设备上已有指令
			return trigger + " 上已经有指令 " + trigger.currInst;

		String palletNo = trigger.palletNo;
		// Height is sent only for Ssj devices; all others send 0.
		int height = (trigger instanceof Ssj ? ((Ssj) trigger).height : 0);
		String msg = null;

		// Example: cnt -1 with a configured count of 0 becomes 0 here and then 1 below.
		if (cnt < 0)
			cnt = 单次自动入空盘个数;

		if (cnt == 0) {
			cnt = 1; // 按单个托盘入库
		}
		String 可入巷道筛选条件 = trigger.巷道号;
		// The lane filter starts as the trigger's own lane. Each idle linked device without
		// automatic supply adds its lane after a comma, e.g. "A" becomes "A,B".
		int n = (trigger.linkedDevices == null ? 0
				: trigger.linkedDevices.length);
		TransDevice 默认直入设备 = null;
		if (n > 0) {
			int usableCount = n;
			for (DeviceFacade x : trigger.linkedDevices) {
				if (x instanceof TransDevice) {
					TransDevice s = (TransDevice) x;
					if (!s.空盘自动补给) {
						if (x.检测是否闲置(null))
							if (可入巷道筛选条件 != null)
								可入巷道筛选条件 += (',' + s.巷道号);
							else
								可入巷道筛选条件 = s.巷道号;
					} else {
						// Devices with automatic supply do not count as usable lanes; if one is
						// idle and has preAddr, it becomes the direct-entry fallback, and the last
						// such device wins.
						usableCount--;
						if (s.检测是否闲置(null) && s.preAddr != null)
							默认直入设备 = s;
					}
				}
			}
			// Fails only when no lane is idle and more than one is usable. With a single usable
			// lane the request goes ahead with whatever filter it has.
			if (可入巷道筛选条件 == null && usableCount > 1) {
				msg = "请求入空盘时，没有巷道输送处于闲置状态";
				if (debug > 2)
					debug(msg);
				return msg;
			}
		}

		// Sends count, trigger ID, pallet number, height and lane filter in one remote request.
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(
				100,
				23,
				new Object[] { Integer.valueOf(cnt), trigger.getID(), palletNo, Integer.valueOf(height), 可入巷道筛选条件 });

		if (ofs.isSuccess()) {
			Instruction nw = (Instruction) ofs.getReturnedValue();
			if (nw == null) {
				// If no storage location is assigned, the request waits unless a direct-entry
				// device exists; in that case an instruction to that device's preAddr is built.
				if (默认直入设备 == null) {
					msg = "等待分配可入库位";
					if (trigger.screenID != null)
						Screen.writeMessage(trigger.screenID, trigger + "上入空盘"
								+ palletNo + msg);
					return msg;
				} else {
					// 构造入口直入任务
					nw = new Instruction();
					nw.setTo(默认直入设备.preAddr);
				}
			}

			nw.setProducer(trigger.getID());
			nw.setType("入库");
			nw.emptySalvers = (short) (cnt > 0 ? cnt : 1);
			nw.setRemark(trigger.getID() + "入" + nw.emptySalvers + "个空盘");
			nw.priority = 2;
			try {
				JkManager jm = (JkManager) instLsnr;
				jm.putInstruction(nw);

				// The direct-entry device is bound only if its current binding is canceled.
				if (默认直入设备 != null && isCanceled(默认直入设备.boundFor))
					默认直入设备.boundFor = nw;

				return null;
			} catch (Exception e) {
				msg = "处理 " + trigger + "上空盘入库指令出错,"
						+ e.getMessage();
				if (trigger.screenID != null)
					Screen.writeMessage(trigger.screenID, msg);
				error(e, msg);
				return msg;
			}
		} else {
			msg = "处理 " + trigger + "入空盘报错,"
					+ ofs.getReturnedValue();
			if (trigger.screenID != null)
				Screen.writeMessage(trigger.screenID, msg);
			debug(msg);
			return msg;
		}
	}

	/**
	 * 获取子系统下，任意一台可承接出库托盘的设备
	 *
	 * @return 找不到时为null
	 */
	T 获取任意一台可承接出库托盘的设备(DeviceFacade caller, Instruction x) {
        // Returns the first matching device in ID order.
        for (T 子设备:subDevices.values()) {
            if( 子设备.检测是否可以承接出库托盘(false,x))
                return 子设备;
        }
		return null;
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		// Write order must match the reads in the restore method; the last two values are written
		// only when the auto-refill count is above 0.
		os.writeInt(单次自动入空盘个数);
		os.writeInt(自动补足的空盘个数);
		if (自动补足的空盘个数 > 0) {
			os.writeInt(arrivingEmptyPallets);
			os.writeObject(空盘抵达设备 != null ? 空盘抵达设备.getID() : null);
		}
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream is)
			throws IOException, ClassNotFoundException {
		单次自动入空盘个数 = is.readInt();
		自动补足的空盘个数 = is.readInt();
		if (自动补足的空盘个数 > 0) {
			arrivingEmptyPallets = is.readInt();
			// The saved device ID may be null; the device is then left unchanged.
			String id = (String) is.readObject();
			if (id != null)
				空盘抵达设备 = (T) analyzer.findDeviceByID(id);
		}
	}

	public Boolean 拥堵预防功能设定(Boolean 设定值) {
		if (设定值 != null)
			启用拥堵预防 = 设定值.booleanValue();
		// A null argument only reads the current setting.
		return Boolean.valueOf(启用拥堵预防);
	}

	public String 获取详细状态信息() {

		StringBuffer sb = new StringBuffer("<table");
		// A recorded disconnect gives the table a red background.
		if (Boolean.FALSE.equals(this.linked)) {
			sb.append(" bgcolor=red");
		}
		sb.append('>');
		appendOtherInfo(sb);

		int n = 0;
		for (T 子设备 : this.subDevices.values()) {
			// Starts a new row every subDevicesPerLine devices: with 4, devices 0 and 4 open rows,
			// and device 4 first closes the previous row.
			if (n % subDevicesPerLine == 0) {
				if (n > 0)
					sb.append("</TR>");
				sb.append("<TR>");
			} else
				sb.append("<TD>");

			sb.append("<table border=1>");
			sb.append(子设备.获取详细状态信息());
			sb.append("</table>");
			sb.append("</TD>");
			++n;
		}
		sb.append("</table>");

		return sb.toString();
	}

	/**
	 * Hook for subclasses to add rows before the sub-device cells; empty here.
	 */
	protected void appendOtherInfo(StringBuffer sb) {
	}

	/**
	 * Counts idle sub-devices. When asked, it adds the counts of linked subsystems with the flag
	 * off, so lookup goes only one level deep; every linked device must be an SsXt.
	 */
	public int getAvailabeCount(boolean 查找相邻设备) {
		int cnt = 0;
		for (DeviceFacade 子设备 : this.subDevices.values()) {
			if (子设备.检测是否闲置(null))
				++cnt;
		}
		if (查找相邻设备 && this.linkedDevices != null) {
			for (int ind = linkedDevices.length - 1; ind >= 0; ind--) {
				SsXt s = (SsXt) linkedDevices[ind];
				cnt += s.getAvailabeCount(false);
			}
		}
		return cnt;
	}
}
