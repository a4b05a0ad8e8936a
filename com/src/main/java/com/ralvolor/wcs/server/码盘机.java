/*
 * Wraps a Chain for a device driven by OPC signals. adviseData copies the running bit into the
 * online flag, stores the three timing counters and converts the error code into an alarm; it
 * passes unknown aliases to the superclass. 订单完成 walks this device's instruction list from the
 * analyzer, finishes the running 码盘 instruction and hands the next ready one to 下发MES工单任务.
 * Commands are sent as telegrams through 发送命令电报 or as synchronous writes to the item group in
 * 下发开机动作1. Only palletNo is persisted.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class 码盘机 extends TransDevice<Chain> {
	boolean 入库口 = false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	Position p_full;
	Position p_empty;
	Position p_pull;
	/**
	 * Timing counters copied unchanged by adviseData from the signals of the same names.
	 */
	int 开机准备时间;
	int 设备运转时间;
	int 待机时间;

	public 码盘机(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	public void checkState() {
	}

	public void 定期请求管理系统处理数据() {
	}
	public void 定期上报Mes库存() {
	}

	static final String ERROR[] = new String[22];

	// 故障码对应的报警文本，未列出的下标为空
	static {
		ERROR[1] = "水平运行超时";
		ERROR[2] = "升降超时";
		ERROR[3] = "水平运行变频器报警";
		ERROR[4] = "升降变频器报警";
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

	protected void adviseData(String itemID, String aliasOfItem,
			Variant oldValue, Variant newValue) {
		Chain dev = device;
		int nwVal = newValue.iValue;
		System.out.println(dev.getID() + aliasOfItem);
		System.out.println(oldValue.iValue);
		System.out.println(nwVal);
		System.out.println(itemID);
		if (debug >= 3) {
			debug("信号 " + aliasOfItem + " 当前值＝" + nwVal);
		}

		if ("机械手运行状态" == aliasOfItem) {
			boolean oldOnline = dev.isOnline();
			// Bit 0 alone decides the state: a value of 5 gives online and 4 gives offline.
			// setOnline is called only on a change.
			boolean newOnline = (nwVal & 1) == 1;
			if (oldOnline != newOnline) {
				dev.setOnline((nwVal & 1) == 1);
			}
			if (oldOnline && !newOnline) {
				debug(".线体开机启动切换到未启动");
			}
		} else if ("机械手准备中" == aliasOfItem || "机械手就绪" == aliasOfItem
				|| "1托盘满托" == aliasOfItem || "2托盘满托" == aliasOfItem
				|| "3托盘满托" == aliasOfItem || "4托盘满托" == aliasOfItem) {
			// 这些信号不做处理
		} else if ("开机准备时间" == aliasOfItem) {
			this.开机准备时间 = nwVal;
		} else if ("设备运转时间" == aliasOfItem) {
			this.设备运转时间 = nwVal;
		} else if ("待机时间" == aliasOfItem) {
			this.待机时间 = nwVal;
		} else if ("error" == aliasOfItem) {
			String msg = getError(ERROR, nwVal);
			dev.setErrorMsg(msg);
			if (msg != null) {
				dso.emitError(dev.getID(), msg);
			}
		} else {
			// Unmatched aliases go to the three-argument superclass handler, which does not
			// receive itemID.
			super.adviseData(aliasOfItem, oldValue, newValue);
		}
	}

	// 结束执行中的码盘任务，并下发第一个就绪的码盘任务
	public void 订单完成() {
		List<Instruction> 本地任务列表 = analyzer.getInstsContainer(getID());
		Instruction finish = null, exe = null;
		// The loop keeps the last BUSY 码盘 instruction seen and the first READY one, and stops at
		// the first READY that follows a BUSY. For [READY a, BUSY b, READY c, BUSY d] it stops at
		// c with finish b and exe a, so d is never examined.
		for (int i = 0; i < 本地任务列表.size(); i++) {
			Instruction an = 本地任务列表.get(i);
			if ("码盘".equals(an.getType())) {
				if (Instruction.BUSY.equals(an.getStatus())) {
					finish = an;
				} else if (Instruction.READY.equals(an.getStatus())) {
					if (exe == null) {
						exe = an;
					}
					if (finish != null) {
						break;
					}
				}
			}
		}
		if (finish != null) {
			// The BUSY instruction is finished first, then the ready one is passed to 下发MES工单任务;
			// either step is skipped when nothing matched.
			instLsnr.finish(finish);
		}
		if (exe != null) {
			下发MES工单任务(exe);
		}
	}

	public String 获取详细状态信息() {
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");
		return sb.toString();
	}

	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		// Writes only palletNo; 从文件中恢复状态 must read the same single object back.
		os.writeObject(palletNo);
	}

	public void 从文件中恢复状态(ObjectInputStream is) throws IOException,
			ClassNotFoundException {
		// The stored object is cast to String, so a stream holding another type here throws
		// ClassCastException.
		palletNo = (String) is.readObject();
	}

	public boolean isOnline() {
		return device.isOnline();
	}

	public boolean isEmpty() {
		return device.isEmpty();
	}

	public boolean isRunning() {
		if (super.isRunning())
			return true;
		Chain chain = device;
		if (chain.getDirection() != null)
			return true;
		return false;
	}

	public void 下发开机动作(String isopen) {
		// isopen must parse as an int, otherwise NumberFormatException is thrown and no telegram
		// is sent.
		发送命令电报(Integer.parseInt(isopen), -1, "设备开关");
	}

	public void 下发MES工单任务(Instruction an) {

	}

	public void 下发开机动作1(String isopen, String singlejobtype) {
		int isopened = Integer.parseInt(isopen);
		ItemGroup ig = this.itemGroup;
		if (ig != null) {
			// 首先判断到底哪个变量才是需要写入的
			String 任务变量 = "";
			if ("4".equals(singlejobtype))
				任务变量 = "设备开关";
			else
				任务变量 = "未知";
			// A missing alias is logged at debug level and nothing is written; the method returns
			// without error.
			int opcItem任务类型 = ig.indexOfItemByAlias(this, 任务变量);
			if (opcItem任务类型 < 0) {
				debug("组" + ig.getName() + "未给设备 " + this + " 定义Opc Item："
						+ 任务变量);
			} else {
				// When jobNo is non-negative and the group defines 任务号, the job number is written
				// with the task type.
				int opcItem任务号 = (jobNo >= 0) ? ig.indexOfItemByAlias(this,
						"任务号") : -1;
				if (opcItem任务号 < 0) {
					try {
						ig.syncWrite(opcItem任务类型, isopened);
						if (debug > 1)
							debug(this + "执行单一任务" + isopened + " 的请求");
					} catch (Exception e) {
						error(e, this + "下发单一任务" + isopened + " 报文失败");
					}
				} else {
					try {
						ig.syncWrite(new int[] { opcItem任务号, opcItem任务类型 }, 2, new int[] { jobNo, isopened });
						if (debug > 1)
							debug(this + "下发执行单一任务" + isopened + " 的请求，任务号 " + jobNo);
					} catch (Exception e) {
						error(e, this + "下发单一任务" + isopened + " 报文失败");
					}
				}
			}
		}
	}
}
