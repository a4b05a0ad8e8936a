/*
 * Models a height-check storage slot on a Chain device that reacts to no signals beyond debug
 * logging. Its running state combines the parent's state with the chain's direction. The save and
 * restore methods must keep the same order of fields.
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

public class 高度检测货位 extends TransDevice<Chain> {

	/**
	 * Alarm messages indexed by alarm number, as the trailing comments count; entries 0 and 19 are
	 * null.
	 */
	static final String ERROR[]= new String[]{
		null, "水平运行超时","升降超时",//2
		"水平运行变频器报警","升降变频器报警",//4
		"左超限","右超限","超高","超高2","超高3","未停准","前超限","后超限","光电开关异常",//13
		"超重", //14
		"方向错误", //15
		"拔塞钉失败", //16
		"上升极限","下降极限",//18
		null,
		"急停","未知"
	};

	boolean 入库口 =false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	boolean requestwms = false;
	int 订单实时数量,last_上次订单实时数量,刻字缓存称重,last_上次储料仓库存数量,储料仓库存数量,当前数量,当前重量;
	//双AGV
	boolean  双工位满料位agv就绪 = false;//货物搬运AGV的信号
	boolean  双工位满料位agv取货完成 = false;
	boolean  双工位空料位agv就绪 = false;//空料架搬运AGV的信号
	boolean  双工位空料位agv放货完成 = false;
	boolean  双工位倒料位agv就绪 = false;//倒料AGV
	boolean  双工位倒料位agv倒料完成 = false;
	boolean  空料位运行 = false; //空料架需要搬运的标志信号
	
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;

	Position p_full,p_empty,p_pull; //货物属性与空仓属性
	int agv_phase = 0;//0:空
	//包装机私有属性
	int 开机准备时间,设备运转时间,待机时间,包装机工单号;
	boolean 订单完成 = false;
	String nextDeviceTBJ;
	String ip = "";
	int port ;
	String remotetype = "";
	String ishighcheck = "";//是否是高度检测设备

	public 高度检测货位(final String id) {
		super(new Chain(id));
		instQueue = new Queue();
	}
	
	@Override
	public void checkState() {
	}

	public void 定期请求管理系统处理数据() {
	}

	public void 定期上报Mes库存() {
	}

	protected void adviseData(String itemID, String aliasOfItem,
			Variant oldValue, Variant newValue) {
		// Signal changes are only logged, and only when debug is 3 or higher.
		int nwVal = newValue.iValue;
		if (debug >= 3)
			debug("信号 " + aliasOfItem + " 当前值＝" + nwVal);
	}

	public String 获取详细状态信息() {
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());

		return sb.toString();
	}

	/**
	 * Stores height, the AGV instruction, format number 3 and materialType after the parent's
	 * state, in the order the restore reads them.
	 */
	public void 保存状态到文件(final ObjectOutputStream os) throws IOException {
		super.保存状态到文件(os);
		os.writeInt(height);
		os.writeObject(agv正在执行的指令);
		os.writeInt(3);
		os.writeObject(materialType);
	}
	public void 从文件中恢复状态(final ObjectInputStream is) throws IOException, ClassNotFoundException {
		 super.从文件中恢复状态(is);
		 height = is.readInt();
		 agv正在执行的指令 = (Instruction)is.readObject();
		 int version = is.readInt();
		 // When the format number is 0 or less, no materialType was stored, so the current value
		 // stays.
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

	/**
	 * Running if the parent says so or the chain has any direction set.
	 */
	public boolean isRunning() {
		if (super.isRunning())
			return true;
		Chain ic = device;
		if (ic.getDirection() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Extracts one bit as 0 or 1: get(5, 2) is (5 & 4) >> 2 = 1.
	 */
	public static int get(int num, int index)
	{
	        return (num & (0x1<< index))>>index;
	}

}
