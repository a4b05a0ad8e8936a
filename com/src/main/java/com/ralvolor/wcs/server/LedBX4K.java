package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.PortConfigure;
import com.solrinix.comm.PortComm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * LED controller (BX-4K) on a serial port. Each command is one frame:
 * 0xA5, screen id, command, data length (2 bytes, big-endian), data, sum of the bytes from the
 * screen id to the end of the data (low byte), 0x5A. Commands: 'T' text (data: x, y, width,
 * height of the text area, 2 bytes each, then the GB2312 text), 'O' power on, 'C' power off,
 * 'D' delete all programs.
 */
public class LedBX4K {
	/** Screen size in pixels and the number of text rows it is split into. */
	public int width = 128, totalHeight = 32, maxRows = 2;
	private PortComm port;

	public LedBX4K(String serialPort, int baudrate) {
		try {
			port = new PortConfigure().portInstanceLinkTo(serialPort, serialPort, null);
			port.setParameter(Integer.toString(baudrate));
			port.open();
		} catch (Exception e) {
			System.err.println("LED " + serialPort + ": " + e);
		}
	}

	/**
	 * address is "screen id[,row]"; the text fills that row (row 0 by default).
	 */
	public void showString(String address, String text) {
		String[] a = address.split(",");
		int rowHeight = totalHeight / maxRows;
		int y = a.length > 1 ? Integer.parseInt(a[1].trim()) * rowHeight : 0;
		byte[] s = text.getBytes(Charset.forName("GB2312"));
		byte[] data = new byte[8 + s.length];
		int[] area = { 0, y, width, rowHeight };
		for (int i = 0; i < 4; i++) {
			data[2 * i] = (byte) (area[i] >> 8);
			data[2 * i + 1] = (byte) area[i];
		}
		System.arraycopy(s, 0, data, 8, s.length);
		send(Integer.parseInt(a[0].trim()), 'T', data);
	}

	public boolean isPortOpened() {
		return port != null && port.isOpened();
	}

	public void open(int screenId) {
		send(screenId, 'O', new byte[0]);
	}

	public void shutdown(int screenId) {
		send(screenId, 'C', new byte[0]);
	}

	public void removeAllProgramFiles(int screenId) {
		send(screenId, 'D', new byte[0]);
	}

	public void closePort() {
		if (port != null)
			port.close();
	}

	private void send(int screenId, char command, byte[] data) {
		if (port == null)
			return;
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(0xA5);
		f.write(screenId);
		f.write(command);
		f.write(data.length >> 8);
		f.write(data.length);
		f.write(data, 0, data.length);
		int sum = 0;
		byte[] b = f.toByteArray();
		for (int i = 1; i < b.length; i++)
			sum += b[i];
		f.write(sum);
		f.write(0x5A);
		port.sendMessage(f.toByteArray());
	}
}
