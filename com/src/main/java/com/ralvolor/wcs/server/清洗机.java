/*
 * Mirrors a washing machine's reported signals and feeds it wash orders. adviseData stores each
 * aliased signal value in a field. When the order-complete signal changes to 1, it sends a
 * confirmation telegram and calls 订单完成. That method finishes the busy wash instruction and passes
 * the first ready one to 下发MES工单任务, which writes the order quantities and marks it busy so the
 * next completion finds it. The stored signals only feed the HTML table in 获取详细状态信息, and only
 * palletNo is saved and restored.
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

/**
 * 清洗机
 */
public class 清洗机 extends TransDevice<Chain> {

	boolean 入库口=false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm=false;
	boolean 未扫码自动退出;

	Position p_full,//满托盘站台
	p_empty,//空托盘站台
	p_pull;//拉出位置
	
	/**
	 * 清洗机上报的状态信号
	 */
	boolean 清洗机运行状态=false;
	boolean 清洗机准备中=false;
	boolean 清洗机就绪=false;
	boolean 出料就绪=false;
	int 订单实时;
	int 批次号;
	int 开机准备时间;
	int 设备运转时间;
	int 待机时间;
	int 工单号;

	public 清洗机(String id){
		super(new Chain(id));
		instQueue=new Queue<Instruction>();
	}
	
	@Override
	public void checkState(){
	}

	@Override
	public void 定期请求管理系统处理数据(){
	}

	@Override
	public void 定期上报Mes库存() {		
	}
	
	@Override
	protected void adviseData(String itemID,String aliasOfItem,Variant oldValue,Variant newValue) {

		final Chain d=device;
		int nwVal=newValue.iValue;
		System.out.println(d.getID()+aliasOfItem);
		System.out.println(oldValue.iValue);
		System.out.println(nwVal);
		System.out.println(itemID);

		if (debug>=3)debug("信号 "+aliasOfItem+" 当前值＝"+nwVal);
		if ("线体开机状态"==aliasOfItem){
			boolean old=d.isOnline();
			// Only bit 0 counts as the online flag, so a value of 3 means online and 2 means
			// offline; setOnline is called only when the flag actually changes.
			boolean nw=((nwVal & 1)==1);
			if (old != nw)d.setOnline(((nwVal & 1)==1));
			if (old && !nw){
				debug(".线体开机启动切换到未启动");
			}
		}else if ("清洗机运行状态"==aliasOfItem){
			清洗机运行状态=((nwVal & 1)==1);
		}else if ("清洗机准备中"==aliasOfItem){
			清洗机准备中=((nwVal & 1)==1);
		}else if ("清洗机就绪"==aliasOfItem){
			清洗机就绪=((nwVal & 1)==1);
		}else if ("出料就绪"==aliasOfItem){
			出料就绪=((nwVal & 1)==1);
		}else if ("订单完成"==aliasOfItem){
			// Acts only on a change to 1, so a repeated report of 1 does not confirm or finish the
			// order twice.
			if (oldValue.iValue!=nwVal){
				if (nwVal==1)
				{
					debug(".订单完成");
					发送命令电报(1, -1, "订单确认完成");					
					订单完成();
				
				}
			}
		}
		else if ("订单实时"==aliasOfItem){
			订单实时=nwVal;
		}else if ("批次号"==aliasOfItem){
			批次号=nwVal;
		}else if ("开机准备时间"==aliasOfItem){
			开机准备时间=nwVal;
		}else if ("设备运转时间"==aliasOfItem){
			设备运转时间=nwVal;
		}else if ("待机时间"==aliasOfItem){
			待机时间=nwVal;
		}else if ("清洗机工单号"==aliasOfItem){
			工单号=nwVal;
		}else if ("error"==aliasOfItem){
			// The error code is resolved against the ERROR table, and an error is emitted only
			// when that yields a message.
			String msg=getError( ERROR, nwVal);
			d.setErrorMsg(msg);
			if (msg!=null)dso.emitError(d.getID(),msg);
		}
		else super.adviseData( aliasOfItem, oldValue, newValue);
	}
	
	/**
	 * 完成正在执行的清洗任务，并下发第一条就绪的清洗任务
	 */
	@Override
	public void 订单完成(){
		List<Instruction> 本地任务列表=analyzer.getInstsContainer(getID());
		Instruction finish=null;
		Instruction exe=null;
		// Keeps the last BUSY wash instruction and the first READY one in list order. For [READY
		// A, BUSY B, READY C], exe becomes A and finish becomes B, and the loop breaks at C. A
		// READY entry found before any BUSY one is still the one dispatched.
		for (int i=0;i<本地任务列表.size();i++){
			Instruction an=本地任务列表.get(i);
			if ("清洗".equals(an.getType())){
				if (Instruction.BUSY.equals(an.getStatus()))finish=an;
				else if (Instruction.READY.equals(an.getStatus())){
					if (exe==null)exe=an;
					if (finish!=null)break;
				}
			}
		}
			
		// The running order is finished before the next one is sent, so the BUSY mark set by
		// 下发MES工单任务 applies to the new instruction only.
		if (finish!=null)instLsnr.finish(finish);
		if (exe!=null)下发MES工单任务(exe);		
	}
	
	@Override
	public String 获取详细状态信息(){
		StringBuffer sb=new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		
		sb.append("<tr><th>监视项<th>当前值");
		
		sb.append("<tr><td>清洗机运行状态<td>").append(清洗机运行状态);
		sb.append("<tr><td>清洗机准备中<td>").append(清洗机准备中);
		sb.append("<tr><td>清洗机就绪<td>").append(清洗机就绪);
		sb.append("<tr><td>出料就绪<td>").append(出料就绪);
		sb.append("<tr><td>订单实时<td>").append(订单实时);
		sb.append("<tr><td>批次号<td>").append(批次号);
		sb.append("<tr><td>开机准备时间<td>").append(开机准备时间);
		sb.append("<tr><td>设备运转时间<td>").append(设备运转时间);
		sb.append("<tr><td>待机时间<td>").append(待机时间);
		sb.append("<tr><td>工单号<td>").append(工单号);

		return sb.toString();
	}
	
	@Override
	public void 保存状态到文件(ObjectOutputStream os)throws IOException{
		// Writes only palletNo, and 从文件中恢复状态 must read back exactly this one object.
		os.writeObject(palletNo);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream is)throws IOException,ClassNotFoundException{
		palletNo = (String)is.readObject();	
	}

	/**
	 * 判断 MC 在线
	 */
	@Override
	public boolean isOnline(){
		return device.isOnline();
	}
	
	/**
	 * 判断 无料
	 */
	@Override
	public boolean isEmpty(){
		return device.isEmpty();
	}
	
	@Override
	public boolean isRunning(){
		// A chain with any direction set also counts as running.
		if (super.isRunning())return true;
		Chain d=device;
		if (d.getDirection()!=null){
			return true;
		}
		return false;
	}

	/**
	 * Entries 0 and 19 are null, so those codes produce no message.
	 */
	static final String[] ERROR={
		null,
		"水平运行超时",
		"升降超时",
		"水平运行变频器报警",
		"升降变频器报警",
		"左超限",
		"右超限",
		"超高",
		"超高2",
		"超高3",
		"未停准",
		"前超限",
		"后超限",
		"光电开关异常",
		"超重",
		"方向错误",
		"拔塞钉失败",
		"上升极限",
		"下降极限",
		null,
		"急停",
		"未知"
	};

	public void 下发开机动作(String isopen,String type){
		System.out.println("清洗机:"+isopen+"_"+type);
		
		// isopen must be a decimal integer, or Integer.parseInt throws NumberFormatException.
		发送命令电报(Integer.parseInt(isopen), -1, type);
	}

	@Override
	public void 下发MES工单任务(Instruction an){
		// Clears the count first, then sends the order total and the per-box quantity taken from
		// the instruction.
		发送命令电报(1, -1, "当前产量清零");	
		发送命令电报(an.getQty(), -1, "订单生产总量");	
		发送命令电报(an.mlkqty, -1, "每箱接料数量");
		
		//标记为执行中，等待订单完成信号
		an.setStatus(Instruction.BUSY);
		instLsnr.notifyInstuctionStatus(an);
	}
	
	public void 下发开机动作1(String isopen,String singlejobtype){
		int isopened = Integer.parseInt(isopen);
		ItemGroup ig=itemGroup;
		if (ig!=null){
			String 任务变量="";
			// Only type "4" maps to a real alias; any other type looks up "未知" and is logged if
			// the group does not define it.
			if ("4".equals(singlejobtype))任务变量="设备开关";
			else 任务变量="未知";
			int opcItem任务类型=ig.indexOfItemByAlias(this,任务变量);				
			if (opcItem任务类型<0){
				debug("组"+ig.getName()+"未给设备 "+this+" 定义Opc Item："+任务变量);
			}else{
				int opcItem任务号=-1;
				// When jobNo>=0 and the group defines 任务号, the job number is written with the task
				// type.
				if (jobNo>=0)opcItem任务号=ig.indexOfItemByAlias(this,"任务号");				
				if (opcItem任务号<0){				
					try{
						ig.syncWrite(opcItem任务类型,isopened);
						if (debug>1)debug(this+"执行单一任务"+isopened+" 的请求");
					}catch(Exception e){
						error(e,this+"下发单一任务"+isopened+" 报文失败");
					}
				}else{
					try{
						// Writes the job number and the task value as one two-item write.
						ig.syncWrite(new int[]{opcItem任务号,opcItem任务类型},2,new int[]{jobNo,isopened});
						if (debug>1)debug(this+"下发执行单一任务"+isopened+" 的请求，任务号 "+jobNo);
					}catch(Exception e){
						error(e,this+"下发单一任务"+isopened+" 报文失败");
					}
				}
			}
		}
	}

}
