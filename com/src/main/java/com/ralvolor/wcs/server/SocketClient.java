/*
 * TCP client for an AGV server: connect opens the socket and its streams, then starts a receiver
 * thread and a heartbeat thread. The receiver reads length-prefixed frames and, for type 0x0073
 * reports, acts by phase, either updating instructions through analyzer and jk or passing the raw
 * frame to the matching AgvCar. The heartbeat sends one byte every five seconds; when it stops
 * without being cancelled it calls disconnect, which closes everything and, if asked, keeps
 * calling connect until a link is up. write sends raw command bytes after logging them as hex.
 */
package com.ralvolor.wcs.server;

import com.solrinix.log.LogWriter;
import com.solrinix.stock.Instruction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

public class SocketClient {
	
	Socket s;
	String ip;
	int port;
	DataOutputStream dos	;
	DataInputStream dis;
	Thread tRecv;
	JkManager jk;
	InstAnalyzer analyzer;
	/**
	 * Set only after both streams exist and cleared first by disconnect; both the receive loop and
	 * the reconnect loop test it.
	 */
	boolean bConnected = false;
	LogWriter lw;
	Thread tHeartBeat;
	/**
	 * Keeps a connect that fails inside the retry loop from starting a second, nested retry loop.
	 */
	boolean reconnecting = false;
	
	public SocketClient(String ip, int port, JkManager jk, InstAnalyzer analyzer, LogWriter lw) {
		this.ip = ip;
		this.port = port;
		this.jk = jk;
		this.analyzer = analyzer;
		this.lw = lw;
	}
	
	/**
	 * Nothing is thrown on failure: disconnect(true) runs on the caller's thread, so a failed
	 * first connect blocks here until the retry loop succeeds.
	 */
	public void connect() {
		try {
			s = new Socket(ip, port);
			dos = new DataOutputStream(s.getOutputStream());
			dis = new DataInputStream(s.getInputStream());
			bConnected = true;
			tRecv = new Thread(new RecvThread());
			tRecv.start();
			tHeartBeat = new Thread(new HeartBeatThread());
			tHeartBeat.start();
		} catch (ConnectException e) {
			 lw.log("服务器连接异常，请检查网络", 3);
			 e.printStackTrace();
			 // 断开连接
			 disconnect(true);
		} catch (IOException e) {
			lw.log("网络发生异常，请稍后重试", 3);
			e.printStackTrace();
			// 断开连接
			disconnect(true);
		}
	}
	
	// 断开连接
	public void disconnect(boolean isReConnect) {
		// Cleared before closing so the receive loop stops once its blocked read fails on the
		// closed stream.
		bConnected = false;
		try {
			if (dos != null)
				dos.close();
			if (dis != null)
				dis.close();
			if (s != null) {
				try {
					s.close();
				} catch (Exception e) {
				}
				s = null;
			}
			if (tRecv != null) {
				tRecv.interrupt();
				tRecv = null;
			}
			if (tHeartBeat != null) {
				// The heartbeat thread that disconnects itself is not interrupted, so it still waits.
				if (tHeartBeat != Thread.currentThread())
					tHeartBeat.interrupt();
				tHeartBeat = null;
			}
			System.out.println("Socket断开!!!!!!!");
			lw.log("Socket断开", 3);
			if(isReConnect && !reconnecting) {
				// The client waits 15 s before reconnecting, and retries every 15 s until it is
				// connected. A failed connect calls disconnect(true) again, which then only closes.
				reconnecting = true;
				do {
					try {
						Thread.sleep(15 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					connect();
				} while (!bConnected);
				reconnecting = false;
				lw.log("Socket断开重新连接", 3);
				System.out.println("Socket断开重新连接!!!!!!!");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// 写数据
	public void write(byte[] b) {
		// The frame is logged as upper-case hex first; an IOException is only printed, so the
		// caller cannot tell the send failed.
		try {
			lw.log("下发agv数据:" + Bytes2HexString(b), 3);
			dos.write(b);
			dos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("123456789");
		}
	}
	
	/** 连接服务器，接收agv上报的信息 */
	private class RecvThread implements Runnable{
		@Override
		public void run() {
			// Each report is read whole: its 12-byte head, then as many bytes as the head's bytes
			// 10-11 give, at most 1028 bytes in all. A report split across reads is put together,
			// and reports that came in one read are handled one by one.
			byte[] b =  new byte[1028];
			try {
				while(bConnected) {
					dis.readFully(b, 0, 12);
					// Example: bytes 10-11 of 0x00,0x10 give 16 body bytes, so count is 28; a
					// length of 0x0500 (1280) is capped at 1016, giving 1028.
					int count = 12 + Math.min((b[10] & 0xff) * 256 + (b[11] & 0xff), b.length - 12);
					dis.readFully(b, 12, count - 12);
					// At end of stream readFully throws EOFException, and the thread just ends and
					// does not reconnect.
					int[] arr = new int[count];
					// arr holds each byte as 0 to 255, so a two-byte field is arr[i]*256+arr[i+1],
					// and hexDump writes two lower-case digits per byte.
					StringBuffer hexDump = new StringBuffer();
					for (int j = 0; j < count; j++) {
						int unsigned = b[j];
						if(unsigned<0)
							unsigned += 256;
						arr[j] = unsigned;
						hexDump.append((unsigned<16) ? new StringBuffer("0").append(Integer.toHexString(unsigned)) : Integer.toHexString(unsigned));
					}
					if(count >= 10 && (arr[8]*256+arr[9]) == 0x0073) {//0073类型是agv上报信息
						System.out.println("接收agv上报信息："+hexDump);
						lw.log("接收agv上报信息："+hexDump, 3);
						// The fields read below go up to index 27, so a shorter report is logged
						// and skipped.
						if(count < 28) {
							lw.log("agv上报信息长度不足，不处理：" + count, 3);
							continue;
						}
						// Example: arr[16]=0x00 and arr[17]=0x1a give phase 26, the task-finished
						// branch.
						int phase = arr[16]*256 + arr[17];//相位
						int index = arr[12]*256 + arr[13];//agv任务序列号
						int ikey = arr[26]*256+arr[27];//wcs下发的流水号 
						lw.log("接收agv上报信息：phase--" + phase + "  index--" + index + "  ikey--" + ikey
								+ "  Car--" + arr[20], 3);
						try {
							//相位为1：agv接收到任务标签
							if(phase == 0x01) {
								// Every instruction for the WCS serial number ikey gets the AGV
								// job number and BUSY; jk is told only when the first of them has
								// a footprint.
								List<Instruction> insts
								= analyzer.findInstructionByMesNo(
										Integer.toString(ikey));//批量修改指令状态
								for (Instruction ins : insts) {
									ins.setAgvJobNO(Integer.toString(index));//插入agv任务流水号
									ins.setStatus(Instruction.BUSY);
								}
								if (insts.get(0).getFootprint() != null)
									jk.notifyInstuctionsStatus(insts);
							}
							//相位为26：agv任务完成
							else if(phase == 0x1a) {
								// If jk maps ikey to a car the raw frame goes to that AgvCar;
								// otherwise the task counts as removed by hand, and its
								// instructions are set FINISHED and deleted.
								String car = jk.getCarID(Integer.toString(ikey));
								if(car != null) {
									DeviceFacade df = jk.findDeviceByName_hl(car);
									if(df == null) {
										lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
										continue;
									}
									AgvCar agvCar = (AgvCar)df;
									agvCar.processSocket(arr);
								}
								else {
									lw.log("phase="+phase+",手工删除任务完成", 3);
									List<Instruction> insts =
											analyzer.findInstructionByMesNo(
													Integer.toString(ikey));
									if(insts.size() > 0) {
										for (int i = 0; i < insts.size(); i++) {
											insts.get(i).setStatus(Instruction.FINISHED);
											jk.delInstruction(insts.get(i), true, "手工删除");
										}
										if (insts.get(0).getFootprint() != null)
											jk.notifyInstuctionsStatus(insts);
									}
								}
							}
							//相位为48
							else if(phase == 0x30) {
								// Phases 48 and 255 only reach a car found through ikey; with no
								// car mapped the report is ignored.
								String car = jk.getCarID(Integer.toString(ikey));
								if(car != null) {
									DeviceFacade df = jk.findDeviceByName_hl(car);
									if(df == null) {
										lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
										continue;
									}
									AgvCar agvCar = (AgvCar)df;
									agvCar.processSocket(arr);
								}
							}
							//相位为255
							else if(phase == 0xff) {
								String car = jk.getCarID(Integer.toString(ikey));
								if(car != null) {
									DeviceFacade df = jk.findDeviceByName_hl(car);
									if(df == null) {
										lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
										continue;
									}
									AgvCar agvCar = (AgvCar)df;
									agvCar.processSocket(arr);
								}
							}
							//其他相位
							else {
								// Other phases find the car by the number in byte 20, not by ikey.
								DeviceFacade df = jk.findDeviceByName_hl(Integer.toString(arr[20]));//agv上报car号
								if(df == null) {
									lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
									continue;
								}
								AgvCar agvCar = (AgvCar)df;
								agvCar.processSocket(arr);
							}
						}catch(Exception e) {
							// A failure in one report is logged, and the loop goes on to read the
							// next frame.
							lw.log("phase="+phase+","+e, 3);
							System.out.println(e);
							e.printStackTrace();
						}
						
					}
					else {
						System.out.println("agv上报不是0073类型动作，不处理");
					}
				}
			} catch (SocketException e) {
				// Closing the socket under the blocked read lands here and ends the thread without
				// a reconnect.
				System.out.println("退出了，bye!");
			} catch (EOFException e) {
				System.out.println("退出了1，bye!");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class HeartBeatThread implements Runnable {

		private static final int REPEAT_TIME = 5000;

		// 是否主动取消
		private boolean isCancel = false;

		@Override
		public void run() {
			try {
				while (!isCancel && isConnected()) {
					if (dos != null) {
						synchronized (dos) {
							// A single byte 1 is the heartbeat; writing it under the dos lock
							// keeps it from being interleaved with another write synchronized on
							// dos.
							dos.write(new byte[] {1});
						}
					}
					try {
						Thread.sleep(REPEAT_TIME);

					} catch (InterruptedException e1) {
						// disconnect interrupts the heartbeat once it has closed the link: the
						// heartbeat then ends and leaves the link to disconnect.
						isCancel = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("HeartBeatThread error");
			} finally {
				// The output stream is closed whenever the loop ends, whether by cancel, a lost
				// link or a failed write.
				synchronized (dos) {
					if (dos != null) {
						try {
							dos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				lw.log("SocketHeartBeatThread finish", 3);
				// A lost link reconnects; a deliberate disconnect(false) has cleared bConnected.
				if (!isCancel)
					disconnect(bConnected);
			}

		}

		/**
		 * 是否有连接
		 */
		private boolean isConnected() {
			// Only the socket's own flags are checked; a peer that vanished is noticed when a
			// heartbeat write throws.
			if (s.isClosed() || !s.isConnected() || s.isInputShutdown()
					|| s.isOutputShutdown()) {
				return false;
			}
			return true;
		}

		public void close() {
			this.isCancel = true;
		}
	}
	
	/**
	 * 字节数组转换为十六进制字符串
	 * @param b
	 * @return String
	 */
	public static String Bytes2HexString(byte[] b) {
		// Example: {0x0A, (byte)0xFF} gives "0AFF"; an empty array gives "".
		String ret = "";
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}
	
	/**
	 * 字节转换为十六进制字符串
	 * @param b, byte
	 * @return String
	 */
	public static String Bytes2HexString(byte b) {
			// Example: (byte)-1 gives "FF" and 5 gives "05".
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			return hex.toUpperCase();
	}
	
	/**
	 * Int型取高8位
	 * @param b
	 * @return int
	 */
	public static int IntToHexHigh(int b) {
		// Example: 0x1234 gives 0x12; bits above the low 16 are dropped.
		return (b & 0xff00) >> 8;
	}
	
	/**
	 * Int型取低8位
	 * @param b
	 * @return int
	 */
	public static int IntToHexLow(int b) {
		// Example: 0x1234 gives 0x34.
		return b & 0xff;
	}
}
