/*
 * Callback through which device code reports an error message for a device ID.
 */
package com.solrinix.stock;

/**
 * 接收设备报告的错误
 */
public interface DeviceStatusObserver {
	void emitError(Object deviceID, String errorMessage);
}
