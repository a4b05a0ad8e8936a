/*
 * Receives one motor's run span as a start time and a stop time.
 */
package com.ralvolor.mcs.server;

/**
 * 记录电机的运行时间。
 */
public interface MotorRuntimeRecorder {
	public void record(String motorId, long startTime, long stopTime);
}
