/*
 * Wraps a Chain for a storage location that reports its alarm state and persists extra fields. The
 * periodic request step only records whether an alarm blocks task generation, and the status table
 * shows the chain's online flag. State is saved after the superclass data, followed by a version
 * number that decides on restore whether materialType follows.
 */
package com.ralvolor.wcs.server;

import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class 立库货位 extends TransDevice<Chain>{

	static final String ERROR[]= new String[]{
		null,  "急停","未知"
	};
	protected volatile long 最近向MES请求任务时间;
	public 立库货位(final String id) {
		super(new Chain(id));
		instQueue = new Queue();
	}

	@Override
	public void checkState() {
	}
	
	//用于是否执行请求MES的数据的流程分析
	@Override
	public void 定期请求管理系统处理数据() {
		// The reason is reset on every call, so it stays null unless an alarm is present this
		// time.
		未自动生成任务原因 = null;
		Chain ic = device;
		if (ic.getErrorMsg() != null) {
			未自动生成任务原因 = "有报警";
			return;
		}
		
	}
	
	@Override
	public void 定期上报Mes库存() {
		
	}
	
	@Override
	protected void adviseData(String itemID, String aliasOfItem,
			Variant oldValue, Variant newValue) {
		int nwVal = newValue.iValue;
		
	}
	public String 获取详细状态信息() {
		Chain ic = device;
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
		sb.append("<tr><td>包装机就绪<td>").append(ic.isOnline());
		sb.append("<tr><td>所有设备就绪<td>").append(ic.isOnline());
		return sb.toString();
	}

	public void 保存状态到文件(final ObjectOutputStream os) throws IOException {
		super.保存状态到文件(os);
		os.writeInt(height);
		// Version number written between height and materialType; restore reads materialType only
		// when it is above 0, so this write order must match the reads below.
		os.writeInt(3);
		os.writeObject(materialType);
	}
	public void 从文件中恢复状态(final ObjectInputStream is) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(is);
		height = is.readInt();
		int version = is.readInt();
		if (version > 0) {
			materialType = (String)is.readObject();
		}
	}
	public boolean isOnline() {
		return device.isOnline();
	}
	public boolean isEmpty() {
		return device.isEmpty();
	}

	public boolean isRunning() {
		if (super.isRunning())
			return true;
		Chain ic = device;
		if (ic.getDirection() != null) {
			return true;
		}
		return false;
	}
	
	

}
