package com.ralvolor.mcs.server;

/**
 * 电机状态变化的观察者。
 */
public interface MotorStatusChangeObserver {
	/**
	 * @param oldStatusRecordTime 旧状态开始的时间
	 */
	public void motorStatusChanged(String motorId, int oldStatus, int newStatus, long oldStatusRecordTime);
}
