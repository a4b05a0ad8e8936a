/*
 * Wraps a Chain for a device whose OPC notifications are mostly ignored. Five known aliases are
 * dropped, the error code becomes an alarm message, and anything else goes to the superclass
 * handler. 下发MES工单任务 sends the order as three telegrams and then marks the instruction BUSY.
 * 下发开机动作1 writes a switch command straight to the item group. Only palletNo is saved and restored.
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

public class 码盘机巷道 extends TransDevice<Chain> {
	boolean 入库口 = false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	Position p_full;
	Position p_empty;
	Position p_pull;
	public 码盘机巷道(String id) {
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

		if ("巷道有货请求" == aliasOfItem || "订单完成" == aliasOfItem
				|| "订单实时" == aliasOfItem || "托盘实时" == aliasOfItem || "码盘巷道1工单号" == aliasOfItem) {
			// 这些信号不做处理
		} else if ("error" == aliasOfItem) {
			// The looked-up text replaces the chain's error message even when it is null; only a
			// non-null message is emitted.
			String msg = getError(ERROR, nwVal);
			dev.setErrorMsg(msg);
			if (msg != null) {
				dso.emitError(dev.getID(), msg);
			}
		} else {
			super.adviseData(aliasOfItem, oldValue, newValue);
		}
	}
	

	public String 获取详细状态信息() {
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");
		return sb.toString();
	}

	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		os.writeObject(palletNo);
	}

	public void 从文件中恢复状态(ObjectInputStream is) throws IOException,
			ClassNotFoundException {
		palletNo = (String) is.readObject();
	}

	public boolean isOnline() {
		return device.isOnline();
	}

	public boolean isEmpty() {
		return device.isEmpty();
	}

	public boolean isRunning() {
		// Running if the superclass says so or if the chain currently has any direction set.
		if (super.isRunning())
			return true;
		Chain chain = device;
		if (chain.getDirection() != null)
			return true;
		return false;
	}
	public void 下发开机动作(String isopen) {
		// Sends the parsed value under 设备开关 with -1 as the second argument; a non-numeric isopen
		// throws NumberFormatException.
		发送命令电报(Integer.parseInt(isopen), -1, "设备开关");
	}
	public void 下发MES工单任务(Instruction an) {
		// The count reset is sent before the two totals, and the status becomes BUSY only after
		// all three telegrams have been issued.
		发送命令电报(1, -1, "当前产量清零");
		发送命令电报(an.getQty(), -1, "订单生产总量");
		发送命令电报(an.mlkqty, -1, "托盘总量");
		an.setStatus(Instruction.BUSY);
		this.instLsnr.notifyInstuctionStatus(an);
	}
	public void 下发开机动作1(String isopen,String singlejobtype) {
		int isopened = Integer.parseInt(isopen);
		ItemGroup ig = this.itemGroup;
		if (ig != null) {
			// 首先判断到底哪个变量才是需要写入的
			String 任务变量 = "";
			// Any job type other than "4" selects the alias "未知", which leads to a write only if
			// the group defines it.
			if("4".equals(singlejobtype))
				任务变量 = "设备开关";
			else
				任务变量 = "未知";
			int opcItem任务类型 = ig.indexOfItemByAlias(this, 任务变量);
			if (opcItem任务类型 < 0) {
				debug("组" + ig.getName() + "未给设备 " + this + " 定义Opc Item："
						+ 任务变量);
			} else {
				// When jobNo is non-negative and 任务号 is defined, the job number is written with the
				// task type.
				int opcItem任务号 = (jobNo >= 0) ?ig.indexOfItemByAlias(this, "任务号") : -1;
				if (opcItem任务号 < 0)
				{
					try
					{
						ig.syncWrite(opcItem任务类型,
								isopened);
						if (debug > 1)
							debug(this + "执行单一任务" +isopened + " 的请求");
					}
					catch (Exception e)
					{
						// Write failures are logged with the exception and not rethrown, so
						// callers get no sign that the write failed.
						error(e, this + "下发单一任务" + isopened
									+ " 报文失败");
					}
				}
				else
				{
					try
					{
						// The count 2 matches the two parallel arrays: item indices first, then
						// values in the same order.
						ig.syncWrite(new int[] { opcItem任务号, opcItem任务类型 }, 2,
								new int[] { jobNo, isopened });
						if (debug > 1)
							debug(this + "下发执行单一任务" + isopened + " 的请求，任务号 " + jobNo);
					}
					catch (Exception e)
					{
						error(e, this + "下发单一任务" + isopened
									+ " 报文失败");
					}
				}
			}
		}
	}
}
