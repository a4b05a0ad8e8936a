/*
 * AgvCarOne with a no-op reply to the AGV, so frames are processed but never answered.
 */
package com.ralvolor.wcs.server;

import com.solrinix.comm.PortComm;

/**
 * 双工位AGV，由SocketClient转来AGV上报的帧；双工位协议不回复AGV
 */
public class AgvCar extends AgvCarOne {

	public AgvCar(String id, PortComm[] ports) {
		super(id);
	}

	@Override
	void 回复AGV(int phase, int index, int retval) {
	}
}
