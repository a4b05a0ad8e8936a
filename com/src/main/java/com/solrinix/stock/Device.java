/*
 * Serializable state shared by all devices shown on clients: ID, error and warning messages,
 * online and load flags, and five raw PLC signal bytes. Subclasses add device-specific positions
 * and directions.
 */
package com.solrinix.stock;

import java.io.Serializable;

/**
 * 设备状态, 发送给客户端显示. 报警和警告信息原样保存(调用者用==比较)
 */
public abstract class Device implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String id;
	private String errorMsg, warningMsg;
	/**
	 * A new device starts offline and empty.
	 */
	private boolean online, empty = true;
	/**
	 * Fixed at five bytes; an index outside 0–4 throws ArrayIndexOutOfBoundsException.
	 */
	private final byte[] signals = new byte[5];

	protected Device(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String msg) {
		errorMsg = msg;
	}

	public String getWarningMsg() {
		return warningMsg;
	}

	public void setWarningMsg(String msg) {
		warningMsg = msg;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	/**
	 * @return true 设备上没有货
	 */
	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	/**
	 * 保存一个PLC信号字节
	 */
	public void updateSignal(int index, byte value) {
		signals[index] = value;
	}

	public byte getSignalByteValue(int index) {
		return signals[index];
	}

	public Object getSignalValue() {
		// Returns a copy, so changes by the caller do not reach the stored bytes.
		return signals.clone();
	}
}
