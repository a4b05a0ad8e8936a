/*
 * Tracks an occupancy (在席) slot and uses its state to release AGV put-down steps. In remote mode,
 * checkState reads the slot's value from the parent's shared status array at index points. It
 * reports each change to MES with the value inverted, and sends the pending 放货就绪 or 放货完成 AGV
 * action once the slot shows the matching state. In local mode it uses the 有货 value stored by
 * adviseData together with the current AGV instruction and agv_phase, which are both cleared at
 * the end of each check that passes the index checks. 订单完成 finishes the busy 包装 instruction and
 * starts the next ready one.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.List;

/**
 * 在席检测货位
 */
public class 在席检测货位 extends TransDevice<Chain> {

	/**
	 * Apart from requestwms, shown on the status page, the fields from here through 空料位运行 are
	 * not used by any method in this class.
	 */
	boolean 入库口 = false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	boolean requestwms = false;
	int 订单实时数量;
	int last_上次订单实时数量;
	int 刻字缓存称重;
	int last_上次储料仓库存数量;
	int 储料仓库存数量;
	int 当前数量;
	int 当前重量;
	boolean 双工位满料位agv就绪 = false;
	boolean 双工位满料位agv取货完成 = false;
	boolean 双工位空料位agv就绪 = false;
	boolean 双工位空料位agv放货完成 = false;
	boolean 双工位倒料位agv就绪 = false;
	boolean 双工位倒料位agv倒料完成 = false;
	boolean 空料位运行 = false;
	
	//当前设备正在执行哪个指令
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令 = null;

	Position p_full;
	Position p_empty;
	Position p_pull;

	int agv_phase = 0;
	static final String[] ERROR = { null, "水平运行超时", "升降超时", "水平运行变频器报警",
			"升降变频器报警", "左超限", "右超限", "超高", "超高2", "超高3", "未停准", "前超限", "后超限",
			"光电开关异常", "超重", "方向错误", "拔塞钉失败", "上升极限", "下降极限", null, "急停", "未知" };

	int 开机准备时间;
	int 设备运转时间;
	int 待机时间;
	int 包装机工单号;
	boolean 订单完成 = false;
	
	String nextDeviceTBJ;
	
	String ip = "";
	int port;
	String remotetype = "";
	
	int points; ///状态数组中的位置
	
	int statuvalue = 1; //默认状态为1，表示为空
	int last_statuvalue; //记录上一次的在席状态
	protected volatile long 最近向MES请求任务时间;//最近一次请求任务的时间
	boolean 放货就绪 = false;//下发放货就绪给agv命令
	boolean 放货完成 = false;//下发放货完成给agv命令
	
	int agv_index = 0;//记录发送放货就绪时agv的编号
	int checkresult = 0;//随放货指令下发给agv的参数
	String linked_device = null;//联动的在席检测设备
	String fire_device = null;//检测框架设备
	boolean isremote = false; //是否是远程终端
	int isavailable = 0;//有货信号，1表示有货，0表示无货

	public 在席检测货位(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	@Override
	public void checkState() {
		final Chain chain = device;
		if(isremote){
			int mesvalue = 1;
			int[] status = getParent().status;
			// A negative points value, or a status array shorter than points+1, ends the check
			// before the reset at the bottom, so the AGV instruction and phase keep their values.
			if(points < 0){
				debug(chain.getID()+" points="+points+"在席检测points值有误，请查看配置文件");
				return;
			}
			if(status==null || status.length <= points){
				debug("数组获取不正确");
				return;
			}
			statuvalue = status[points];
			if(statuvalue != last_statuvalue){
				debug(chain.getID()+" statuvalue="+statuvalue+"在席检测上报mes");
				// MES gets the inverse of the sensor value: 1 reports 0, 0 reports 1, and any
				// other value, such as 2, reports the default 1. last_statuvalue is updated only
				// here, so each change is reported once.
				if(statuvalue == 1){
					mesvalue = 0;
				}
				else if(statuvalue == 0){
					mesvalue = 1;
				}
				dataChangedToMes(chain.getID(),Integer.toString(points),Integer.toString(mesvalue),"在席检测上报mes");
				last_statuvalue = statuvalue;
			}
			
			// Each flag is one-shot: the action goes out once with the stored agv_index and
			// checkresult, and the flag is cleared. While the slot shows another value, the flag
			// stays set for the next call.
			if(放货就绪 && statuvalue==1){
				JkManager jm = (JkManager) instLsnr;
				jm.下发AGV单工动作指令(13,agv_index,checkresult);
				放货就绪 = false;
			}
			
			if(放货完成 && statuvalue==0){
				JkManager jm = (JkManager) instLsnr;
				jm.下发AGV单工动作指令(15,agv_index,checkresult);
				放货完成 = false;
			}
			if(linked_device!=null){
				DeviceFacade df = analyzer.findDeviceByID(linked_device);
				int link_value = ((在席检测货位)df).statuvalue;
				高度检测框架 高度检测框架 = (高度检测框架)analyzer.findDeviceByID(fire_device);
			}
		}
		else{
			if (agv正在执行的指令 != null) {
				debug("在席检测，agv当前执行指令不为null，isavailable："+isavailable);
				// A 下料请求 instruction needs goods present (isavailable 1), and an AGV单工 instruction
				// needs the slot empty (0). In both cases agv_phase must be 13, and 0 is sent in
				// place of checkresult.
				if (放货就绪 && "下料请求".equals(agv正在执行的指令.getType())&&agv_phase==13 && isavailable==1) {
					JkManager jm = (JkManager) instLsnr;
					jm.下发AGV单工动作指令(13, agv_index, 0);
					放货就绪 = false;
				}
				if (放货就绪 && "AGV单工".equals(agv正在执行的指令.getType())&&agv_phase==13 && isavailable==0) {
					JkManager jm = (JkManager) instLsnr;
					jm.下发AGV单工动作指令(13, agv_index, 0);
					放货就绪 = false;
				}
				if(放货完成 && agv_phase == 15){
					JkManager jm = (JkManager) instLsnr;
					jm.下发AGV单工动作指令(15,agv_index,checkresult);
					放货完成 = false;
				}
					
			}
			
		}
		// These are cleared on every check that gets this far, so the local branch acts only if
		// the instruction and phase were set again since the previous call.
		agv正在执行的指令 = null;
		agv_phase = 0;

	}

	@Override
	public void 定期请求管理系统处理数据() {
		// The reason is cleared first, so the status page shows only the outcome of the latest
		// run.
		未自动生成任务原因 = null;

		final Chain chain = device;
		if (chain.getErrorMsg() != null) {
			未自动生成任务原因 = "有报警";
			return;
		}
		// A negative interval, as after the clock is set back, does not count as too soon. For
		// example, a request 10 seconds ago gives 10000, which is below 30000, so the reason is
		// set and the method returns.
		long MES请求间隔时间 = System.currentTimeMillis() - 最近向MES请求任务时间;
		if (MES请求间隔时间 < 30 * 1000 && MES请求间隔时间 >= 0) {
			未自动生成任务原因 = "离最近向MES请求任务间隔不足30秒";
			return;
		}

	}

	@Override
	public void 定期上报Mes库存() {

	}

	@Override
	protected void adviseData(String itemID, String aliasOfItem,
			Variant oldValue, Variant newValue) {
		final Chain chain = device;

		int nwVal = newValue.iValue;
		int oldVal = oldValue.iValue;

		if (debug >= 3)
			debug("信号 " + aliasOfItem + " 当前值＝" + nwVal);
		// Only 有货 is handled here, and only when its value actually changed; all other signals
		// stop here without reaching the parent class.
		if ("有货" == aliasOfItem && oldVal!=nwVal) {
			debug(".有货信号变化:" +nwVal);
			isavailable = nwVal;
			dataChangedToMes(chain.getID(),itemID,String.valueOf(nwVal),"");
		}
	}

	@Override
	public void 订单完成() {

		List<Instruction> 本地任务列表 = this.analyzer.getInstsContainer(getID());
		Instruction finish = null;
		Instruction exe = null;
		// finish ends as the last BUSY 包装 instruction seen and exe as the first READY one, and the
		// scan stops at the first READY found after a busy one. For example, [READY a, BUSY b,
		// READY c] gives exe a and finish b, and the loop breaks at c.
		for (int i = 0; i < 本地任务列表.size(); i++) {
			Instruction an = 本地任务列表.get(i);
			if ("包装".equals(an.getType())) {
				if (Instruction.BUSY.equals(an.getStatus())) {
					finish = an;
				} else if (Instruction.READY.equals(an.getStatus())) {
					if (exe == null)
						exe = an;
					if (finish != null)
						break;
				}
			}
		}
		// The busy instruction is finished before the next one is sent; either step is skipped
		// when nothing matched.
		if (finish != null)
			instLsnr.finish(finish);
		if (exe != null) {
			this.下发MES工单任务(exe);
		}

	}

	@Override
	public String 获取详细状态信息() {
		Chain chain = device;

		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		
		sb.append("<tr><td>包装机就绪<td>").append(chain.isOnline());
		sb.append("<tr><td>所有设备就绪<td>").append(chain.isOnline());
		sb.append("<tr><td>请求上位系统<td>").append(requestwms);
		

		if (最近下发给PLC的电报 != null)
			sb.append("<tr><td>未执行电报<td>")
					.append(new String(最近下发给PLC的电报));
		if (最近发送电报时间 > 0)
			sb.append("<tr><td>最近发送电报时间<td>").append(
					formatTime(最近发送电报时间));
		Instruction curr = agv正在执行的指令;
		// Queued job numbers are listed only while an AGV instruction is current.
		if (curr != null) {
			sb.append("<tr><td>当前作业指令<td>");
			if (curr.getProducer() != null)
				sb.append(curr.getProducer()).append('.');
			sb.append(curr.getJobNo());
			sb.append(' ').append(curr.getType());

			Queue q = instQueue;
			if (q != null && q.size() > 0) {
				sb.append("<tr><td>队列中指令<td>");

				Enumeration<Instruction> insts = q.elements();
				int i = 0;
				final int max = 5;
				while (insts.hasMoreElements()) {
					Instruction inst = insts.nextElement();
					if (isCanceled(inst))
						continue;
					
					// Canceled entries are skipped without being counted. After six job numbers, a
					// seventh entry adds a comma and the total, and q.size() also counts canceled
					// entries.
					if (i > 0)
						sb.append(',');
					if (i > max) {
						sb.append("...共 ").append(q.size());
						break;
					}
					sb.append(inst.getJobNo());
					i++;
				}
			}
		}
		if (未自动执行原因 != null)
			sb.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因);
		if (未自动生成任务原因 != null)
			sb.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);

		return sb.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		// Write order must match 从文件中恢复状态: parent state, height, instruction, the version int 3,
		// then materialType.
		super.保存状态到文件(os);
		os.writeInt(height);
		os.writeObject(agv正在执行的指令);// Instruction
		os.writeInt(3);
		os.writeObject(materialType); // v3
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException,
			ClassNotFoundException {
		super.从文件中恢复状态(is);
		height = is.readInt();
		// 恢复原先正在执行的指令
		agv正在执行的指令 = (Instruction) is.readObject();
		// Any version above 0 is followed by materialType; the writer always writes 3, so it is
		// always read here.
		int version = is.readInt();
		if (version > 0)
			materialType = (String) is.readObject();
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
}
