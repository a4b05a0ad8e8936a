// Stands in for a stacker crane's PLC (Ddj) on a serial port: it opens the far end of a virtual
// serial pair (socat) and speaks Ddj's '(' … ')' telegrams. A command telegram ([2] command,
// [3..6] job number, [7..9] row/column/layer + '0', [10..12] the drop address when [1] is '2') is
// carried out as a stacker does: '1' pick (status 49, then 50 loaded), '2'/'3' store/offload
// (51, then 53 unloaded, then 48 once ';' confirms), '5' clears an error or e-stop, '6' pick-ready
// (54), '7' recall (55), '<' fire move (49), each then back to 48 standby; '8' e-stop (56, error
// 25) until '5'. Every second, and on each change, it sends its status telegram (version '1', mode
// '3' online, status, job number, error, row/column/layer, signals, X = column*1000,
// Y = layer*1000, load, fork 132).
package com.ralvolor.stubs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StackerPlcStandIn extends Thread {
	private final String port;
	private final OutputStream out;
	private int status = 48, jobNo, row = 1, column = 1, layer = 1;
	private char error = '0';
	private boolean loaded;
	private long nextStep; // when a moving status (49, 51, 54, 55) reaches its end

	/** Opens the stand-in's end of a serial pair, e.g. /tmp/wcs/ttyDDJ1-sim. */
	public StackerPlcStandIn(String port) throws IOException {
		super("stacker PLC stand-in " + port);
		this.port = port;
		out = new FileOutputStream(port);
		setDaemon(true);
		Thread reader = new Thread(this::read, getName() + " reader");
		reader.setDaemon(true);
		reader.start();
	}

	public void run() {
		try {
			while (true) {
				synchronized (this) {
					if (nextStep > 0 && System.currentTimeMillis() >= nextStep) {
						nextStep = 0;
						if (status == 49 && !"<".equals(lastCommand)) {
							status = 50;
							loaded = true;
						} else if (status == 51) {
							status = 53;
							loaded = false;
						} else
							status = 48;
					}
					report();
					Thread.sleep(200); // a pause ends a telegram on a serial line
					wait(nextStep > 0 ? Math.max(1, Math.min(1000, nextStep - System.currentTimeMillis())) : 1000);
				}
			}
		} catch (InterruptedException | IOException e) {
			System.out.println(getName() + ": " + e);
		}
	}

	private String lastCommand = "";

	private void read() {
		read(getName(), port, this::command);
	}

	/** Hands each "(…)" telegram read from the serial port to command (also the transport system's). */
	static void read(String name, String port, java.util.function.Consumer<String> command) {
		try (InputStream in = new FileInputStream(port)) {
			StringBuilder t = new StringBuilder();
			for (int c; (c = in.read()) >= 0;) {
				if (c == '(')
					t.setLength(0);
				t.append((char) c);
				if (c == ')' && t.charAt(0) == '(' && t.length() >= 10)
					command.accept(t.toString());
			}
		} catch (IOException e) {
			System.out.println(name + ": " + e);
		}
	}

	private synchronized void command(String t) {
		System.out.println(getName() + ": command " + t);
		char cmd = t.charAt(2);
		lastCommand = String.valueOf(cmd);
		if (cmd == '5') { // clear
			error = '0';
			if (status == 56)
				status = 48;
		} else if (cmd == '8') {
			status = 56;
			error = '0' + 25; // 急停触发
			nextStep = 0;
		} else if (cmd == ';') {
			if (status == 53)
				status = 48;
		} else {
			jobNo = Integer.parseInt("0" + t.substring(3, 7).replaceAll("\\D", ""));
			int a = t.charAt(1) == '2' && (cmd == '2' || cmd == '3') ? 10 : 7;
			if (t.length() > a + 3) {
				row = t.charAt(a) - '0';
				column = t.charAt(a + 1) - '0';
				layer = t.charAt(a + 2) - '0';
			}
			status = cmd == '1' || cmd == '<' ? 49 : cmd == '2' || cmd == '3' ? 51 : cmd == '6' ? 54 : cmd == '7' ? 55 : 48;
			nextStep = System.currentTimeMillis() + 2000;
		}
		notifyAll();
	}

	private void report() throws IOException {
		String t = String.format("(13%c%04d%c%c%c%c00%c%08d%08d0%c%c0)", (char) status, jobNo % 10000, error, (char) ('0' + row),
				(char) ('0' + column), (char) ('0' + layer), status == 49 || status == 51 ? '1' : '0', column * 1000, layer * 1000,
				loaded ? '2' : '0', (char) 132);
		out.write(t.getBytes("ISO-8859-1"));
		out.flush();
	}
}
