/*
 * Serializable work order passed between server and client: source and target cells, carrier,
 * status and job-specific fields. equals and hashCode use only the instruction number. A client's
 * copy therefore matches the server's queued object. clone is Object's shallow copy.
 */
package com.solrinix.stock;

import java.io.Serializable;

/**
 * 作业指令. 状态为null表示已取消; 状态常量也用==比较, setStatus原样保存.
 * priority数字越小优先级越高.
 */
public class Instruction implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	/** 就绪(新指令的状态) */
	public static final String READY = "0";
	/** 执行中 */
	public static final String BUSY = "1";
	public static final String FINISHED = "2";
	/** 满入: 目标库位有货 */
	public static final String FULL_IN = "3";
	/** 空出: 源库位无货 */
	public static final String EMPTY_OUT = "4";
	public static final String AGVERR = "5";
	public static final String RFIDERR = "6";

	private int no, jobNo, qty;
	/**
	 * New instructions start in READY. Callers comparing with == match only when the stored
	 * reference is one of the constants themselves.
	 */
	private String type, producer, status = READY, carrier, carrierLoc, gotoDevice, remark;
	private String mesNO, startAddr, putDevice, lpxx, temno, errtype;
	private StockCell from, to;
	private Object footprint;
	/**
	 * 0 until setStartToExecuteTime is called.
	 */
	private long startToExecuteTime;
	private Integer weight;
	public String agvJobNO, agvDevice, isDownAgv, feedbackURL;
	public int priority = 1, step, mlkqty;
	public short emptySalvers;
	public byte palletType;

	public Instruction() {
	}

	public Instruction(int no) {
		this.no = no;
	}

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	/** 下发给设备的任务号 */
	public int getJobNo() {
		return jobNo;
	}

	public void setJobNo(int jobNo) {
		this.jobNo = jobNo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProducer() {
		return producer;
	}

	public void setProducer(String producer) {
		this.producer = producer;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public StockCell getFrom() {
		return from;
	}

	public void setFrom(StockCell from) {
		this.from = from;
	}

	public StockCell getTo() {
		return to;
	}

	public void setTo(StockCell to) {
		this.to = to;
	}

	/** 托盘号 */
	public String getCarrier() {
		return carrier;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	/** 托盘所在设备 */
	public String getCarrierLoc() {
		return carrierLoc;
	}

	public void setCarrierLoc(String carrierLoc) {
		this.carrierLoc = carrierLoc;
	}

	/** 不为null时, 状态变化要通知上位系统 */
	public Object getFootprint() {
		return footprint;
	}

	public void setFootprint(Object footprint) {
		this.footprint = footprint;
	}

	public String getGotoDevice() {
		return gotoDevice;
	}

	public void setGotoDevice(String gotoDevice) {
		this.gotoDevice = gotoDevice;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getStartToExecuteTime() {
		return startToExecuteTime;
	}

	public void setStartToExecuteTime(long startToExecuteTime) {
		this.startToExecuteTime = startToExecuteTime;
	}

	/** 订单生产总量 */
	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public String getMesNO() {
		return mesNO;
	}

	public void setMesNO(String mesNO) {
		this.mesNO = mesNO;
	}

	public String getStartAddr() {
		return startAddr;
	}

	public void setStartAddr(String startAddr) {
		this.startAddr = startAddr;
	}

	public String getPutDevice() {
		return putDevice;
	}

	public void setPutDevice(String putDevice) {
		this.putDevice = putDevice;
	}

	/** 料盘信息 */
	public String getLpxx() {
		return lpxx;
	}

	public void setLpxx(String lpxx) {
		this.lpxx = lpxx;
	}

	/** 机台号 */
	public String getTemno() {
		return temno;
	}

	public void setTemno(String temno) {
		this.temno = temno;
	}

	public void setErrtype(String errtype) {
		this.errtype = errtype;
	}

	public String getAgvJobNO() {
		return agvJobNO;
	}

	public void setAgvJobNO(String agvJobNO) {
		this.agvJobNO = agvJobNO;
	}

	public String getAgvDevice() {
		return agvDevice;
	}

	public String getIsDownAgv() {
		return isDownAgv;
	}

	public void setIsDownAgv(String isDownAgv) {
		this.isDownAgv = isDownAgv;
	}

	/** 指令号相同即同一指令: 客户端传回的副本据此找到本地队列中的对象(indexOf) */
	@Override
	public boolean equals(Object o) {
		// Any Instruction with the same no matches, whatever its status or other fields;
		// unnumbered instances (no 0) all compare equal.
		return o instanceof Instruction && ((Instruction) o).no == no;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal numbers give equal hashes.
		return no;
	}

	@Override
	public Object clone() {
		// Shallow: from, to and footprint are shared with the copy.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot occur, because the class implements Cloneable.
			throw new InternalError(e);
		}
	}

	@Override
	public String toString() {
		// For no 5, jobNo 12, type IN and carrier P1 this gives "5/12 IN <from>-><to> P1"; null
		// fields print as null.
		return new StringBuilder().append(no).append('/').append(jobNo).append(' ').append(type).append(' ').append(from)
				.append("->").append(to).append(' ').append(carrier).toString();
	}
}
