package com.ralvolor.wcs.server;

import com.solrinix.comm.PortComm;

/**
 * Receives the codes ScanInputManager reads from barcode scanners; code is null for "NoRead".
 */
public interface ScanedCodeReceiver {
	void processCode(String code, int catalog, int opr, DeviceFacade owner, PortComm scannerComm);
}
