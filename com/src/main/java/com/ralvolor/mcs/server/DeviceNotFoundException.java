/*
 * A checked exception with no message or fields of its own.
 */
package com.ralvolor.mcs.server;

/**
 * 配置中指定的设备或端口不存在。
 */
public class DeviceNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
}
