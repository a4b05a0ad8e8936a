/*
 * Gates AGV entry and exit through an electric door reached over TCP. Other code sets the in_/out_
 * request, phase and index fields. checkState answers entry requests and 定期请求管理系统处理数据 answers exit
 * requests. Each reads the door via 电控门开关读 and, once the door is in the required state or pause is
 * 1, sends 下发AGV单工动作指令 with 0 and resets the request. Door "AD109" must be closed for entry and
 * open for exit, and gets a "4" write at most every 10 s. Other doors must be open and locked for
 * entry, and unlocked for exit.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.log.LogWriter;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 电控门
 */
public class 电控门 extends TransDevice<Chain> {

	boolean 入库口=false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm=false;
	boolean 未扫码自动退出;

	Instruction last_agv正在执行的指令 ;
	Instruction agv正在执行的指令 ;
	
	Position p_full,//满托盘站台
	p_empty,//空托盘站台
	p_pull;//拉出位置
	
	
	   int agv_phase=0;
	   String ip="";
	   int port;
	   String remotetype="";
	   String isstart="";
	
	   /**
	    * A value of 1 skips every door check and lets AGVs through immediately.
	    */
	   volatile byte pause=0;
	   volatile int in_phase=-1;
	   volatile int in_index=-1;
	   volatile boolean in_request=false;
	   
	   volatile int out_phase=-1;
	   volatile int out_index=-1;
	   volatile boolean out_request=false;
	 LogWriter lw;

	protected volatile long 最近清除自动门信号的时间;
	protected volatile long 最近AGV试图进入区域的时间;
	protected volatile long 最近AGV试图离开区域的时间;

	public 电控门(String id){
		super(new Chain(id));
		instQueue=new Queue<Instruction>();
		
	}
	
	/**
	 * AGV 请求进入区域时，确认门的状态后给 AGV 反馈
	 */
	@Override
	public void checkState(){
		JkManager jm=(JkManager)instLsnr;
		// A request is handled only when the flag, phase and index are all set, and it stays
		// pending until the door condition holds.
		if (in_request && in_phase!=-1 && in_index!=-1){
			lw.log("phase="+in_phase+" "+getID()+"门给AGV反馈进入区域信号",3);
			if ("AD109".equals(getID())){
				if (pause==1 ||  电控门开关读("2")==2){
					jm.下发AGV单工动作指令(in_phase, in_index, 0);
					in_request=false;
					in_phase=-1;
					in_index=-1;
				}
				else{
					lw.log("phase="+in_phase+" "+getID()+"门没有被关上",3);
				}
			}else{
				if (pause==1 ||  电控门开关读("1")==1){
					// lock here was just refreshed by the read in the line above, unless pause is
					// 1.
					if (pause==1 ||  lock){
						jm.下发AGV单工动作指令(in_phase, in_index, 0);
						in_request=false;
						in_phase=-1;
						in_index=-1;
					}else{
						lw.log("phase="+in_phase+" "+getID()+"门被打开但是没被锁定",3);
						// Asks the door to lock; the request stays pending and is checked again on
						// the next call.
						电控门开关写("12");
					}
				}
				else{
					lw.log("phase="+in_phase+" "+getID()+"门没有被打开",3);
				}
			}
			
		}

	}

	
	@Override
	public Byte pause(Byte type){
		byte old=pause;
		// A null type only queries the current value without changing it.
		if (type==null)return old;
		pause=type;
		return type;
	}
	
	/**
	 * 电控门开关写
	 */
	public boolean 电控门开关写(String writetype){
		boolean result=true;
		try{	
			// When isstart is not "1", nothing is sent and true is returned.
			if( "1".equals(isstart)){
				result=	TCPRemote.TCPRemoteConnectWrite(ip, port, remotetype, writetype);			
			}
			}catch(Exception e){
				result=false;
				e.printStackTrace();
			}
		return result;

	}
	
	/**
	 * 电控门开关读
	 * @return 1 开门，2 关门，0 未知
	 */
	public int 电控门开关读(String isOpen){
		int retval=0;
		if( "1".equals(isstart)){
			int[] status=	TCPRemote.TCPRemoteConnectRead(ip, port, remotetype);
			// status[0] is open, status[1] is closed and status[2] is locked. For example, {1,0,1}
			// returns 1 with lock true, and {1,1,0} returns 0.
			lock=status[2]==1;
			if( status[0]==1&&status[1]==0 ){
				debug(device.getID()+" "+"status[0]="+status[0]+" status[1]"+status[1]+"开门成功");
				retval=1;
		    }else if(status[0]==0&&status[1]==1){	
		      debug(device.getID()+" "+"status[0]="+status[0]+" status[1]"+status[1]+"关门成功");
		      retval=2;
				}
				return retval;
			}
		// With isstart "0", the door is simulated: it reports the state asked for and unlocked.
		// Any other isstart returns 0 and leaves lock unchanged.
		if( "0".equals(isstart)){
			lock=false;
			if("1".equals(isOpen)){
				retval=1;
			}else{
				retval=2;
			}
			
		}
		return retval;
	}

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

	/**
	 * AGV 请求离开区域时，确认门的状态后给 AGV 反馈；
	 * 并定期清除门的信号
	 */

	@Override
	public void 定期请求管理系统处理数据(){
		JkManager jm=(JkManager)instLsnr;
		if(  out_request &&out_phase!=-1 && out_index!=-1){
			lw.log("phase="+out_phase+" "+getID()+"门给AGV反馈离开区域信号",3);
			if ("AD109".equals(getID())){
				if (pause==1 ||  电控门开关读("1")==1){
					jm.下发AGV单工动作指令(out_phase, out_index, 0);
					out_request=false;
					out_phase=-1;
					out_index=-1;
				}
				else{
					lw.log("phase="+out_phase+" "+getID()+"门没有被打开",3);
				}
			}else{
				// The read only refreshes lock; exit is allowed once the door is unlocked,
				// whatever its open state.
				电控门开关读("2");
				if (pause!=1 &&  lock){
					lw.log("phase="+out_phase+" "+getID()+"门没有被关上",3);
				}else{
					jm.下发AGV单工动作指令(out_phase, out_index, 0);
					out_request=false;
					out_phase=-1;
					out_index=-1;
				}
			}
			
		}
		long 间隔时间 = System.currentTimeMillis()-最近清除自动门信号的时间;
	
		if(间隔时间>10000){
			// The timestamp is updated before the write, so a failed clear is retried only after
			// the next 10000 ms interval.
			最近清除自动门信号的时间=System.currentTimeMillis();
			if ("AD109".equals(getID()) && !电控门开关写("4")) {
				lw.log("给"+getID()+"门清除信号失败", 3);
			}			
		}	 
		
	}

	@Override
	public void 定期上报Mes库存() {		

	}
	
	@Override
	protected void adviseData(String itemID,String aliasOfItem,Variant oldValue,Variant newValue) {

		// Signals are only logged here; none of them changes door state.
		int nwVal=newValue.iValue;
		
		if (debug>=3)debug("信号 "+aliasOfItem+" 当前值＝"+nwVal);
	}
	
	
	@Override
	public String 获取详细状态信息(){
		StringBuffer sb=new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		

		return sb.toString();
	}

	private boolean lock=false;
	
	@Override
	public void 保存状态到文件(ObjectOutputStream os)throws IOException{
		// The order height, instruction, format version, then materialType must match 从文件中恢复状态,
		// which reads materialType only when the version is above 0.
		super.保存状态到文件(os);
		os.writeInt(height);
		os.writeObject(agv正在执行的指令);
		os.writeInt(3);	// 格式版本
		os.writeObject(materialType);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream is)throws IOException,ClassNotFoundException{
		super.从文件中恢复状态(is);
		height = is.readInt();
		agv正在执行的指令=(Instruction)is.readObject();
		int version = is.readInt();
		if(version >0){
			materialType = (String)is.readObject();
		}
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
	
}
