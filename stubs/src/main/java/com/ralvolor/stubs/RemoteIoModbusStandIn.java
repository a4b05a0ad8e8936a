// Stands in for a Modbus-TCP remote I/O module (EMD8208/8216) that TCPRemote reads and writes
// (SsXt's status inputs, the electric doors, the height-check frames): unit 100, one request per
// connection. Write multiple coils (0x0F) and write single coil (0x05) set its outputs; read
// discrete inputs (0x02) answers the inputs, which are wired back from the outputs (a door's open
// output lights its open input) unless setInputs overrode them. The connection is closed after
// the reply, as TCPRemote reads until the end of the stream.
package com.ralvolor.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RemoteIoModbusStandIn extends Thread {
	final ServerSocket server;
	private volatile int coils;
	private volatile Integer inputs;

	public RemoteIoModbusStandIn(int port) throws IOException {
		super("remote I/O Modbus stand-in " + port);
		server = new ServerSocket(port, 20, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	/** Input bits (bit 0 = input 0), or null to wire them back from the outputs again. */
	public void setInputs(Integer bits) {
		inputs = bits;
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
				s.setSoTimeout(2000);
				byte[] q = in.readNBytes(8);
				if (q.length < 8)
					continue;
				byte[] rest = in.readNBytes(((q[4] & 0xff) << 8 | q[5] & 0xff) - 2);
				byte[] r = new byte[q.length + rest.length];
				System.arraycopy(q, 0, r, 0, 8);
				System.arraycopy(rest, 0, r, 8, rest.length);
				out.write(answer(r));
				out.flush();
			} catch (IOException e) {
				if (server.isClosed())
					return;
				System.out.println(getName() + ": " + e);
			}
		}
	}

	private byte[] answer(byte[] q) {
		int fc = q[7], addr = (q[8] & 0xff) << 8 | q[9] & 0xff, count = (q[10] & 0xff) << 8 | q[11] & 0xff;
		if (q[6] != 100)
			return reply(q, 0x80 | fc, 11); // gateway target failed to respond
		if (fc == 2) {
			int bits = (inputs != null ? inputs : coils) >> addr & ((1 << count) - 1);
			int n = (count + 7) / 8;
			byte[] data = new byte[1 + n];
			data[0] = (byte) n;
			for (int i = 0; i < n; i++)
				data[1 + i] = (byte) (bits >> 8 * i);
			System.out.println(getName() + ": inputs " + Integer.toBinaryString(bits));
			return reply(q, fc, data);
		}
		if (fc == 5)
			coils = (coils & ~(1 << addr)) | ((q[10] & 0xff) == 0xff ? 1 << addr : 0);
		else if (fc == 15)
			coils = (coils & ~(((1 << count) - 1) << addr)) | ((q[13] & 0xff | (q.length > 14 ? (q[14] & 0xff) << 8 : 0)) & ((1 << count) - 1)) << addr;
		else
			return reply(q, 0x80 | fc, 1); // illegal function
		System.out.println(getName() + ": function " + fc + " → outputs " + Integer.toBinaryString(coils));
		return reply(q, fc, q[8], q[9], q[10], q[11]);
	}

	private static byte[] reply(byte[] q, int fc, int... data) {
		byte[] b = new byte[data.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) data[i];
		return reply(q, fc, b);
	}

	private static byte[] reply(byte[] q, int fc, byte[] data) {
		byte[] r = new byte[8 + data.length];
		System.arraycopy(q, 0, r, 0, 4);
		r[5] = (byte) (2 + data.length);
		r[6] = q[6];
		r[7] = (byte) fc;
		System.arraycopy(data, 0, r, 8, data.length);
		return r;
	}
}
