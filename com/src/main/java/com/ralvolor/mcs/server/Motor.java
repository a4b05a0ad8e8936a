/*
 * Holds a motor's status code and the time it took that value. setStatusCode ignores a repeat of
 * the current code. On a real change it passes the old code, the new code and the old start time
 * to statusObserver, if one is set.
 */
package com.ralvolor.mcs.server;

/**
 * 电机，状态码0表示停止。状态改变时通知statusObserver。
 */
public class Motor {
	private final String id;
	private int statusCode;
	private long statusRecordTime=System.currentTimeMillis();
	public MotorStatusChangeObserver statusObserver;

	public Motor(String id) {
		this.id=id;
	}

	public void setStatusCode(int newStatus) {
		int old=statusCode;
		if(old==newStatus)
			return;
		long oldTime=statusRecordTime;
		statusCode=newStatus;
		statusRecordTime=System.currentTimeMillis();
		if(statusObserver!=null)
			statusObserver.motorStatusChanged(id,old,newStatus,oldTime);
	}
}
