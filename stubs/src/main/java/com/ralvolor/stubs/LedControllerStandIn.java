// Stands in for the BX-4K LED controller that LedBX4K drives on a serial port: it opens the far
// end of a virtual serial pair (socat), reads LedBX4K's frames (0xA5, screen id, command, data
// length (2 bytes), data, checksum, 0x5A), checks the checksum and prints what each screen is told:
// 'T' the GB2312 text and the area it fills, 'O' on, 'C' off, 'D' programs deleted.
package com.ralvolor.stubs;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class LedControllerStandIn extends Thread {
	private final String port;

	/** Opens the stand-in's end of a serial pair, e.g. /tmp/wcs/ttyLED1-sim. */
	public LedControllerStandIn(String port) {
		super("LED controller stand-in " + port);
		this.port = port;
		setDaemon(true);
	}

	public void run() {
		try (DataInputStream in = new DataInputStream(new FileInputStream(port))) {
			while (true) {
				if (in.readUnsignedByte() != 0xA5)
					continue;
				int screen = in.readUnsignedByte(), command = in.readUnsignedByte(), length = in.readUnsignedShort();
				byte[] data = in.readNBytes(length);
				int sum = screen + command + (length >> 8) + (length & 0xff);
				for (byte b : data)
					sum += b;
				int check = in.readUnsignedByte(), end = in.readUnsignedByte();
				String what = command == 'T' && length >= 8
						? "shows \"" + new String(data, 8, length - 8, Charset.forName("GB2312")) + "\" at x " + (data[0] << 8 | data[1] & 0xff) + " y " + (data[2] << 8 | data[3] & 0xff)
						: command == 'O' ? "on" : command == 'C' ? "off" : command == 'D' ? "programs deleted" : "command " + command;
				System.out.println("LED screen " + screen + ": " + what + ((sum & 0xff) != check || end != 0x5A ? " (bad frame)" : ""));
			}
		} catch (IOException e) {
			System.out.println(getName() + ": " + e);
		}
	}
}
