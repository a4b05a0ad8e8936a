// Stands in for a barcode scanner on a serial port: it opens the far end of a virtual serial pair
// (socat) and sends each code it is given (typed on the stand-ins' console) as the line "CODE\r\n",
// the way ScanInputManager reads it ("reader}CODE" reaches the device mapped to that reader).
package com.ralvolor.stubs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ScannerStandIn {
	private final OutputStream out;

	/** Opens the stand-in's end of a serial pair, e.g. /tmp/wcs/ttySCAN1-sim. */
	public ScannerStandIn(String port) throws IOException {
		out = new FileOutputStream(port);
	}

	public synchronized void scan(String code) throws IOException, InterruptedException {
		out.write((code + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		Thread.sleep(200); // a pause ends a message on a serial line
		System.out.println("scanner: sent " + code);
	}
}
