/*
 * Tracks one packing machine's PLC signals, its link health and its order hand-over. dataChanged
 * forwards items owned by other facades and decodes the rest. Heartbeat stamps 最近接收心跳时间, which
 * checkState compares with a 30 s limit to raise or clear a 通讯断开 error. A rising 订单完成 writes the
 * confirm item, then finishes the BUSY 包装 task and passes the next READY one to 下发MES工单任务. That
 * method writes the order values through writeMessageWithOpc and marks the task BUSY only on
 * success.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.Item;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.List;

public class 包装机2  extends TransDevice<Chain> {
	
	/**
	 * 通讯是否正常，null 表示尚未判断
	 */
	private volatile Boolean linked;

	/**
	 * 最近接收心跳时间
	 */
	private volatile long 最近接收心跳时间;
	
	/**
	 * 请求上位,初始为false
	 */
	boolean requestwms=false;


	/**
	 * 订单实时数量
	 */
	int 订单实时数量;
	
	/**
	 * 上次订单实时数量
	 */
	int last_上次订单实时数量;
	/**
	 * 刻字缓存称重
	 */
	int 刻字缓存称重;
	
	/**
	 * 上次储料仓库存数量
	 */
	int last_上次储料仓库存数量;
	
	/**
	 * 储料仓库存数量
	 */
	int 储料仓库存数量;
	
	/**
	 * 当前数量
	 */
	int 当前数量;
	/**
	 * 当前重量
	 */
	int 当前重量;


	
	/**
	 * 双工位满料位agv就绪 
	 */
	boolean 双工位满料位agv就绪=false;
	
	/**
	 * 双工位满料位agv取货完成
	 */
	boolean 双工位满料位agv取货完成 =false;
	
	/**
	 * 双工位空料位agv就绪 
	 */
	boolean 双工位空料位agv就绪=false;
	
	/**
	 * 双工位空料位agv放货完成
	 */
	boolean 双工位空料位agv放货完成 =false;
	
	
	/**
	 * 双工位倒料位agv就绪
	 */
	boolean 双工位倒料位agv就绪=false;
	
	/**
	 * 双工位倒料位agv倒料完成 
	 */
	boolean 双工位倒料位agv倒料完成 =false;
	
	/**
	 * 空料位运行
	 */
	boolean 空料位运行 =false;
	
	/**
	 * 上次agv正在执行的指令
	 */
	Instruction last_agv正在执行的指令;

	
	/**
	 * agv正在执行的指令
	 */
	Instruction agv正在执行的指令;

	Position p_full;
	Position p_empty;
	Position p_pull;
	int agv_phase=0;
	
	/**
	 * 开机准备时间
	 */
	int 开机准备时间;

	/**
	 * 设备运转时间
	 */
	int 设备运转时间;

	/**
	 * 待机时间
	 */
	int 待机时间;
	
	/**
	 * 包装机工单号
	 */
	int 包装机工单号;
	
	/**
	 * 订单是否完成
	 */
	boolean 订单完成=false;

	String nextDeviceTBJ;
	
	/**
	 * 初始化 
	 * @param id 设备id
	 */
	public 包装机2(String id) {
		super(new Chain(id));
		instQueue=new Queue<Instruction>();
	}

	@Override
	protected void adviseData(String aliasOfItem,Variant oldValue,Variant newValue){
		// 什么也不作
	}
	
	/**
	 * 数据变化事件
	 * @param e
	 */
	@Override
	synchronized public void dataChanged(CallbackEvent e) {
		// 得到本次的数据
		ItemGroup target = (ItemGroup)e.getSource();
		// items and oldValues are parallel, and only the first e.getCntItems() entries belong to
		// this event.
		Item[] items=target.getCachedActiveItems();
		Variant[] oldValues=target.getCachedOldValues();

		// 定位到对应的线体
		Chain chain=this.device;
		
		int n=e.getCntItems();
		for(int i=0;i<n;i++){
			Item item=items[i];
			String alias=item.getAlias();
			Variant itemValue=item.getValue();
			int nwVal=itemValue.iValue;
			if(debug >= 4 && "Heartbeat" != alias)
				debug("." +alias+".value="+nwVal);

			DeviceFacade owner=(DeviceFacade)item.getOwner();
			// Items owned by another facade are handed to it with the matching old value; only
			// this object's own items reach the alias chain.
			if(owner != this && owner instanceof DeviceFacade){
				owner.adviseData(alias,oldValues[i], itemValue);
			}else{
				
				System.out.println(item.getID());
				System.out.println("." +alias+".value="+nwVal);
				System.out.println(oldValues[i].iValue);

				System.out.println(nwVal);
				// Heartbeat is still printed above; here it only refreshes the timestamp that
				// checkState reads.
				if("Heartbeat" == alias){
					/*心跳信号*/
					最近接收心跳时间=System.currentTimeMillis();
				}else if("包装机就绪" == alias){
					/* 线体自动开关机状态 */
					if(oldValues[i].iValue != nwVal && nwVal == 1) //开机
					{
						// Trace: old 0, new 1 sets online; any 0, or a value equal to the old one,
						// sets offline.
						chain.setOnline(true);
					}
					else //关机
					{
						chain.setOnline(false);
					}
				}
				else if("所有设备就绪" == alias){
					/* 线体是否就绪，不作处理 */
				}
				else if("订单完成" == alias){
					if(oldValues[i].iValue !=nwVal && nwVal == 1) //完成
					{
						订单完成=true;
						// 订单完成() runs after this write whatever the write returns.
						this.writeMessageWithOpc(new int[]{1},new String[]{"订单确认完成"});

						// 确定MES工单下发的任务已完成
						订单完成();
					}else {
						// Any other change, including a change to 0, clears the flag.
						订单完成=false;
					}
				}
				
				
				else if("缺料请求" == alias
						|| "料斗已到位" == alias
						|| "请求取空料斗" == alias
						|| "料斗已取走" == alias){
					/* 不作处理 */
				}
				else if( "error" == alias){
					/* 查看有无报警 */
					String msg=getError(ERROR,nwVal);
					// The looked-up text, null included, replaces the Chain's error message, and
					// only a non-null one is emitted.
					chain.setErrorMsg(msg);
					//有报警
					if(msg != null){
						dso.emitError(chain.getID(), msg);
					}
				}else if("订单实时" == alias){
					// Readings 40 then 45 leave last_上次订单实时数量 at 40 and 订单实时数量 at 45.
					last_上次订单实时数量=订单实时数量;
					/*订单实时*/
					订单实时数量=nwVal;
				}else if("缓存称重" == alias){
					/*缓存称重*/
					刻字缓存称重=nwVal;
				}else if("开机准备时间" == alias){
					/*开机准备时间*/
					开机准备时间=nwVal;
				}else if("设备运转时间" == alias){
					/*设备运转时间*/
					设备运转时间=nwVal;
				}else if("待机时间" == alias){
					/*待机时间*/
					待机时间=nwVal;
				}else if("包装机工单号" == alias){
					/*包装机工单号*/
					包装机工单号=nwVal;
				}
			}
		}
	}

	@Override
	public void 订单完成()
	{
		// 完成执行中的包装任务，并下发下一个就绪的包装任务
		List<Instruction> 本地任务列表 = analyzer.getInstsContainer(getID());
		// finish ends as the last BUSY 包装 task seen and exe as the first READY one. The loop stops
		// at the first READY task after a BUSY one, so [BUSY A, READY B, READY C] gives A and B.
		Instruction finish = null;
		Instruction exe = null;
		for (int i = 0; i < 本地任务列表.size(); i++)
		{
			var an = 本地任务列表.get(i);
			if ("包装".equals(an.getType()))
			{
				if (Instruction.BUSY.equals(an.getStatus()))
				{
					finish = an;
				}
				else if (Instruction.READY.equals(an.getStatus()))
				{
					if (exe == null) { exe = an; }
					if (finish != null) { break; }
				}
			}
		}

		if (finish != null)
		{
			// Either step runs alone when the other task is missing.
			this.instLsnr.finish(finish);
		}

		if (exe != null)
		{
			下发MES工单任务(exe);
		}
	}

	@Override
	public String 获取详细状态信息() {
		Chain chain=this.device;
		StringBuffer sb=new StringBuffer("<table border=1>");
		sb.append("<caption>").append(this.getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		sb.append("<tr><td>包装机就绪<td>").append(chain.isOnline());
		// Both rows read the same online flag.
		sb.append("<tr><td>所有设备就绪<td>").append(chain.isOnline());

		sb.append("<tr><td>请求上位系统<td>").append(this.requestwms);

		if(最近下发给PLC的电报 != null)
			sb.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
		if(最近发送电报时间 > 0)
			sb.append("<tr><td>最近发送电报时间<td>").append(this.formatTime(最近发送电报时间));
		Instruction curr=agv正在执行的指令;
		if(curr != null){
			sb.append("<tr><td>当前作业指令<td>");
			if(curr.getProducer() != null)
				sb.append(curr.getProducer()).append('.');
			sb.append(curr.getJobNo());
			sb.append(' ').append(curr.getType());

			Queue q=this.instQueue;
			if(q != null && q.size()>0){
				sb.append("<tr><td>队列中指令<td>");
				Enumeration<Instruction> insts=q.elements();
				Instruction inst;
				// Trace: at most six job numbers print, then the seventh non-canceled entry
				// becomes ",...共 N", with N the full queue size.
				int max=5,cnt=0;
				while(insts.hasMoreElements()){
					inst=insts.nextElement();
					if(!this.isCanceled(inst)){
						if(cnt>0) sb.append(',');
						if(cnt>max){
							sb.append("...共 ").append(q.size());
							break;
						}
						sb.append(inst.getJobNo());
						cnt++;
					}
				}
			}
		}
		if(this.未自动执行原因 != null)
			sb.append("<tr><td>未自动执行任务原因<td>").append(this.未自动执行原因);
		if(this.未自动生成任务原因 != null)
			sb.append("<tr><td>未自动生成任务原因<td>").append(this.未自动生成任务原因);
		return sb.toString();
	}
	/**
	 * 监测运行状态,包括离线、通讯异常、报警等
	 */
	@Override
	public void checkState() {

		Chain chain=this.device;
		// 离线检查
		if(最近接收心跳时间 > 0){
			// Reached only after a first heartbeat. A stamp 30000 ms or more old raises the error
			// once, while linked is null or TRUE, and linked becomes FALSE so later checks stay
			// quiet.
			if(System.currentTimeMillis()-最近接收心跳时间>=30*1000){
				if(linked == null || linked){
					String msg="通讯断开";
					if(debug>1) debug(msg);
					dso.emitError(this.getID(),msg);
					linked=Boolean.FALSE;
					chain.setErrorMsg(msg);
				}
			}else if(linked == Boolean.FALSE){
				// Recovery is reported only after a recorded loss. The error text is cleared only
				// while it is still the 通讯断开 message, so a newer alarm is kept.
				dso.emitError(this.getID(),"通讯恢复");
				if("通讯断开" == chain.getErrorMsg()) chain.setErrorMsg(null);
				linked=Boolean.TRUE;
			}
		}
		chain.getWarningMsg();
		// The link-loss error set above also blocks here, so a dead link reports 有报警.
		if(chain.getErrorMsg() != null){
			this.未自动执行原因="有报警";
			return;
		}
		long 间隔时间=System.currentTimeMillis()-最近发送电报时间;
		// Only a gap from 0 to 4999 ms blocks; a negative gap from a clock set back passes.
		if(间隔时间<5*1000 && 间隔时间>= 0){
			this.未自动执行原因="离最近发送电报时间间隔不足5秒";
			return;
		}

	}

	@Override
	public void 定期请求管理系统处理数据() {
		// Cleared first, so a call that passes both gates leaves no old reason.
		this.未自动生成任务原因=null;
		Chain chain=this.device;
		if(chain.getErrorMsg() != null){
			this.未自动生成任务原因="有报警";
			return;
		}
		long 间隔时间=System.currentTimeMillis()-最近发送电报时间;
		if(间隔时间<5*1000 && 间隔时间>= 0){
			this.未自动生成任务原因="离最近发送电报时间间隔不足5秒";
			return;
		}
	}

	
	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException{
		super.保存状态到文件(os);
		// Order: superclass state, height, the AGV instruction, version 3, then materialType;
		// 从文件中恢复状态 reads the same sequence.
		os.writeInt(height);
		os.writeObject(agv正在执行的指令);
		/* 版本号 */
		os.writeInt(3);
		os.writeObject(materialType);
	}
	
	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException{
		super.从文件中恢复状态(is);
		height=is.readInt();
		agv正在执行的指令=(Instruction)is.readObject();

		int version=is.readInt();
		// A stream with version 0 carries no materialType, so the field keeps its current value.
		if(version > 0){
			materialType=(String) is.readObject(); //物料号
		}
	}
	
	/**
	 * 故障类型
	 */
	final static String[] ERROR=new String[]{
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
	 * 下发开机
	 */
	@Override
	public void 下发开机动作(String isopen)
	{
		// parseInt runs outside the write's try block, so a null or non-numeric isopen throws
		// NumberFormatException to the caller.
		writeMessageWithOpc(new int[]{Integer.parseInt(isopen)},new String[]{"设备开关"});
	}

	/**
	 * 下发MES工单任务
	 */
	@Override
	public void 下发MES工单任务(Instruction an)
	{
		// Values and aliases are parallel arrays written in one syncWrite. After a failed write the
		// task is not marked BUSY.
		if (!writeMessageWithOpc(new int[]{1, an.getQty()},new String[]{"当前产量清零", "订单生产总量"}))
			return;
		// The BUSY status is what 订单完成 picks as finish on the next completion edge, and the
		// listener is told after it is set.
		an.setStatus(Instruction.BUSY);
		instLsnr.notifyInstuctionStatus(an);
	}

	/**
	 * 通过OPC采集点 写入信息
	 */
	private boolean writeMessageWithOpc(int[] itemValues, String[] alias_arr)
	{
		ItemGroup ig=this.getItemGroup();
		try {
			// Indexes and values go in one syncWrite; an exception from getIndex or syncWrite is
			// logged and gives false.
			int[] indexItems = ig.getIndex(alias_arr);
			ig.syncWrite(indexItems, indexItems.length, itemValues);
			if (this.debug > 1) {
				this.debug("给PLC下发电报 " + " 下发MES工单任务");
			}
			return true;
		} catch (Exception ex) {
			this.debug(ex + " when write command " + "下发MES工单任务");
			return false;
		}
	}



}
