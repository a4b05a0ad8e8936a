/*
 * Handles signal changes for one packing-line device through its four-argument adviseData, keeping
 * the online flag and alarm text on the Chain and counters in fields. A rising 订单完成 signal sends
 * the 订单确认完成 telegram and then runs 订单完成, which finishes the BUSY 包装 task and passes the first
 * READY one to 下发MES工单任务. 获取详细状态信息 renders the state as an HTML table, and the save and restore
 * methods write and read the same fields in the same order.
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
import java.util.Enumeration;
import java.util.List;

/**
 *  包装机
 *
 */
@SuppressWarnings({ "deprecation" })
public class 包装机 extends TransDevice<Chain> {

	static final String[] ERROR = { null,  "水平运行超时",  "升降超时",   "水平运行变频器报警",  
		  "升降变频器报警",  "左超限",  "右超限",  "超高",  "超高2",  "超高3", "未停准", "前超限",
		  "后超限",  "光电开关异常",  "超重",   "方向错误",  "拔塞钉失败",  "上升极限" ,   "下降极限",   null,
		  "急停",  "未知"};


	boolean 入库口=false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm=false;
	boolean 未扫码自动退出;

	boolean requestwms=false;
	int 订单实时数量;
	int last_上次订单实时数量;
	int 刻字缓存称重;
	int last_上次储料仓库存数量;
	int 储料仓库存数量;
	int 当前数量;
	int 当前重量;
	boolean 双工位满料位agv就绪=false;
	boolean  双工位满料位agv取货完成=false;
	boolean 双工位空料位agv就绪=false;
	boolean 双工位空料位agv放货完成=false;
	boolean 双工位倒料位agv就绪=false;
	boolean 双工位倒料位agv倒料完成=false;
	boolean 空料位运行=false;
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	Position p_full;
	Position p_empty;
	Position p_pull;
	int agv_phase=0;
	int 开机准备时间;
	int 设备运转时间;
	int 待机时间;
	int 包装机工单号;
	boolean 订单完成=false;
	String nextDeviceTBJ;

	public 包装机(String id) {
		super(new Chain(id));
		instQueue=new Queue<Instruction>();
	}
	/**
	 *  定期检查
	 *
	 */
	@Override
	public void checkState()  {

	}
	@Override
	public void 定期请求管理系统处理数据(){

	}
	@Override
	public void 定期上报Mes库存(){

	}
	@Override
	protected void adviseData(String itemID, String aliasOfItem, Variant oldValue, Variant newValue) {

		Chain d = device;

		int nwVal = newValue.iValue;
		System.out.println(d.getID()+aliasOfItem);
		System.out.println(oldValue.iValue);
		System.out.println(nwVal);
		System.out.println(itemID);

		if (debug>=3)
			debug("信号 "+aliasOfItem+" 当前值＝"+nwVal);

		if ("包装机就绪"==aliasOfItem) {
			boolean old = d.isOnline();
			// Bit 0 decides: nwVal 1 or 3 brings the line online, 0 or 2 takes it offline, and a
			// true-to-false change is logged.
			boolean nw = (nwVal & 1)==1;
			if (old!=nw)
				d.setOnline((nwVal & 1)==1);
			if (old && !nw) {
				debug(".线体开机启动切换到未启动");
			}
		} else if ("所有设备就绪"==aliasOfItem) {
			// Online becomes true only on a change to 1: old 0, new 1 gives true, while any other
			// value or an unchanged value sets it false.
			if (oldValue.iValue!=nwVal && nwVal==1) {
				d.setOnline(true);
			} else {
				d.setOnline(false);
			}
		} else if ("订单完成"==aliasOfItem) {
			// Completion acts once per rising edge, and the confirm telegram is sent before the
			// task hand-over; any other change clears the 订单完成 flag.
			if (oldValue.iValue!=nwVal && nwVal==1) {
				debug(".订单完成");
				发送命令电报(1, -1, "订单确认完成");
				订单完成();
			}else {
				订单完成 = false;
			}
		}
		else if ("缺料请求"==aliasOfItem
				|| "料斗已到位"==aliasOfItem
				|| "请求取空料斗"==aliasOfItem
				|| "料斗已取走"==aliasOfItem) {
			//这些信号不做处理
		} else if ("error"==aliasOfItem) {
			// The code is looked up in ERROR; the result, null included, replaces the Chain's
			// error text, and only a non-null message is emitted.
			String msg = getError(ERROR, nwVal);
			d.setErrorMsg(msg);
			if (msg != null) {
				dso.emitError(d.getID(), msg);
			}
		} else if ("订单实时"==aliasOfItem) {
			last_上次订单实时数量=订单实时数量;
			订单实时数量=nwVal;
		}else if ("缓存称重"==aliasOfItem) {
			刻字缓存称重=nwVal;
		}
		else if ("开机准备时间"==aliasOfItem) {
			开机准备时间=nwVal;
		}
		else if ("设备运转时间"==aliasOfItem) {
			设备运转时间=nwVal;
		}
		else if ("待机时间"==aliasOfItem) {
			待机时间=nwVal;
		}
		else if ("包装机工单号"==aliasOfItem) {
			包装机工单号=nwVal;
		}

		else if ("error"==aliasOfItem) {
			String msg = getError(ERROR, nwVal);
			d.setErrorMsg(msg);
			if (msg != null) {
				dso.emitError(d.getID(), msg);
			}
		}else {
			// Aliases not matched above go to the superclass three-argument adviseData.
			super.adviseData(aliasOfItem, oldValue, newValue);
		}
	}

	@Override
	public void 订单完成(){
		// The scan is filtered to type 包装: finish is the last BUSY task before the first READY
		// task that follows it, and exe is the first READY task.
		List<Instruction> 本地任务列表=analyzer.getInstsContainer(this.getID());
		Instruction finish=null,exe=null;
		for (int i = 0; i < 本地任务列表.size(); i++) {
			Instruction an=本地任务列表.get(i);
			if ("包装".equals(an.getType())) {
				if (Instruction.BUSY.equals(an.getStatus())) {
					finish=an;
				} else if (Instruction.READY.equals(an.getStatus())) {
					if (exe==null) {
						exe=an;
					}
					if (finish!=null) {
						break;
					}
				}
			}
		}
		if (finish!=null) {
			instLsnr.finish(finish);
		}
		if (exe!=null) {
			下发MES工单任务(exe);
		}
	}

	@Override
	public void 下发MES工单任务(Instruction an) {

	}
	@Override
	public void 下发开机动作(String isopen){

	}
	@Override
	public String 获取详细状态信息() {
		Chain d = device;
		StringBuffer sb=new StringBuffer("<table border=1>");
		sb.append("<caption>").append(this.getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");

		sb.append("<tr><td>包装机就绪<td>").append(d.isOnline());
		// Both readiness rows show d.isOnline(), since both signals drive the same Chain flag.
		sb.append("<tr><td>所有设备就绪<td>").append(d.isOnline());
		sb.append("<tr><td>请求上位系统<td>").append(requestwms);
		if (最近下发给PLC的电报!=null) {
			sb.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
		}
		if (最近发送电报时间>0) {
			sb.append("<tr><td>最近发送电报时间<td>").append(formatTime(最近发送电报时间));
		}

		Instruction curr = agv正在执行的指令;
		if (curr!=null) {
			sb.append("<tr><td>当前作业指令<td>");
			if (curr.getProducer()!=null) {
				sb.append(curr.getProducer()).append('.');
			}
			sb.append(curr.getJobNo());
			sb.append(' ').append(curr.getType());
			Queue<Instruction> q = instQueue;
			if (q!=null && q.size()>0) {
				sb.append("<tr><td>队列中指令<td>");
				Enumeration<Instruction> insts = q.elements();
				// Listing trace: canceled entries are skipped and at most six job numbers print
				// (cnt 0 to 5). The seventh becomes ",...共 N", where N is q.size() and counts
				// canceled entries too.
				int max=5;
				int cnt=0;
				while (insts.hasMoreElements()) {
					Instruction inst=insts.nextElement();
					if (isCanceled(inst)) {
						continue;
					}
					if (cnt>0) {
						sb.append(',');
					}
					if (cnt>max) {
						sb.append("...共 ").append(q.size());
						break;
					}
					sb.append(inst.getJobNo());
					cnt++;
				}
			}
		}
		if (未自动执行原因!=null) {
			sb.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因);
		}
		if (未自动生成任务原因!=null)
			sb.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);

		return sb.toString();
	}

	/**  保存状态到文件 */
	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		super.保存状态到文件(os);
		os.writeInt(height);
		os.writeObject(agv正在执行的指令);
		// version is fixed at 3 but only materialType follows it; the reader takes any positive
		// version and reads just that field, so the two stay in step.
		int version = 3;
		os.writeInt(version);
		if (version>0)
			os.writeObject(materialType);
	}

	/** 从文件中恢复状态，与保存对应 */
	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(is);
		height=is.readInt();
		agv正在执行的指令=(Instruction)is.readObject();
		int version=is.readInt();
		if (version>0) {
			materialType=(String)is.readObject();
		}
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
		// A Chain with a non-null direction counts as running even when the superclass says it is
		// not.
		if (super.isRunning()) {
			return true;
		}
		Chain d = device;
		if (d.getDirection()!=null) {
			return true;
		}
		return false;
	}
	private void writeMessageWithOpc(int[] itemValues, String[] alias_arr) {
		ItemGroup ig = getItemGroup();

		try
		{
			int[] indexItems = ig.getIndex(alias_arr);
			ig.syncWrite(indexItems, indexItems.length, itemValues);

			if (1<debug)
				debug("给PLC下发电报  下发MES工单任务");

		}
		catch (Exception ex)
		{
			debug(ex + " when write command 下发MES工单任务");
		}
	}
}
