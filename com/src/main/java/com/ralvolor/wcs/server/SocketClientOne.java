/*
 * Keeps one TCP client link to an AGV server at ip:port, sends raw byte commands over it, and
 * turns the frames it reports into device and instruction updates. connect opens the socket and
 * its data streams, sets bConnected and starts two threads: RecvThread reads framed reports and
 * dispatches each by its phase number to AgvCarOne devices, door and height-frame devices,
 * instruction status changes and calls to jk.下发AGV单工动作指令, while HeartBeatThread writes a one-byte
 * beat every 5 s. disconnect closes the streams and socket, stops both threads and, when asked,
 * retries connect every 15 s. The fields s, dos, dis and bConnected are shared by the caller and
 * both threads.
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
import java.util.Arrays;
import java.util.List;

public class SocketClientOne {
	/**
	 * Connection settings and link objects used by both inner threads; s, dos and dis are replaced
	 * on each connect, and disconnect sets s to null.
	 */
	Socket s;
	String ip;
	int port;
	DataOutputStream dos;
	DataInputStream dis;
	/**
	 * Threads of the current link; disconnect interrupts them and clears these references.
	 */
	Thread tRecv;
	JkManager jk;
	InstAnalyzer analyzer;
	/**
	 * Set by connect once both streams exist and cleared first thing in disconnect; RecvThread
	 * loops while it is true and the reconnect loop in disconnect retries until it is true again.
	 */
	boolean bConnected = false;
	boolean isAuto = true;
	LogWriter lw;
	Thread tHeartBeat;
	/**
	 * True while a disconnect call is inside its retry loop, so a nested disconnect(true) does not
	 * start a second loop.
	 */
	boolean reconnecting = false;

	/**
	 * Only stores the settings; no socket is opened until connect is called.
	 */
	public SocketClientOne(String ip, int port, JkManager theJk, InstAnalyzer analyzer, LogWriter lw) {
		this.ip = ip;
		this.port = port;
		this.jk = theJk;
		this.analyzer = analyzer;
		this.lw = lw;
	}

	/**
	 * The threads start only after both streams exist and bConnected is true, because RecvThread's
	 * loop ends at once while bConnected is false.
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
			this.lw.log("服务器连接异常，请检查网络", 3);
			e.printStackTrace();
			
			// A failed attempt goes through disconnect(true), which waits 15 s and calls connect
			// again, in a loop while a connect called from there fails. Retries keep running on
			// the caller's thread until one succeeds.
			disconnect(true);
		} catch (IOException e) {
			// Any other I/O failure, such as an unknown host or a stream error, takes the same
			// retry path.
			this.lw.log("网络发生异常，请稍后重试", 3);
			e.printStackTrace();
			
			disconnect(true);
		}
	}

	/**
	 * Clears bConnected first so RecvThread's loop condition fails even if a read returns
	 * normally; closing the socket makes a read blocked in it fail with a SocketException, which
	 * ends that thread.
	 */
	public void disconnect(boolean isReConnect) {
		bConnected = false;
		try {
			if (dos != null)
				dos.close();
			if (dis != null)
				dis.close();
			if (s != null) {
				try {
					// Errors from closing the socket are ignored so the thread cleanup below still
					// runs.
					s.close();
				} catch (Exception e) {
				}
				s = null;
			}
			if (tRecv != null) {
				// An interrupt does not unblock a socket read; the close above is what stops a
				// read in progress.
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
			this.lw.log("Socket断开", 3);
			// With reconnect requested, the caller blocks for 15 s before each new attempt until
			// one succeeds; the disconnect(true) of a failed attempt in between only closes.
			if (isReConnect && !reconnecting) {
				reconnecting = true;
				do {
					try {
						// An interrupt during the wait only shortens it; the loop still goes on to
						// connect.
						Thread.sleep(15000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					connect();
				} while (!bConnected);
				reconnecting = false;
				
				// Reached only after a successful reconnect; a call with isReConnect false, or one
				// nested in a running retry loop, returns without this log.
				this.lw.log("Socket断开重新连接", 3);
				
				System.out.println("Socket断开重新连接!!!!!!!");
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs the bytes as uppercase hex through Bytes2HexString before sending, e.g. {0x01, 0x7F}
	 * logs "017F". A send failure is printed and swallowed, so the caller gets no signal and
	 * bConnected is not cleared here.
	 */
	public void write(byte[] b) {
		try {
			this.lw.log("下发agv数据:"+Bytes2HexString(b), 3);
			dos.write(b);
			dos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("123456789");
		}
	}

	/**
	 * One instance runs per connect and uses the outer socket and dos.
	 */
	private class HeartBeatThread implements Runnable {
		/**
		 * Milliseconds between beats, so one byte goes out about every 5 s.
		 */
		private static final int REPEAT_TIME = 5000;
		/**
		 * Set by close() or by an interrupt during sleep; when set, the finally block skips
		 * disconnect.
		 */
		private boolean isCancel = false;
		@Override
		public void run() {
			try {
				// The loop ends on close(), on a disconnected socket, or on an exception. An
				// interrupt during sleep comes from disconnect, which has closed the link: the
				// loop ends as on close().
				while(!isCancel) {
					// Checked before each beat; once the socket is closed or shut down the thread
					// ends quietly and the finally block runs.
					if(!isConnected()) {
						return;
					}
					
					// 发送心跳包
					if(dos != null) {

							// The beat is the single byte 0x01, written under dos's lock; a failed
							// write throws out of the loop to the catch below.
							synchronized(dos) {
								dos.write(new byte[]{0x01});
							}


					}


					try {
						Thread.sleep(REPEAT_TIME);
					} catch (InterruptedException e) {
						isCancel = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("HeartBeatThread error");
			} finally {

					// Every exit path closes the output stream and then, unless close() or
					// disconnect ended it, calls disconnect; it reconnects unless disconnect(false)
					// ended the link on purpose.
					synchronized(dos) {
						if(dos != null) {
							try {
								dos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

				
				lw.log("SocketHeartBeatThread finish", 3);
				if (!isCancel)
					disconnect(bConnected);
			}
		}
		
		/**
		 * True unless the socket is closed, never connected, or has its input or output shut down.
		 * These flags follow this end's own calls, so a link dropped by the server shows up in
		 * this thread as a failed write, not through this check.
		 */
		private boolean isConnected() {
			boolean isConnected = true;
			
			if(s.isClosed()||!s.isConnected()||s.isInputShutdown()||s.isOutputShutdown()) 
				isConnected = false;
			
			return isConnected;
		}
		/**
		 * Stops the loop at its next test and keeps the finally block from calling disconnect.
		 */
		public void close() {
			isCancel = true;
		}
	}
	/**
	 * Reads frames until the link ends and handles each one on this thread, so a slow device call
	 * delays the reading of later frames.
	 */
	private class RecvThread implements Runnable {

		public void run() {
			int count;
			// A read may return part of a frame or several frames, so each frame is read whole:
			// its 12-byte head, then as many bytes as the head's bytes 10-11 give, at most 1028
			// bytes in all.
			byte[] b = new byte[1028];
			try {
				// Ends when disconnect clears bConnected or the stream reaches end of data
				// (EOFException). Any IOException also ends the thread.
				while (bConnected) {
					dis.readFully(b, 0, 12);
					// The length in bytes 10-11 is big-endian and capped at 1016 so the frame fits
					// b; e.g. 0x00 0x10 gives 16 and count 28, while 0x04 0x00 (1024) gives count
					// 1028.
					count = 12 + Math.min((b[10] & 0xff) * 256 + (b[11] & 0xff), b.length - 12);
					dis.readFully(b, 12, count - 12);
					// Frames under 18 bytes are skipped because bytes 16-17, read below as the
					// phase, must be present.
					if (count < 18) {
						System.out.println("agv上报不是数据长度有误，不处理");
						continue;
					}
					int[] arr = new int[count];
					int unsigned;
					StringBuffer hexDump = new StringBuffer();
					// Turns each signed byte into 0-255, e.g. (byte)0xC9 is -55 and becomes 201,
					// and builds a lowercase two-digit hex dump of the whole frame for the log.
					for (int i = 0; i < count; i++) {
						unsigned = b[i];
						if (unsigned < 0)
							unsigned += 256;
						arr[i] = unsigned;
						hexDump.append(unsigned < 0x10 ? new StringBuffer("0").append(Integer.toHexString(unsigned)):Integer.toHexString(unsigned));
					}
					
					// Frames with any other value in bytes 8-9 are skipped before logging.
					if (arr[8]*256+arr[9] != 0x0073 ) {
						System.out.println("agv上报不是0073类型动作，不处理");
						continue;
					}

					// 心跳包不处理
					if (arr[16]*256+arr[17] == 0x00c9) {
						System.out.println("agv上报不是0073类型动作，不处理");
						continue;
					} else {
						// Only frames that pass both filters are logged, so skipped frames leave
						// no hex dump in the log.
						System.out.println("接收agv上报信息："+hexDump);
						lw.log("接收agv上报信息："+hexDump, 3);
					}
					
					// An exact 28-byte frame is one report made of big-endian pairs: index in
					// bytes 12-13, phase in 16-17, address in 18-19, key in 26-27, plus the single
					// byte 20 used as a device name in the last branch. E.g. bytes 16-17 of 0x00
					// 0x50 give phase 80.
					if(arr.length == 28){
						int phase = arr[16]*256+arr[17];
						int index = arr[12]*256+arr[13];
						int ikey=arr[26]*256+arr[27];
						int agvaddr=arr[18]*256+arr[19];
						System.out.println("接收agv上报信息："+"phase--"+phase+"  index--"+index+"  ikey--"+ikey+"  Car--"+arr[20]+"  address--"+(arr[18]*256+arr[19]));
						lw.log("接收agv上报信息："+"phase--"+phase+"  index--"+index+"  ikey--"+ikey+"  Car--"+arr[20]+"  address--"+(arr[18]*256+arr[19]), 3);
						// Any exception in the dispatch, such as a failed cast to AgvCarOne or
						// get(0) on an empty list, is logged with the phase and the loop goes on
						// to the next frame.
						try {
							if (phase == 1) {
								// Every instruction found by findInstructionByMesNo for the key
								// becomes BUSY with the index as its AGV job number; jk is
								// notified only if the first has a footprint, then 下发AGV单工动作指令
								// gets the same phase and index.
								List<Instruction> insts = analyzer.findInstructionByMesNo(Integer.toString(ikey));
								for (Instruction ins : insts) {
								ins.setAgvJobNO(Integer.toString(index));
								ins.setStatus(Instruction.BUSY);
							}
							if (insts.get(0).getFootprint() != null)
								jk.notifyInstuctionsStatus(insts);

							jk.下发AGV单工动作指令(phase, index,0);

							} else if(phase==26){
								// A key that jk maps to a car goes to that AgvCarOne; a car name
								// with no device skips the frame with nothing sent. With no car,
								// each matching instruction is set FINISHED and deleted through
								// jk.delInstruction before the phase is sent back.
								String car=jk.getCarID(Integer.toString(ikey));
								if(car!=null){
									DeviceFacade df = jk.findDeviceByName_hl(car);
									if(df==null){
										lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
										continue;
									}
									AgvCarOne agvCarOne= (AgvCarOne)df;
									agvCarOne.processSocket(arr);
								} else{
									lw.log("phase="+phase+",手工删除任务完成", 3);
									List<Instruction> insts = analyzer.findInstructionByMesNo(Integer.toString(ikey));
									if (insts.size() > 0) {
										for(int i=0;i<insts.size();i++){
											insts.get(i).setStatus(Instruction.FINISHED);
											jk.delInstruction(insts.get(i), true, "手工删除");
										}
										if (insts.get(0).getFootprint() != null)
											jk.notifyInstuctionsStatus(insts);
									}
									
									jk.下发AGV单工动作指令(phase, index,0);
								}
							} else if(phase==48){
								// Same car lookup as phase 26; with no car, matching instructions
								// become AGVERR without deletion or notification, and 下发AGV单工动作指令
								// is called with 143 in place of 48.
								String car=jk.getCarID(Integer.toString(ikey));
								if(car!=null){
									DeviceFacade df = jk.findDeviceByName_hl(car);
									if(df==null){
										lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
										continue;
									}
									AgvCarOne agvCarOne= (AgvCarOne)df;
									agvCarOne.processSocket(arr);
								}else{
									List<Instruction> insts = analyzer.findInstructionByMesNo(Integer.toString(ikey));
									if (insts.size() > 0) {
										for(int i=0;i<insts.size();i++){
											insts.get(i).setStatus(Instruction.AGVERR);
										}										
									}
									jk.下发AGV单工动作指令(143, index,0);
								}
								
							}else if(phase==255){
								// With no mapped car only 下发AGV单工动作指令 is called; no instruction
								// changes.
								String car=jk.getCarID(Integer.toString(ikey));
								if(car!=null){
									DeviceFacade df = jk.findDeviceByName_hl(car);
									if(df==null){
										lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
										continue;
									}
									AgvCarOne agvCarOne= (AgvCarOne)df;
									agvCarOne.processSocket(arr);
								}else{
									jk.下发AGV单工动作指令(phase, index,0);
								}
								
							}
							else if (phase==80){
								//进入区域
								if(agvaddr<1){lw.log("phase="+phase+"agv地址参数有误agvaddr="+agvaddr,  3);}
								// The device is chosen by the address in bytes 18-19. A null
								// device, or one that is neither a door nor a height frame, gets
								// no call at all, and the frame ends without 下发AGV单工动作指令.
								DeviceFacade df = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
								if (df == null) {
									lw.log("phase="+phase+" agvaddr="+agvaddr+"agv地址对应设备未找到，查看配置文件", 3);
								}
								if(df instanceof 电控门){
									电控门 ad=(电控门)df;
									// Door AD109 is written "6" and, on success, HCF104 is written
									// "2" without checking the result; the phase and index are
									// kept in in_phase and in_index with in_request set, and
									// nothing is sent here.
									if("AD109".equals(ad.getID())){
										if(ad.pause==0){
											if(ad.电控门开关写("6")){
												高度检测框架 hcf=(高度检测框架)analyzer.findDeviceByID("HCF104");
												System.out.println(hcf.getID()+"------------------");
												hcf.高度检测写("2");
												ad.in_request=true;
												ad.in_phase=phase;
												ad.in_index=index;
											}else{
												lw.log("phase="+phase+" agvaddr="+agvaddr+"进入清洗区域关门写失败", 3);
											}
										}else{
											jk.下发AGV单工动作指令(phase, index,0);
										}
									}else{
										// Address 8 is written "8" and the command goes out at
										// once on success, whatever pause holds.
										if(agvaddr==8){
											if(ad.电控门开关写("8")){
												jk.下发AGV单工动作指令(phase, index,0);
											}else{
												lw.log("phase="+phase+" agvaddr="+agvaddr+"进入区域失败", 3);
											}
										}else{
											if(ad.pause==0){
												// Both writes must succeed, and && skips "13" if
												// "12" fails; a failure only logs, so nothing is
												// sent or stored for this report.
												if(ad.电控门开关写("12")&&ad.电控门开关写("13")){
													ad.in_request=true;
													ad.in_phase=phase;
													ad.in_index=index;
												}else{
													lw.log("phase="+phase+" agvaddr="+agvaddr+"进入区域开门写失败", 3);
												}
											}else{
												jk.下发AGV单工动作指令(phase, index,0);
											}
										}
									}
								}
								if(df instanceof 高度检测框架){
									高度检测框架 hcf=(高度检测框架)df;
									if("HCF100".equals(hcf.getID())||"HCF200".equals(hcf.getID())){
										// For HCF100 and HCF200 the write always goes to HCF100,
										// so a report at HCF200's address writes "8" to HCF100;
										// other frames get the command at once.
										hcf=(高度检测框架)analyzer.findDeviceByID("HCF100");
										System.out.println(hcf.getID()+"------------------");
										if(hcf.高度检测写("8")){
											jk.下发AGV单工动作指令(phase, index,0);
										}else{
											lw.log("phase="+phase+" agvaddr="+agvaddr+"进入区域报警提示失败", 3);							
										}
									}else{
										jk.下发AGV单工动作指令(phase, index,0);
									}
								}
								agvaddr=0;
								
							}else if (phase==81){
								//离开区域
								if(agvaddr<1){lw.log("phase="+phase+"agv地址参数有误agvaddr="+agvaddr, 3);}
								// Mirrors phase 80 with the out_ fields and other values: AD109
								// gets "5" and HCF104 "3", address 8 gets "9", other doors "14"
								// alone, and HCF100 "9".
								DeviceFacade df = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
								if (df == null) {
									lw.log("phase="+phase+" agvaddr="+agvaddr+"离开区域:agv地址对应设备未找到，查看配置文件", 3);
								}
								if(df instanceof 电控门){
									电控门 ad=(电控门)df;
									if("AD109".equals(ad.getID())){
										if(ad.pause==0){
											if(ad.电控门开关写("5")){
												高度检测框架 hcf=(高度检测框架)analyzer.findDeviceByID("HCF104");
												System.out.println(hcf.getID()+"------------------");
												hcf.高度检测写("3");
												ad.out_request=true;
												ad.out_phase=phase;
												ad.out_index=index;
											}else{
												lw.log("phase="+phase+" agvaddr="+agvaddr+"离开清洗区域开门写失败", 3);
											}
										}else{
											jk.下发AGV单工动作指令(phase, index,0);
										}
									}else{
										if(agvaddr==8){
											if(ad.电控门开关写("9")){
												jk.下发AGV单工动作指令(phase, index,0);
											}else{
												lw.log("phase="+phase+" agvaddr="+agvaddr+"离开区域开门写失败", 3);
											}
										}else{
											if(ad.pause==0){
												if(ad.电控门开关写("14")){
													ad.out_request=true;
													ad.out_phase=phase;
													ad.out_index=index;
												}else{
													lw.log("phase="+phase+" agvaddr="+agvaddr+"离开区域开门写失败", 3);
												}
											}else{
												jk.下发AGV单工动作指令(phase, index,0);
											}
										}
										
									}
								}
								if(df instanceof 高度检测框架){
									高度检测框架 hcf=(高度检测框架)df;
									if("HCF100".equals(hcf.getID())||"HCF200".equals(hcf.getID())){
										hcf=(高度检测框架)analyzer.findDeviceByID("HCF100");
										System.out.println(hcf.getID()+"------------------");
										if(hcf.高度检测写("9")){
											jk.下发AGV单工动作指令(phase, index,0);
										}else{
											lw.log("phase="+phase+" agvaddr="+agvaddr+"离开区域关闭报警提示失败", 3);	
										}
									}else{
										jk.下发AGV单工动作指令(phase, index,0);
									}
								}
								agvaddr=0;
							}
							
							else if (phase==113||phase==114||phase==115||phase==116||phase==117){
								// These phases name the car by bytes 18-19, the same pair as
								// agvaddr, rather than through the key.
								int carno=arr[18]*256+arr[19];
								DeviceFacade df = jk.findDeviceByName_hl(Integer.toString(carno));
								if(df==null){
									lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
									continue;
								}
								AgvCarOne agvCarOne= (AgvCarOne)df;
								agvCarOne.processSocket(arr);
							}
							
							else if (phase==112){	
								// Only a report from address 4 reaches a car, the device named
								// "4"; reports from other addresses are dropped without a log.
								if(agvaddr==4){
									int carno=agvaddr;
									DeviceFacade df = jk.findDeviceByName_hl(Integer.toString(carno));
									if(df==null){
										lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
										continue;
									}
									AgvCarOne agvCarOne= (AgvCarOne)df;
									agvCarOne.processSocket(arr);						
								}
								continue;
							}else{
								// Any other phase goes to the car named by the single byte 20,
								// e.g. 0x03 looks up "3"; a device that is not an AgvCarOne fails
								// the cast and is logged by the catch.
								DeviceFacade df = jk.findDeviceByName_hl(Integer.toString(arr[20]));
								if(df==null){
									lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
									continue;
								}
								AgvCarOne agvCarOne= (AgvCarOne)df;
								agvCarOne.processSocket(arr);
							}
						}
						catch (Exception e) {
							lw.log("phase="+phase+","+e, 3);
							System.out.println(e);
							e.printStackTrace();
						}
					}else{
					// A frame whose head gives several frames' length holds them back to back. Only
					// an exact multiple of 28 is split; 56 bytes gives [0,28) and [28,56). Any
					// other length, e.g. 40, is dropped whole.
					if(arr.length%28 == 0){
						// Each 28-byte slice is copied and runs through the same phase dispatch as
						// a single report; here continue moves to the next slice of the same
						// frame, not to the next frame.
						for (int n=0; n<arr.length/28; n++){
							int[] newData = Arrays.copyOfRange(arr,n*28, 28*(n+1));
							int phase = newData[16]*256+newData[17];
							int index = newData[12]*256+newData[13];
							int ikey=newData[26]*256+newData[27];
							int agvaddr=newData[18]*256+newData[19];
							System.out.println("接收agv上报信息："+"phase--"+phase+"  index--"+index+"  ikey--"+ikey+"  Car--"+newData[20]+"  address--"+(newData[18]*256+newData[19]));
							lw.log("接收agv上报信息："+"phase--"+phase+"  index--"+index+"  ikey--"+ikey+"  Car--"+newData[20]+"  address--"+(newData[18]*256+newData[19]), 3);
							try {
								if (phase == 1) {
									List<Instruction> insts = analyzer.findInstructionByMesNo(Integer.toString(ikey));
									for (Instruction ins : insts) {
									ins.setAgvJobNO(Integer.toString(index));
									ins.setStatus(Instruction.BUSY);
								}
								if (insts.get(0).getFootprint() != null)
									jk.notifyInstuctionsStatus(insts);

								jk.下发AGV单工动作指令(phase, index,0);

								} else if(phase==26){
									String car=jk.getCarID(Integer.toString(ikey));
									if(car!=null){
										DeviceFacade df = jk.findDeviceByName_hl(car);
										if(df==null){
											lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
											continue;
										}
										AgvCarOne agvCarOne= (AgvCarOne)df;
										agvCarOne.processSocket(newData);
									} else{
										lw.log("phase="+phase+",手工删除任务完成", 3);
										List<Instruction> insts = analyzer.findInstructionByMesNo(Integer.toString(ikey));
										if (insts.size() > 0) {
											for(int i=0;i<insts.size();i++){
												insts.get(i).setStatus(Instruction.FINISHED);
												jk.delInstruction(insts.get(i), true, "手工删除");
											}
											if (insts.get(0).getFootprint() != null)
												jk.notifyInstuctionsStatus(insts);
										}
										
										jk.下发AGV单工动作指令(phase, index,0);
									}
								} else if(phase==48){
									String car=jk.getCarID(Integer.toString(ikey));
									if(car!=null){
										DeviceFacade df = jk.findDeviceByName_hl(car);
										if(df==null){
											lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
											continue;
										}
										AgvCarOne agvCarOne= (AgvCarOne)df;
										agvCarOne.processSocket(newData);
									}else{
										List<Instruction> insts = analyzer.findInstructionByMesNo(Integer.toString(ikey));
										if (insts.size() > 0) {
											for(int i=0;i<insts.size();i++){
												insts.get(i).setStatus(Instruction.AGVERR);
											}										
										}
										jk.下发AGV单工动作指令(143, index,0);
									}
									
								}else if(phase==255){
									String car=jk.getCarID(Integer.toString(ikey));
									if(car!=null){
										DeviceFacade df = jk.findDeviceByName_hl(car);
										if(df==null){
											lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
											continue;
										}
										AgvCarOne agvCarOne= (AgvCarOne)df;
										agvCarOne.processSocket(newData);
									}else{
										jk.下发AGV单工动作指令(phase, index,0);
									}
									
								}
								else if (phase==80){
									//进入区域
									if(agvaddr<1){lw.log("phase="+phase+"agv地址参数有误agvaddr="+agvaddr,  3);}
									DeviceFacade df = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
									if (df == null) {
										lw.log("phase="+phase+" agvaddr="+agvaddr+"agv地址对应设备未找到，查看配置文件", 3);
									}
									if(df instanceof 电控门){
										电控门 ad=(电控门)df;
										if("AD109".equals(ad.getID())){
											if(ad.pause==0){
												if(ad.电控门开关写("6")){
													高度检测框架 hcf=(高度检测框架)analyzer.findDeviceByID("HCF104");
													System.out.println(hcf.getID()+"------------------");
													hcf.高度检测写("2");
													ad.in_request=true;
													ad.in_phase=phase;
													ad.in_index=index;
												}else{
													lw.log("phase="+phase+" agvaddr="+agvaddr+"进入清洗区域关门写失败", 3);
												}
											}else{
												jk.下发AGV单工动作指令(phase, index,0);
											}
										}else{
											if(agvaddr==8){
												if(ad.电控门开关写("8")){
													jk.下发AGV单工动作指令(phase, index,0);
												}else{
													lw.log("phase="+phase+" agvaddr="+agvaddr+"进入区域失败", 3);
												}
											}else{
												if(ad.pause==0){
													if(ad.电控门开关写("12")&&ad.电控门开关写("13")){
														ad.in_request=true;
														ad.in_phase=phase;
														ad.in_index=index;
													}else{
														lw.log("phase="+phase+" agvaddr="+agvaddr+"进入区域开门写失败", 3);
													}
												}else{
													jk.下发AGV单工动作指令(phase, index,0);
												}
											}
										}
									}
									if(df instanceof 高度检测框架){
										高度检测框架 hcf=(高度检测框架)df;
										if("HCF100".equals(hcf.getID())||"HCF200".equals(hcf.getID())){
											hcf=(高度检测框架)analyzer.findDeviceByID("HCF100");
											System.out.println(hcf.getID()+"------------------");
											if(hcf.高度检测写("8")){
												jk.下发AGV单工动作指令(phase, index,0);
											}else{
												lw.log("phase="+phase+" agvaddr="+agvaddr+"进入区域报警提示失败", 3);							
											}
										}else{
											jk.下发AGV单工动作指令(phase, index,0);
										}
									}
									agvaddr=0;
									
								}else if (phase==81){
									//离开区域
									if(agvaddr<1){lw.log("phase="+phase+"agv地址参数有误agvaddr="+agvaddr, 3);}
									DeviceFacade df = analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr));
									if (df == null) {
										lw.log("phase="+phase+" agvaddr="+agvaddr+"离开区域:agv地址对应设备未找到，查看配置文件", 3);
									}
									if(df instanceof 电控门){
										电控门 ad=(电控门)df;
										if("AD109".equals(ad.getID())){
											if(ad.pause==0){
												if(ad.电控门开关写("5")){
													高度检测框架 hcf=(高度检测框架)analyzer.findDeviceByID("HCF104");
													System.out.println(hcf.getID()+"------------------");
													hcf.高度检测写("3");
													ad.out_request=true;
													ad.out_phase=phase;
													ad.out_index=index;
												}else{
													lw.log("phase="+phase+" agvaddr="+agvaddr+"离开清洗区域开门写失败", 3);
												}
											}else{
												jk.下发AGV单工动作指令(phase, index,0);
											}
										}else{
											if(agvaddr==8){
												if(ad.电控门开关写("9")){
													jk.下发AGV单工动作指令(phase, index,0);
												}else{
													lw.log("phase="+phase+" agvaddr="+agvaddr+"离开区域开门写失败", 3);
												}
											}else{
												if(ad.pause==0){
													if(ad.电控门开关写("14")){
														ad.out_request=true;
														ad.out_phase=phase;
														ad.out_index=index;
													}else{
														lw.log("phase="+phase+" agvaddr="+agvaddr+"离开区域开门写失败", 3);
													}
												}else{
													jk.下发AGV单工动作指令(phase, index,0);
												}
											}
											
										}
									}
									if(df instanceof 高度检测框架){
										高度检测框架 hcf=(高度检测框架)df;
										if("HCF100".equals(hcf.getID())||"HCF200".equals(hcf.getID())){
											hcf=(高度检测框架)analyzer.findDeviceByID("HCF100");
											System.out.println(hcf.getID()+"------------------");
											if(hcf.高度检测写("9")){
												jk.下发AGV单工动作指令(phase, index,0);
											}else{
												lw.log("phase="+phase+" agvaddr="+agvaddr+"离开区域关闭报警提示失败", 3);	
											}
										}else{
											jk.下发AGV单工动作指令(phase, index,0);
										}
									}
									agvaddr=0;
								}
								
								else if (phase==113||phase==114||phase==115||phase==116||phase==117){
									int carno=newData[18]*256+newData[19];								
									DeviceFacade df = jk.findDeviceByName_hl(Integer.toString(carno));
									if(df==null){
										lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
										continue;
									}
									AgvCarOne agvCarOne= (AgvCarOne)df;
									agvCarOne.processSocket(newData);
								}
								
								else if (phase==112){	
									if(agvaddr==4){
										int carno=agvaddr;
										DeviceFacade df = jk.findDeviceByName_hl(Integer.toString(carno));
										if(df==null){
											lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
											continue;
										}
										AgvCarOne agvCarOne= (AgvCarOne)df;
										agvCarOne.processSocket(newData);						
									}
									continue;
								}else{
									DeviceFacade df = jk.findDeviceByName_hl(Integer.toString(newData[20]));
									if(df==null){
										lw.log("phase="+phase+",agv设备未找到，查看配置文件", 3);
										continue;
									}
									AgvCarOne agvCarOne= (AgvCarOne)df;
									agvCarOne.processSocket(newData);
								}
							}catch(SocketException e) {
								// A SocketException while handling one slice is printed and the
								// remaining slices are still handled; other exceptions are printed
								// but, unlike the single-report path, not written to lw.
								System.out.println("退出了，bye!");
							}catch (Exception e){	
								e.printStackTrace();
								continue;
							}
						}
					}else{
						System.out.println("agv上报不是数据长度有误，不处理");
						continue;
					}
					
					}
				}
			} catch (SocketException e) {
				// None of these handlers calls disconnect, so the end of this thread does not
				// itself start a reconnect; disconnect is reached through HeartBeatThread's
				// finally block instead.
				System.out.println("退出了，bye!");
			} catch (EOFException e) {
				System.out.println("退出了1，bye!");
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Two uppercase hex digits per byte, zero-padded, e.g. {0x0A, (byte)0xFF} gives "0AFF"; an
	 * empty array gives an empty string.
	 */
	public static String Bytes2HexString(byte[] b) {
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
	
	public static String Bytes2HexString(byte b) {
	
			// The & 0xFF makes (byte)-1 read as 255, giving "FF"; 0x05 is padded to "05".
			String hex = Integer.toHexString(b & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			return hex.toUpperCase();
		
	}
	
	
	public static int IntToHexHigh(int b){
		  // Bits 8-15 of b as 0-255, e.g. 0x1234 gives 0x12 (18); higher bits are dropped, so
		  // 0x12345 gives 0x23.
		  return (b&0xff00)>> 8;
		 }
	
	public static int IntToHexLow(int b) {
		   // Low byte of b, e.g. 0x1234 gives 0x34 (52) and -1 gives 255; with IntToHexHigh it
		   // splits a 16-bit value into its big-endian bytes.
		   return b&0xff;
		 }
	
	
	
}
