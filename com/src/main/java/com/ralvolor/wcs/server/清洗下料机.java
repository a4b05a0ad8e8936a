/*
 * Mirrors a washer unloading machine's PLC signals into a Chain model and writes commands back to
 * it. adviseData keeps online and started state, the all-ready flag, the weight, the job number
 * read from the PLC and the error message. The job number it stores is what 下发开机动作1 later sends
 * with the task type. A work order goes out as three telegrams before the instruction is marked
 * busy, and only the pallet number is saved and restored.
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

public class 清洗下料机 extends TransDevice<Chain>{
	/**
	 * Codes 1 to 18, 20 and 21 get text, while 0 and 19 stay as null array elements, so those
	 * codes have no text.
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
	
	/**
	 * When set, the status page adds the weight row.
	 */
	boolean 称重校验 = false;
	// 入库口是否在货未找到任务时是否自动退回
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	Position p_full, p_empty, p_pull;
	boolean 所有设备就绪 = false;
	int 重量;
	
	public 清洗下料机(String id) {
		super(new Chain(id));
		instQueue = new Queue();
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
	protected void adviseData(String itemID, String aliasOfItem, Variant oldValue, Variant newValue ) {
		Chain chain = device;
		int nwVal = newValue.iValue;
		System.out.println(chain.getID() + aliasOfItem);
		System.out.println(oldValue.iValue);
		System.out.println(nwVal);
		System.out.println(itemID);
		// 当前信号当前值
		if( debug >= 3 )debug( "信号 " + aliasOfItem + " 当前值＝" + nwVal );
		// Bit 0 decides: 1 or 3 means online and 2 means offline; the debug line marks only a
		// change from online to offline.
		if("线体开机状态" == aliasOfItem){
			boolean old = chain.isOnline();
			boolean nw = (nwVal & 0x01)==1;
			if( old != nw )chain.setOnline( (nwVal & 0x01)==1 );
			if( old && !nw ) debug( ".线体开机启动切换到未启动" );
		}
		else if("线体状态" == aliasOfItem){
			boolean old = chain.isXtstarted();
			boolean nw = (nwVal & 0x01)==1;
			if( old != nw )chain.setXtstarted( (nwVal & 0x01)==1 );
			if( old && !nw ) debug( ".自动切换到手动处理" );
		}
		else if("所有设备就绪" == aliasOfItem){
			所有设备就绪 = (nwVal & 0x01)==1;
		}
		else if("称重校验" == aliasOfItem){
			// The weight arrives under the alias 称重校验 and is kept as received.
			重量 = nwVal;
		}
		else if("jobNo" == aliasOfItem) {
			// The PLC's job number replaces jobNo, and that value is what 下发开机动作1 sends with the
			// type.
			jobNo = nwVal;
		}
		else if("error" == aliasOfItem) {
			// For codes 0 and 19 a null message is stored, and only non-null messages are emitted.
			String msg = getError(ERROR, nwVal);
			chain.setErrorMsg(msg);
			if( msg != null )dso.emitError( chain.getID(), msg );
		}
		else
			super.adviseData(aliasOfItem, oldValue, newValue);
	}

	@Override
	public String 获取详细状态信息() {
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");
		sb.append("<tr><td>所有设备就绪<td>").append(所有设备就绪);
		// The weight row appears only when 称重校验 is set; the job number is always shown.
		if(称重校验)
		sb.append("<tr><td>称重校验<td>").append(重量);
		sb.append("<tr><td>任务号<td>").append(jobNo);
		return sb.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		// One object is written here and one read back in 从文件中恢复状态.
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
		System.out.println("清洗下料机:"+isopen+"_"+type);	
		// type is the item alias, and isopen must parse as an int or parseInt throws.
		发送命令电报(Integer.parseInt(isopen), -1, type);
		
		
	}
	@Override
	public void 下发MES工单任务(Instruction an) {
		// The telegrams go in this order, and the BUSY status and notification follow only after
		// all three calls return.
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
			if("4".equals(singlejobtype))
				任务变量 = "设备开关";
				else
					任务变量 = "未知";
			
			int opcItem任务类型 = ig.indexOfItemByAlias( this, 任务变量 );	
			// An undefined alias is only logged, and nothing is written.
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
						// Failures are logged and not rethrown.
						error(e, this + "下发单一任务" + isopened + " 报文失败" );
					}
				}
			}
		}
		
	}
	
	
}
