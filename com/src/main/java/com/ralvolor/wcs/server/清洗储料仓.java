/*
 * Represents a device built on a Chain. OPC signal changes arrive through adviseData, which copies
 * the motor-running bit into the chain's online flag, keeps the latest weight and switch values,
 * and turns the error code into an alarm message. checkState reads that alarm and the time of the
 * last telegram, and when neither blocks it, logs and clears the two AGV flags. 获取详细状态信息 renders
 * the mirrored values as an HTML table. Commands go out either as telegrams through 发送命令电报 or as
 * direct synchronous writes to the device's item group.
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

public class 清洗储料仓 extends TransDevice<Chain>{

	
	
	/**
	 * Fault text indexed by the PLC error code; indices 0 and 19 are never assigned and stay null.
	 */
	static final String[] ERROR = new String[22];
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
	
	boolean 入库口 = false;	
	
	// 入库口是否在货未找到任务时是否自动退回
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	Position p_full, p_empty, p_pull;
	boolean 双工位倒料位agv就绪 = false;
	boolean 双工位倒料位agv倒料完成 = false;
	
	int 当前数量;
	int 当前重量;
	
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	
	
	/**
	 * Raw integer from the 储料仓重量 signal, stored unscaled by adviseData and shown in the status
	 * table.
	 */
	int 储料仓重量;
	boolean 储料仓开关 = false;
	
	public 清洗储料仓(String id) {
		super(new Chain(id));
		instQueue = new Queue();
	}

	@Override
	public void checkState() {
		Chain chain = device;
		String 警告 = chain.getWarningMsg();
		String error = chain.getErrorMsg();
		// An alarm stops the check before the timing test and before the AGV flags are read, so
		// any flag that is set stays set until the alarm clears.
		if( error != null ) {
			未自动执行原因 = "有报警";
			// 报警时，不执行任何状态检查
			return;
		}
		long 间隔时间 = System.currentTimeMillis()-最近发送电报时间;
		
		// A negative interval, as when the clock moves back, does not block. Example: last
		// telegram at 10000 ms and now 13000 ms gives 3000, which returns here; now 16000 ms gives
		// 6000 and continues.
		if( 间隔时间 < 5000 && 间隔时间 >= 0 ) {
			未自动执行原因 = "离最近发送电报时间间隔不足5秒";
			return;
		}
		if(双工位倒料位agv就绪) {
			debug(chain.getID()+"双工位倒料位agv就绪="+双工位倒料位agv就绪);
			System.out.println(chain.getID()+"双工位倒料位agv就绪="+双工位倒料位agv就绪);
			双工位倒料位agv就绪 = false;
		}
		if(双工位倒料位agv倒料完成) {
			debug(chain.getID()+"双工位倒料位agv倒料完成="+双工位倒料位agv倒料完成);
			System.out.println(chain.getID()+"双工位倒料位agv倒料完成="+双工位倒料位agv倒料完成);
			双工位倒料位agv倒料完成 = false;
		}
	}
	@Override
	public void 定期请求管理系统处理数据() {

	}

	@Override
	public void 定期上报Mes库存() {

	}

	@Override
	protected void adviseData(String itemID, String aliasOfItem, Variant oldValue, Variant newValue ) {
		Chain chain = device;
		int nwVal = newValue.iValue;
		
		System.out.println(chain.getID() + aliasOfItem);
		System.out.println(oldValue.iValue);
		System.out.println(nwVal);
		System.out.println(itemID);
		// 当前信号当前值
		if( debug >= 3 )debug( "信号 " + aliasOfItem + " 当前值＝" + nwVal );
		if("储料仓电机运行中" == aliasOfItem){
			boolean old = chain.isOnline();
			// Only bit 0 carries the running state: a value of 3 gives 1 and sets online, and a
			// value of 2 gives 0 and clears it.
			boolean nw = (nwVal & 0x01)==1;
			if( old != nw )chain.setOnline( (nwVal & 0x01)==1 );
			if( old && !nw ) debug( ".线体开机启动切换到未启动" );
		}
		else if("储料仓重量" == aliasOfItem){
			储料仓重量 = nwVal;
		}
		else if("储料仓开关" == aliasOfItem){
			储料仓开关 = (nwVal & 0x01)==1;
		}
		else if("error" == aliasOfItem) {
			// The result is stored even when null; only a non-null message is emitted.
			String msg = getError(ERROR, nwVal);
			chain.setErrorMsg(msg);
			if( msg != null )dso.emitError( chain.getID(), msg );
		}
		else
			super.adviseData(aliasOfItem, oldValue, newValue);
	}

	@Override
	public String 获取详细状态信息() {
		Chain chain = device;
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");
		sb.append("<tr><td>储料仓电机运行中<td>").append(chain.isOnline());
		sb.append("<tr><td>储料仓重量<td>").append(储料仓重量);
		sb.append("<tr><td>储料仓开关<td>").append(储料仓开关);
		return sb.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		os.writeObject(palletNo);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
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
		if( super.isRunning())return true;
		Chain chain = device;
		if( chain.getDirection() != null )
			return true;
		return false;
	}

	public void 下发开机动作(String isopen, String type) {	
		System.out.println("清洗储料仓:"+isopen+"_"+type);	
		// isopen must be a decimal integer string, otherwise parseInt throws NumberFormatException
		// before anything is sent.
		发送命令电报(Integer.parseInt(isopen), -1, type);	
	}
	@Override
	public void 下发MES工单任务(Instruction an) {
		// The three telegrams go out in this order, with the count reset before the new totals.
		// Only after all three is the instruction marked BUSY and reported to the listener.
		发送命令电报(1, -1, "当前产量清零");	
		发送命令电报(an.getQty(), -1, "订单生产总量");	
		发送命令电报(an.mlkqty, -1, "每箱接料数量");	
		an.setStatus(Instruction.BUSY);
		instLsnr.notifyInstuctionStatus(an);
	}

		

	public void 下发开机动作1(String isopen, String singlejobtype) {	
	
		int isopened = Integer.parseInt(isopen);		
		ItemGroup ig = itemGroup;
		if( ig != null ){
			// 单一任务类型名称
			String 任务变量 = "";		
			// Only job type "4" maps to 设备开关; any other value looks up "未知", which is written only
			// if the group defines an item under that alias.
			if("4".equals(singlejobtype))
				任务变量 = "设备开关";
				else
					任务变量 = "未知";
			
			int opcItem任务类型 = ig.indexOfItemByAlias( this, 任务变量 );	
			if( opcItem任务类型 < 0 ){
				debug( "组" + ig.getName() + "未给设备 " + this + " 定义Opc Item：" + 任务变量 );
			}
			else {
				int opcItem任务号 = jobNo >= 0 ? ig.indexOfItemByAlias( this, "任务号" ) : -1;
				// With jobNo negative or 任务号 undefined only the task type is written; otherwise
				// the job number is written with it.
				if( opcItem任务号 < 0 ){
					try {
						// 下发任务类型
						ig.syncWrite(opcItem任务类型, isopened); // 下发任务类型
						if( debug > 1 ) debug( this + "执行单一任务" + isopened + " 的请求" );
					} catch (Exception e) {
						error(e, this + "下发单一任务" + isopened + " 报文失败" );
					}
				}
				else {
					try {
						// 下发任务号和任务类型
						ig.syncWrite(new int[] { opcItem任务号, opcItem任务类型 }, 2, new int[] { jobNo, isopened });
						if( debug > 1 ) debug( this + "下发执行单一任务" + isopened + " 的请求，任务号 " + jobNo );
					} catch (Exception e) {
						error(e, this + "下发单一任务" + isopened + " 报文失败" );
					}
				}
			}
		}
		
	}
	
	
}
