/*
 * Mirrors a washer feeding machine's PLC signals into a Chain model and a set of flags, and writes
 * commands back to the machine. adviseData sets the chain's started and online state and five
 * flags from bit 0 of their signals, stores three time counters as received, records the error
 * message, and passes unknown signals to the parent's three-argument adviseData. 获取详细状态信息 shows
 * these flags and counters. A work order goes out as three telegrams before the instruction is
 * marked busy, and only the pallet number survives a restart.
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

/**
 * 清洗上料机
 */
public class 清洗上料机 extends TransDevice<Chain> {

	boolean 入库口 = false;
	boolean 称重校验 = false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;

	Position p_full;
	Position p_empty;
	Position p_pull;

	boolean 清洗机运行状态 = false;
	boolean 清洗机准备中 = false;
	boolean 清洗机就绪 = false;
	boolean 入料就绪 = false;
	boolean 所有设备就绪 = false;

	static final String[] ERROR = { null, "水平运行超时", "升降超时", "水平运行变频器报警",
			"升降变频器报警", "左超限", "右超限", "超高", "超高2", "超高3", "未停准", "前超限", "后超限",
			"光电开关异常", "超重", "方向错误", "拔塞钉失败", "上升极限", "下降极限", null, "急停", "未知" };

	int 开机准备时间;
	int 设备运转时间;
	int 待机时间;

	public 清洗上料机(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {

		
	}

	@Override
	public void 定期请求管理系统处理数据() {
		
	}

	@Override
	public void 定期上报Mes库存() {

	}

	@Override
	protected void adviseData(String itemID, String aliasOfItem,
			Variant oldValue, Variant newValue) {
		final Chain chain = device;

		int nwVal = newValue.iValue;
		// Each change is echoed to standard output before any branch is taken.
		System.out.println(chain.getID()+aliasOfItem);
		System.out.println(oldValue.iValue);
		System.out.println(nwVal);
		System.out.println(itemID);
		if (debug >= 3)
			debug("信号 " + aliasOfItem + " 当前值＝" + nwVal);

		// Bit 0 decides: 3 sets started to true and 2 sets it to false; the debug line marks only
		// a change from true to false.
		if ("线体状态" == aliasOfItem) {
			boolean old = chain.isXtstarted();
			boolean nw = (nwVal & 1) == 1;
			if (old != nw) {
				chain.setXtstarted((nwVal & 1) == 1);
			}
			if (old && !nw){
				debug(".自动切换到手动处理");
			}
		} else if ("线体开机状态" == aliasOfItem) {
			boolean old = chain.isOnline();
			boolean nw = (nwVal & 1) == 1;
			if (old != nw) {
				chain.setOnline((nwVal & 1) == 1);
			}
			if (old && !nw) {
				debug(".线体开机启动切换到未启动");
			}
		} else if ("清洗机运行状态" == aliasOfItem) {
			// Each of these flags keeps only bit 0, so a value of 2 reads as false.
			清洗机运行状态 = (nwVal & 1) == 1;
		} else if ("清洗机准备中" == aliasOfItem) {
			清洗机准备中 = (nwVal & 1) == 1;
		} else if ("清洗机就绪" == aliasOfItem) {
			清洗机就绪 = (nwVal & 1) == 1;
		} else if ("入料就绪" == aliasOfItem) {
			入料就绪 = (nwVal & 1) == 1;
		} else if ("所有设备就绪" == aliasOfItem) {
			所有设备就绪 = (nwVal & 1) == 1;
		} else if ("任务完成" == aliasOfItem) {
			// 任务完成信号不做处理
		} else if ("开机准备时间" == aliasOfItem) {
			// The three time values are stored as received, without masking.
			开机准备时间 = nwVal;
		} else if ("设备运转时间" == aliasOfItem) {
			设备运转时间 = nwVal;
		} else if ("待机时间" == aliasOfItem) {
			待机时间 = nwVal;
		} else if ("error" == aliasOfItem) {
			// ERROR is indexed by the code, with null at 0 and 19. A null message still overwrites
			// the chain's error, but only non-null messages are emitted.
			String msg = getError(ERROR, nwVal);
			chain.setErrorMsg(msg);
			if (msg != null) {
				dso.emitError(chain.getID(), msg);
			}
		} else {
			super.adviseData(aliasOfItem,oldValue,newValue);
		}

	}

	@Override
	public String 获取详细状态信息() {

		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");

		sb.append("<tr><td>清洗机运行状态<td>").append(清洗机运行状态);
		sb.append("<tr><td>清洗机准备中<td>").append(清洗机准备中);
		sb.append("<tr><td>清洗机就绪<td>").append(清洗机就绪);
		sb.append("<tr><td>入料就绪<td>").append(入料就绪);
		sb.append("<tr><td>所有设备就绪<td>").append(所有设备就绪);
		sb.append("<tr><td>开机准备时间<td>").append(开机准备时间);
		sb.append("<tr><td>设备运转时间<td>").append(设备运转时间);
		sb.append("<tr><td>待机时间<td>").append(待机时间);

		return sb.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		// One object is written here and one read back in 从文件中恢复状态, so the two must change
		// together.
		os.writeObject(palletNo);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException,
			ClassNotFoundException {
		palletNo = (String)is.readObject();
	}

	@Override
	public boolean isOnline() {
		return device.isOnline();
	}
	
	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}

	@Override
	public boolean isRunning() {
		if (super.isRunning())
			return true;
		final Chain chain = device;
		// A set direction counts as running even when the parent reports idle.
		return chain.getDirection() != null;
	}
	
	public void 下发开机动作(String isopen, String type) {
		System.out.println("清洗上料机:"+isopen+"_"+type);
		// type is used directly as the item alias, and isopen must parse as an int, such as "0".
		发送命令电报(Integer.parseInt(isopen), -1, type);
	}
	
	@Override
	public void 下发MES工单任务(Instruction an){
		// The telegrams go in this order; the status change and notification follow only after all
		// three calls return.
		发送命令电报(1, -1, "当前产量清零");
		发送命令电报(an.getQty(), -1, "订单生产总量");
		发送命令电报(an.mlkqty, -1, "每箱接料数量");
		an.setStatus(Instruction.BUSY);
		instLsnr.notifyInstuctionStatus(an);	
	}

	public void 下发开机动作1(String isopen,String singlejobtype) {
		int isopened = Integer.parseInt(isopen);
		ItemGroup ig = itemGroup;

		if (ig != null) {
			String 任务变量 = "";
			if("4".equals(singlejobtype)){
				任务变量 = "设备开关";
			}
			else{
				任务变量 = "未知";
			}
			
			// 首先确定任务变量是否存在
			int opcItem任务类型 = ig.indexOfItemByAlias(this, 任务变量);
			if (opcItem任务类型 < 0) {
				debug("组" + ig.getName() + "未给设备 " + this + " 定义Opc Item："
						+ 任务变量);
				return;
			}
			// 任务号 is looked up only when jobNo is not negative; otherwise the index is -1 and the
			// type item is written alone below.
			int opcItem任务号 = jobNo >= 0 ? ig.indexOfItemByAlias(this, "任务号")
					: -1;
			if(opcItem任务号 >= 0){
				// 有任务号变量时不在此写入
			}
			else {
				try {
					ig.syncWrite(opcItem任务类型, isopened);
					if (debug > 1) {
						debug(this + "执行单一任务" + isopened + " 的请求");
					}
				} catch (Exception e) {
					// Write failures are logged and not rethrown.
					error(e, this + "下发单一任务" + isopened + " 报文失败");
				}
			}
		}
	}

}
