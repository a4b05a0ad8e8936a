/*
 * Adapts a Chain device to the TransDevice base. Signal changes arriving through adviseData update
 * the chain's online flag and error message, and all other signals go to the base class. Online,
 * empty and running checks read the wrapped chain, and a chain with a direction set also counts as
 * running. Only the pallet number is persisted, written and read back in the same order. Two
 * methods send a start/stop value: one through the base command telegram, the other by a direct
 * OPC item write chosen by job type.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Storage extends TransDevice<Chain> {

	boolean 入库口;	//是否入库口
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm;
	boolean 未扫码自动退出;
	Position p_full,p_empty,p_pull;
	/**
	 * Passed with the error signal's value to getError in adviseData; positions 0 and 19 hold
	 * null.
	 */
	static final String ERROR[] = {
			null,"水平运行超时","升降超时","水平运行变频器报警",
			"升降变频器报警","左超限","右超限","超高","超高2","超高3","未停准",
			"前超限","后超限","光电开关异常","超重","方向错误","拔塞钉失败","上升极限","下降极限",
			null,"急停","未知"
	};
	public Storage(String id) {
		super(new Chain(id));
		入库口 = false;
		autoConfirm = false;
		instQueue = new Queue<>();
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
	protected void adviseData(String itemAlias, Variant _old, Variant _new) {
		
		Chain chain = device;
		int iv = _new.iValue;
		System.out.println(chain.getID()+itemAlias);
		System.out.println(_old.iValue);
		System.out.println(iv);
		if ( debug >=3 ) debug("信号 "+itemAlias+" 当前值＝"+iv);
		if ( "线体开机状态" == itemAlias ) {
			boolean wasOnline = chain.isOnline();
			// Only bit 0 decides the online state, so a value of 3 means online and 2 means
			// offline; setOnline runs only when that state actually changes.
			boolean nowOnline = (iv & 1) == 1;
			if ( wasOnline != nowOnline ) 
				chain.setOnline((iv & 1) == 1);
			if ( wasOnline && !nowOnline ) {
				debug(".线体开机启动切换到未启动");
			}
		} else if ("error" == itemAlias) {
			// setErrorMsg receives the message even when it is null, while only a non-null message
			// is also reported through dso.emitError.
			String msg = getError(ERROR,iv);
			chain.setErrorMsg(msg);
			if ( msg != null )
				dso.emitError(chain.getID(), msg);
		} else {
			super.adviseData(itemAlias, _old, _new);
		}
	}

	@Override
	public String 获取详细状态信息() {
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(this.getID());
		sb.append("<tr><th>监视项<th>当前值");
		return sb.toString();
	}
	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		// Only palletNo is saved, and 从文件中恢复状态 reads exactly one object back, so both methods must
		// keep the same content and order.
		os.writeObject(this.palletNo);
	}
	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException,
			ClassNotFoundException {
		this.palletNo = (String)is.readObject();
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
		
		if ( super.isRunning() ) return true;
		else {
			Chain chain = device;
			// Any non-null direction makes the chain count as running even when the base class
			// reports it idle.
			if ( chain.getDirection() != null ) return true;
			return false;
		}
	}

	public void 下发开机动作(String isopen,String type) {
		System.out.println("Storage:"+isopen+"_"+type);
		发送命令电报(Integer.parseInt(isopen), -1, type);
	}

	public void 下发开机动作1(String isopen,String singlejobtype){
		// Parsed before the itemGroup check, so a non-numeric isopen throws NumberFormatException
		// even when no item group is set.
		int openValue=Integer.parseInt(isopen);
		int opcItemJobType = -1;
		int opcItemJobNo = -1;
		String 任务变量="";
		if (itemGroup != null) {
			// Job type 4 targets the item aliased 设备开关 and any other type looks up 未知; the method
			// returns early if the group defines no such item.
			if ("4".equals(singlejobtype)){
				任务变量="设备开关";
			} else {
				任务变量="未知";
			}
			opcItemJobType = itemGroup.indexOfItemByAlias(this, 任务变量);
			if(opcItemJobType < 0) {
				debug("组"+itemGroup.getName()+"未给设备 "+this+" 定义Opc Item："+任务变量);
				return;
			}
			opcItemJobNo = (jobNo >= 0) ? itemGroup.indexOfItemByAlias(this, "任务号") : -1;
			if(opcItemJobNo >= 0) return;
			try {
				// Writes the parsed value synchronously to the selected item; any failure is
				// logged through error and not rethrown.
				itemGroup.syncWrite(
					opcItemJobType, openValue
					);
				if (debug > 1) {
					debug(this+"执行单一任务"+openValue+" 的请求");
				}
			}catch(Exception ne) {
				error(ne,this+"下发单一任务"+openValue+" 报文失败");	
			}
		}
	}
}
