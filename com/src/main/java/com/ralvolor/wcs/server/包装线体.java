/*
 * Mirrors a packaging line's PLC signals into a Chain model and writes commands back to the line.
 * adviseData updates the chain's started, online and error state from each named signal and passes
 * any other signal to the parent's three-argument adviseData. A work order goes out as three
 * command telegrams in a fixed order, and only then is the instruction marked busy and the
 * listener told. The power-on methods write either one named item or, through the OPC item group,
 * a job number together with it. Only the pallet number is carried across restarts.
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
 * 包装线体
 */
public class 包装线体 extends TransDevice<Chain> {

	/**
	 * 入库口
	 */
	boolean 入库口= false;
	
	/**
	 * 未找到任务时自动托盘退回
	 */
	boolean 未找到任务时自动托盘退回;

	/**
	 * 自动确认墙码
	 */
	boolean autoConfirm = false;
	
	/**
	 * 未扫码自动退出
	 */
	boolean 未扫码自动退出;

	Position p_full;
	Position p_empty;
	Position p_pull;


	/**
	 * The chain carries the given id, and each device gets its own empty instruction queue.
	 */
	public 包装线体(String id) {
		super(new Chain(id));
		instQueue=new Queue<Instruction>();
	}

	/**
	 * 检查运行状态
	 */
	@Override
	public void checkState() {


	}

	@Override
	public void 定期请求管理系统处理数据() {

	}
	
	/**
	 * 定期上报Mes库存
	 */
	@Override
	public void 定期上报Mes库存() {

		
	}

	/**
	 * 数据变化事件，
	 * @param itemID
	 * @param aliasOfItem
	 * @param oldValue
	 * @param newValue
	 */
	@Override
	protected void adviseData(String itemID, String aliasOfItem,Variant oldValue,Variant newValue){
		// 得到本次的数据
		Chain chain=this.device;

		int nwVal = newValue.iValue;

		// Device id with alias, old value, new value and item id are echoed to standard output for
		// every change, before any branch is taken.
		System.out.println(chain.getID() + aliasOfItem);
		System.out.println(oldValue.iValue);
		System.out.println(nwVal);
		System.out.println(itemID);

		if(debug >= 3)
			debug("信号 " + aliasOfItem + " 当前值＝" + nwVal);

		// Only bit 0 counts: a value of 3 sets started to true and 2 sets it to false; the debug
		// line marks only a change from true to false.
		if("线体状态" == aliasOfItem){
			boolean old=chain.isXtstarted();
			boolean nw=(nwVal &1)==1;
			if(old != nw) chain.setXtstarted((nwVal&1)==1);
			if(old && !nw)
				debug(".自动切换到手动处理");
		}else if("线体开机状态" == aliasOfItem){
			boolean old=chain.isOnline();
			boolean nw=(nwVal &1)==1;
			if(old != nw) chain.setOnline((nwVal&1)==1);
			if(old && !nw)
				debug(".线体开机启动切换到未启动");
		}else if("线体就绪" == aliasOfItem || "所有设备就绪" == aliasOfItem){
			/* 就绪信号，不作处理 */
		}else if("error" == aliasOfItem){
			/* 查看有无报警 */
			String msg=getError(ERROR,nwVal);
			chain.setErrorMsg(msg);
			if(msg != null)
				dso.emitError(chain.getID(),msg);
		}
			else {
				/*检查是否托盘或满料已到位*/
				super.adviseData(aliasOfItem, oldValue, newValue);
			}
	}


	@Override
	public String 获取详细状态信息() {
		// The table gets only its caption and header row; no monitored values are added.
		StringBuffer sb=new StringBuffer("<table border=1>");
		sb.append("<caption>").append(this.getID());
		sb.append("<tr><th>监视项<th>当前值");
		return sb.toString();
	}
	
	/**故障类型*/
	static final String[] ERROR=new String[]{
		null, //0
		"水平运行超时"   /*1 */, 
		"升降超时"   /*2 */,
		"水平运行变频器报警"   /*3 */,
		"升降变频器报警"   /*4 */,
		"左超限"   /*5 */,
		"右超限"   /*6 */,
		"超高"   /*7 */,
		"超高2"   /*8 */,
		"超高3"   /*9 */,
		"未停准"   /*10 */,
		"前超限"   /*11 */,
		"后超限"   /*12 */,
		"光电开关异常"   /*13 */,
		"超重"   /*14 */,
		"方向错误"   /*15 */,
		"拔塞钉失败"   /*16 */,
		"上升极限"   /*17 */,
		"下降极限"   /*18 */,
		null   /*19 */,
		"急停"   /*20 */,
		"未知" //21
	};


	/**
	 * 保存状态到文件，启动时会从文件中恢复
	 * @param os
	 * @throws IOException
	 */
	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException{
		// Only palletNo is written, and 从文件中恢复状态 reads exactly one object back, so the two must
		// change together.
		os.writeObject(this.palletNo);
	}

	/**
	 * 从文件中恢复状态
	 * @param is
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException{
		// The cast must match the single String written by 保存状态到文件.
		this.palletNo=(String)is.readObject();
	}
	/**
	 * 设备是否在线
	 */
	@Override
	public boolean isOnline(){
		return device.isOnline();
	}
	/**
	 * 设备是否为空
	 */
	@Override
	public boolean isEmpty(){
		return device.isEmpty();
	}
	/**
	 * 设备是否运行中，有运行方向时也视为运行中
	 */
	@Override
	public boolean isRunning(){
		// A set direction on the chain counts as running even when the parent reports the device
		// idle.
		if(super.isRunning()) return true;
		Chain dev=device;
		if(dev.getDirection() != null)
			return true;
		return false;
	}

	@Override
	public void 下发开机动作(String isopen)
	{
		// Integer.parseInt throws NumberFormatException for non-numeric input; "1" writes 1 to the
		// 设备开关 item.
		发送命令电报(Integer.parseInt(isopen), -1, "设备开关");
	}


	/**
	 * 下发MES工单任务
	 */
	@Override
	public void 下发MES工单任务(Instruction an)
	{

		// The three telegrams go in this order: 1 to 当前产量清零, then the order quantity, then mlkqty
		// per box. The instruction is set BUSY and reported only after all three calls return.
		发送命令电报(1, -1, "当前产量清零");
		发送命令电报(an.getQty(), -1, "订单生产总量");

		发送命令电报(an.mlkqty, -1, "每箱接料数量");

		an.setStatus(Instruction.BUSY);
		instLsnr.notifyInstuctionStatus(an);
	}



	/**
	 * 下发开机动作
	 * @param isopen 1 开 0 关
	 * @param singlejobtype 为 "4" 时写入设备开关，否则写入"未知"
	 */
	public void 下发开机动作1(String isopen, String singlejobtype)
	{

		int isopened = Integer.parseInt(isopen);

		// With no item group bound, nothing is written and nothing is logged.
		ItemGroup ig = itemGroup;
		if(ig != null){

			String 任务变量 = "";

			// Only "4" maps to 设备开关; any other value, null included, selects the alias 未知.
			if ("4".equals(singlejobtype))
			{
				任务变量 = "设备开关";
			}
			else
			{
				任务变量 = "未知";
			}

			int opcItem任务类型 = ig.indexOfItemByAlias(this, 任务变量);
			// A negative index means the alias is not defined for this device in the group, so the
			// request is dropped after a debug line.
			if(opcItem任务类型 < 0){
				debug("组" + ig.getName() + "未给设备 " +this+" 定义Opc Item："+任务变量);
				return;
			}

			// The 任务号 index is looked up only when jobNo >= 0. When it is found, the job number
			// is written with the task type.
			int opcItem任务号 = -1;
			if(jobNo >= 0)
				opcItem任务号 = ig.indexOfItemByAlias(this, "任务号");
			if(opcItem任务号 < 0){
				//没有任务号时只发送任务类型
				try {
					ig.syncWrite(opcItem任务类型, isopened);
					if (debug > 1) {
						debug(this + "执行单一任务" + isopened + " 的请求");
					}
				} catch (Exception e) {
					// Write failures are logged and not rethrown, so the caller gets no sign that
					// the write failed.
					error(e, this + "下发单一任务" + isopened + " 报文失败");
				}
			}
			else {
				//有任务号时与任务类型一起发送
				try {
					// Both items go in one call: the count 2 matches both array lengths, and the
					// index order pairs 任务号 with jobNo and the type item with isopened.
					ig.syncWrite(new int[] { opcItem任务号, opcItem任务类型 }, 2, new int[] { jobNo, isopened });
					if (debug > 1) {
						debug(this + "下发执行单一任务" + isopened + " 的请求，任务号 " + jobNo);
					}
				} catch (Exception e) {
					error(e, this + "下发单一任务" + isopened + " 报文失败");
				}
			}

		}

	}


}
