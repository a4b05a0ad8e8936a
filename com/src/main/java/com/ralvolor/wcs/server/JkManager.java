/*
 * Acts as the hub between the management side, the AGV link and the warehouse devices.
 * manageOperation maps each operation code to a handler. putInstruction and putInstruction1 check,
 * number and queue incoming instructions in per-entrance lists from the analyzer, then hand them
 * to a device or send AGV byte frames. Completion, errors and deletion go back through
 * finishIntenal, error and delInstruction, which update the lists and report status to the MES;
 * failed reports wait in 待通知状态指令 for a NotifyThread. Per-row StockCell arrays are kept in memory
 * and written to .dat files. openOrCloseConnectionToDevice starts and stops the polling threads
 * after the constructor has wired the devices, and exit shuts everything down.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.mcs.server.Authorization;
import com.ralvolor.mcs.server.DeviceNotFoundException;
import com.ralvolor.mcs.server.InstructionListener;
import com.ralvolor.mcs.server.InstructionReceiver;
import com.ralvolor.mcs.server.IntructionStatusReceiver;
import com.ralvolor.mcs.server.InventoryWriteThread;
import com.ralvolor.mcs.server.LogHandler;
import com.ralvolor.mcs.server.MotorRuntimeRecorder;
import com.ralvolor.mcs.server.PortConfigure;
import com.ralvolor.mcs.server.ResendThread;
import com.ralvolor.mcs.server.TCPOutputStream;
import com.ralvolor.wcs.data.Constant;
import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.data.NotifyObject;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.PortComm;
import com.solrinix.comm.Queue;
import com.solrinix.dbpool.ConnectionPool;
import com.solrinix.dbvisit.DB;
import com.solrinix.log.LogWriter;
import com.solrinix.opc.DuplicatedException;
import com.solrinix.opc.OpcConnector;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Device;
import com.solrinix.stock.DeviceStatusObserver;
import com.solrinix.stock.InstNoGenerator;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stock;
import com.solrinix.stock.StockCell;
import com.solrinix.xml.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Implements the listener, observer, recorder and receiver interfaces so that each configured
 * DeviceFacade can call back into this one object; configureDevices stores this as the device's
 * listener, observer and runtime recorder.
 */
public class JkManager implements OperationInterface, InstructionListener, DeviceStatusObserver, Constant,
		MotorRuntimeRecorder, ScanedCodeReceiver, InstructionReceiver, CellStatusChecker {
	/**
	 * Created inside the constructor while XmlHelper is configured. Besides port handling, it is
	 * the lock for restarting the notify thread and for the OPEN_OR_CLOSE_CONNECTION_TO_DEVICE
	 * operation.
	 */
	PortConfigure portConfig;
	//序号和设备的映射，用于按名称查询设备
	public static Map<String,DeviceFacade> devices=new TreeMap<String, DeviceFacade>();

	/**
	 * Created in the constructor and shared with the analyzer, which hands out the per-entrance
	 * lists through getInstsContainer. Code here also synchronizes on this map whenever it reads
	 * or changes those lists.
	 */
	Map<Object, List<Instruction>> instContainers;

	/**
	 * Hashtable shared with the analyzer; delInstruction releases a pallet's binding through
	 * analyzer.put任务号和托盘号 with job number 0.
	 */
	Map<Integer,String> 任务号托盘号映射表=new Hashtable<Integer, String>();

	private final LogHandler instructionLogger;

	private final LogHandler machineLogger;

	/**
	 * Persists its counter in wcsJobNo.ser under the log directory; exit calls storeNoIntoFile so
	 * numbering continues after a restart.
	 */
	private transient InstNoGenerator noGenerator;

	private transient InstAnalyzer analyzer;

	private transient OpcConnector fieldBus;
	//通知管理平台的接口
	private IntructionStatusReceiver instructionStatusReceiver;

	/**
	 * Raw "cells" attribute; makeStoreFiles splits it into entries of the form row=columns*layers,
	 * and OPR_GET_STOCK_CONTENT returns it inside a Stock.
	 */
	private final String pxx;

	/**
	 * Holds only rows whose .dat file was read or newly created; updateCellData skips rows that
	 * have no entry here.
	 */
	private final Map<String,File> inventoryStoreFiles=new HashMap<String, File>();

	/**行与每行中的列数和层数间的映射，key为行，value中数组首元素为每行中的列数，第2个元素为层数*/
	private final Map<String,short[]> columnAndLayerCntOfLines=new HashMap<String, short[]>();

	/**以排系统库位接口定义为单元的库位信息库*/
	private final Map<String,StockCell[]> invetoryStoreItems=new HashMap<String, StockCell[]>();

	/**
	 * Created lazily by getDevicesInfo and keyed by the first requested device name.
	 */
	private Map<String,Device[]> cachedDevicesSameToClient;

	private File databaseDir;

	private DB db;

	/**
	 * Each polling thread's loop keeps running only while its field is non-null, so setting the
	 * field to null and interrupting the thread is how it is stopped.
	 */
	private Thread stateCheckTask=null;

	private Thread jobDownloadTask=null;

	Thread reportToMes=null;

	/**
	 * True only when the attribute is exactly "true"; absent or any other text gives false.
	 */
	private final boolean 支持跨巷道转库;

	private boolean exited;

	/**
	 * Command line run by Runtime.exec before the devices are connected; the resulting Process is
	 * kept in startedProgram and destroyed on close.
	 */
	private final String startProgramBeforeConnectDevices;

	private Process startedProgram;

	/**
	 * When a from or to cell number matches this pattern, checkSameCell allows several
	 * instructions on that cell instead of throwing.
	 */
	private final Pattern 允许多任务操作的入库库位;

	/**
	 * Built from an attribute of the form key>regex;key>regex. Null when the attribute is missing
	 * or empty.
	 */
	private final Map<String,Pattern> 可跨巷道转库排号对照表;

	/**
	 * Stays true unless the attribute is present with the exact value "false".
	 */
	private boolean 拣选自动生成回库指令=true;

	/**用于存储待反馈状态到管理系统的作业指令*/
	LinkedList<NotifyObject> 待通知状态指令=new LinkedList<NotifyObject>();

	/**
	 * Replaced by 重启状态通知线程 and cleared by openOrCloseConnectionToDevice; the thread drains
	 * 待通知状态指令.
	 */
	private Thread jobNotifyTask;

	/**
	 * Created by the constructor only when agvEnabled is "1" and a positive port is configured;
	 * otherwise it stays null and the connect and disconnect steps skip it.
	 */
	public SocketClient sc;
	/**
	 * Created only when agvOneEnabled is "1"; every AGV frame method writes to it, so those calls
	 * need this flag set in the configuration.
	 */
	public SocketClientOne sco;
	LogWriter lwo=new LogWriter("Axis", new File("D:\\tomcatLogs\\agvone"), "{yyMM\\dd}AgvOne.log");
	LogWriter lwmes=new LogWriter("Axis", new File("D:\\tomcatLogs\\mes"), "{yyMM\\dd}Mes.log");


	/**
	 * Order matters: XmlHelper fills the static devices map first, the analyzer is then built over
	 * that map and a fresh instContainers map, and only then does configureDevices give each
	 * device the analyzer reference.
	 */
	JkManager(Element stockRoot, File inventoryDataStoreDir, File logFileDir, Element comm) throws DeviceNotFoundException, DuplicatedException, IOException {
		lwo.setLogLevel(3);
		lwmes.setLogLevel(3);
		HttpClientUtil.lwmes=lwmes;
		instructionLogger=new LogHandler(logFileDir,"指令日志");
		machineLogger=new LogHandler(logFileDir,"设备日志");

		//产生作业号（顺序号）
		noGenerator=new InstNoGenerator(new File(logFileDir,"wcsJobNo.ser"),-49999,false);

		XmlHelper xh=new XmlHelper();
		xh.setPortManager(portConfig=new PortConfigure());
		xh.setScannerManager(new ScanInputManager(this));
		//引数1：xml文件信息  引数2：设备工厂信息
		xh.configByXml(stockRoot,devices);
		//任务分析器
		analyzer=new InstAnalyzerImpl(devices,instContainers=new HashMap<Object, List<Instruction>>(2),
				stockRoot, 任务号托盘号映射表,comm);

		configureDevices(devices.values().iterator());

		// Read after configByXml, which sets fieldBusSystem on the helper; it may be null, and the
		// connect, disconnect and status paths check for that.
		fieldBus=xh.fieldBusSystem;

		String attr=stockRoot.getAttributeValue("startProgramBeforeConnectDevices");
		startProgramBeforeConnectDevices=attr;

		pxx=stockRoot.getAttributeValue("cells");
		// Inventory files are set up only when a directory is given and the cells attribute is
		// non-empty; otherwise the inventory maps stay empty and cell lookups return null.
		if (inventoryDataStoreDir!=null&&pxx!=null&&pxx.length()>0) {
			if (!inventoryDataStoreDir.exists()&&!inventoryDataStoreDir.mkdirs()) {
				throw new IllegalArgumentException("无法创建用于存放库存文件的路径:"
						+inventoryDataStoreDir);
			}
			// A failure while building the store files is only printed, so construction goes on
			// with whatever rows were loaded before the failure.
			try {
				makeStoreFiles(pxx,inventoryDataStoreDir);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The Derby database is created lazily by initializeDatabase; this only fixes its
			// folder next to the .dat files.
			databaseDir=new File(inventoryDataStoreDir, "wmcsdb");
		}

		attr=stockRoot.getAttributeValue("支持跨巷道转库");
		支持跨巷道转库=attr==null?false:"true".equals(attr);

		attr=stockRoot.getAttributeValue("允许多任务操作的入库库位");
		允许多任务操作的入库库位=attr==null||attr.length()<=0?null:Pattern.compile(attr);

		attr=stockRoot.getAttributeValue("可跨巷道转库排号");
		if (attr==null||attr.length()<=0)
			可跨巷道转库排号对照表=null;
		else {
			可跨巷道转库排号对照表=new HashMap<String, Pattern>();
			// Each pair splits at the first '>', so "A>0[1-3];B>0[4-6]" maps key A to pattern
			// 0[1-3] and key B to 0[4-6]. A pair with no '>' makes substring(0,-1) throw during
			// construction.
			for (String pair:attr.split(";")) {
				int indexSep=pair.indexOf('>');
				可跨巷道转库排号对照表.put(pair.substring(0, indexSep).trim(),Pattern.compile(pair.substring(indexSep+1).trim()));
			}
		}

		attr=stockRoot.getAttributeValue("拣选自动生成回库指令");
		if (attr!=null)
			拣选自动生成回库指令=!"false".equals(attr);

		attr=stockRoot.getAttributeValue("agvOneEnabled");
		if(attr!=null&&"1".equals(attr)) {
			String ip=stockRoot.getAttributeValue("agvServerIP_one");
			// Integer.parseInt runs before the ip check, so a missing or non-numeric port
			// attribute throws NumberFormatException and construction fails.
			int port=Integer.parseInt(stockRoot.getAttributeValue("agvServerPort_one"));
			if (ip!=null&&port>0) {
				sco=new SocketClientOne(ip, port, this,analyzer,lwo);
			}
		}
		attr=stockRoot.getAttributeValue("agvEnabled");
		if(attr!=null&&"1".equals(attr)) {
			String ip=stockRoot.getAttributeValue("agvServerIP");
			int port=Integer.parseInt(stockRoot.getAttributeValue("agvServerPort"));
			if (ip!=null&&port>0) {
				sc=new SocketClient(ip, port, this,analyzer,lwo);
			}
		}
	}

	/**用于客户端远程连接*/
	public void connectDevice() throws IOException {
		openOrCloseConnectionToDevice(Boolean.TRUE);
	}

	/**
	 * Gives each device its back-references to the analyzer and to this manager. Ddj devices also
	 * get the cell-status checker, and AgvCarOne and 电控门 devices share the lwo log writer.
	 */
	private void configureDevices(Iterator cachedDevices) {
		while(cachedDevices.hasNext()) {
			DeviceFacade df=(DeviceFacade)cachedDevices.next();
			df.analyzer=this.analyzer;
			df.instLsnr=this;
			df.dso=this;
			df.runtimeLogger=this;
			if(df instanceof Ddj)
				((Ddj)df).库位状态检测接口=this;
			if(df instanceof AgvCarOne)
				((AgvCarOne)df).lw=lwo;
			if(df instanceof 电控门)
				((电控门)df).lw=lwo;
		}
	}

	/**
	 * Most handlers return null on success. Some return an IllegalStateException instead of
	 * throwing it, so callers must check the returned object. params is set only when ofa is an
	 * Object[]; cases that index params with any other argument throw NullPointerException.
	 */
	public Object manageOperation(int opr, Object ofa, Object user) throws Exception {
		Object[] params=ofa!=null&&ofa instanceof Object[]?(Object[])ofa:null;
		switch (opr) {
			case OPR_GET_DEVICES_INFO:
				return getDevicesInfo(params);
			case OPR_RESET_DEVICE:
				try {
					resetDevice(params[0],params[1]);
					break;
				} catch (IllegalStateException tex) {
					return tex;
				}
			case OPR_GET_INSTRUCTIONS:
				return getAllInstructions();
			case OPR_EXEC_INSTRUCTION:
				try {
					if(params==null)
						break;
					// An empty or null type becomes "0", which is the value that makes
					// putInstruction add the instruction to the local list.
					if("".equals(params[1])||params[1]==null)
						params[1]="0";
					// A List argument queues each element and returns null; only a single
					// Instruction returns the assigned number.
					if(!(params[0] instanceof Instruction)) {
						if(params[0] instanceof List) {
							for(Instruction an:(List<Instruction>)params[0])
								putInstruction(an,params[1]);
						}
						break;
					}
					return new Integer(putInstruction((Instruction)params[0], params[1]));
				} catch (IllegalStateException tex) {
					return tex;
				}
			case OPR_STOP_DEVICE:
				stopDevice(ofa);
				break;
			case OPR_CHANGE_DEBUG_LEVEL:
				return changeDebugLevel((Vector)ofa);
			case OPR_FINISH_INSTRUCTION:
				// When the instruction came from the management side (footprint set), a FINISHED
				// clone is reported in a one-element list before the local copy is finished, so
				// the reported status does not depend on later changes to the local object.
				synchronized(instContainers) {
					if(((Instruction)ofa).getFootprint()!=null) {
						Instruction in=(Instruction)((Instruction)ofa).clone();
						in.setStatus(Instruction.FINISHED);
						List list=new ArrayList();
						list.add(in);
						notifyInstuctionsStatus(list);
					}
					finishInstruction((Instruction)ofa);
				}
				break;
			case OPR_DELETE_INSTRUCTION: {
				Instruction inst=(Instruction)ofa;
				// For the three AGV types, once the instruction has left READY and has an AGV job
				// number, only a delete frame is sent to the AGV. The local entry stays until a
				// later callback removes it.
				if("AGV单工".equals(inst.getType())||
						"上料请求".equals(inst.getType())||"下料请求".equals(inst.getType())) {
					if(!Instruction.READY.equals(inst.getStatus())&&inst.agvJobNO!=null) {
						System.out.println("调用单工位AGV接口删除指令");
						lwo.log("调用单工位AGV接口删除指令",3);
						下发AGV单工删除动作(Integer.parseInt(inst.agvJobNO));
					}else {
						this.delInstruction(inst, true, "手工删除");
					}
				}else
					this.delInstruction(inst, true, "手工删除");
				break;
			}
			case OPR_MT_INST_LOG:
				// The fourth element is optional and defaults to 1.
				return instructionLogger.maintainLog((Character)params[0],(Calendar)params[1],(String)params[2],
						params.length>3?((Integer)params[3]).intValue():1);
			case OPR_MT_MACHINE_LOG:
				return machineLogger.maintainLog((Character)params[0],(Calendar)params[1],(String)params[2],
						params.length>3?((Integer)params[3]).intValue():1);
			case OPR_READ_RUNNTIME_OF_MOTOR:
				return getMotorRuntime((String)params[0],(Date)params[1],(Date)params[2]);
			case OPR_CONFIG_PORT:
				// With a null argument the current configuration is returned as a clone, with the
				// linked devices and available ports added, so the added keys never reach the
				// shared table.
				Hashtable config=portConfig.configurePort((Properties)ofa);
				if(ofa==null) {
					config=(Properties)config.clone();
					config.put(LINK_DEVICES,portConfig.getDevices());
					config.put(AVAILABLE_PORTS,portConfig.getAvailablePorts());
					return config;
				}
				break;
			case OPR_SWITCH_ONLINE:
				this.swtichOnline(params[0],(Boolean)params[1]);
				break;
			case OPR_REXECUTE_INSTRUTION:
				再次执行指令((Instruction)ofa);
				break;
			case OPR_REDIRECT_SYSTEM_OUT:
				// Synchronized on this so that two redirect requests cannot close and replace
				// System.out at the same time.
				synchronized(this) {
					redirectSystemOut((String)user,(Integer)ofa);
				}
				break;
			case OPR_CHECK_PASSWORD:
				// A wrong password is reported as a returned IllegalAccessException, not a thrown
				// one.
				if(!Authorization.checkPassword((byte[])ofa))
					return new IllegalAccessException("密码错误");
				break;
			case OPR_CHANGE_PASSWORD:
				Authorization.changePassword((String)params[0],(String)params[1]);
				break;
			case OPR_CLEAR_WARNING:
				this.clearDeviceWarning(ofa);
				break;
			case INSERT_INSTRUCTION_BEFORE_QUEUE:
				this.优先执行指令((Instruction)ofa);
				break;
			case FETCH_DEVICE_DETAIL_MESSAGE:
				return fetchDeviceDetailMessage(ofa);
			case OPR_GET_STOCK_CONTENT:
				Stock s=new Stock();
				s.setPxx(pxx);
				return s;
			case OPR_GET_CELLS:{
				String lineNo=(String)ofa;
				return invetoryStoreItems.get(lineNo);
			}
			case OPR_GET_CELL_CONTENT:
				return getStoreItemFor((StockCell)ofa);
			case OPR_UPDATE_CELL_CONTENT:{
				StockCell nw=(StockCell)params[0];
				Boolean sameLayer=(Boolean)params[1];
				Boolean sameColumn=(Boolean)params[2];
				this.updateCellData(nw,Boolean.TRUE.equals(sameLayer),Boolean.TRUE.equals(sameColumn));
				break;
			}
			case OPR_PAUSE_DEVICE:
				return findDeviceByName(params[0]).pause((Byte)params[1]);
			case OPR_CHK_SSJ_HDTPTZ:{
				//查询出库堆垛机是否进行回库
				Map result=new HashMap();
				Ssj ssj=(Ssj)findDeviceByName(ofa);
				// The map stays empty unless the conveyor's jobType is 50 and it has no current
				// instruction; only then are its pallet number and job type returned.
				if(ssj.jobType==50) {
					if(ssj.getCurrentInst()==null) {
						result.put("palletNo",ssj.palletNo);
						result.put("jobType", ssj.jobType);
					}
				}
				return result;
			}
			case OPR_CHK_AUTOPAUSED:{
				String[] ids=(String[])ofa;
				Boolean[] result=new Boolean[ids.length];
				for(int i=0;i<ids.length;i++) {
					DeviceFacade df=devices.get(ids[i]);
					// An unknown id gives a null device and a NullPointerException here.
					result[i]=df.jobType>48&&!df.isRunning();
				}
				return result;
			}
			case OPR_GET_SIGNAL_VALUE:
				return findDeviceByName(ofa).getDevice().getSignalValue();
			case OPR_托盘寻位:
				return 查找托盘所在设备((String)ofa);
			case OPEN_OR_CLOSE_CONNECTION_TO_DEVICE:
				synchronized(portConfig) {
					return openOrCloseConnectionToDevice((Boolean)ofa);
				}
			case OPR_READ_DEVICE_JOB_TYPE:{
				//查询设备的作业类型
				DeviceFacade target=devices.get(ofa);
				return target.jobType;
			}
			case OPR_READ_DEVICE_INSTRUCTION: {
				DeviceFacade target=findDeviceByName(ofa);
				Instruction inst=null;
				// The last finished instruction is returned only when jobType is 50 or the device
				// is not empty; otherwise the result is null.
				if(target.jobType==50 || !target.isEmpty())
					inst=target.lastFinishedInstruction;
				return inst;
			}
			case OPR_DELETE_INSTRUCTION_BY_NO:
				synchronized(instContainers) {
					deleteNotExecutedInstruction((Integer)ofa);
				}
				break;
			case OPR_FINISH_INSTRUCTION_BY_NO:
				synchronized(instContainers) {
					finishInstruction(((Integer)params[0]).intValue(),(String)params[1]);
				}
				break;
			case OPR_SET_PREPARED_EMPTY_SALVERS:
				return ((SsXt)findDeviceByName(params[0]))
					.设定自动补足的空盘个数((TransDevice)findDeviceByName(params[1]),
						(Integer)params[2],(Integer)params[3]);
			case OPR_STORE_EMPTY_SALVERS:
				return ((SsXt)findDeviceByName(params[0]))
					.设定自动入空盘的个数((Integer)params[1]);
			case OPR_出库堵塞预防:
				return ((SsXt)findDeviceByName(params[0]))
					.拥堵预防功能设定((Boolean)params[1]);
			case OPR_Finished_DEVICE:
				((Ddj)findDeviceByName(ofa)).手动确认放货完成();
				break;
			case OPR_SHOW_MESSAGE_ON_SCREEN:
				给LED屏发送信息((String)ofa);
				break;
			case OPR_监控和管理库位比对:
				return 监控和管理库位比对((String)ofa);
			case OPR_批量更改库位状态:
				批量更改库位状态((String)params[0],(Vector)params[1]);
				break;
			case OPR_手工设定重量:
				((Sjt)findDeviceByName(params[0])).setWeight((String)params[1]);
				break;
			case OPR_手工设定托盘号:
				return set设备上的托盘号((String)params[0],(String)params[1],params.length>2?(String)params[2]:null);
			// Same check as get出入库口设备状态. A Ddj is idle when it is online, has no error, its
			// current instruction is null or outward, and its queue is empty or holds only entries
			// whose status is null. Example: a queue with two entries where the second has a
			// status gives cnt 1 and idle false. Non-Ddj ids get an empty map.
			case OPR_READ_ENTRANCE_STATUS:
			{
				String[] devicesId=(String[])ofa;
				List<Map> ret=new ArrayList(devicesId.length);
				for(String x:devicesId) {
					DeviceFacade df=findDeviceByName(x);
					Instruction 设备上的当前指令=df.getCurrentInst();
					Map statusMap=new HashMap();
					if(df instanceof Ddj) {
						boolean idle=df.isOnline()&&df.device.getErrorMsg()==null&&
							(设备上的当前指令==null||analyzer.isOutward(设备上的当前指令));
						if(idle) {
							Queue q=df.instQueue;
							if(q!=null) {
								idle=q.size()==0;
								if(!idle) {
									int cnt=0;
									Enumeration<Instruction> all=q.elements();
									while(all.hasMoreElements()) {
										if(all.nextElement().getStatus()!=null) {
											cnt++;
											break;
										}
									}
									idle=cnt==0;
								}
							}
						}
						statusMap.put("underIdle",idle);
					}
					ret.add(statusMap);
				}
				return ret;
			}
			case OPR_FIRE_ALARM_PROCESS:{
				Instruction 虚拟指令=(Instruction)ofa;
				// A job number is used up even when an existing entry is reused. If the list
				// already holds an instruction with the same type and source, only its job number
				// changes and null is returned.
				int jobNo=generateNextJobNo();
				虚拟指令.setJobNo(jobNo);
					List<Instruction> all=this.getInstsContainer(虚拟指令);
					for(int i=0;i<all.size();i++) {
						Instruction x=all.get(i);
						if(x.getType().equals(虚拟指令.getType())&&x.getFrom().equals(虚拟指令.getFrom())) {
							x.setJobNo(虚拟指令.getJobNo());
							return null;
						}
					}
					// A new virtual instruction gets a negative number derived from the job number
					// and priority -2 before it goes to the Ddj serving its source. Because of
					// that priority, putInstruction1 skips the cell and entrance checks if it is
					// fed back through there.
					虚拟指令.setNo(-jobNo);
					虚拟指令.priority=-2;
					all.add(虚拟指令);
					analyzer.getDdjFrom(虚拟指令).接收烟感处理任务(虚拟指令);
				break;
			}
			case OPR_CHANGE_ENTRANCE:
				更改出入库口((Instruction)params[0],(String)params[1]);
				break;
			case OPR_读取待通知指令信息:
				return 待通知状态指令;
			case OPR_重启通知线程:
				重启状态通知线程((Boolean)ofa);
				break;
			case OPR_获取设备库位详细状态:
				return 获取指令操作设备的详细信息((Instruction)params[0],(Boolean)params[1]);
			case OPR_VIEW_THREADS_STATUS:
				return getThreadsStatus();
			case OPR_DELETE_INSTRUCTION_QZ:
				Instruction inst1=(Instruction)ofa;
				// For AGV双工 every instruction with the same MES number is deleted. For other types
				// the siblings are set to AGVERR and reported, if the first one has a footprint,
				// but only the given instruction is deleted.
				if("AGV双工".equals(inst1.getType())){
					List<Instruction> insts=analyzer.findInstructionByMesNo(inst1.getMesNO());
					for(int i=0;i<insts.size();i++){
						delInstruction(insts.get(i), true, "手工删除");
					}
				}else{
					List<Instruction> insts=analyzer.findInstructionByMesNo(inst1.getMesNO());
					if(insts.size()>0){
						//更改状态--agv异常
						for(int i=0;i<insts.size();i++){
							insts.get(i).setStatus(Instruction.AGVERR);
						}
						if(insts.get(0).getFootprint()!=null){
							notifyInstuctionsStatus(insts);
						}
					}
					this.delInstruction(inst1, true, "手工删除");
				}
				break;
			case OPR_send_agv:
				// Calls the three-argument frame builder, which also sends the retval bytes.
				下发AGV单工动作指令(((Integer)params[0]).intValue(), ((Integer)params[1]).intValue(),((Integer)params[2]).intValue());
				return null;
			case OPR_EXEC_ACTION:
				//接收机器人输送车的开机动作指令
				try {
					下发设备启动暂停动作(params[0],params[1]);
					break;
				} catch (IllegalStateException tex) {
					return tex;
				}

			case OPR_EXEC_MES_ORDER:
			case OPR_EXEC_MES_INSTRUCTION:
				//接收来自立库系统的各设备的上料指令,缓存，用于后续调用agv系统
				try {
					// When ofa is not an Object[], it is wrapped with type "0". An ofa that is
					// neither an Instruction nor a List leaves params[0] null and nothing is
					// queued.
					if(params!=null) {
						if("".equals(params[1])||params[1]==null)
							params[1]="0";
					}else {
						params=new Object[2];
						if(ofa instanceof Instruction) {
							params[0]=ofa;
						}else if(ofa instanceof List){
							params[0]=ofa;
						}
						params[1]="0";
					}
					if(params[0] instanceof Instruction) {
						putInstruction((Instruction)params[0], params[1]);
						break;
					}
					if(params[0] instanceof List) {
						for(Instruction an:(List<Instruction>)params[0])
							putInstruction(an,params[1]);
					}
					break;
				} catch (IllegalStateException tex) {
					return tex;
				}
			default:
				return OPERATION_NOT_DEFINED;
		}
		return null;
	}

	/**
	 * Lists each thread's name, state and stack frames. Threads with an empty stack are skipped.
	 * So are names containing '-' or a space or ending in ']', and threads whose group is "system"
	 * or has the thread's own name.
	 */
	private String getThreadsStatus() {
		StringWriter sw=new StringWriter();
		Map<Thread, StackTraceElement[]> all=Thread.getAllStackTraces();
		for(Map.Entry<Thread, StackTraceElement[]> x:all.entrySet()) {
			StackTraceElement[] ste=x.getValue();
			if(ste.length>0) {
				Thread tt=x.getKey();
				String name=tt.getName();
				// The line number is written only when it is known, since StackTraceElement
				// reports negative values otherwise.
				if(name.indexOf('-')>=0||name.indexOf(' ')>=0||name.endsWith("]"))
					continue;
				String tg=tt.getThreadGroup().getName();
				if(tg.equals("system")||tg.equals(name))
					continue;
				sw.write(name);
				sw.write('\t');
				sw.write(tt.getState().toString());
				sw.write('\n');
				for(StackTraceElement one:ste) {
					sw.write('\t');
					sw.write(one.getClassName());
					sw.write('.');
					sw.write(one.getMethodName());
					int ln=one.getLineNumber();
					if(ln>=0) {
						sw.write(" 行：");
						sw.write(String.valueOf(ln));
					}
					sw.write('\n');
				}
				sw.write('\n');
			}
		}
		return sw.getBuffer().toString();
	}



	/**
	 * Builds the same per-device idle map as the OPR_READ_ENTRANCE_STATUS case: Ddj devices get an
	 * "underIdle" entry, and other devices get an empty map at the same position.
	 */
	private List<Map> get出入库口设备状态(String[] devicesId) {
		List<Map> ret=new ArrayList(devicesId.length);
		for(String x:devicesId) {
			DeviceFacade df=findDeviceByName(x);
			Instruction 设备上的当前指令=df.getCurrentInst();
			Map statusMap=new HashMap();
			if(df instanceof Ddj) {
				boolean idle=df.isOnline()&&df.device.getErrorMsg()==null&&
					(设备上的当前指令==null||analyzer.isOutward(设备上的当前指令));
				if(idle) {
					Queue q=df.instQueue;
					if(q!=null) {
						idle=q.size()==0;
						if(!idle) {
							int cnt=0;
							Enumeration<Instruction> all=q.elements();
							while(all.hasMoreElements()) {
								if(all.nextElement().getStatus()!=null) {
									cnt++;
									break;
								}
							}
							idle=cnt==0;
						}
					}
				}
				statusMap.put("underIdle",idle);
			}
			ret.add(statusMap);
		}
		return ret;
	}

	private void 给LED屏发送信息(String message) throws IOException {
		// The "restartComputer" text runs an operating-system restart command and returns without
		// sending anything to the screens.
		if(message.equals("restartComputer")) {
			Runtime.getRuntime().exec("shutdown -r -t 00 -c \"restart tomcat\" -f -d up:1:1");
			return;
		}

		// Each line is handled on its own. Text after the first '#' is the content. When '#' is
		// past index 0, the part before it names one screen; with no '#' (index -1) or a leading
		// '#', the whole line or the text after '#' goes to all screens.
		StringTokenizer tokenString=new StringTokenizer(message,"\r\n");
		while(tokenString.hasMoreTokens()) {
			String messageOnOneScreen=tokenString.nextToken();
			int indexSep=messageOnOneScreen.indexOf('#');
			String content=messageOnOneScreen.substring(indexSep+1);
			// Example: "S1#开机" switches on screen S1 only, while "#hello" has indexSep 0 and
			// broadcasts "hello". "删节目" is recognised only for one screen and "重启" only for all
			// screens; other words are shown as text.
			if(indexSep>0) {
				String screenID=messageOnOneScreen.substring(0, indexSep).trim();
				if(content.equals("关机"))
					Screen.getScreenInstance(screenID).关机();
				else if(content.equals("开机"))
					Screen.getScreenInstance(screenID).开机();
				else if(content.equals("默认信息"))
					Screen.getScreenInstance(screenID).showInitialMessage();
				else if(content.equals("删节目"))
					Screen.getScreenInstance(screenID).删节目();
				else
					Screen.writeMessage(screenID, content);
			}else {
				if(content.equals("关机")) {
					Screen.全部关机();
				}else if(content.equals("开机")) {
					Screen.全部开机();
				}else if(content.equals("默认信息")) {
					Screen.showInitialMessages();
				}else if(content.equals("重启")) {
					Screen.restartAll();
				}else
					Screen.writeMessage(null,content);
			}
		}
	}

	/**
	 * A null palletNo only reads the stored pallet number. Otherwise the caller's expected old
	 * value must equal the stored one, with both null also counting as equal, before the new code
	 * is passed on as a manual scan. An empty string is passed as null.
	 */
	private String set设备上的托盘号(String deviceID, String palletNo,String 修改前值校验) {
		DeviceFacade df=findDeviceByName(deviceID);
		if(palletNo==null)
			return df.palletNo;
		else {
			String 修改前值=修改前值校验;
			String 当前值=df.palletNo;
			// Example: stored "P01" and expected "P02", or stored null and expected "P01", both
			// throw. Stored null with expected null passes.
			if(当前值!=null&&!当前值.equals(修改前值)||
					当前值==null&&修改前值!=null) {
				throw new IllegalStateException(new StringBuilder("修改前的托盘号").append(修改前值!=null?修改前值:"")
						.append("不同于设备 ").append(df).append(" 当前记录的托盘号")
						.append(当前值!=null?当前值:"").append("。请确认设备是否正确。").toString());
			}
			if(df.debug>1)
				df.debug(new StringBuilder("手工输入条码 ").append(palletNo).toString());
			df.通知扫到条码(palletNo.length()>0?palletNo:null,true);
		}
		return null;
	}

	/**
	 * Runs under the portConfig lock. It interrupts the running notify thread and waits up to
	 * three times two seconds for it to end, throwing if it is still alive. It can drop the head
	 * of the pending queue, then starts a new NotifyThread on the same shared list.
	 */
	private void 重启状态通知线程(Boolean 删除第一条待反馈记录) {
		synchronized(portConfig) {
			Thread tt=jobNotifyTask;
			if(tt!=null) {
				jobNotifyTask=null;
				tt.interrupt();
				for(int i=0;i<3&&tt.isAlive();i++) {
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
						break;
					}
				}
				if(tt.isAlive())
					throw new RuntimeException("中断失败");
			}
			if(Boolean.TRUE.equals(删除第一条待反馈记录)&&!待通知状态指令.isEmpty())
				待通知状态指令.removeFirst();
			jobNotifyTask=tt=new NotifyThread(待通知状态指令,instructionLogger,instructionStatusReceiver);
			tt.start();
		}
	}

	private Object 获取指令操作设备的详细信息(Instruction inst,boolean 查出库库位) {
		// The flag picks the source cell or the target cell. A transfer device whose preAddr or
		// preAddr2 equals that cell is reported first; otherwise the conveyor the analyzer gives
		// for that side is used.
		StockCell kwbh=查出库库位?inst.getFrom():inst.getTo();
		if(kwbh!=null) {
			for(DeviceFacade tdf:devices.values()) {
				if(tdf instanceof TransDevice) {
					TransDevice td=(TransDevice)tdf;
					if(td.preAddr!=null&&td.preAddr.equals(kwbh))
						return td.获取详细状态信息();
					if(td.preAddr2!=null&&td.preAddr2.equals(kwbh))
						return td.获取详细状态信息();
				}
			}
			DeviceFacade df=查出库库位?analyzer.getSsjFrom(inst):analyzer.getSsjTo(inst);
			return df!=null?df.获取详细状态信息():null;
		}else {
			// With no cell on that side, the opposite conveyor is tried first, and the same-side
			// lookup is used when the analyzer throws.
			DeviceFacade df;
			try {
				df=查出库库位?analyzer.getSsjTo(inst):analyzer.getSsjFrom(inst);
			} catch (Exception e) {
				df=查出库库位?analyzer.getSsjFrom(inst):analyzer.getSsjTo(inst);
			}
			return df!=null?df.获取详细状态信息():null;
		}
	}

	/**
	 * Works on the list's own copy, not the caller's reference. It moves the instruction ahead of
	 * all others in its carrier device's queue and logs the priority it had before. An instruction
	 * with no carrier location is only logged.
	 */
	private void 优先执行指令(Instruction ref) {
		Instruction local=find本地指定对象(ref);
		if(local!=null) {
			StringBuffer entryMsg=new StringBuffer("优先执行").append(' ').append(local);
			entryMsg.append(new StringBuilder("\t任务号 ").append(local.getJobNo())
				.append("\t之前优先级 ").append(local.priority).toString());
			if(local.getCarrierLoc()!=null)
				findDeviceByName(local.getCarrierLoc()).insertBeforeAll(local);
			instructionLogger.log(entryMsg);
		}else
			throw new IllegalStateException("指令不再存在");
	}

	/**
	 * Matching uses Instruction.equals through indexOf. The list's own object is returned so that
	 * callers change the instance the devices hold, not the remote copy.
	 */
	private Instruction find本地指定对象(Instruction inst) {
		Instruction 本地指令对象=null;
		synchronized(instContainers) {
			List<Instruction> 任务列表=getInstsContainer(inst);
			if(任务列表!=null) {
				int index=任务列表.indexOf(inst);
				if(index>=0)
					本地指令对象=任务列表.get(index);
			}
		}
		return 本地指令对象;
	}


	private void 更改出入库口(Instruction target,String newEntrance) {
		// The new entrance is checked on a clone first, so the queued instruction is changed only
		// after 检查出入库口正确性 has passed.
		Instruction ref=(Instruction)target.clone();
		ref.setProducer(newEntrance);
		boolean 是出库任务=analyzer.isOutward(ref);
		boolean 是入库任务=!是出库任务&&analyzer.isInward(ref);
		检查出入库口正确性(ref, 是出库任务, 是入库任务);
		Instruction local=find本地指定对象(target);
		if(local!=null)
			analyzer.changeEntrance(local,newEntrance);
		else
			throw new RuntimeException("指令不再存在");
	}



	/**
	 * Devices that are empty and not running are skipped. The first device, in TreeMap key order,
	 * whose pallet number or current instruction's carrier equals the code wins; null means
	 * nowhere.
	 */
	private String 查找托盘所在设备(String 托盘号) {
		DeviceFacade 所在设备=null;
		for(DeviceFacade x:devices.values()) {
			if(x.isEmpty()&&!x.isRunning())
				continue;
			if(托盘号.equals(x.palletNo)) {
				所在设备=x;
				break;
			}
			Instruction curr=x.getCurrentInst();
			if(curr!=null&&托盘号.equals(curr.getCarrier())) {
				所在设备=x;
				break;
			}
		}
		return 所在设备!=null?所在设备.getID():null;
	}

	/**
	 * Each input row is [kwbh, pallet, flag]. A null flag clears the cell, flag "0" sets occupancy
	 * 0 and any other flag sets it to 1. Matched rows are removed from the input so later cells
	 * search a shorter list. The whole row's array is then written once; an unknown row key throws
	 * NullPointerException.
	 */
	private void 批量更改库位状态(String 排号,Vector<Vector> 库位新状态){
		StockCell[] cells=invetoryStoreItems.get(排号);
		for(int i=0;i<cells.length;i++){
			StockCell cell=cells[i];
			String kwbh=cell.getKwbh();
			for(int j=库位新状态.size()-1;j>=0;j--){
				Vector rowData=库位新状态.get(j);
				if(rowData.get(0).equals(kwbh)){
					String 有无标记=(String)rowData.get(2);
					if(有无标记!=null){
						cell.setTpbh((String)rowData.get(1));
						cell.setZyl(有无标记.equals("0")?0f:1f);
					}else{
						cell.setTpbh(null);
						cell.setZyl(0f);
					}
					库位新状态.remove(j);
					break;
				}
			}
		}
		File storeFile=inventoryStoreFiles.get(排号);
		short[] columnsAndLayersCnt=columnAndLayerCntOfLines.get(排号);
		InventoryWriteThread.writeOnce(storeFile,columnsAndLayersCnt[0],columnsAndLayersCnt[1],cells);
	}

	private Vector 监控和管理库位比对(String 排号){
		// A failed remote call throws with the returned value as the message. On success the
		// returned value is a Vector of [kwbh, pallet, occupancy] rows.
		ObjectFromServlet ofs=RemoteAccesser.commitRequest(100,
			3,排号);
		if(!ofs.isSuccess())
			throw new RuntimeException("调用管理服务出错："+ofs.getReturnedValue());
		Vector<Vector> 库位状态=(Vector)ofs.getReturnedValue();
		Vector<Vector> result=new Vector<Vector>();
		StockCell[] cells=invetoryStoreItems.get(排号);
		for(int i=0;i<cells.length;i++){
			StockCell cell=cells[i];
			String kwbh=cell.getKwbh();
			String tpbh=null;
			String zyl="0";
			XL:for(int j=库位状态.size()-1;j>=0;j--){
				Vector 库位信息=库位状态.get(j);
				if(库位信息.get(0).equals(kwbh)){
					tpbh=(String)库位信息.get(1);
					zyl=(String)库位信息.get(2);
					库位状态.remove(j);
					break XL;
				}
			}
			// Output row: cell number, the management pallet and occupancy ("0" and null when the
			// management side has no entry), then the local occupancy as "0" or "1".
			Vector rowData=new Vector(4);
			rowData.add(kwbh);
			rowData.add(tpbh);
			rowData.add(zyl);
			rowData.add(cell.getZyl()==0f?"0":"1");
			result.add(rowData);
		}
		return result;
	}

	private void 再次执行指令(Instruction inst) {
		// MES-type instructions are sent again through 下发MES工单 and AGV单工 through excuteAGVOne; the
		// other listed types resend nothing. The existence and number check below runs after the
		// resend, so a missing instruction is reported only afterwards.
		if ( "专机".equals(inst.getType())
			|| "清洗".equals(inst.getType()) || "刻字".equals(inst.getType())
				|| "包装".equals(inst.getType()) || "码盘".equals(inst.getType())) {
			//再次下发工单
			Instruction 本地指令对象=find本地指定对象(inst);
			List<Instruction> all=this.getInstsContainer(inst);
			DeviceFacade df=devices.get(inst.getProducer());
			下发MES工单(本地指令对象, all, df);
		} else if ("AGV双工".equals(inst.getType())) {
		} else if ("AGV单工".equals(inst.getType())) {
			excuteAGVOne(inst);
		} else if ("清洗上料".equals(inst.getType())) {
		} else if ("清洗下料".equals(inst.getType())) {
		}
		Instruction 本地指令对象=find本地指定对象(inst);
		// The local copy must also have the same number, because equals-based lookup alone may
		// match an entry that differs in getNo.
		if(本地指令对象!=null&&本地指令对象.getNo()==inst.getNo()) {
			StringBuffer entryMsg=new StringBuffer("再次执行").append(' ').append(本地指令对象);
			entryMsg.append(new StringBuilder("\t任务号 ").append(本地指令对象.getJobNo()).toString());
			entryMsg.append(new StringBuilder("\t步骤 ").append(本地指令对象.step).toString());
			try {
				instructionLogger.log(entryMsg);
			} catch (RuntimeException ex) {
				entryMsg.append(new StringBuilder("\t失败：").append(ex.getMessage()).toString());
				instructionLogger.log(entryMsg);
				throw ex;
			}
		}else
			throw new RuntimeException("本地任务列表中未找到目标指令");
	}

	//入口，整合入库和agv的
	@Override
	public int putInstruction(Instruction 新指令, Object type) throws IllegalAccessException {
		if(exited) {
			System.out.println("退出时，还接收到指令 "+新指令);
			return 0;
		}

		// The producer field holds the device id used as the entrance; a device that is not
		// configured rejects the instruction and clears its status.
		DeviceFacade df=devices.get(新指令.getProducer());
		if(df==null) {
			新指令.setStatus(null);
			throw new IllegalArgumentException("设备未找到，查看配置文件");
		}

		//设备状态清零
		if("设备状态清零".equals(新指令.getType())){
			if(df instanceof 电控门){
				if("AD109".equals(df.getID())){
					((电控门)df).电控门开关写("4");
					try {
						((高度检测框架)analyzer.findDeviceByID("HCF104")).高度检测写("3");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					((电控门)df).电控门开关写("13");
					((电控门)df).电控门开关写("14");
				}
			}else if(df instanceof 高度检测框架){
				try {
					((高度检测框架)df).高度检测写("1");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return 0;
		}

		//判断是agv单工任务
		boolean AGV单工="AGV单工".equals(新指令.getType());
		//判断是上料请求任务--下发agv接口
		boolean UPRETURN="上料请求".equals(新指令.getType());
		//判断是下料请求任务--下发agv接口
		boolean DOWNRETURN="下料请求".equals(新指令.getType());

		// MES numbers must be unique across queued instructions; a repeat is rejected before any
		// list is touched.
		if(analyzer.findInstructionByMesNoOne(新指令.getMesNO())!=null)
			throw new IllegalArgumentException("新增指令mes编号重复");

		List<Instruction> 本地任务列表;
		synchronized(instContainers) {
			Instruction local=analyzer.findBy(null,新指令.getJobNo());
			//已有同任务号的指令且出入库口不同时，更换出入库口
			if(local!=null&&!local.getProducer().equals(新指令.getProducer())) {
				analyzer.changeEntrance(local,新指令.getProducer());
			}
			本地任务列表=getInstsContainer(新指令);
			// A duplicate by equals has its fields refreshed by duplicationCheck and returns the
			// existing number without being dispatched again.
			if(duplicationCheck(新指令, 本地任务列表))
				return 新指令.getNo();
		}

		// An instruction without a number gets a fresh job number and uses its negation as its
		// number. Example: generator gives 12, so jobNo 12 and No -12. A numbered instruction
		// without a positive job number only gets a job number.
		if(新指令.getNo()==0) {
			新指令.setJobNo(generateNextJobNo());
			新指令.setNo(-新指令.getJobNo());
		}else if(新指令.getJobNo()<=0)
			新指令.setJobNo(generateNextJobNo());


		//放到任务队列--本地缓冲
		if(新指令.getStatus()!=null&&"0".equals(type.toString())){
			本地任务列表.add(新指令);
			新指令.setStartToExecuteTime(System.currentTimeMillis());
		}

		try {
			if ( AGV单工 || UPRETURN || DOWNRETURN) {
				excuteAGVOne(新指令);
			} else if ("专机".equals(新指令.getType()) || "清洗".equals(新指令.getType()) || "刻字".equals(新指令.getType())
					|| "包装".equals(新指令.getType()) || "码盘".equals(新指令.getType())) {
				下发MES工单(新指令, 本地任务列表, df);
			} else {
				throw new IllegalArgumentException("不可识别的指令类型："+新指令.getType());
			}
		} catch (RuntimeException ex) {
			throw ex;
		}
		return 新指令.getNo();
	}



	/**
	 * Only one MES-type instruction per list may be BUSY. While another is BUSY, the new one is
	 * not sent to the device and waits, already in the list, until 再次执行指令 sends it.
	 */
	void 下发MES工单(Instruction 新指令, List<Instruction> 本地任务列表, DeviceFacade df){
		boolean is_execute=true;
		for(int i=0;i<本地任务列表.size();i++){
			Instruction an=本地任务列表.get(i);
			if (("专机".equals(an.getType()) || "清洗".equals(an.getType()) || "刻字".equals(an.getType())
					|| "包装".equals(an.getType()) || "码盘".equals(an.getType()))
					&& Instruction.BUSY.equals(an.getStatus())){
				is_execute=false;
				break;
			}
		}
		if(is_execute){
			df.下发MES工单任务(新指令);
		}
	}



	@Override
	public int putInstruction(Instruction 新指令) throws IllegalAccessException {
		if(exited) {
			System.out.println("退出时，还接收到指令 "+新指令);
			return 0;
		}
		return putInstruction1(新指令);
	}

	/**
	 * The start and goto addresses and the MES number must be decimal integer strings, or parseInt
	 * throws. Type codes: AGV单工 sends 1 when isDownAgv is "1" and 2 otherwise, 上料请求 sends 3 and
	 * 下料请求 sends 4. A null isDownAgv throws for AGV单工.
	 */
	public void excuteAGVOne(Instruction 新指令){
		String flag=新指令.isDownAgv;
		int qhd=0,fhd=0;
		qhd=Integer.parseInt(新指令.getStartAddr());
		fhd=Integer.parseInt(新指令.getGotoDevice());
		if("AGV单工".equals(新指令.getType())){
			//下发工单类型
			if(flag.equals("1")){
				下发AGV单工作业指令(Integer.parseInt(新指令.getMesNO()), 1, qhd, fhd);
			}else{
				下发AGV单工作业指令(Integer.parseInt(新指令.getMesNO()), 2, qhd, fhd);
			}
		}else if("上料请求".equals(新指令.getType())){
			下发AGV单工作业指令(Integer.parseInt(新指令.getMesNO()), 3, qhd, fhd);
		}else if("下料请求".equals(新指令.getType())){
			下发AGV单工作业指令(Integer.parseInt(新指令.getMesNO()), 4, qhd, fhd);
		}
	}

	/**
	 * Gives two upper-case hex digits for values 0 to 255; example 10 gives "0A" and 200 gives
	 * "C8".
	 */
	static String hexToString(int i){
		return (i<16?"0"+Integer.toHexString(i):Integer.toHexString(i)).toUpperCase();
	}

	/**
	 * Negative arguments send nothing. The frame is the fixed leading bytes, then index and phase
	 * as big-endian 16-bit values with two fixed bytes between them; bits above 16 are dropped.
	 */
	public void 下发AGV单工动作指令(int phase, int index){
		if(phase<0||index<0)
			return;
		byte indexhigh=(byte)IntToHexHigh(index);
		byte indexlow=(byte)IntToHexLow(index);
		byte phasehigh=(byte)IntToHexHigh(phase);
		byte phaselow=(byte)IntToHexLow(phase);

		byte[] b=new byte[]{
			(byte)0x87,(byte)0xCD, 0x00, 0x08, 0x00, 0x0C, 0x00, 0x01, 0x00, 0x6D, 0x00, 0x08,
			indexhigh,indexlow, 0x01, 0x14,
			phasehigh,phaselow
		};
		lwo.log("反馈agv动作数据--index:"+hexToString(indexhigh&0xff)+hexToString(indexlow&0xff)+",phase:"+hexToString(phasehigh&0xff)+hexToString(phaselow&0xff),3);
		sco.write(b);
		System.out.println("反馈agv动作数据:"+Bytes2HexString(b));
	}

	/**
	 * Same frame as the two-argument form with retval appended as two more big-endian bytes; the
	 * logged text leaves retval out.
	 */
	public void 下发AGV单工动作指令(int phase, int index, int retval){
		if(phase<0||index<0)
			return;
		byte indexhigh=(byte)IntToHexHigh(index);
		byte indexlow=(byte)IntToHexLow(index);
		byte phasehigh=(byte)IntToHexHigh(phase);
		byte phaselow=(byte)IntToHexLow(phase);

		byte retvalhigh=(byte)IntToHexHigh(retval);
		byte retvallow=(byte)IntToHexLow(retval);

		byte[] b=new byte[]{
				(byte)0x87,(byte)0xCD, 0x00, 0x08, 0x00, 0x0C, 0x00, 0x01, 0x00, 0x6D, 0x00, 0x08,
				indexhigh,indexlow, 0x01, 0x14,
				phasehigh,phaselow,
				retvalhigh,retvallow
		};
		lwo.log("反馈agv动作数据--index:"+hexToString(indexhigh&0xff)+hexToString(indexlow&0xff)+",phase:"+hexToString(phasehigh&0xff)+hexToString(phaselow&0xff),3);
		sco.write(b);
		System.out.println("反馈agv动作数据:"+Bytes2HexString(b));
	}

	/**
	 * Sends only the fixed leading bytes and the 16-bit index; a negative index sends nothing.
	 * manageOperation calls this with the parsed agvJobNO.
	 */
	public void 下发AGV单工删除动作(int index) {
		if(index<0)
			return;
		byte indexhigh=(byte)IntToHexHigh(index);
		byte indexlow=(byte)IntToHexLow(index);

		byte[] b=new byte[]{
			(byte)0x87,(byte)0xCD, 0x00, 0x08, 0x00, 0x06, 0x00, 0x01, 0x00, 0x6E, 0x00, 0x02,
			indexhigh,indexlow
		};
		lwo.log("下发agv删除指令--index:"+hexToString(indexhigh&0xff)+hexToString(indexlow&0xff),3);
		sco.write(b);
		System.out.println("下发agv删除指令:"+Bytes2HexString(b));
	}

	/**
	 * The MES number is written twice, followed by type, start and goto, each as two big-endian
	 * bytes. Example: mesno 300 gives 01 2C, qhd 200 gives 00 C8.
	 */
	public void 下发AGV单工作业指令(int mesno, int type, int qhd, int fhd){
		System.out.println("下发AGV单工作业指令,mesno:"+mesno+",type:"+type+",qhd:"+qhd+",fhd:"+fhd);
		byte ikeyhigh=(byte)IntToHexHigh(mesno);
		byte ikeylow=(byte)IntToHexLow(mesno);

		byte typehigh=(byte)IntToHexHigh(type);
		byte typelow=(byte)IntToHexLow(type);

		byte qhdhigh=(byte)IntToHexHigh(qhd);
		byte qhdlow=(byte)IntToHexLow(qhd);

		byte fhdhigh=(byte)IntToHexHigh(fhd);
		byte fhdlow=(byte)IntToHexLow(fhd);

		String decimalText="十进制下发：";
		String hexText="十六进制下发：";
		decimalText+="ikey:"+mesno;
		hexText+="ikey:"+hexToString(ikeyhigh&0xff)+hexToString(ikeylow&0xff);
		decimalText+="/type:"+type;
		hexText+="/type:"+hexToString(typehigh&0xff)+hexToString(typelow&0xff);
		decimalText+="/qhd:"+qhd;
		hexText+="/qhd:"+hexToString(qhdhigh&0xff)+hexToString(qhdlow&0xff);
		decimalText+="/fhd:"+fhd;
		hexText+="/fhd:"+hexToString(fhdhigh&0xff)+hexToString(fhdlow&0xff);

		System.out.println(decimalText);
		System.out.println(hexText);

		byte[] b=new byte[]{
			(byte)0x87,(byte)0xCD, 0x00, 0x08, 0x00, 0x12, 0x00, 0x01, 0x00, 0x71, 0x00, 0x0E, 0x01, (byte)0x80, 0x00, 0x01,
			ikeyhigh,ikeylow,
			ikeyhigh,ikeylow,
			typehigh,typelow,
			qhdhigh,qhdlow,
			fhdhigh,fhdlow
		};
		lwo.log("下发AGV作业指令--"+hexText,3);
		sco.write(b);
		System.out.println("下发agv指令数据:"+Bytes2HexString(b));
	}
	/**
	 * Keeps bits 8 to 15 only, so 300 gives 1 and 70000 gives 17; values above 65535 lose their
	 * upper bits.
	 */
	public static int IntToHexHigh(int b){
		return (b&0xFF00) >> 8;
	}
	public static int IntToHexLow(int b){
		return b & 0xFF;
	}
	/**
	 * Each byte is masked to 0 to 255 and padded to two upper-case digits with no separator, so
	 * {0x0A, (byte)0xCD} gives "0ACD".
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

	/**
	 * Stock path: priority -1 or higher gets the cell and entrance checks, then the same-cell and
	 * duplicate checks, then numbering. Inward instructions go to the source conveyor and the rest
	 * to the source Ddj. The instruction is listed only if the receiving device set a carrier
	 * location and left a status.
	 */
	public int putInstruction1(Instruction 新指令) throws IllegalAccessException {
		if(exited) {
			System.out.println("退出时，还接收到指令 "+新指令);
			return 0;
		}

		// Negative priorities below -1, such as the -2 set for the fire-alarm virtual instruction,
		// skip validation.
		if(新指令.priority>=-1)
			cellNoCheck(新指令);

		boolean 是出库任务=analyzer.isOutward(新指令);
		boolean 是入库任务=!是出库任务&&analyzer.isInward(新指令);

		if(新指令.priority>=-1)
			检查出入库口正确性(新指令, 是出库任务, 是入库任务);

		if(checkSameCell(新指令))
			return 新指令.getNo();

		List<Instruction> 本地任务列表;
		synchronized(instContainers) {
			本地任务列表=getInstsContainer(新指令);
			if(duplicationCheck(新指令, 本地任务列表))
				return 新指令.getNo();
		}
		if(新指令.getNo()==0) {
			新指令.setJobNo(generateNextJobNo());
			新指令.setNo(-新指令.getJobNo());
		}else if(新指令.getJobNo()<=0)
			新指令.setJobNo(generateNextJobNo());

		try {
			if (是入库任务) {
				analyzer.getSsjFrom(新指令).接收任务(新指令);
			} else if (analyzer.getDdjFrom(新指令) != null) {
				analyzer.getDdjFrom(新指令).接收任务(新指令);
			} else {
				throw new IllegalArgumentException("不可识别的指令类型："+新指令.getType());
			}
		} catch (RuntimeException ex) {
			throw ex;
		}

		if(新指令.getCarrierLoc()!=null&&新指令.getStatus()!=null) {
			本地任务列表.add(新指令);
			新指令.setStartToExecuteTime(System.currentTimeMillis());
		}
		return 新指令.getNo();
	}

	/**
	 * Only inward and outward instructions are checked. Outward ones use the final exit conveyor's
	 * allowed-row pattern against the source row; inward ones use the entry conveyor's pattern
	 * against the target row. A null pattern allows any row.
	 */
	private void 检查出入库口正确性(Instruction 新指令, boolean 是出库任务, boolean 是入库任务) {
		TransDevice 承接堆垛机上托盘的输送设备=null;
		if(是出库任务||是入库任务) {
			承接堆垛机上托盘的输送设备=analyzer.getSsjFrom(新指令);
			if(承接堆垛机上托盘的输送设备==null)
				throw new IllegalArgumentException("错误的出入库口");
			Pattern 限定操作库位排号=null;
			String 出入库位排号=null;
			if(是出库任务) {
				TransDevice 托盘最终抵达的出库口设备=analyzer.getSsjTo(新指令);
				if(托盘最终抵达的出库口设备!=null) {
					限定操作库位排号=托盘最终抵达的出库口设备.可出库货位排号;
					if(限定操作库位排号!=null)
						出入库位排号=新指令.getFrom().getLine();
				}
			}else {
				限定操作库位排号=承接堆垛机上托盘的输送设备.可入库货位排号;
				if(限定操作库位排号!=null)
					出入库位排号=新指令.getTo().getLine();
			}
			if(限定操作库位排号!=null&&!限定操作库位排号.matcher(出入库位排号).matches())
				throw new IllegalArgumentException("不正确的出入库口");
		}
	}

	/**
	 * Only StockCell endpoints are checked; the analyzer's checkCell may throw
	 * IllegalAccessException, which putInstruction1 passes on.
	 */
	private void cellNoCheck(Instruction an) throws IllegalAccessException {
		if(an.getFrom() instanceof StockCell)
			analyzer.checkCell(an.getFrom());
		if(an.getTo() instanceof StockCell)
			analyzer.checkCell(an.getTo());
	}

	/**
	 * 检查本地队列中是否已有指令操作新指令的源库位或目标库位。
	 * @return true表示新指令与队列中同一指令重复，无需再接收。
	 */
	private boolean checkSameCell(Instruction 新指令) {
		StockCell from=新指令.getFrom();
		StockCell to=新指令.getTo();
		boolean 检查库位重复=true;
		// If either endpoint matches the multi-task pattern, cell conflicts with other
		// instructions are tolerated; a negative priority does the same.
		if(允许多任务操作的入库库位!=null) {
			if(from!=null&&允许多任务操作的入库库位.matcher(from.getKwbh()).matches())
				检查库位重复=false;
			if(to!=null&&允许多任务操作的入库库位.matcher(to.getKwbh()).matches())
				检查库位重复=false;
		}
		if(新指令.priority<0)
			检查库位重复=false;
		Iterator<List<Instruction>> entries=instContainers.values().iterator();
		boolean cancel=false;
		Object newLocation=新指令.getCarrierLoc();
		synchronized(instContainers) {
			while(entries.hasNext()) {
				List<Instruction> 任务列表=entries.next();
				for(int j=任务列表.size()-1;j>=0;j--) {
					Instruction 本地指令=任务列表.get(j);
					boolean 同任务=本地指令.getNo()==新指令.getNo();
					String 队列中任务的出入库口=本地指令.getProducer();
					String 新任务的出入库口=新指令.getProducer();
					// For the same number with no carrier location, the entrance must match the
					// queued one. A carrier location different from the queued one deletes the old
					// entry and accepts the new instruction as fresh.
					if(同任务) {
						if(newLocation==null) {
							if(队列中任务的出入库口==null&&新任务的出入库口!=null||
									队列中任务的出入库口!=null&&!队列中任务的出入库口.equals(新任务的出入库口))
								throw new IllegalArgumentException("请选择之前取出托盘选定的出入库口 "+队列中任务的出入库口);
						}else if(!newLocation.equals(本地指令.getCarrierLoc())) {
							delInstruction(本地指令,false,"自动删除");
							return false;
						}
						// A queued FULL_IN instruction with the same number and entrance is
						// skipped, so a retry after a full-cell error can be accepted.
						if(Instruction.FULL_IN.equals(本地指令.getStatus())&&
								队列中任务的出入库口!=null&&队列中任务的出入库口.equals(新任务的出入库口))
							continue;
					}
					StockCell fromOfLocal=本地指令.getFrom();
					StockCell toOfLocal=本地指令.getTo();
					// Overlap means either endpoint of the new instruction equals either endpoint
					// of the queued one.
					if(from!=null&&(fromOfLocal!=null&&from.equals(fromOfLocal)||toOfLocal!=null&&from.equals(toOfLocal))||
							to!=null&&(fromOfLocal!=null&&to.equals(fromOfLocal)||toOfLocal!=null&&to.equals(toOfLocal))) {
						if(同任务) {
							if("拣选回库".equals(本地指令.getType())&&analyzer.isInward(新指令)) {
								DeviceFacade owner=findDeviceByName(本地指令.getCarrierLoc());
								if(!(owner instanceof Ddj)) {
									synchronized(owner) {
										if(owner.getCurrentInst()==本地指令&&owner.jobType==50) {
											emitError("任务接收线程","新的入库指令覆盖了之前自动生成的回库指令");
											owner.currInst.setStatus(null);
											error(owner.currInst);
											owner.currInst=owner.fetchNext(owner.currInst);
											return false;
										}
										本地指令.setFootprint(新指令.getFootprint());
										本地指令.setType(新指令.getType());
										if(新指令.priority<本地指令.priority)
											本地指令.priority=新指令.priority;
										return true;
									}
								}
							}
							// For other same-number overlaps the new target replaces the old one
							// and the new instruction is dropped as a duplicate.
							if(本地指令.getTo()!=null&&新指令.getTo()!=null)
								本地指令.setTo(新指令.getTo());
							cancel=true;
						}else if(检查库位重复)
							throw new IllegalStateException(new StringBuilder("已有其它指令操作同一库位\n\t")
								.append(本地指令).append("\n\t新指令：").append(新指令).toString());
					}
				}
			}
		}
		return cancel;
	}

	/**
	 * Matching is by equals. A match with another type throws, otherwise the queued copy takes the
	 * new addresses, quantities, MES and AGV fields and true is returned so the caller does not
	 * queue it twice.
	 */
	private boolean duplicationCheck(Instruction an,List<Instruction> instContainer) throws IllegalStateException {
		int index=instContainer.indexOf(an);
		if(index==-1)
			return false;
		Instruction duplicate=instContainer.get(index);
		if(!duplicate.getType().equals(an.getType())) {
			throw new IllegalStateException("队列中有作业类型不同但指令号相同的指令。请确认下发任务时机是否正确。");
		}
		duplicate.setStartAddr(an.getStartAddr());
		duplicate.setPutDevice(an.getPutDevice());
		duplicate.setGotoDevice(an.getGotoDevice());
		duplicate.setQty(an.getQty());
		duplicate.setWeight(an.getWeight());
		duplicate.setMesNO(an.getMesNO());
		duplicate.setIsDownAgv(an.getIsDownAgv());
		duplicate.setRemark(an.getRemark());
		duplicate.mlkqty=an.mlkqty;
		duplicate.agvDevice=an.getAgvDevice();
		duplicate.agvJobNO=an.getAgvJobNO();
		return true;
	}

	/**
	 * Releases the pallet binding when the instruction has a carrier and a location, clears the
	 * status and removes the list's copy under the lock. An instruction not in its list returns
	 * after the first two steps.
	 */
	public void delInstruction(Instruction ref,boolean logIt,String 删除类型) {
		Instruction local=null;
		String tph=ref.getCarrier();
		if(tph!=null) {
			Object device=ref.getCarrierLoc();
			if(device!=null) {//清除任务号与托盘号的绑定关系
				DeviceFacade 所在设备=findDeviceByName(device);
				analyzer.put任务号和托盘号(0,tph);
				if(所在设备.debug>1)
					所在设备.debug(ref+"被"+删除类型+"时，解除任务号与托盘号的绑定。托盘号为："+tph);
			}
		}
		ref.setStatus(null);
		synchronized(instContainers) {
			List<Instruction> c=getInstsContainer(ref);
			int index=c.indexOf(ref);
			if(index<0)
				return;
			local=c.remove(index);
		}

		local.setStatus(null);
		Object device=local.getCarrierLoc();
		if(device!=null) {
			DeviceFacade 所在设备=findDeviceByName(device);
			if(logIt)
				所在设备.notifyInstructionRemovedManually(local);
			// Cancelling a 整盘出库 takes its empty pallets back from the parent system's count,
			// floored at zero. Example: 3 arriving and 5 cancelled gives -2, stored as 0. A
			// negative count is left untouched.
			if(local.emptySalvers>0&&"整盘出库".equals(local.getType())) {
				SsXt x=所在设备 instanceof TransDevice?((TransDevice)所在设备).getParent():null;
				if(x==null) {
					TransDevice df=analyzer.getSsjTo(local);
					if(df==null)
						df=analyzer.getSsjFrom(local);
					if(df!=null)
						x=df.getParent();
				}
				if(x!=null&&x.arrivingEmptyPallets>=0) {
					//撤销整盘出库时，同时撤销之前登记的空盘数目
					x.arrivingEmptyPallets-=local.emptySalvers;
					if(x.arrivingEmptyPallets<0)
						x.arrivingEmptyPallets=0;
				}
			}
		}
		if(logIt) {
			StringBuffer entryMsg=new StringBuffer(删除类型).append(' ').append(local);
			if(local.getStartToExecuteTime()>0)
				entryMsg.append(new StringBuilder("\t任务号 ").append(local.getJobNo()).toString());
			instructionLogger.log(entryMsg);
		}
	}

	/**
	 * Callers hold the instContainers lock. Only READY instructions may be removed this way; any
	 * other status throws and points to forced deletion.
	 */
	private boolean deleteNotExecutedInstruction(int no) {
		Iterator<List<Instruction>> entries=instContainers.values().iterator();
		while(entries.hasNext()) {
			List<Instruction> instructions=entries.next();
			for(int j=instructions.size()-1;j>=0;j--) {
				Instruction target=instructions.get(j);
				if(target.getNo()==no) {
					if(!Instruction.READY.equals(target.getStatus()))
						throw new IllegalStateException("不允许删除。控制设备已经执行该作业指令。\n请从立库监控平台界面上的当前作业指令浏览中强制删除。");
					instructions.remove(target);
					target.setStatus(null);
					StringBuffer entryMsg=new StringBuffer("管理系统连带删除 ").append(target);
					entryMsg.append("\t任务号 ").append(target.getJobNo());
					instructionLogger.log(entryMsg);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Finishes by number without the automatic log entry; the endpoint argument is not used.
	 */
	private boolean finishInstruction(int no,String endpoint) {
		Iterator<List<Instruction>> entries=instContainers.values().iterator();
		while(entries.hasNext()) {
			List<Instruction> instructions=entries.next();
			for(int j=instructions.size()-1;j>=0;j--) {
				Instruction target=instructions.get(j);
				if(target.getNo()==no) {
					finishIntenal(target,false,false);
					StringBuffer entryMsg=new StringBuffer("管理系统确认完成 ").append(target);
					entryMsg.append("\t任务号 ").append(target.getJobNo());
					instructionLogger.log(entryMsg);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Throws NullPointerException with the name for unknown ids; findDeviceByName_hl returns null
	 * instead.
	 */
	DeviceFacade findDeviceByName(Object name) {
		DeviceFacade d=devices.get(name);
		if(d==null)
			throw new NullPointerException(new StringBuilder("Not found device ").append(name).toString());
		return d;
	}

	DeviceFacade findDeviceByName_hl(Object name) {
		return devices.get(name);
	}

	/**
	 * Lists of two or more names are cached under the first name, rebuilt under the lock when
	 * missing or of a different length. A single name is never cached and an empty array gives an
	 * empty result.
	 */
	private Device[] getDevicesInfo(Object[] names) {
		Device[] ret;
		int cnt=names.length;
		if(cnt>1) {
			String key=(String)names[0];
			if(cachedDevicesSameToClient==null)
				cachedDevicesSameToClient=new Hashtable
					<String,Device[]>();
			ret=cachedDevicesSameToClient.get(key);
			// The cache check only compares lengths, so another list with the same first name and
			// the same length gets the cached devices.
			if(ret==null||ret.length!=names.length) {
				synchronized(this) {
					ret=cachedDevicesSameToClient.get(key);
					if(ret==null||ret.length!=names.length) {
						ret=new Device[cnt];
						for(int i=0;i<cnt;i++) {
							ret[i]=findDeviceByName(names[i]).getDevice();
						}
						cachedDevicesSameToClient.put(key,ret);
					}
				}
			}
		}else if(cnt==1)
			ret=new Device[]{findDeviceByName(names[0]).getDevice()};
		else
			ret=new Device[0];
		return ret;
	}

	public List<Instruction> getInstsContainer(Instruction inst) {
		String entrance=inst.getProducer();
		return analyzer.getInstsContainer(entrance);
	}

	/**
	 * An argument like "set{speed:5,mode:A}" sets fields speed to "5" and mode to "A"; each pair
	 * splits at its first ':'. Any other argument goes to reset.
	 */
	private void resetDevice(Object name,Object argument) {
		//目标设备
		DeviceFacade<Device> target=findDeviceByName(name);
		if(argument instanceof String) {
			String cmd=argument.toString();
			if(cmd.startsWith("set{")&&cmd.endsWith("}")) {
				String[] fieldAndValues=cmd.substring(4,cmd.length()-1)
					.split(",");
				for(String fieldAndValue:fieldAndValues) {
					int index=fieldAndValue.indexOf(':');
					String field=fieldAndValue.substring(0,index).trim();
					String value=fieldAndValue.substring(1+index).trim();
					target.setFieldValue(field,value);
				}
				return;
			}
		}
		target.reset(argument);
	}

	private void stopDevice(Object name) {
		findDeviceByName(name).stop();
	}

	private void clearDeviceWarning(Object name) {
		findDeviceByName(name).clearWarning();
	}

	private void swtichOnline(Object deviceID,boolean yes) {
		findDeviceByName(deviceID).switchOnline(yes);
	}

	@Override
	public void finish(Instruction inst) {
		finishIntenal(inst,true,true);
	}

	@Override
	public void finish_inst(Instruction inst) {
		finishIntenal_inst(inst,true,true);
	}


	/**
	 * Marks the instruction FINISHED and records it on its device but leaves it listed and sends
	 * no report; an instruction whose status is already null is deleted instead.
	 */
	private void finishIntenal_inst(Instruction inst,boolean auto,boolean logIt) {

		boolean record=inst.getStatus()!=null;
		if(!record) {
			delInstruction(inst,false,(auto?"自动":"手动")+"完成后删除");
			return;
		}
		if(logIt) {
			StringBuffer entryMsg=new StringBuffer();
			entryMsg.append(auto?"自动完成":"手工完成").append(' ');
			entryMsg.append(inst);
			long start=inst.getStartToExecuteTime();
			if(start>0) {
				entryMsg.append("\t耗时 ").append((System.currentTimeMillis()-start)/1000);
				entryMsg.append('秒');
			}
			entryMsg.append("\t任务号 ").append(inst.getJobNo());
			instructionLogger.log(entryMsg);
		}
		inst.setStatus(Instruction.FINISHED);
		Object device=inst.getCarrierLoc();
		DeviceFacade 实际传递到的设备=null;
		if(device!=null) {
			实际传递到的设备=findDeviceByName(device);
			实际传递到的设备.lastFinishedInstruction=inst;
		}
	}

	/**
	 * A null status means it was already cancelled, so it is only removed. Otherwise it logs the
	 * duration in whole seconds (95,400 ms gives 95秒), records it on the device, reports FINISHED
	 * only for footprinted instructions, then deletes it.
	 */
	private void finishIntenal(Instruction inst,boolean auto,boolean logIt) {

		boolean record=inst.getStatus()!=null;
		if(!record) {
			delInstruction(inst,false,(auto?"自动":"手动")+"完成后删除");
			return;
		}
		if(logIt) {
			StringBuffer entryMsg=new StringBuffer();
			entryMsg.append(auto?"自动完成":"手工完成").append(' ');
			entryMsg.append(inst);
			long start=inst.getStartToExecuteTime();
			if(start>0) {
				entryMsg.append("\t耗时 ").append((System.currentTimeMillis()-start)/1000);
				entryMsg.append('秒');
			}
			entryMsg.append("\t任务号 ").append(inst.getJobNo());
			instructionLogger.log(entryMsg);
		}
		Object device=inst.getCarrierLoc();
		DeviceFacade 实际传递到的设备=null;
		if(device!=null) {
			实际传递到的设备=findDeviceByName(device);
			实际传递到的设备.lastFinishedInstruction=inst;
		}
		if(inst.getFootprint()!=null) {
			inst.setStatus(Instruction.FINISHED);
			notifyInstuctionStatus(inst);
		}
		delInstruction(inst,false,(auto?"自动":"手动")+"完成后删除");
	}

	@Override
	public void notifyInstuctionStatus(Instruction inst){
		if(instructionStatusReceiver!=null) {
			try {
				instructionStatusReceiver.notifyInstuctionStatus(inst);
			} catch (Exception e) {
				StringBuffer message=new StringBuffer("\t向接口表");
				message.append("反馈指令\n\t\t");
				message.append(inst);
				message.append("\n\t执行状态时,出现错误：");
				message.append(e.getMessage());
				instructionLogger.log(message);
			}
		}else {
			//通知管理系统
			String url=inst.feedbackURL;
			System.out.println("url:"+url);
			ObjectFromServlet ofs;
			if(url==null)
				ofs=RemoteAccesser.commitRequest(100,1,inst);
			else
				ofs=new RemoteAccesser(url).commitRequestInternal(100,1,inst,true);
			if(!ofs.isSuccess()) {
				synchronized(待通知状态指令) {
					待通知状态指令.add(new NotifyObject((Instruction)inst.clone()));
				}
			}else
				if(ofs.getReturnedValue()!=null&&analyzer.isOutward(inst)&&Instruction.BUSY.equals(inst.getStatus()))
					inst.setRemark((String)ofs.getReturnedValue());
		}


	}
	@Override
	public void notifyInstuctionsStatus(List<Instruction> insts){
		JSONArray array=JSONArray.parseArray(JSON.toJSONString(insts));
		String astr=JSON.toJSONString(array);
		Object para=new Object[]{astr};
		System.out.println("astr:"+astr);
		//调用mes服务
		String result=HttpClientUtil.callMesService(3,para);
		if(!"".equals(result)&&result!=null&&!"{}".equals(result)){
			JSONObject jo=JSON.parseObject(result);
			JSONObject resultObj=jo.getJSONObject("result");
			if(resultObj!=null) {
				String codetype=resultObj.getString("codetype");
				if("1".equals(codetype)) {
					System.out.println("指令状态反馈成功");
				}else {
					synchronized(待通知状态指令) {
						for(int i=0;i<insts.size();i++)
							待通知状态指令.add(new NotifyObject((Instruction)insts.get(i).clone()));
					}
					System.out.println("指令状态反馈失败");
				}
			}else {
				if(jo.getString("desc")!=null)
					System.out.println(jo.getString("desc"));
			}
		}else {
			synchronized(待通知状态指令) {
				for(int i=0;i<insts.size();i++)
					待通知状态指令.add(new NotifyObject((Instruction)insts.get(i).clone()));
			}
			System.out.println("指令状态反馈调用mes服务失败");
		}
	}

	@Override
	public void error(Instruction inst) {
		Object status=inst.getStatus();
		if(status!=null) {
			if(inst.getFootprint()!=null)
				notifyInstuctionStatus(inst);
			StringBuffer entryMsg=new StringBuffer("执行失败 ").append(inst);
			entryMsg.append("\t原因："+(status==Instruction.FULL_IN?"满入":"空出"));
			instructionLogger.log(entryMsg);
		}
		if(inst.getStatus()!=Instruction.FULL_IN)
			delInstruction(inst,true,"自动删除");
	}

	@Override
	public void emitError(Object deviceID,String errorMessage) {
		machineLogger.log(new StringBuffer().append(deviceID).append("\t").append(errorMessage));
	}

	@Override
	public int generateNextJobNo() {
		return -noGenerator.nextNeg();
	}

	/**
	 * exited is set first so putInstruction rejects new work. Then output is restored and the
	 * devices and threads closed before ports, database, logs and the job counter are released.
	 */
	public void exit() {
		exited=true;
		try {
			redirectSystemOut(null, null);
		} catch (IOException ex) {
		}
		try {
			openOrCloseConnectionToDevice(Boolean.FALSE);
		} catch(IOException ex) {
		}
		ResendThread.destroyAllInstance();

		portConfig.releaseResource();
		if(db!=null)
			db.release();
		instructionLogger.releaseResource();
		machineLogger.releaseResource();
		noGenerator.storeNoIntoFile();
		if(sc!=null)
			sc.disconnect(false);
	}

	/**
	 * A null argument returns [id, level] rows for devices with level 0 or more, plus the port
	 * entries from portConfig. Otherwise each [id, level] row is applied, and ids that are not
	 * devices go to portConfig.
	 */
	private Vector changeDebugLevel(Vector newDebugLevel) {
		Map cachedDevices=devices;
		Vector row=null;
		if(newDebugLevel==null) {
			Vector currentLevel=new Vector();
			Iterator<String> deviceIDs=cachedDevices.keySet().iterator();
			while(deviceIDs.hasNext()) {
				String deviceID=deviceIDs.next();
				DeviceFacade df=(DeviceFacade)cachedDevices.get(deviceID);
				if(df.getDebug()>=0) {
					row=new Vector(2);
					row.add(deviceID);
					row.add(new Integer(df.getDebug()));
					currentLevel.add(row);
				}
			}
			portConfig.getDebugStatus(currentLevel);
			return currentLevel;
		}else {
			int size=newDebugLevel.size();
			for(int i=0;i<size;i++) {
				row=(Vector)newDebugLevel.get(i);
				String deviceID=(String)row.get(0);
				int newLevel=((Integer)row.get(1)).intValue();
				DeviceFacade df=(DeviceFacade)cachedDevices.get(deviceID);
				if(df==null) {
					portConfig.setDebugStatus(deviceID,newLevel);
				}else {
					if(df.getDebug()!=newLevel)
						df.setDebug(newLevel);
				}
			}
			return null;
		}
	}

	/**
	 * Closes any stream that replaced the originals. A null port restores the originals; otherwise
	 * the originals are saved on the first redirect and both out and err go to one auto-flushing
	 * TCP stream.
	 */
	private void redirectSystemOut(String remoteHost,Integer TCPPort) throws IOException {
		PrintStream out=null;
		PrintStream err=null;
		if(System.out!=TCPOutputStream.initialSystemOut&&
			TCPOutputStream.initialSystemOut!=null)
			System.out.close();
		if(System.err!=TCPOutputStream.initialSystemErr&&
			TCPOutputStream.initialSystemErr!=null)
			System.err.close();
		if(TCPPort==null) {
			out=TCPOutputStream.initialSystemOut;
			err=TCPOutputStream.initialSystemErr;
		}else {
			if(TCPOutputStream.initialSystemOut==null)
				TCPOutputStream.initialSystemOut=System.out;
			if(TCPOutputStream.initialSystemErr==null)
				TCPOutputStream.initialSystemErr=System.err;
			err=new PrintStream(new TCPOutputStream(remoteHost,TCPPort.intValue()),
				true);
			out=err;
		}
		if(out!=null)
			System.setOut(out);
		if(err!=null)
			System.setErr(err);
	}

	/**
	 * Returns a new list combining all per-entrance lists, so callers can iterate it while the
	 * originals change.
	 */
	private List getAllInstructions() {
		List all=new LinkedList();
		Iterator<List<Instruction>> instructions=instContainers.values().iterator();
		while(instructions.hasNext()){
			all.addAll(instructions.next());
		}
		return all;
	}

	/**
	 * 是否有来自管理系统的指令
	 * @return 是否有来自管理系统的指令
	 */
	public boolean hasAnyInstructionFromWMS() {
		boolean exists=false;
		Iterator<List<Instruction>> instructions=instContainers.values().iterator();
		L:while(instructions.hasNext()) {
			List<Instruction> oneList=instructions.next();
			for(Instruction x:oneList)
				if(x.getFootprint()!=null) {
					exists=true;
					break L;
				}
		}
		return exists;
	}

	public void setInstructionStatusReceiver(IntructionStatusReceiver receiver) {
		instructionStatusReceiver=receiver;
	}

	@Override
	public void updateCellData(Instruction reference) {
		if(inventoryStoreFiles==null)
			return;
		try {
			StockCell ref=null;
			if(reference.getTo()!=null&&!Instruction.EMPTY_OUT.equals(reference.getStatus())) {
				if(!analyzer.isTransfer(reference)) {
					ref=reference.getTo();
				}else {
					ref=getStoreItemFor(reference.getFrom());
					if(ref==null)
						ref=reference.getTo();
				}

				StockCell target=reference.getTo();
				StockCell to=new StockCell(target.getKwbh());
				to.setZyl(1f);
				to.setTpbh(ref.getTpbh()!=null?ref.getTpbh():reference.getCarrier());
				to.setZlzt(target.getZlzt());
				to.setKcxx(target.getKcxx());
				updateCellData(to,false,false);
			}
			if(reference.getFrom()!=null&&!reference.getFrom().equals(reference.getTo())) {
				StockCell from=reference.getFrom();
				ref=getStoreItemFor(from);
				if(ref!=null) {
					ref.setKcxx(null);
					ref.setZyl(0f);
					ref.setTpbh(null);
					updateCellData(ref,false,false);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void refillStoreInfo(Instruction pickOutInstruction) {
		StockCell retrieveCell=pickOutInstruction.getFrom();
		StockCell current=getStoreItemFor(retrieveCell);
		if(current!=null)
			retrieveCell.setKcxx(current.getKcxx());
	}

	/**
	 * Column 0 and rows without a file, counts or array are ignored. sameLayer updates every
	 * column at that layer, sameColumn every layer in that column, and with neither only the one
	 * cell changes, which is the only case that copies the pallet number. The whole row is then
	 * written.
	 */
	private void updateCellData(StockCell target,boolean sameLayer,
			boolean sameColumn) throws Exception {
		int column=Integer.parseInt(target.getColumn());
		if(column==0)
			return;
		String lineNo=target.getLine();
		File storeFile=null;
		try {
			storeFile=inventoryStoreFiles.get(lineNo);
		} catch (Exception ex) {
			return;
		}
		if(storeFile==null)
			return;
		short[] columnsAndLayersCnt=columnAndLayerCntOfLines.get(lineNo);
		if(columnsAndLayersCnt==null)
			return;
		StockCell[] cells=invetoryStoreItems.get(lineNo);
		if(cells==null)
			return;
		int layer=Integer.parseInt(target.getLayer());
		List kcxx=target.getKcxx();
		if(sameLayer) {
			for(int i=columnsAndLayersCnt[0];i>=1;i--) {
				StockCell old=getStoreItemFor(i,layer,columnsAndLayersCnt,cells);
				if(old==null)
					return;
				old.setZyl(target.getZyl());
				old.setZlzt(target.getZlzt());
				old.setKwlx(target.getKwlx());
				old.setKcxx(kcxx);
			}
		}
		if(sameColumn) {
			for(int i=columnsAndLayersCnt[1];i>=1;i--) {
				StockCell old=getStoreItemFor(column,i,columnsAndLayersCnt,cells);
				if(old==null)
					return;
				old.setZyl(target.getZyl());
				old.setZlzt(target.getZlzt());
				old.setKwlx(target.getKwlx());
				old.setKcxx(kcxx);
			}
		}else if(!sameLayer) {
			StockCell old=getStoreItemFor(column,layer,columnsAndLayersCnt,cells);
			if(old==null)
				return;
			old.setZyl(target.getZyl());
			old.setZlzt(target.getZlzt());
			old.setKwlx(target.getKwlx());
			old.setKcxx(kcxx);
			old.setTpbh(target.getTpbh());
		}
		InventoryWriteThread.writeOnce(storeFile,
			columnsAndLayersCnt[0],columnsAndLayersCnt[1],cells);
	}

	/**
	 * 获取指定库位在库存库中的对象
	 */
	private StockCell getStoreItemFor(StockCell cell) {
		String lineNo=cell.getLine();
		StockCell[] cells=invetoryStoreItems.get(lineNo);
		if(cells==null)
			return null;
		short[] columnsAndLayersCnt=columnAndLayerCntOfLines.get(lineNo);
		if(columnsAndLayersCnt==null)
			return cell;
		return getStoreItemFor(Integer.parseInt(cell.getColumn()),Integer.parseInt(cell.getLayer()),
			columnsAndLayersCnt,cells);
	}

	private StockCell getStoreItemFor(int column,int layer,
			short[] columnsAndLayersCnt,StockCell[] cells) {
		// Cells are column-major with one block of layers per column. Example: 10 layers, column
		// 3, layer 2 gives 2*10+1 = 21. Offsets outside the array give null.
		int offset=(column-1)*columnsAndLayersCnt[1]+layer-1;
		return offset>=0&&offset<cells.length?cells[offset]:null;
	}

	/**
	 * Each entry like "01=20*10" records 20 columns and 10 layers for row 01. An existing file is
	 * read as two shorts and the cell array. An unreadable file is deleted and rebuilt by calling
	 * this method on that one entry.
	 */
	private void makeStoreFiles(String cellsInfo, File dir) throws IOException, ClassNotFoundException {
		String[] linesString=XmlHelper.分隔符匹配.split(cellsInfo);
		for(String lineInfo:linesString) {
			int indexDelimeter=lineInfo.indexOf('=');
			String lineNo=lineInfo.substring(0,indexDelimeter);
			String columnsMultiplyLayers=lineInfo.substring(indexDelimeter+1);
			int starIndex=columnsMultiplyLayers.indexOf('*');
			short columnsCnt=Short.parseShort(columnsMultiplyLayers.substring(0,starIndex));
			short layersCnt=Short.parseShort(columnsMultiplyLayers.substring(1+starIndex));
			columnAndLayerCntOfLines.put(lineNo, new short[]{columnsCnt,layersCnt});
			if(dir!=null){
				File storeFile=new File(dir,new StringBuilder(lineNo).append(".dat").toString());
				if(storeFile.exists()){
					StockCell[] cells=null;
					ObjectInputStream ois=null;
					try {
						ois=new ObjectInputStream(new FileInputStream(storeFile));
						try {
							columnsCnt=ois.readShort();
							layersCnt=ois.readShort();
							cells=(StockCell[])ois.readObject();
							inventoryStoreFiles.put(lineNo,storeFile);
							invetoryStoreItems.put(lineNo,cells);
						} catch (Exception ex) {
							System.err.println(new StringBuilder("库存文件无法读取，重建:").append(storeFile).append(' ').append(ex).toString());
							ois.close();
							ois=null;
							if(storeFile.delete())
								makeStoreFiles(lineInfo,dir);
						}
					}finally{
						if(ois!=null){
							ois.close();
							ois=null;
						}
					}
				}else{
					if(storeFile.createNewFile()){
						// New cells get numbers made of the row, a two-digit column and a
						// two-digit layer, so row "01", column 3, layer 2 gives "010302". They are
						// stored at c*layers+l, matching the offset used by getStoreItemFor.
						StockCell[] cells=new StockCell[columnsCnt*layersCnt];
						String lineAndColumnPart;
						String linePart=lineNo;
						for(int c=0;c<columnsCnt;c++){
							lineAndColumnPart=new StringBuilder(linePart).append(c<9?"0":"").append(c+1).toString();
							for(int l=0;l<layersCnt;l++){
								String kwbh=new StringBuilder(lineAndColumnPart).append(l<9?"0":"").append(l+1).toString();
								cells[c*layersCnt+l]=new StockCell(kwbh);
							}
						}
						inventoryStoreFiles.put(lineNo,storeFile);
						invetoryStoreItems.put(lineNo,cells);
						InventoryWriteThread.writeOnce(storeFile,columnsCnt,layersCnt,cells);
					}else
						System.err.println(new StringBuilder("未能创建文件:").append(storeFile).toString());
				}
			}
		}
	}

	/**
	 * AGV单工 and AGV双工 cannot be finished by hand. The inventory is updated before finishing, and
	 * for the five MES types the producer device is then told the order is complete.
	 */
	private void finishInstruction(Instruction inst) {
		Instruction local=find本地指定对象(inst);
		if(local==null)
			throw new RuntimeException("未找到指令："+inst);
		Object device=local.getCarrierLoc();
		//agv单工不允许手动完成
		if(local.getType().equals("AGV单工")||local.getType().equals("AGV双工"))
			throw new RuntimeException("agv指令禁止手工完成："+inst);
		updateCellData(local);
		this.finishIntenal(local,false,true);
		if (local.getType().equals("专机") || local.getType().equals("清洗")
				|| local.getType().equals("刻字") || local.getType().equals("包装") || local.getType().equals("码盘"))
			findDeviceByName(local.getProducer()).订单完成();
	}

	private String fetchDeviceDetailMessage(Object deviceID) {
		return findDeviceByName(deviceID).获取详细状态信息();
	}

	/**
	 * A null argument only reports whether the field bus, or without one the ports, are connected.
	 * Any other call first stops all four threads; if the state checker was running, a TRUE
	 * request becomes a close.
	 */
	private Boolean openOrCloseConnectionToDevice(Boolean open) throws IOException{
		if(open==null) {
			if(fieldBus!=null) {
				return fieldBus.isConnected()?Boolean.TRUE:Boolean.FALSE;
			}
			return portConfig.isPortOpend()?Boolean.TRUE:Boolean.FALSE;
		}
		Thread tt=stateCheckTask;
		if(tt!=null) {
			stateCheckTask=null;
			tt.interrupt();
			open=false;
			try {
				tt.join(1000);
			}catch(InterruptedException e2) {
				;//无处理
			}
		}
		tt=jobDownloadTask;
		if(tt!=null) {
			jobDownloadTask=null;
			tt.interrupt();
			try {
				tt.join(3000);
			}catch(InterruptedException e2) {
				;//无处理
			}
		}
		tt=reportToMes;
		if(tt!=null) {
			reportToMes=null;
			tt.interrupt();
			try {
				tt.join(3000);
			}catch(InterruptedException e2) {
				;//无处理
			}
		}
		tt=jobNotifyTask;
		if(tt!=null) {
			jobNotifyTask=null;
			tt.interrupt();
		}
		if(open) {//恢复PLC连接
			// The external program is started before the field bus and ports are opened, and is
			// destroyed again on the close path.
			if(startProgramBeforeConnectDevices!=null) {
				startedProgram=Runtime.getRuntime().exec(startProgramBeforeConnectDevices);
			}
			if(fieldBus!=null) {
				fieldBus.connect();
			}
			portConfig.openPorts();
			if(sc!=null) {
				sc.connect();
			}
			if(sco!=null) {
				sco.connect();
			}
			tt=new Thread("stateChecker") {
				int period=5000;
				@Override
				public void run() {
					// The device array is taken once, so devices added later are not polled.
					DeviceFacade[] all=devices.values().toArray(new DeviceFacade[0]);
					// Passes alternate between first-to-last and last-to-first order. The first
					// wait is 5 s, later waits 300 ms.
					boolean 从1到n=true;
					while(stateCheckTask!=null) {
						try {
							Thread.sleep(period);
						}catch(InterruptedException e) {
							if(stateCheckTask==null)
								return;
							else
								emitError(getName(),"意外中断，依然继续");
						}
						if(从1到n) {
							for(int i=0,n=all.length;i<n;i++) {
								DeviceFacade x=all[i];
								if(stateCheckTask==null) break;
								callCheckState(x);
							}
						}else {
							for(int i=all.length-1;i>=0;i--) {
								DeviceFacade x=all[i];
								if(stateCheckTask==null) break;
								callCheckState(x);
							}
						}
						if(period==5000)
							period=300;
						从1到n=!从1到n;
					}
				}
				private void callCheckState(DeviceFacade x) {
					try {
						long start=System.currentTimeMillis();
						x.checkState();
						long interval=System.currentTimeMillis()-start;
						// Calls longer than 3 s are logged with the device details. Every
						// Throwable is caught so one device cannot end the loop; a
						// VirtualMachineError also triggers System.gc.
						if(interval>3000) {
							x.debug(new StringBuilder("调用checkState()耗时 ").append(interval)
								.append(" 超过3秒。当时设备状态：").append(x.获取详细状态信息()).toString());
						}
					}catch(Throwable e) {
						x.error(e,"checkState");
						if(e instanceof VirtualMachineError)
							System.gc();
					}
				}
			};
			stateCheckTask=tt;
			tt.start();

			// Same loop shape as the state checker, with an 8 s first wait and 300 ms afterwards;
			// slow calls are logged above 10 s.
			tt=new Thread("jobDownload") {
				int period=8000;
				@Override
				public void run() {
					DeviceFacade[] all=devices.values().toArray(new DeviceFacade[0]);
					while(jobDownloadTask!=null) {
						try {
							Thread.sleep(period);
						}catch(InterruptedException e) {
							if(jobDownloadTask==null)
								return;
							else
								emitError(getName(),"意外中断，依然继续");
						}
						for(DeviceFacade x:all) {
							if(jobDownloadTask==null) break;
							callJobDownload(x);
						}
						if(period==8000)
							period=300;
					}
				}
				private void callJobDownload(DeviceFacade x) {
					try {
						long start=System.currentTimeMillis();
						x.定期请求管理系统处理数据();
						long interval=System.currentTimeMillis()-start;
						if(interval>10000) {
							x.debug(new StringBuilder("调用定期请求管理系统处理数据()耗时 ").append(interval)
								.append(" 超过10秒。当时设备状态：").append(x.获取详细状态信息()).toString());
						}
					}catch(Throwable e) {
						x.error(e,"定期请求管理系统处理数据");
						if(e instanceof VirtualMachineError)
							System.gc();
					}
				}
			};
			jobDownloadTask=tt;
			tt.start();

			// Runs each device's report before sleeping, then waits 6000 ms between passes; errors
			// and calls over 10 s are handled as in the other loops.
			tt=new Thread("reportToMes") {
				int period=6000;
				@Override
				public void run() {
					DeviceFacade[] all=devices.values().toArray(new DeviceFacade[0]);
					while(reportToMes!=null) {
						for(DeviceFacade x:all) {
							if(reportToMes==null) break;
							callReportToMes(x);
						}

						try {
							Thread.sleep(period);
						}catch(InterruptedException e) {
							if(reportToMes==null)
								return;
							else
								emitError(getName(),"意外中断，依然继续");
						}
						if(period==8000)
							period=1000;
					}
				}
				private void callReportToMes(DeviceFacade x) {
					try {
						long start=System.currentTimeMillis();
						x.定期上报Mes库存();
						long interval=System.currentTimeMillis()-start;
						if(interval>10000) {
							x.debug(new StringBuilder("调用定期上报Mes库存()耗时 ").append(interval)
								.append(" 超过10秒。当时设备状态：").append(x.获取详细状态信息()).toString());
						}
					}catch(Throwable e) {
						x.error(e,"定期上报Mes库存");
						if(e instanceof VirtualMachineError)
							System.gc();
					}
				}
			};
			reportToMes=tt;
			reportToMes.start();

			// Shares the pending list with notifyInstuctionStatus and notifyInstuctionsStatus,
			// which add failed reports to it.
			tt=new NotifyThread(待通知状态指令,instructionLogger,instructionStatusReceiver);
			jobNotifyTask=tt;
			tt.start();

			//没有待执行指令时，重启LED屏并显示默认信息
			int 指令个数=0;
			for(List x:instContainers.values()) {
				指令个数+=x.size();
			}
			// The screens are restarted and reset only when no instruction is queued in any list.
			if(指令个数==0) {
				Screen.restartAll();
				Screen.showInitialMessages();
			}
			return open;
		}
		// Close path: the field bus, ports and sco are disconnected; sc is disconnected only in
		// exit.
		if(fieldBus!=null) {
			fieldBus.disconnect();
		}
		portConfig.closeOpenedPorts();
		if(sco!=null) {
			sco.disconnect(false);
		}
		if(startedProgram!=null) {
			startedProgram.destroy();
			startedProgram=null;
		}
		return open;
	}

	@Override
	public void record(String id, long startTime, long stopTime) {
		if(startTime<=0||startTime>=stopTime)
			return;
		if(db==null)
			initializeDatabase();
		String sql="INSERT INTO motorLog(motorId,startTime,runtime)VALUES(?,?,?)";
		db.preparedUpdate(sql,
			new Object[]{id,new Timestamp(startTime),
			stopTime-startTime},
			false);
	}

	/**
	 * The SUM is divided by 1000, so the result is seconds. The optional bounds use start >= from
	 * and start < to, and no matching rows (DB.NULL) gives 0.
	 */
	private long getMotorRuntime(String motorID,Date fromTime,Date toTime) {
		if(db==null)
			initializeDatabase();
		List fieldsValue=new ArrayList(3);
		fieldsValue.add(motorID);
		String sql="SELECT SUM(runtime)/1000 FROM motorLog WHERE motorId=?";
		if(fromTime!=null) {
			sql=new StringBuilder(sql).append(" AND startTime>=?").toString();
			fieldsValue.add(fromTime);
		}
		if(toTime!=null) {
			sql=new StringBuilder(sql).append(" AND startTime<?").toString();
			fieldsValue.add(toTime);
		}
		Object runtime=db.getSingleField(sql,fieldsValue.toArray());
		return runtime!=DB.NULL?Long.parseLong(runtime.toString()):0;
	}

	/**
	 * Opens an embedded Derby database in databaseDir, creating it if needed. The motorLog table
	 * is created only when sys.systables has no MOTORLOG entry.
	 */
	private void initializeDatabase() {
		Properties poolConfig=new Properties();
		poolConfig.setProperty("driver","org.apache.derby.jdbc.EmbeddedDriver");
		poolConfig.setProperty("url",new StringBuilder("jdbc:derby:").append(databaseDir).append(";create=true;").toString());
		poolConfig.setProperty("loglevel", "error");
		db=new DB(new ConnectionPool(null,null,poolConfig));
		List<String> createUserObjects=new ArrayList<String>(1);
		String sqlToCheckTableExistence="SELECT 2 FROM sys.systables WHERE tableName=?";
		if(!db.hasAnyData(sqlToCheckTableExistence,"MOTORLOG"))
			createUserObjects.add("CREATE TABLE motorLog(motorId VARCHAR(10), startTime TIMESTAMP, runtime BIGINT, appendix1 VARCHAR(10))");
		if(createUserObjects.size()>0)
			db.updateDataWithException(createUserObjects,false);
	}

	@Override
	public void processCode(String code,int catalog,int opr,DeviceFacade owner,PortComm scannerComm) {
		String palletNo=code==null?null:code.trim();
		Object deviceID=owner.getID();
		if(owner.debug>1)
			owner.debug(deviceID+" 扫描到条码 "+palletNo);
		if(!owner.isOnline()) {
			this.emitError(deviceID,new StringBuilder("脱机状态下条码扫描器扫到条码 ").append(palletNo).toString());
			owner.通知扫到条码(palletNo,false);
			return;
		}
		if(palletNo==null||palletNo.length()>20) {
			if(owner.debug>0)
				owner.debug(deviceID+" 扫描器条码太长 "+palletNo);
			owner.通知扫到条码(null,false);
			return;
		}
		if(owner instanceof Ssj) {
			Ssj ssj=(Ssj)owner;
			Boolean direction=ssj.getDevice().getDirection();
			if(Boolean.FALSE.equals(direction)) {
				if(owner.debug>1)
					owner.debug(deviceID+" 出库运行时，不记录扫码器扫描的条码 "+palletNo);
				if(ssj.palletNo!=null&&!palletNo.equals(ssj.palletNo)) {
					if(owner.debug>0)
						owner.debug(deviceID+" 出库运行期间扫描到条码"+palletNo+"，清空之前记录的条码 "+ssj.palletNo);
					ssj.palletNo=null;
				}
				return;
			}
		}
		// Only upper-case letters, digits and '-' pass. Anything else clears the device's pallet
		// number and may show an error on its screen; an empty code passes.
		if(!palletNo.matches("[A-Z0-9\\-]*")) {
			if(owner.screenID!=null)
				Screen.writeMessage(owner.screenID, "自动入库出错,接收到无效托盘条码");
			if(owner.debug>0)
				owner.debug(new StringBuilder("接收到无效条码 ").append(palletNo).toString());
			owner.palletNo=null;
			return;
		}
		owner.通知扫到条码(palletNo,false);
	}

	@Override
	public boolean 检测是否空库位(StockCell 目标库位) {
		StockCell x=getStoreItemFor(目标库位);
		if(x!=null&&x.getZyl()!=0)
			return false;
		return true;
	}

	/**查询一个站台任务需要使用的车子名字*/
	public String getCarID(String mesNO) {
		// Takes the AGV device of the first instruction found for the MES number, or null when
		// none is found.
		List<Instruction> insts=analyzer.findInstructionByMesNo(mesNO);
		if(insts.size()>0)
			return insts.get(0).getAgvDevice();
		return null;
	}

	//接收机器人输送车的开机动作指令
	private void 下发设备启动暂停动作(Object name,Object argument) {
		//目标设备
		DeviceFacade target=findDeviceByName(name);
		// Passes the argument's string form unchanged to the device's power-on action.
		target.下发开机动作(argument.toString());
		System.out.println(name.toString()+":"+argument.toString());
	}

	/**
	 * Builds and prints the same frame as 下发AGV单工作业指令 for fixed sample values without sending it.
	 * For example qhd 200 prints 00C8 and fhd 100 prints 0064.
	 */
	public static void main(String[] args) {
		int mesno=1,type=1,qhd=200,fhd=100;
		System.out.println("下发AGV单工作业指令,mesno:"+mesno+",type:"+type+",qhd:"+qhd+",fhd:"+fhd);
		byte ikeyhigh=(byte)IntToHexHigh(mesno);
		byte ikeylow=(byte)IntToHexLow(mesno);

		byte typehigh=(byte)IntToHexHigh(type);
		byte typelow=(byte)IntToHexLow(type);

		byte qhdhigh=(byte)IntToHexHigh(qhd);
		byte qhdlow=(byte)IntToHexLow(qhd);

		byte fhdhigh=(byte)IntToHexHigh(fhd);
		byte fhdlow=(byte)IntToHexLow(fhd);

		String decimalText="十进制下发：";
		String hexText="十六进制下发：";
		decimalText+="ikey:"+mesno;
		hexText+="ikey:"+hexToString(ikeyhigh&0xff)+hexToString(ikeylow&0xff);
		decimalText+="/type:"+type;
		hexText+="/type:"+hexToString(typehigh&0xff)+hexToString(typelow&0xff);
		decimalText+="/qhd:"+qhd;
		hexText+="/qhd:"+hexToString(qhdhigh&0xff)+hexToString(qhdlow&0xff);
		decimalText+="/fhd:"+fhd;
		hexText+="/fhd:"+hexToString(fhdhigh&0xff)+hexToString(fhdlow&0xff);

		System.out.println(decimalText);
		System.out.println(hexText);

		byte[] b=new byte[]{
			(byte)0x87,(byte)0xCD, 0x00, 0x08, 0x00, 0x12, 0x00, 0x01, 0x00, 0x71, 0x00, 0x0E, 0x01, (byte)0x80, 0x00, 0x01,
			ikeyhigh,ikeylow,
			ikeyhigh,ikeylow,
			typehigh,typelow,
			qhdhigh,qhdlow,
			fhdhigh,fhdlow
		};
		System.out.println("下发agv指令数据:"+Bytes2HexString(b));
	}
}
