/*
 * Mirrors a machine's PLC signals and coordinates AGV loading and unloading with MES. adviseData
 * turns PLC items into the online state and flags such as allowTop, allowDown, forceMove,
 * openSucess, closeSucess and the error message. 定期请求管理系统处理数据 asks MES for a task once per permit,
 * tracked by requestwms. When online, error-free and at least 5 s after the last telegram,
 * checkState sends the open and close ventilation telegrams at AGV phases 14/16 for loading or 4/6
 * for unloading. Once the PLC confirms, it reports back through JkManager and clears the phase.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.util.Enumeration;
import java.util.List;

/**
 * 机台上下料交互：根据PLC的允许上料/允许下料信号向MES请求任务，
 * 并在AGV上下料过程中控制通气装置的启动与关闭，完成后反馈AGV
 */
public class 丰田机台 extends TransDevice<Chain> {		
	boolean 入库口=false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm=false;
	boolean requestwms=false;//下料请求判断条件,只要下料MES允许进板 就请求一次
	
	int 订单实时数量; // 重包数量
	int last_上次订单实时数量; // 重包数量
	int 刻字缓存称重;
	int last_上次储料仓库存数量;
	int 储料仓库存数量;
	int 当前数量;
	int 当前重量;
	boolean 空料位运行=false;

	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	Position p_full;
	Position p_empty;
	Position p_pull;
	/**
	 * 成品agv动作任务执行阶段
	 */
	int agv_phase=0;
	int 开机准备时间; 
	int 设备运转时间;
	int 待机时间; 
	int 包装机工单号;

	boolean 订单完成=false;
	String nextDeviceTBJ;
	int statuvalue = 1;
	int last_statuvalue;
	protected volatile long 最近向MES请求任务时间;
	
	/**
	 * agv请求打开通气装置布尔类型，判断agv请求打开动作
	 * 进入PLC发送打开通气装置电报
	 * agv请求关闭通气装置布尔类型，判断agv请求关闭动作
	 * 进入PLC发送关闭通气装置电报
	 */
	boolean agv请求打开通气装置=false;
	boolean agv请求关闭通气装置=false;
	int agv_index=0;
	
	int checkresult=0;
	String linked_device=null;
	boolean allowTop=false ;//允许上料，设备允许进料
	volatile byte pause=0;
	boolean allowDown=false;//允许下料，设备允许出料
	boolean forceMove=false;//强制搬出
	boolean openSucess=false;//通气装置启动成功
	boolean closeSucess=false;//关闭通气装置成功
	boolean agvonline=true;
	
	public 丰田机台(String id) {
		super(new Chain(id));
		// The station keeps its own instruction queue, which 获取详细状态信息 lists.
		instQueue=new Queue<Instruction>();
	}
	
	/**
	 * 检查AGV具备动作的状态，用来决定是否下发任务到AGV
	 */
		@Override
		public void checkState() {
			Chain chain=device;
			if (!chain.isOnline()) {
				未自动执行原因="agv手动";
				return;
			}
			String msg;
			msg=chain.getWarningMsg();
			msg=chain.getErrorMsg();
			if (msg!=null) {
				未自动执行原因="有报警";
				debug("未自动执行原因有报警");
				return;
			}
			
			// A negative interval, as after the clock moving back, does not block.
			long 间隔时间=System.currentTimeMillis()-最近发送电报时间;
			if (间隔时间<5000&&间隔时间>=0){
				未自动执行原因="离最近发送电报时间间隔不足5秒";
				return;
			}
			
			/**通气请求，并且agv动作顺序在通气位时  下发电报*/
			if (allowTop) {
				// Until the PLC confirms, the start telegram is sent again on every pass that gets
				// through the gates above.
				if(!openSucess&&agv请求打开通气装置&&agv_phase==14) {
					debug("openSucess:"+openSucess+",agv请求打开通气装置:"+agv请求打开通气装置+",下发PLC启动通气装置");
					发送命令电报(1, -1,"启动通气装置");
				}
				/**通气成功，触发agv任务继续执行*/
				if(openSucess&&agv请求打开通气装置&&agv_phase==14) {
					debug("打开通气后反馈agv");
					发送命令电报(1, -1,"工作中");
					JkManager jm = (JkManager)instLsnr;
					jm.下发AGV单工动作指令(agv_phase, agv_index, 0);
					agv请求打开通气装置=false;
					agv_phase=0;
				}
				/**通气装置关闭*/
				if(!closeSucess&&agv请求关闭通气装置&&agv_phase==16) {
					debug("!openSucess:"+!openSucess+",agv请求关闭通气装置:"+agv请求打开通气装置+",下发PLC启动通气装置");
					发送命令电报(1, -1,"关闭通气装置");
				}
				// Closing confirmed: "上料完成" goes with first argument 1, then "工作中" with 0, before
				// the AGV is released.
				if(closeSucess&&agv请求关闭通气装置&&agv_phase==16) {
					//上料完成
					debug("关闭通气成功后反馈agv");
					发送命令电报(1, -1,"上料完成");
					发送命令电报(0, -1,"工作中");
					JkManager jm = (JkManager)instLsnr;
					jm.下发AGV单工动作指令(agv_phase, agv_index, 0);
					agv请求关闭通气装置=false;
					agv_phase=0;
				}
			}
			// Unloading repeats the same sequence at phases 4 and 6 and also runs under forced
			// removal.
			if(allowDown||forceMove) {
				if(!openSucess&&agv请求打开通气装置&&agv_phase==4) {
					发送命令电报(1, -1,"启动通气装置");
				}
				if(openSucess&&agv请求打开通气装置&&agv_phase==4) {
					debug("打开通气后反馈agv");
					发送命令电报(1, -1,"工作中");
					JkManager jm = (JkManager)instLsnr;
					jm.下发AGV单工动作指令(agv_phase, agv_index, 0);
					agv请求打开通气装置=false;
					agv_phase=0;
				}
				/**通气装置关闭*/
				if(!closeSucess&&agv请求关闭通气装置&&agv_phase==6) {
					发送命令电报(1, -1,"关闭通气装置");
				}
				if(closeSucess&&agv请求关闭通气装置&&agv_phase==6) {
					//下料完成
					debug("关闭通气成功反馈agv");
					发送命令电报(1, -1,"下料完成");
					发送命令电报(0, -1,"工作中");
					JkManager jm = (JkManager)instLsnr;
					jm.下发AGV单工动作指令(agv_phase, agv_index, 0);
					agv请求关闭通气装置=false;
					agv_phase=0;
				}
			}
			// pause 1, set through pause(Byte), sends the forced loading-complete pair once and is
			// then reset to 0.
			if(pause==1) {
				debug("下发强制上料完成信号,pause:"+pause);
				发送命令电报(1, -1,"上料完成");
				发送命令电报(0, -1,"工作中");
				pause=0;
			}
	
	}
	
	/**
	 * 定期请求MES拉取数据
	 */
	@Override
	public  void 定期请求管理系统处理数据() {
		// Cleared on every poll so that an earlier reason is not shown once its cause is gone.
		未自动生成任务原因=null;
		
		Chain chain=device;
		String msg;
		msg=chain.getErrorMsg();
		if (msg!=null) {
			未自动生成任务原因="有报警";
			return;
		}
		
		// The 30 s gate starts only when recvMesMessage returns true, so a rejected request is
		// tried again on the next poll.
		long MES请求间隔时间=System.currentTimeMillis()-最近向MES请求任务时间;
		if (MES请求间隔时间<30000&&MES请求间隔时间>=0){
			未自动生成任务原因="离最近向MES请求任务间隔不足30秒";
			return;
		}
		// Unloading is asked first. Its success sets requestwms, which skips the loading request
		// in the same pass. adviseData clears requestwms when either permit drops.
		if (!requestwms&&allowDown) { //允许下料时向MES请求下料任务
			System.out.println(chain.getID()+"下料请求");
			debug(chain.getID()+"下料请求，后续不再请求");
			Object para[]= {getID(),"2"};
			String xml= HttpClientUtil.callMesService(4, para);
			boolean 终止=recvMesMessage(xml,"下料请求","");
			if (终止) {
				requestwms=true;
				最近向MES请求任务时间=System.currentTimeMillis();
			}
		}
		if (!requestwms&&allowTop) { //允许上料时向MES请求上料任务
			System.out.println(chain.getID()+"上料请求");
			debug(chain.getID()+"上料请求，后续不再请求");
			Object para[]= {getID(),"1"};
			String xml= HttpClientUtil.callMesService(4, para);
			boolean 终止=recvMesMessage(xml,"上料请求","");
			if (终止) {
				requestwms=true;
				最近向MES请求任务时间=System.currentTimeMillis();
			}
		}
	}
	@Override
	public void 定期上报Mes库存() {
	}
	
	/**
	 * Aliases are matched with ==, by String identity, so a branch runs only when aliasOfItem is
	 * the same instance as the literal.
	 */
	@Override
	protected void adviseData(String itemID,String aliasOfItem,Variant oldValue,Variant newValue) {
		Chain chain=device;
		int nwVal=newValue.iValue;
		int oldVal=oldValue.iValue;
		System.out.println(chain.getID()+aliasOfItem);
		System.out.println("原始值:"+oldValue.iValue);
		System.out.println("当前值:"+nwVal+"");
		System.out.println("DB:"+itemID);

		if (debug>=3) {
			debug("信号 "+aliasOfItem+" 当前值＝"+nwVal);
		}	
		if ("工作模式"==aliasOfItem){
			System.out.println("工作模式:"+nwVal+"");
			// Mode 1 is manual and takes the chain offline, which makes checkState stop with
			// "agv手动".
			if (nwVal==1) {
				agvonline=false;
				chain.setOnline(false);
				dataChangedToMes(chain.getID(), itemID, Integer.toString(nwVal), "");
				debug(".机台切换到手动,"+chain.isOnline());
				System.out.println(".机台切换到手动,"+chain.isOnline());
			}else {
				agvonline=true;
				chain.setOnline(true);
				debug(".机台切换到联机,"+chain.isOnline());
				System.out.println(".机台切换到联机,,"+chain.isOnline());
				dataChangedToMes(chain.getID(), itemID, Integer.toString(nwVal), "");
				
			}
			System.out.println("联机："+chain.isOnline());
		}else if ("允许上料"==aliasOfItem) {
			// A permit is set only on a change to 1. Old 0 and new 1 sets it; old 1 and new 1, or
			// any other value, clears it and resets requestwms so the next permit triggers a new
			// MES request.
			if(!(oldValue.iValue==nwVal) && nwVal==1) {
				debug(".允许上料 true");
				allowTop=true;
				dataChangedToMes(chain.getID(), itemID, String.valueOf(nwVal), "");
			}else {
				debug(".允许上料 false");
				allowTop=false;
				requestwms=false;
				dataChangedToMes(chain.getID(), itemID, String.valueOf(nwVal), "");
			}
		}else if("允许下料"==aliasOfItem) {
			if((!(oldValue.iValue==nwVal))&&nwVal==1 ) {
				debug(".允许下料 true");
				allowDown=true;
				dataChangedToMes(chain.getID(), itemID, String.valueOf(nwVal), "");
			}else {
				allowDown=false;
				requestwms=false;
				dataChangedToMes(chain.getID(), itemID, String.valueOf(nwVal), "");
			}
		}else if("强制搬出"==aliasOfItem) {
			if(!(oldValue.iValue==nwVal)&&nwVal==1) {
				forceMove=true;
			}else{
				forceMove=false;
			}
		}else if("通气装置启动成功"==aliasOfItem) {
			if(!(oldValue.iValue==nwVal)&&nwVal==1) {
				openSucess=true;
			}else {
				openSucess=false;
			}
		}else if("通气装置关闭成功"==aliasOfItem) {
			if(!(oldValue.iValue==nwVal)&&nwVal==1) {
				closeSucess=true;
			}else {
				closeSucess=false;
			}
		}else if("error"==aliasOfItem) {
			// ERROR holds texts at positions 0 to 21, with null at 0 and 19, and goes to getError
			// with the raw code. MES is told only when the code changed.
			String msg = getError(ERROR, nwVal);
			chain.setErrorMsg(msg);
			if (msg!=null) {
				dso.emitError(chain.getID(), msg);
			}else {
				chain.setErrorMsg(null);
			}
			if (oldVal!=nwVal) 
				dataChangedToMes(chain.getID(), itemID, String.valueOf(nwVal), "");
		}
	}

	static final String ERROR[]={
			null,
			"AGV手动", 
			"机台旋转台不在原位",
			"充气装置压力报警",  
			"通气装置打开失败",
			"通气装置关闭失败",
			"右超限",
			"超高", 
			"超高2",
			"超高3",  
			"未停准",//10
			"前超限", 
			"后超限", 
			"光电开关异常", 
			"超重",
			"方向错误",//15
			"拔塞钉失败",
			"上升极限", 
			"下降极限", 
			null,
			"急停",//20
			"未知"
	};
	
	@Override
	public void 订单完成() { //订单完成，结束执行中的任务并下发下一个工单
		List<Instruction> 本地任务列表 = analyzer.getInstsContainer(getID());
		Instruction finish=null;
		Instruction exe=null;
		// finish becomes the last BUSY "包装" seen, and exe the first READY one. The loop stops at a
		// READY once finish is set. Example [READY a, BUSY b, READY c] finishes b and sends a to
		// MES.
		for (int i = 0; i < 本地任务列表.size(); i++) { //任务已经下发到设备，可以释放
			Instruction inst=本地任务列表.get(i);
			if ("包装".equals(inst.getType())) { 
				if (Instruction.BUSY.equals(inst.getStatus())) {
					finish=inst;
				}else if(Instruction.READY.equals(inst.getStatus())) {
					if (exe==null) 
						exe=inst;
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
	public String 获取详细状态信息() {
		Chain chain=device;
		StringBuffer sb=new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		sb.append("<tr><td>包装机就绪<td>").append(chain.isOnline());
		sb.append("<tr><td>所有设备就绪<td>").append(chain.isOnline());
		sb.append("<tr><td>请求上位系统<td>").append(this.requestwms);
		if (最近下发给PLC的电报!=null) {
			sb.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
		}
		if (最近发送电报时间>0) {
			sb.append("<tr><td>最近发送电报时间<td>").append(formatTime(最近发送电报时间));
		}
		Instruction curr=agv正在执行的指令;
		if (curr!=null) {
			sb.append("<tr><td>当前作业指令<td>");
			if (curr.getProducer()!=null)
				sb.append(curr.getProducer()).append('.');
			sb.append(curr.getJobNo());
			sb.append(' ').append(curr.getType());
			Queue queue=instQueue;
			if (queue!=null&&queue.size()>0) {
				sb.append("<tr><td>队列中指令<td>");
				Enumeration<Instruction> insts=queue.elements();
				Instruction inst;
				int max=5;
				for (int cnt=0; insts.hasMoreElements();) {
					inst=insts.nextElement();
					if (isCanceled(inst)) {
						continue;
					}
					if (cnt>0) {
						sb.append(',');
					}
					// Lists at most six job numbers, then ",...共 N". N is the full queue size,
					// canceled entries included.
					if (cnt>max) {//太多了
						sb.append("...共 ").append(queue.size());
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
		if (未自动生成任务原因!=null) {
			sb.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);
		}
		return sb.toString();
	}
	
	@Override
	public void 保存状态到文件(java.io.ObjectOutputStream out) throws java.io.IOException {
		// Writes super's state, height, the AGV instruction, version 3 and materialType; 从文件中恢复状态
		// reads them back in this order.
		super.保存状态到文件(out);
		out.writeInt(height);
		out.writeObject(agv正在执行的指令);
		out.writeInt(3); //version
		out.writeObject(materialType);
	}

	@Override
	public void 从文件中恢复状态(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
		super.从文件中恢复状态(in);
		height=in.readInt();
		agv正在执行的指令=(Instruction)in.readObject();
		int version = in.readInt();
		// materialType is read only when the stored version is above 0.
		if (version>0) {
			materialType=(String)in.readObject();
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
		// Also counts as running while the chain has a direction set.
		if (super.isRunning()) return true;
		Chain chain=device;
		if (chain.getDirection()!=null)
			return true;
		return false;
	}
	
	@Override
	/**
	 * 设置强制上料完成标志，type为null时只返回当前值
	 */
	protected Byte pause(Byte type){
		// A null type only reads the flag; any other value replaces it and is returned.
		byte old=pause;
		if (type==null) {
			return old;
		}
		//1:需要下发强制上料完成信号
		pause=type.byteValue();
		System.out.println("强制上料完成pause="+type);
		return type;
	}
	
	public static void main(String[] args) {
		丰田机台 dev=new 丰田机台("FH630JT1");
	}
}
