/*
 * Keeps one stacker's Stacker model in step with the machine and decides what it does next. Status
 * arrives either as serial telegrams in handleMessage or as OPC item changes in dataChanged. Both
 * update the model, send empty-out and full-in alarms to their handlers, and otherwise call
 * 无报警下的关键信号处理 to advance the current instruction. checkState, polled periodically, dispatches
 * currInst through 尝试执行任务 and 确定执行任务, which send either a clone of the COMMAND_BYTES telegram or,
 * when that template is null, OPC item writes. currInst and instQueue change under this object's
 * lock, and a pending lastSentCommandBytes keeps the device from counting as idle until the next
 * status report clears it.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.Motor;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.ralvolor.mcs.server.ResendThread;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.InvalidMessageException;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.comm.Queue;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.Item;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 堆垛机类。
 *
 * Drives one Stacker from its status telegrams or OPC items: moves its instructions through pick,
 * drop, standby and alarm states, decides when the current instruction may be sent to it, reports
 * alarms, and pulls pallet-forming or outbound tasks from the management system.
 *
 * Calls that act on the stacker are synchronized on this object. Bit 0 of pause (value 1) blocks
 * inbound work and bit 1 (value 2) blocks outbound work.
 */
public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {

	/**
	 * Answers whether a cell is empty. The deep/shallow logic asks it only after 获取浅货位地址 has
	 * returned a cell different from the deep one.
	 */
	CellStatusChecker 库位状态检测接口;

	/**
	 * Saved to and restored from the state file. resend drops every retransmission while any bit
	 * is set, and reset refuses to run when both bits (value 3) are set.
	 */
	private volatile byte pause = 0;
	/**
	 * Set by 尝试卸货 when the device to unload onto or pick from is not ready, so checkState keeps
	 * calling 尝试卸货 until it succeeds. It is cleared when the offload succeeds, by a forced offload
	 * in reset, and when the stacker reports standby.
	 */
	private volatile DeviceFacade targetToOffload;//商定好卸货的设备对象

	//业务协议相关常量
	private static final String[] ERROR = {
			null,                            // 0
			"货物超限",                       // 1
			"未停准",                        // 2
			"与输送通讯故障",                 // 3
			"传送地址错",                    // 4
			"满入",                          // 5
			"空出",                          // 6
			"行走变频报警",                   // 7
			"升降变频报警",                   // 8
			"货叉变频报警",                   // 9
			"行走超时",                      // 10
			"升降超时",                      // 11
			"货叉超时",                      // 12
			"水平测距出错",                  // 13
			"垂直测距出错",                  // 14
			"放货异常",                       // 15
			"浅库位有货",                     // 16
			"检测到烟雾",                     // 17
			"货叉数据出错",                   // 18
			"货叉左超限",                     // 19
			"货叉右超限",                     // 20
			"货叉伸缩过头",                     // 21
			"低位上升过头",                     // 22
			"高位下降过头",                     // 23
			"松绳保护触发",                     // 24
			"急停触发",                       // 25
			"安全门打开",                       // 26
			"左侧温度过高",                     // 27
			"右侧温度过高",                     // 28
			"执行烟感探测",                     // 29
			"完成确认超时",                   // 30
			"对接信号故障",                   // 31
			"对接安全故障",                   // 32
			"行走超速",                       // 33
			"升降超速",                       // 34
			"减速开关异常",                     // 35
			"防撞开关被触碰",                   // 36
			"防撞激光被遮挡",                   // 37
			"高物禁入低货位",                   // 38
			"自动任务超时",                     // 39
			"未知",
	};
	/**
	 * The mode byte equals this value when the stacker is online. The model stores the mode
	 * shifted into the high byte, so 0x33 becomes 0x3300, which is the 13056 that clearWarning
	 * writes.
	 */
	static final short 工作模式_联机 = 0x33;//10进制51

	//堆垛机状态
	static final short 状态_待机 = 0x30;
	/**
	 * Status codes run from 0x30 to 0x38 in this order. checkState only acts below 状态_急停, and a
	 * change from standby to any code up to 状态_急停 is reported as the start of a job.
	 */
	static final short 状态_取货中 = 0x31;
	static final short 状态_取货完成 = 0x32;
	static final short 状态_放货中 = 0x33;
	/**
	 * In this status with the fork home, the key-signal handler calls 尝试卸货 to grant or defer the
	 * offload; 再次执行任务 does the same.
	 */
	static final short 状态_申请卸货 = 0x34;
	static final short 状态_放货完成 = 0x35;
	/**
	 * A move-prep counts as finished when the status goes from here back to standby, which stamps
	 * 最近取货准备完成时间.
	 */
	static final short 状态_取货准备 = 0x36;
	static final short 状态_召回 = 0x37;
	static final short 状态_急停 = 0x38;

	//堆垛机报警信息
	private static final short 报警_超限 = '1';
	/**
	 * The alarm constants are compared with the raw error byte. ERROR is indexed by that byte
	 * minus 48, so '5' (53) maps to entry 5, 满入, and '@' (64) maps to entry 16, 浅库位有货. A byte of
	 * '0' (48) maps to the null entry, which means no alarm.
	 */
	private static final short 报警_满入 = '5';
	private static final short 报警_空出 = '6';
	private static final short 报警_浅货位有货 = '@';

	/**
	 * Command IDs go into telegram byte 2. On the OPC path the 任务类型 item receives the ID minus
	 * 0x30, so COMMAND_STORE is written as 2 and COMMAND_RETRIEVE as 1.
	 */
	private static final byte COMMAND_STORE = '2';//0x32
	private static final byte COMMAND_RETRIEVE = '1';//0x31
	private static final byte COMMAND_OFFLOAD = '3';//0x33
	private static final byte COMMAND_CLEAR_WARNING = '5';//0x35
	private static final byte COMMAND_MOVE = '6';//0x36
	private static final byte COMMAND_RESET = '7';//0x37
	private static final byte COMMAND_STOP = '8';//0x38

	/**
	 * COMMAND_DROP_END acknowledges a reported drop completion, and COMMAND_FIRE_START starts a
	 * fire-detection pick. As OPC values they become 11 and 12.
	 */
	private static final byte COMMAND_DROP_END = ';';//0x3b
	private static final byte COMMAND_FIRE_START = '<';//0x3c

	/**
	 * Template telegram, cloned for every command; when it is null, every command goes out as OPC
	 * item writes. Byte 1 selects the address layout. When it is 50 (0x32), the drop address goes
	 * at offset 10 and the pick address at offset 7; otherwise a single address goes at offset 7.
	 */
	static byte[] COMMAND_BYTES;
	/**
	 * 发送电报 writes each telegram to every port in order. A failure on one port stops the loop and
	 * skips the pending-telegram and timer bookkeeping.
	 */
	private PortComm[] ports;
	private final int COMMAND_ID_INDEX = 2;
	private final int COMMAND_JOB_NO_INDEX = 3;

	/**
	 * 最近执行任务的取货地址，火情探测时据此确定卸货地址
	 */
	private volatile StockCell 最近执行任务的取货地址;
	/**
	 * Recorded whenever a pick or drop is dispatched. 执行任务转待机处理 checks that the stacker stands at
	 * 最近执行任务的放货地址 before it finishes the instruction.
	 */
	private volatile StockCell 最近执行任务的放货地址;
	/**
	 * The conveyors currently being picked from or dropped onto. They are told through 堆垛机从本设备取货
	 * or 堆垛机往本设备卸货, with true while the fork is out and false once done, and they are cleared
	 * after the final notification is accepted.
	 */
	private volatile TransDevice 当前取货任务的取货设备;
	private volatile TransDevice 当前放货任务的卸货设备;
	private Motor motorX, motorY, motorZ;//X行走，Y起降，Z伸缩
	int cntServeLines = 1;
	/**
	 * The device expected to take the current instruction's pallet. The key-signal handler uses it
	 * to hand the instruction over early, or to alert an upstream Fpc.
	 */
	private volatile TransDevice 承接出库托盘设备;

	/** 入库托盘来自的设备，为空时即本设备 */
	private volatile TransDevice 入库托盘来自设备;
	/**
	 * When present, each received status telegram removes the last sent telegram from it, which
	 * ends its retransmission.
	 */
	private ResendThread resendSupport;
	/**
	 * The last telegram sent with acknowledgement tracking, or a text copy of the written values
	 * on the OPC path. While it is non-null the stacker is not idle. Any received telegram clears
	 * it, as do an OPC status or mode change, reset, and some calls to clearWarning.
	 */
	private volatile byte[] lastSentCommandBytes;
	/**
	 * The instruction whose pallet is being put back where it came from. For it, 获取取货地址 returns
	 * the outbound conveyor's preAddr and 获取放货地址 returns the instruction's source cell. At standby
	 * it is requeued as READY with step 0.
	 */
	private volatile Instruction autoBackRetrievalInstruction;
	/**
	 * Set together with offloadingTarget when 尝试卸货 grants an offload; both are cleared on the next
	 * standby report.
	 */
	volatile boolean beOffloading;//是否正在等待卸货
	volatile DeviceFacade offloadingTarget;//等待卸货的设备，在beOffloading==true时才有效。

	/**
	 * 即将执行的入库指令
	 */
	private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();

	/** 最近发送任务电报的时间 */
	private volatile long 最近发送任务电报时间;
	/**
	 * Tri-state link flag: null while unknown, true when up, false when down. handleMessage drives
	 * it from telegram arrival and checkState from heartbeat age. Each raises 通讯断开 only when the
	 * flag leaves null or true.
	 */
	private volatile Boolean linked;//是否已建立通讯。null表示未知，true表示链接，false表示已断开。

	/**
	 * When true, the instruction is passed to the receiving conveyor while the fork is still
	 * retracting. This happens once bit 0x10 of signal byte 2 is set at the drop column and layer.
	 */
	boolean 允许缩叉到换速点时就传递出库任务 = false;

	//已提前向输送设备传递的任务号
	private volatile int 提前传递到输送设备的任务号 = -1;
	/**
	 * Enables the dual-depth handling: the shallow-cell preprocessing before picks in 尝试执行任务,
	 * move-prep to an occupied shallow cell, and fixing queued transfers after an empty-out or a
	 * redirect.
	 */
	boolean 双伸货叉 = false;

	/** 待回库的指令 */
	final List<Instruction> 待回库指令 = new ArrayList<Instruction>();
	boolean 自动从管理系统下载任务;
	boolean 反馈放货完成状态;

	/**
	 * The last alarm text emitted to dso. An alarm is emitted again only when its text differs.
	 * Empty-out and full-in alarms that have no matching instruction reuse this text when it
	 * already contains the bare alarm text, so the cell prefix is kept.
	 */
	private volatile String lastErrMsg;

	/** 最近由状态51或53转入待机状态(48)的时间 */
	volatile long 最近转入待机时间;
	/**
	 * Maps a deep cell's line number to its shallow line; see 获取浅货位地址. A null map or a missing
	 * entry means the cell has no shallow partner.
	 */
	Map<String, String> 深浅货位排号对应关系;

	/**
	 * 最近接收心跳的时间
	 */
	private volatile long 最近接收心跳时间;

	/**
	 * Keys are cell-id prefixes and values are exit device ids. An inbound instruction whose
	 * destination starts with a key is turned into a whole-pallet outbound from that cell to the
	 * mapped exit.
	 */
	Map<String, String>入库转出库的库位;
	/**
	 * Drop target used by 处理火灾报警 in mode 1.
	 */
	StockCell 灭火水箱库位;

	/**
	 * 紧急卸货地址
	 */
	StockCell 紧急卸货地址;
	boolean 入深货位时浅货位托盘直接转走;
	/**
	 * Rebuilt by setLinkedDevices from each linked conveyor's preAddr and preAddr2. A later device
	 * with the same address replaces an earlier one.
	 */
	private Map<StockCell, TransDevice> 库位号设备号映射;

	/** 单次上空盘的个数。如果指定的值大于0则上入库机后总是自动指定这么多个空盘入库 */
	private int 单次自动入空盘个数;

	/** 最近执行的取货准备任务 */
	private Instruction 最近执行的取货准备任务;

	/** 最近执行的取货准备任务完成时间 */
	private long 最近取货准备完成时间;

	/** 最近状态改变的时间 */
	private long 最近状态改变时间 = 0;

	/**
	 * When set, a pick more than 2 columns or 2 layers away gets a move-prep first; see 确定执行任务.
	 */
	boolean 取货前发取货准备;

	private static final String warn未分配可入库位 = " 未分配可入空库位";
	private static final String wan未找到组盘任务 = " 未找到组盘任务";
	private static final String warn未扫描到托盘条码 = " 未扫描到托盘号";

	/**
	 * Exit ids in rotation order, used when choosing the next queued instruction. Null turns
	 * rotation off.
	 */
	List<String> 执行任务顺序 = null;

	/**
	 * Any value above 0 sends clearWarning down its local-reset path.
	 */
	private int testStep;

	/**
	 * Each motor's id is this id followed by X, Y or Z. The setters register this object as the
	 * motor's status observer, so motor run times are logged.
	 */
	public Ddj(String id) {
		super(new Stacker(id));
		instQueue = new Queue<Instruction>();
		setMotorX(new Motor(id + "X"));
		setMotorY(new Motor(id + "Y"));
		setMotorZ(new Motor(id + "Z"));
	}

	/**
	 * Registers as message handler on every port so status telegrams reach handleMessage. With
	 * null ports the stacker is driven only through OPC.
	 */
	public Ddj(String id, PortComm[] ports) {
		this(id);
		this.ports = ports;
		if(ports != null)
			for(int i=0; i < ports.length; i++) {
				ports[i].addMessageHandler(this);
			}
	}

	@Override
	public void 接收任务(Instruction 新指令) {
		if(ignoreInvalid(新指令))
			return;

		InstAnalyzer analyzer = this.analyzer;
		boolean inward = analyzer.isInward(新指令);
		boolean outward = !inward && analyzer.isOutward(新指令);
		TransDevice ssj;
		//起点为输送设备前置地址的指令交由该输送设备处理
		if(!inward && (outward || analyzer.getDdjFrom(新指令) != analyzer.getDdjTo(新指令))
				&& (ssj=analyzer.getSsjFrom(新指令)) != null
				&& 新指令.getFrom().equals(ssj.preAddr) && (outward || analyzer.getDdjTo(新指令) != this)) {
			// Instructions whose source is a conveyor's preAddr go to that conveyor instead when
			// they leave this stacker: outward work, or transfers between two different stackers
			// that do not end on this one.
			ssj.接收任务(新指令);
			return;
		}

		recordLocation(新指令);
		// A new instruction must not share the job number the stacker currently reports, or the
		// next report would be matched to it, so it gets a fresh number.
		if(Ddj.this.jobNo == 新指令.getJobNo())
			新指令.setJobNo(instLsnr.generateNextJobNo());

		synchronized(Ddj.this) {
			Instruction 当前指令 = getCurrentInst();
			if(当前指令 != null) {
				// When the stacker reports pick-complete with job number 0, a non-outward
				// instruction gets priority 0, and queue selection takes priority 0 or below at
				// once.
				if(Ddj.this.jobNo == 0 && !outward && device.getStatus()==状态_取货完成)
					新指令.priority = 0;

				// An instruction that already had a move-prep is queued with priority 0 and its
				// prep bookkeeping cleared, so the 5-second hold in 尝试执行任务 no longer applies to
				// it.
				if(最近执行的取货准备任务 == 新指令) {
					最近取货准备完成时间 = 0;
					最近执行的取货准备任务 = null;
					新指令.priority = 0;
				}

				instQueue.put(新指令);
				if(debug > 5)debug(new StringBuilder("收到指令 ").append(新指令).append("。队列中指令个数=").append(instQueue.size()).toString());
			}else {
				if(debug > 5)debug(new StringBuilder("收到指令 ").append(新指令).toString());
				currInst = 新指令;
			}
		}

		// When the conveyor at the destination cell is not idle, the instruction is listed in
		// 就快要执行的入库任务, from which checkState sends move-preps.
		if(新指令.getTo() != null){
			DeviceFacade x = 找到对接输送设备(新指令.getTo());
			if(x != null && !x.检测是否闲置(新指令))
				putReadyToExecuteStoreJob(新指令);
		}
		String gotoAddr = 新指令.getGotoDevice();
		// gotoDevice may hold a cell id. It is replaced with the id of the conveyor linked at that
		// cell, and left unchanged when none is linked.
		if(gotoAddr != null) {
			try {
				  DeviceFacade 对接设备 = 找到对接输送设备(new StockCell(gotoAddr));
				  if(对接设备 != null)
					  新指令.setGotoDevice(对接设备.getID());
			}catch (Exception e){
				error(e, 新指令.toString());
			}
		}
	}

	@Override
	public void checkState() {
		Stacker d = device;
		// Heartbeat watchdog, active only after an OPC Heartbeat item has been seen. After 30
		// seconds of silence it raises 通讯断开 once; a fresh heartbeat after that reports recovery
		// and clears the text.
		if(最近接收心跳时间 > 0) {
			if(System.currentTimeMillis() - 最近接收心跳时间 >= 30000) {
				if(linked== null || linked == true) {
					String msg = "通讯断开";
					if(debug > 1) debug(msg);
					dso.emitError(getID(), msg);
					linked = false;
					d.setErrorMsg(msg);
				}
			}else if(linked == Boolean.FALSE) {
				dso.emitError(getID(), "通讯恢复");
				if("通讯断开" == d.getErrorMsg()) {//上面用的直接地址比较，因此这里也判断地址引用
					d.setErrorMsg(null);
				}
				linked = true;
			}
		}

		// Dispatch is considered only while the stacker is online and in a normal status below
		// 状态_急停; otherwise the stored reason is just cleared.
		if(d.isOnline() && d.getStatus() < 状态_急停) {
			Instruction curr = currInst;
			short status = d.getStatus();
			String errorMsg = d.getErrorMsg();
			if(errorMsg != null) {
				// A full-in alarm blocks everything except one case: the stacker is empty in
				// standby, and the current instruction matches the reported job number and is a
				// transfer back into its own source cell. That instruction gets a new job number
				// and the checks go on.
				if(errorMsg.endsWith("满入")) {
					if(d.isEmpty() || status != 状态_待机 || isCanceled(curr) || curr.getJobNo() != jobNo
							|| !analyzer.isTransfer(curr) || !curr.getFrom().equals(curr.getTo())) {
						return;
					}
					curr.setJobNo(instLsnr.generateNextJobNo());
				}
				// With any other alarm nothing is sent while loaded. When empty, only alarms
				// accepted by 可下发任务的报警 let dispatch continue.
				if(!d.isEmpty()) {
					if(!isCanceled(curr))
						未自动执行原因 = "有报警";
					return;
				}
				if(!可下发任务的报警(errorMsg)) {
					if(!isCanceled(curr))
						未自动执行原因 = "有禁止下发任务的报警";
					return;
				}
			}

			// Outside standby and pick-complete nothing is dispatched. While the fork is out, the
			// conveyor being served is told the stacker is still at work; once the fork is home
			// during a drop, the pick conveyor is released. A deferred offload is retried.
			if(status != 状态_待机 && status != 状态_取货完成) {
				if(d.getForkPos() != 132) {
					if(status == 状态_放货中) {
						TransDevice x = 当前放货任务的卸货设备;
						if(x != null) {
							x.堆垛机往本设备卸货(this, true);
						}
					}else if(status == 状态_取货中) {
						TransDevice x = 当前取货任务的取货设备;
						if(x != null) {
							x.堆垛机从本设备取货(this, true);
						}
					}
				}else if(status == 状态_放货中) {
					TransDevice x = 当前取货任务的取货设备;
					if(x != null && x.堆垛机从本设备取货(this, false)) {
						当前取货任务的取货设备 = null;
					}
				}
				if(targetToOffload != null) {
					尝试卸货();
				}
				if(!isCanceled(curr))
					未自动执行原因 = "不处于待机状态";
				return;
			}

			if(targetToOffload != null) {
				尝试卸货();
				if(!isCanceled(curr))
					未自动执行原因 = "等待处理卸货请求";
				return;
			}

			// At least 6 seconds must pass after the last retrieve, store or offload telegram. A
			// negative interval, which a clock step back can produce, does not block.
			long 间隔时间 = System.currentTimeMillis() - 最近发送任务电报时间;
			if(间隔时间 < 6000 && 间隔时间 >= 0) {
				if(!isCanceled(curr))
					未自动执行原因 = "离最近一次发送电报间隔太短";
				return;
			}

			间隔时间 = System.currentTimeMillis() - 最近转入待机时间;
			// 200 ms settle time after the stacker returns to standby from a drop. 定期请求管理系统处理数据
			// waits for the same interval.
			if(间隔时间 < 200 && 间隔时间 >= 0) {
				return;
			}

			// With the fork home, the conveyor of the finished leg is released: the drop device
			// when the platform is empty, the pick device when loaded.
			if(d.getForkPos() == 132) {//货叉在原位
				if(d.isEmpty()) {
					TransDevice x = 当前放货任务的卸货设备;
					if(x != null) {
						x.堆垛机往本设备卸货(this, false);
						当前放货任务的卸货设备 = null;
						if(debug > 3) debug("待机货叉原位时，通知"+x+"本机完成卸货");
					}
				}else {
					TransDevice x = 当前取货任务的取货设备;
					if(x != null) {
						x.堆垛机从本设备取货(this, false);
						当前取货任务的取货设备 = null;
					}
				}
			}

			boolean 下发执行任务请求 = false;
			// Under this lock the action comes from load, step and job numbers. Loaded with a
			// matching or zero job number, step at least 2 and no warning: send the drop. Empty
			// with a different job number and step at most 2: send the pick. Same number and step
			// above 2: run the standby handling. Same number with a status change since the last
			// send: wait for an operator. Otherwise the pick is retried automatically.
			synchronized(this) {
				if(!检测是否闲置(null)) {
					if(lastSentCommandBytes != null) {
						未自动执行原因 = "最近发送电报未被执行";
					}else if(!isCanceled(curr)) {
						if(Instruction.FULL_IN.equals(curr.getStatus())) {
							未自动执行原因 = "等待人工处理满入指令";
						}else if(status != 状态_取货完成) {
							未自动执行原因 = "设备不处于闲置状态";
						}
					}
					return;
				}

				int 本堆垛机当前任务号 = jobNo;

				if(!isCanceled(curr)) {
					if(curr == getCurrentInst()) {
						if(!d.isEmpty()) {
							if(本堆垛机当前任务号 != curr.getJobNo() && 本堆垛机当前任务号 != 0) {
								未自动执行原因 = "有货时任务号不同，等待人工处理";
								return;
							}

							if(curr.step < 2) {
								未自动执行原因 = "之前未执行取货操作，等待人工处理";
								return;
							}

							if(d.getWarningMsg() != null) {
								if(!isCanceled(curr))
									未自动执行原因 = "未清警";
								return;
							}

							if(debug > 4) debug(new StringBuilder("checkState方法尝试执行放货任务，对应指令为 ").append(curr).toString());
							下发执行任务请求 = 尝试执行任务(curr, true);
						}else if(curr.getJobNo() != 本堆垛机当前任务号) {
							if(curr.step <= 2) {
								if(curr.priority >= -1 && d.getWarningMsg() != null) {
									if(!isCanceled(curr))
										未自动执行原因 = "未清警";
									return;
								}
								下发执行任务请求 = 尝试执行任务(curr, true);
							}else
								未自动执行原因 = "已尝试执行放货操作，等待人工确认是否需要再次取货";
						}else if(curr.step > 2) {
							if(debug > 2) debug(new StringBuilder("checkState方法调用转待机处理程序。对应指令为 ").append(curr).append(", step=").append(curr.step).toString());
							执行任务转待机处理(false);
							if(curr!=currInst)
								return;//该指令已不在列表中，则放弃下一步操作。
						}else if(最近状态改变时间 > 最近发送任务电报时间) {
							未自动执行原因 = "取货前任务号已相同，等待人工处理";
						}else {
							if(curr.priority >= -1 && d.getWarningMsg() != null) {
								if(!isCanceled(curr))
									未自动执行原因 = "未清警";
								return;
							}
							dso.emitError(getID(), new StringBuilder("自动再次执行取货操作，对应指令为 ").append(curr).toString());
							下发执行任务请求 = 尝试执行任务(curr, true);
						}
					}
				}else {
					未自动执行原因 = "无任务";
				}
			}

			// Nothing was dispatched and the platform is empty. A move-prep toward the next
			// upcoming inbound job is sent unless inbound work is paused.
			if(!下发执行任务请求 && d.isEmpty()) {
				if(d.getWarningMsg() != null) {
					if(!isCanceled(curr))
						未自动执行原因 = "未清警";
					return;
				}

				if(hasReadyToExecuteStoreJob() && (pause & 1)==0) {
					if(debug > 6) debug("检测时钟尝试下发入库取货准备请求");
					尝试执行取货准备();
				}
			}else if(下发执行任务请求){
				if(未自动执行原因 != null)
					未自动执行原因 = null;
			}
		}else {
			if(未自动执行原因 != null) {
	    		未自动执行原因 = null;
			}
		}
	}

	/**
	 * Looks up the inbound instruction for the scanned palletNo with management request 100/16
	 * (device id, pallet number, 0). A returned instruction with a destination gets step 2, the
	 * value a sent pick leaves, because the pallet is already on the platform; it then goes to
	 * JkManager. With nothing returned and 单次自动入空盘个数 above 0, request 100/23 creates an
	 * empty-pallet inbound instead. Errors are repeated only for a new pallet number or new error
	 * text.
	 */
	private void 查找组盘任务() {
		DeviceFacade owner = 入库托盘来自设备;
		if (owner == null)
			owner = this;
		Stacker d = device;
		String deviceID = d.getID();
		Object[] os = new Object[5];
		os[0] = deviceID;
		os[1] = palletNo;
		os[2] = 0;
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 16, os);
		if (ofs.isSuccess()) {
			try {
				Instruction inst = (Instruction) ofs.getReturnedValue();
				if (inst != null) {
					if (inst.getTo() == null) {// 目标库位未找到
						if (!Objects.equals(palletNo, lastPalletNo)) {
							if (owner.screenID != null)
								Screen.writeMessage(owner.screenID, palletNo
										+ "入库出错," + " 未分配可入空库位");
							dso.emitError(deviceID, "处理扫入的条码("
									+ palletNo + ")时出现错误："
									+ " 未分配可入空库位");
							lastPalletNo = palletNo;
						}
						d.setWarningMsg(" 未分配可入空库位");
						return;
					}
					inst.setProducer(deviceID);
					inst.step = 2;
					JkManager jm = (JkManager) instLsnr;
					jm.putInstruction(inst);
					if (owner.screenID != null)
						Screen.writeMessage(owner.screenID, getInstructionInfo(inst));

				} else if (单次自动入空盘个数 <= 0) {//没有所需指令单，本设备不配设自动上空盘
					if (owner.screenID != null)
						Screen.writeMessage(owner.screenID, "未找到托盘号 "
								+ palletNo + " 对应的入库作业指令");
					else if (!Objects.equals(palletNo, lastPalletNo)) {
						dso.emitError(deviceID, "未找到托盘号 " + palletNo
								+ " 对应的入库作业指令");
						lastPalletNo = palletNo;
					}
					d.setWarningMsg(" 未找到组盘任务");
				} else {// 自动上空盘入库
					ofs = RemoteAccesser.commitRequest(100, 23, new Object[] {
							Integer.valueOf(单次自动入空盘个数), deviceID, palletNo,
							Integer.valueOf(0) });
					if (!ofs.isSuccess())
						return;
					Instruction nw = (Instruction) ofs.getReturnedValue();
					if (nw == null) {
						if (owner.screenID != null) {
							String msg = this + "上入空盘" + palletNo
									+ ",等待分配可入库位";
							Screen.writeMessage(owner.screenID, msg);
						} else {
							device.setWarningMsg("等待分配可入库位");
						}
						return;
					}
					nw.setProducer(deviceID);
					nw.setType("入库");
					nw.setRemark(nw.getProducer() + "入" + nw.emptySalvers
							+ "个空盘");
					try {
						JkManager jm = (JkManager) instLsnr;
						nw.step = 2;
						jm.putInstruction(nw);
					} catch (Exception e) {
						String msg = e.getMessage();
						if (msg == null)
							msg = e.toString();
						device.setWarningMsg(msg);
						if (screenID != null) {
							msg = "处理 " + this + "上空盘入库指令出错,"
									+ e.getMessage();
							Screen.writeMessage(screenID, msg);
						}
						if (e.getMessage() == null)
							e.printStackTrace();
					}
				}
			} catch (Exception ex) {
				d.setWarningMsg(ex.getMessage());
				if (owner.screenID != null)
					Screen.writeMessage(owner.screenID, "入库扫码处理出错,"
							+ ex.getMessage());
				else if (!Objects.equals(palletNo, lastPalletNo)) {
					dso.emitError(deviceID, "处理托盘条码(" + palletNo
							+ ")对应的指令时出现错误：" + ex.getMessage());
					lastPalletNo = palletNo;
				}
			}
		} else {
			String errMsg = (String) ofs.getReturnedValue();
			d.setWarningMsg(errMsg);
			if (!Objects.equals(palletNo, lastPalletNo) || !errMsg.equals(lastErrMsg)) {
				lastErrMsg = errMsg;
				lastPalletNo = palletNo;
				if (owner.screenID != null)
					Screen.writeMessage(owner.screenID, "自动入库出错,"
							+ errMsg);
				else
					dso.emitError(deviceID, "处理扫入的条码(" + palletNo
							+ ")时出错："
							+ errMsg);
				if (debug > 1)
					debug("处理扫入的条码(" + palletNo
							+ ")时出错："
							+ errMsg);
			}
		}
	}
	/**
	 * Sets the automatic empty-pallet count when cnt is given, otherwise only reads it, and
	 * returns the value now in force. A negative count throws IllegalArgumentException; 0 turns
	 * the feature off.
	 */
	public int 设定自动入空盘的个数(Integer cnt) {
		if (cnt != null) {
			if (cnt.intValue() < 0)
				throw new IllegalArgumentException("数值不能小于0");
			单次自动入空盘个数 = cnt.intValue();
		} else
			cnt = Integer.valueOf(单次自动入空盘个数);
		return cnt.intValue();
	}
	/**
	 * While loaded after a pick with job number 0 and no live instruction, a scanned pallet number
	 * triggers 查找组盘任务, after the same 5-second and 200 ms waits checkState uses. When 自动从管理系统下载任务
	 * is set and the platform is empty, in standby or mid-drop, with nothing paused, request
	 * 100/21 asks for the next job while excluding work this stacker already holds.
	 */
	@Override
	public void 定期请求管理系统处理数据() {
		Stacker d = device;
		if (!d.isOnline() || d.getErrorMsg() != null)
			return;
		short status = d.getStatus();
		if (status >= 状态_急停)
			return;
		boolean 载货台上有货 = !d.isEmpty();
		if (targetToOffload != null && 载货台上有货)
			return;
		if (载货台上有货) {
			if(status == 状态_取货完成 && 安装有托盘扫码器 && jobNo == 0 && isCanceled(currInst)
						&& System.currentTimeMillis() - 最近发送任务电报时间 >= 5000
						&& System.currentTimeMillis() - 最近转入待机时间 >= 200) {
				if(palletNo != null) {
					查找组盘任务();
                } else {//未扫描到托盘号
                    d.setWarningMsg(" 未扫描到托盘号");
                }
			}
		}
		if (!自动从管理系统下载任务)
			return;
		if (debug > 7)
			debug("定期请求管理系统处理数据");
		// Exclusions are sent as text. Instruction numbers are comma-separated; cell ids are
		// quoted and comma-separated, for example '0101','0203'. Inward instructions, priority
		// Integer.MAX_VALUE and non-positive numbers are left out of the number list.
		StringBuffer 非这些库位 = null;
		if(!载货台上有货//无货
				&& (status == 状态_待机 || 检测是否正在卸货中())//定位完成或正在卸货中
				&&(pause & 3) == 0) {
			Instruction 当前指令 = getCurrentInst();
			List<String> 不是这些出库口 = null;
			StringBuffer 非这些指令号 = null;
			if (!isCanceled(当前指令)) {// 当前有任务
				非这些指令号 = new StringBuffer();
				Queue<Instruction> q = instQueue;
				if (!analyzer.isInward(当前指令) && 当前指令.priority != Integer.MAX_VALUE
						&& 当前指令.getNo() > 0)
					非这些指令号.append(当前指令.getNo());
				if (当前指令.getFrom() != null) {
					非这些库位 = new StringBuffer();
					非这些库位.append('\'').append(当前指令.getFrom().getKwbh()).append('\'');
				}
				if (q.size() > 0) {
					Enumeration<Instruction> insts = q.elements();
					while (insts.hasMoreElements()) {
						Instruction next = insts.nextElement();
						if (!analyzer.isInward(next) && next.priority != Integer.MAX_VALUE
								&& next.getNo() > 0) {
							if (非这些指令号.length() > 0)
								非这些指令号.append(',');
							非这些指令号.append(next.getNo());
						}
						if (next.getFrom() != null) {
							if (非这些库位 == null)
								非这些库位 = new StringBuffer();
							else
								非这些库位.append(',');
							非这些库位.append('\'').append(next.getFrom().getKwbh()).append('\'');
						}
					}
				}
				if (debug > 7 && 非这些指令号.length() > 0)
					debug("提取管理系统指令的条件.非这些指令号="
							+ 非这些指令号);
			}//end 当前有任务
			// Live picking-outbound instructions also exclude their cell, the destination if set
			// and otherwise the source. Canceled ones are removed while iterating, and the i--
			// keeps the index in step.
			List<Instruction> 待回库指令 = this.待回库指令;
			if(待回库指令.size() > 0) {
				for(int i = 0; i < 待回库指令.size(); i++) {
					Instruction x = 待回库指令.get(i);
					if(isCanceled(x))
						待回库指令.remove(i--);
					else {// 排除待回库指令的库位
						if (非这些库位 == null)
							非这些库位 = new StringBuffer();
						else
							非这些库位.append(',');
						非这些库位.append('\'').append((x.getTo()!=null?x.getTo():x.getFrom()).getKwbh()).append('\'');
					}
				}
			}
			// The arguments are the device id, the excluded exits (null here), the instruction
			// numbers, the cells and the pause byte.
			ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 21, new Object[] { 
					getID(),
					不是这些出库口 != null && 不是这些出库口.size() > 0 ? 不是这些出库口.toArray()
							: null ,
					非这些指令号 != null ? 非这些指令号.toString() : null,
					非这些库位 != null && 非这些库位.length() > 0 ? 非这些库位.toString() :null,
					Byte.valueOf(pause)});
			if (ofs.isSuccess()) {
				Instruction nw = (Instruction) ofs.getReturnedValue();
				if (nw != null) {
					try {
						JkManager jm = (JkManager) instLsnr;
						if (debug > 5)
							debug("尝试让本设备接收新任务" + nw);
						jm.putInstruction(nw);
					} catch (Exception e) {
						if (screenID != null)
							Screen.writeMessage(screenID, e.getMessage());
						if (debug > 1) {
							String msg = "处理自动下载的指令 " + nw + " 出错,"
									+ e.getMessage();
							debug(msg);
							if (e.getMessage() == null)
								e.printStackTrace();
						}
					}
				} else if (debug > 7)
					debug("定期请求管理系统处理数据，未获取到任何可执行的指令");
			} else if (debug > 0) {
				String msg = "获取可执行的出库任务报错,"
						+ ofs.getReturnedValue();
				if (screenID != null)
					Screen.writeMessage(screenID, msg);
				debug(msg);
			}
		}
	}
	@Override
	public void handleMessage(PortComm source, byte[] msgBytes, int start,
			int length) {
		// A null message signals a lost link. It marks the link down, sets 通讯断开 once and takes the
		// device offline.
		if (msgBytes == null) {
			if (linked == null || linked == true) {
				linked = Boolean.FALSE;
				String last = device.getErrorMsg();
				String nw = "通讯断开";
				if (last != nw) {
					device.setErrorMsg(nw);
					dso.emitError(getID(), nw);
				}
				device.setOnline(false);
			}
			return;
		}
		// Any telegram clears the link-loss error and marks the link up.
		if (linked == Boolean.FALSE)
			device.setErrorMsg(null);
		linked = Boolean.TRUE;
		if (debug > 6)
			debug("收到电报：" + toString(msgBytes, start, start + length));
		// checkMessage throws InvalidMessageException when the frame is not enclosed in
		// parentheses, so nothing below runs for a bad frame.
		checkMessage(msgBytes, start, length);
		Stacker d = device;
		// Frame layout from the '(' at start: +1 version, +2 mode, +3 status, +4..+7 job number,
		// +8 error code, +9..+11 line, column and layer, +12 and +13 signal bytes 1 and 2, +14
		// direction bits, +15..+22 and +23..+30 horizontal and vertical positions as 8 characters
		// each, +31 signal byte 3, +32 cargo bits, +33 fork position, +34 fork action, and, for
		// version 50, a 12-byte pallet number from +35.
		int i = start + 1;
		short version = read(msgBytes, i++);
		short flag = read(msgBytes, i++);
		d.setMode((short) (flag << 8 & 0xff00));
		boolean lastOnline = d.isOnline();
		d.setOnline(flag == 工作模式_联机);
		flag = read(msgBytes, i++);
		int 之前状态 = d.getStatus();
		int 当前状态 = flag;
		// Leaving a drop for standby stamps 最近转入待机时间. Leaving a move-prep for standby stamps the
		// prep completion that the 5-second hold uses.
		if (当前状态 == 状态_待机) {
			if (之前状态 == 状态_放货中 || 之前状态 == 状态_放货完成)// 由51或53转入待机状态
				最近转入待机时间 = System.currentTimeMillis();
			else if(之前状态 == 状态_取货准备 && 最近执行的取货准备任务 != null)
				最近取货准备完成时间 = System.currentTimeMillis();
		}
		d.setStatus((short)当前状态);
		if (当前状态 != 之前状态) {
			最近状态改变时间 = System.currentTimeMillis();
		}
		int lastJobNo = jobNo;
		int newJobNo = getJobNo(msgBytes, i);
		i += 4;
		int errorCode = read(msgBytes, i++);
		// Line, column and layer each come from one position as an ASCII digit minus '0', so '7'
		// gives 7.
		d.setLine((short) (read(msgBytes, i++) - '0'));// 行
		d.setColumn((short) (read(msgBytes, i++) - '0'));// 列
		d.setLayer((short) (read(msgBytes, i++) - '0'));// 层
		d.updateSignal(1, msgBytes[i++]);
		d.updateSignal(2, msgBytes[i++]);
		// Bits 0-1 give the travel direction and bits 2-3 the lift direction. 0x05 gives TRUE for
		// both, 0x0A gives FALSE for both, and 0 gives null for both.
		flag = read(msgBytes, i++);
		d.setDirection((flag & 0x3) == 0 ?
				null : (flag & 0x1) != 0 ?
						Boolean.TRUE : Boolean.FALSE);
		d.setYDirection((flag & 0xc) == 0?
				null : (flag & 0x4) != 0 ?
						Boolean.TRUE : Boolean.FALSE);
		int step = 8;
		d.setHorizonalPos(Integer.parseInt(readNoString(msgBytes, i, step)));
		i += step;
		d.setYPos(Integer.parseInt(readNoString(msgBytes, i, step)));
		i += step;
		d.updateSignal(3, msgBytes[i++]);
		flag = read(msgBytes, i++);
		// Bit 1 (0x2) of the cargo byte set means the platform is loaded.
		d.setEmpty((flag & 0x2) != 0x2);
		d.updateSignal(4, (byte)flag);
		d.setForkPos(read(msgBytes, i++));
		d.setZDirection(read(msgBytes, i++));
		// A blank pallet field sets palletNo to null.
		if (version == 50) {
			String tph = new String(msgBytes, i, 12).trim();
			palletNo =(tph.length() > 0)?
					tph : null;
		}
		// A changed job number goes to 设备上报新任务号, which matches it to an instruction.
		if (newJobNo != lastJobNo) {
			jobNo = newJobNo;//新任务号
			设备上报新任务号(newJobNo);
		}
		// Any status telegram counts as acknowledgement of the last sent telegram. This ends its
		// retransmission and lets the device count as idle again.
		if (lastSentCommandBytes != null) {
			if (resendSupport != null)
				resendSupport.deleteItem(lastSentCommandBytes);
			lastSentCommandBytes = null;
		}
		// Alarms and state changes are processed only in online mode.
		if (!d.isOnline())// 设备不在联机模式
			return;
		String newErrMsg = null;
		boolean 错误报警改变 = false;
		// Error bytes from '0' (48) upward index ERROR, and a null entry clears the alarm.
		// Empty-out and full-in texts get the cell in front when the current instruction matches
		// the reported job number.
		if (errorCode >= 48) {
			newErrMsg = getError(ERROR, errorCode - 48);
			d.setErrorMsg(newErrMsg);
			if (newErrMsg != null) {
				if (errorCode == 报警_空出) {// 空出
					Instruction currInst = this.currInst;
					if (!isCanceled(currInst)
							&& currInst.getJobNo() == newJobNo) {
						if (currInst.getFrom() != null)
							newErrMsg = currInst.getFrom() + newErrMsg;
						else
							newErrMsg = currInst.getTo() + newErrMsg;
					} else if(lastErrMsg != null && lastErrMsg.indexOf(newErrMsg) >= 0) {
						newErrMsg = lastErrMsg;
						d.setErrorMsg(newErrMsg);
					}
				} else if (errorCode == 报警_满入 || errorCode == 报警_浅货位有货) {// 满入
					Instruction currInst = this.currInst;
					if (!isCanceled(currInst)
							&& currInst.getJobNo() == newJobNo) {
						StockCell rkkw = 
								d.isEmpty() ? currInst.getFrom(): currInst.getTo();
						newErrMsg = rkkw + newErrMsg;
						d.setErrorMsg(newErrMsg);
					} else if(lastErrMsg != null && lastErrMsg.indexOf(newErrMsg) >= 0) {
						newErrMsg = lastErrMsg;
						d.setErrorMsg(newErrMsg);
					}
				} else if (errorCode == 报警_超限) {
					d.setErrorMsg(newErrMsg);
					newErrMsg = (d.getForkPos() == 132 ?// 货叉位置
							"叉原位" : "叉非原位")
							+ newErrMsg;
					// For the over-limit alarm, bits of signal byte 3 name the tripped switches:
					// 0x1 right, 0x2 left, 0x4 front, 0x8 back, 0x10 top. For example, 0x05
					// appends .右端.前端.
					int 超限开关信号值 = d.getSignalByteValue(3);
					boolean 右超限开关触发 = (超限开关信号值 & 0x1) != 0;
					if (右超限开关触发)
						newErrMsg +=  ".右端";
					boolean 左超限开关触发 = (超限开关信号值 & 0x2) != 0;
					if (左超限开关触发)
						newErrMsg +=  ".左端";
					boolean 前超限开关触发 = (超限开关信号值 & 0x4) != 0;
					if (前超限开关触发)
						newErrMsg +=  ".前端";
					boolean 后超限开关触发 = (超限开关信号值 & 0x8) != 0;
					if (后超限开关触发)
						newErrMsg +=  ".后端";
					boolean 上超限开关触发 = (超限开关信号值 & 0x10) != 0;
					if (上超限开关触发)
						newErrMsg +=  ".上端";
					Instruction currInst = this.currInst;
					if (!isCanceled(currInst)
							&& currInst.getJobNo() == newJobNo) {
						newErrMsg +=  "，对应指令 " + currInst;
					}
					newErrMsg +=  "，所在列层 " + d.getColumn() + " "
							+ d.getLayer();
				}
				// Texts ending in 停准 are never emitted. Any other text is emitted once until it
				// changes, and only an emitted change, or an alarm clearing, marks 错误报警改变.
				if (dso != null && !newErrMsg.endsWith("停准") && !newErrMsg.equals(lastErrMsg)) {
					dso.emitError(d.getID(), newErrMsg);
					错误报警改变 = true;
					lastErrMsg = newErrMsg;
				}
			} else if(lastErrMsg != null) {
				lastErrMsg = null;
				错误报警改变 = true;
			}
		}
		// The empty-out and full-in handlers run only when their alarm text changed. Otherwise,
		// with no alarm or an ignorable one, the signals drive the instruction state machine;
		// errorCode 48 yields a null text and counts as ignorable.
		if(errorCode == 报警_空出 && 错误报警改变)
			设备上报空出();
		else if((errorCode == 报警_满入 ||errorCode == 报警_浅货位有货) && 错误报警改变)
			设备上报满入(errorCode == 报警_满入);
		else if (errorCode == 0 || 可忽略的报警(newErrMsg))//无报警或可忽略的报警
			无报警下的关键信号处理(lastOnline, 之前状态);
	}
  /**
   * Advances the current instruction from the status just stored. The first part reacts to status
   * values. The second part, keyed on fork position, releases the pallet source once the fork is
   * home, or hands the instruction over early while the fork is still out.
   */
  private void 无报警下的关键信号处理(boolean lastOnline, int 之前状态) {
    Stacker d = device;
    short 当前状态 = d.getStatus();
    byte 载货台开关信号 = d.getSignalByteValue(2);
    short 当前货叉位置 = d.getForkPos();
    // Status handling is skipped only when the stacker has just come online and is empty, idle and
    // not at pick-complete, so a mode switch alone does not finish or fail an instruction.
    if (lastOnline || 当前状态 == 状态_取货完成 || !d.isEmpty() || !检测是否闲置(null)) {
      if (当前状态 == 状态_取货完成) {
        设备上报取货任务完成();
      }
      else if (当前状态 == 状态_放货完成) {
        // A drop-complete that did not follow 放货中 is reported to dso but still processed.
        if (之前状态 != 状态_放货中) {
          dso.emitError(getID(), 之前状态 + " 直接转入放货完成");
        }
        设备上报放货完成();
      }
      else if (当前状态 > 状态_待机 && 当前状态 <= 状态_急停 && 之前状态 != 当前状态) {
        设备上报开始执行任务(当前状态);
      }
      else if (当前状态 == 状态_待机) {
        int 本堆垛机当前任务号 = jobNo;
        // Job number 0 at standby means there is nothing to finish.
        if (本堆垛机当前任务号 == 0) {
          return;
        }
        if (当前货叉位置 != 0x84) {
          dso.emitError(getID(), "转入待机时，货叉不在原位，之前状态 " + 之前状态);
        }
        
        // Standby after an alarm. Loaded with no matching instruction raises 解警后有货. Empty with a
        // matching instruction either finishes a fire detection at once or, past step 2, runs the
        // standby handling. A number mismatch is reported only past step 2.
        if (lastErrMsg != null) { //发生过报警后转入待机
          if (!检测是否闲置(null)) {
            if (debug > 0) {
              debug("解警后设备上报待机，但未处于闲置状态");
            }
            return;
          }
          Instruction curr = currInst;
          if (!d.isEmpty()) { //有货
            //若任务号改变或指令已被撤销
            if (isCanceled(curr) || 本堆垛机当前任务号 != curr.getJobNo()) {
              d.setWarningMsg("解警后有货");
              dso.emitError(d.getID(), "解警后有货,等待确认人工处理。当前指令为 " + curr);
            }
          }
          else if (!isCanceled(curr)) { //无货
            //任务号匹配
            if (本堆垛机当前任务号 == curr.getJobNo()) {
              if (curr.getType().equals("火情探测")) {
                //单点的火情探测任务，复位待机时立即结束指令
                instLsnr.finish(curr);
                fetchNext(curr);
              }
              else if (curr.step >= 2) { //已过启动阶段
                执行任务转待机处理(false);
              }
              else {
                debug("转入待机时，当前指令执行的步骤数 " + curr.step);
              }
            }
            else { //任务号不匹配：指令尚未过启动阶段且无货时不报警
              if (curr.step > 2 || !d.isEmpty()) {
                d.setWarningMsg("解警后任务号不匹配");
                dso.emitError(d.getID(), "解警后当前指令 " + curr + " 的任务号 " + curr.getJobNo() + " 和设备上报的任务号 " + 本堆垛机当前任务号 + " 不匹配");
              }
            }
          }
        }
        else { //未发生过报警下的堆垛机运行状态
          // Standby after a running status with no alarm. Loaded without a matching instruction
          // needs an operator; empty goes to 设备上报转入待机.
          if (之前状态 > 状态_待机) {
            if (!d.isEmpty()) {
              Instruction curr = currInst;
              if (isCanceled(curr) || 本堆垛机当前任务号 != curr.getJobNo()) {
                d.setWarningMsg("待机后有货");
                dso.emitError(d.getID(), "待机后有货,等待人工处理。当前指令为 " + getCurrentInst());
              }
            }
            else {
              设备上报转入待机(之前状态);
            }
          }
          else if (之前状态 == 状态_待机) {
            // Standby following standby only finishes a matching fire-detection instruction.
            Instruction curr = currInst;
            if (!isCanceled(curr) && 本堆垛机当前任务号 == curr.getJobNo()) {
              if (curr.getType().equals("火情探测")) {
                //单点的火情探测任务，复位待机时立即结束指令
                instLsnr.finish(curr);
                fetchNext(curr);
              }
            }
          }
        }
      }
    }
    
    int 本堆垛机当前任务号 = jobNo;
    // Fork home outside a drop. If the pallet came from 入库托盘来自设备 for this instruction, that
    // device's binding and pallet number are cleared and the device is released; then a pending
    // offload request is served.
    if (当前货叉位置 == 0x84 && 当前状态 != 状态_放货中) {
      TransDevice 托盘来自设备 = 入库托盘来自设备;

      if (托盘来自设备 != null && 托盘来自设备.boundFor != null && !d.isEmpty()) {
        Instruction curr = currInst;
        if (curr != null && !analyzer.isOutward(curr)) {
          if (托盘来自设备.boundFor.getNo() == curr.getNo()) {
            托盘来自设备.boundFor = null;
            if (debug > 4) {
              debug("从 " + 托盘来自设备 + " 上取到托盘后，清除同时出入库的作业指令 " + curr);
            }
          }
          // The source device is released when it carries this job number or none, or when it is
          // an entry device (a Sjt with 入库口设备 or a Ssj with 入库口).
          if (托盘来自设备.jobNo == 本堆垛机当前任务号 || 托盘来自设备.jobNo <= 0
                || (托盘来自设备 instanceof Sjt && ((Sjt)托盘来自设备).入库口设备 || (托盘来自设备 instanceof Ssj && ((Ssj)托盘来自设备).入库口))) {
            String palletNo = 托盘来自设备.palletNo;
            if (palletNo != null && palletNo.equals(curr.getCarrier())) {
              if (debug > 2) {
                debug("清除托盘取自设备 " + 托盘来自设备 + " 上的托盘号" + palletNo);
              }
              托盘来自设备.palletNo = null;
            }
            if (托盘来自设备.jobNo <= 0 || 托盘来自设备.检测是否闲置(curr)) {
              if (托盘来自设备.堆垛机从本设备取货(this, false) && 当前取货任务的取货设备 == 托盘来自设备) {
                当前取货任务的取货设备 = null;
              }
              if (托盘来自设备.screenID != null) {
                Screen.writeMessage(托盘来自设备.screenID, null);
              }
            }
          }
        }
      }

      if (当前状态 == 状态_申请卸货) {
        尝试卸货();
      }
      return;
    }
    else {
      int 当前货叉动作信号 = d.getZDirection();
      // Drop complete, or mid-drop with fork action other than 128. Action is taken only for the
      // current instruction past step 3 with a linked receiving device.
      if (当前状态 == 状态_放货完成 || 当前状态 == 状态_放货中 && 当前货叉动作信号 != 128) {
        Instruction curr = getCurrentInst();
        TransDevice 承接托盘设备 = 承接出库托盘设备;
        if (承接托盘设备 == null 
            || isCanceled(curr) 
            || curr.getJobNo() != 本堆垛机当前任务号) {
          return;
        }

        if (curr.step <= 3) {
          return;
        }
        else if (承接托盘设备.getNext() == null && 承接托盘设备.getPrevious() == null) {
          return;
        }
        else if ((当前货叉动作信号 == 129 || 当前货叉动作信号 == 132) && 承接托盘设备.getPrevious() instanceof Fpc) {
          // With fork action 129 or 132 and a Fpc upstream of the receiving device, the Fpc is
          // told to prepare for this instruction.
          Fpc 小车 = (Fpc) 承接托盘设备.getPrevious();
          if (debug > 5) {
            debug("开始伸叉将托盘到" + 承接托盘设备 + "时，通知小车 " + 小车 + " 做好取货准备。对应指令为 " + curr.getNo());
          }
          小车.putReadyToExecuteJob(this, curr);
          return;
        }
        else if ((载货台开关信号 & 0x10) != 0 && d.isEmpty() && !承接托盘设备.isEmpty() && 允许缩叉到换速点时就传递出库任务 
            && !(承接托盘设备 instanceof Gdht)
            && (当前货叉位置 == 0x82 || 当前货叉位置 == 0x88)) {
          // Early hand-over requires all of: bit 0x10 of signal byte 2 set, an empty platform, a
          // loaded receiver, the flag enabled, a receiver that is not a Gdht, fork position 0x82
          // or 0x88, and the stacker at the column and layer of the receiver's preAddr.
          StockCell 放货地址 = 承接托盘设备.preAddr;
          int toColumn = 转换后的列(放货地址), toLayer = Integer.parseInt(放货地址.getLayer());
          if (d.getColumn() != toColumn || d.getLayer() != toLayer) { //该位置尚未达到
            return;
          }
          if (debug > 2) {
            debug("缩叉到换速开关位置时，将 " + curr + " 递交给 " + 承接托盘设备);
          }
          
          // The instruction gets step 7 and is passed to the receiver. Cell data is updated first,
          // so the drop is recorded before the receiver sees it.
          try {
            instLsnr.updateCellData(curr);
            lastPassedInstruction = lastFinishedInstruction = curr;
            curr.step = 7;
            承接托盘设备.接收任务(curr);

            if (palletNo != null) {
              palletNo = null;
            }
            // This field marks the job as handed over already; -1 means none. 确定执行任务 resets it on
            // each telegram, and the drop-complete and standby handlers compare it with the
            // reported job number so the handed-over instruction is not treated as lost.
            提前传递到输送设备的任务号 = 本堆垛机当前任务号;
            if ("拣选出库".equals(curr.getType())) {
              待回库指令.add(curr);
            }
            if (screenID != null) {
              Screen.writeMessage(screenID, getInstructionInfo(curr, true));
            }
            
            TransDevice x = 当前放货任务的卸货设备;
            if (x != null) {
              if (x.堆垛机往本设备卸货(this, false)) {
                当前放货任务的卸货设备 = null;
              }
              if (debug > 3) {
                debug("缩叉到换速开关位置时，通知" + x + "本机完成卸货");
              }
            }

            fetchNext(curr);
            if (反馈放货完成状态)
              反馈作业指令放货动作完成(curr, false);
          }
          catch (Exception ex) {
            if (ex.getMessage() == null) {
              ex.printStackTrace();
            }
            else {
              debug(ex.getMessage());
            }
          }
          return;
        }
      }
    }
  }

  /**
   * 当前堆垛机所有的OPC信号处理，包含心跳、运行状态、货叉位置、货叉动作、
   * 探货信号、当前位置、报警和模式等信息
   * @param e CallbackEvent
   */
  @Override
  public synchronized void dataChanged(CallbackEvent e) {
    ItemGroup target = (ItemGroup) e.getSource();
    Item[] items = target.getCachedActiveItems();
    Variant[] oldValues = target.getCachedOldValues();
    Stacker d = this.device;
    boolean lastOnline = d.isOnline();
    boolean 关键信号有改变 = false;
    short 之前状态 = d.getStatus();
    // Items owned by another DeviceFacade are forwarded to it with old and new values; the rest
    // update this stacker. Aliases are compared with ==, so a match needs the item's alias to be
    // the same String instance as the literal.
    for (int i = 0, n = e.getCntItems(); i < n; i++) {
      Item item = items[i];
      String alias = item.getAlias();
      Variant itemValue = item.getValue();
      int nwVal = itemValue.iValue;
      if (debug >= 4 && "Heartbeat" != alias) {
        debug("." + alias + ".value=" + nwVal);
      }

      DeviceFacade owner = (DeviceFacade) item.getOwner();
      if (owner != this && owner instanceof DeviceFacade) {
        owner.adviseData(alias, oldValues[i], itemValue);
      }
      else {
        if ("Heartbeat" == alias) {
          // The heartbeat only stamps the time checked by the checkState watchdog.
          最近接收心跳时间 = System.currentTimeMillis();
          continue;
        }
        else if ("hPos" == alias) {
          d.setHorizonalPos(nwVal);
        }
        else if ("vPos" == alias) {
          d.setYPos(nwVal);
        }
        else if ("行走开关信号" == alias) {
          d.updateSignal(1, (byte) nwVal);
        }
        else if ("载货台开关信号" == alias) {
          d.updateSignal(2, (byte) nwVal);
        }
        else if ("行走和升降动作信号" == alias) {
          d.setDirection((nwVal & 3) == 0 ? null
                         : (nwVal & 1) != 0 ? Boolean.TRUE : Boolean.FALSE);
          d.setYDirection((nwVal & 0xc) == 0 ? null
                          : (nwVal & 4) != 0 ? Boolean.TRUE : Boolean.FALSE);
        }
        else if ("载货台超限信号" == alias) {
          d.updateSignal(3, (byte) nwVal);
        }
        else if ("货叉探货信号" == alias) {
          d.setEmpty((nwVal & 2) != 2);
          d.updateSignal(4, (byte) nwVal);
          关键信号有改变 = true;
        }
        else if ("货叉位置信号" == alias) {
          // Values below 128 are offsets from 128: 4 becomes 132, the home position.
          d.setForkPos((short) (nwVal < 128 ? (128 + nwVal) : nwVal));
          关键信号有改变 = true;
        }
        else if ("货叉动作信号" == alias) {
          // Values below 128 are halved and offset from 128: 8 becomes 132.
          d.setZDirection((short) (nwVal < 128 ? (128 + (nwVal >> 1)) : nwVal));
          关键信号有改变 = true;
        }
        else if ("column" == alias && nwVal >= 0) {
          // Negative column and layer values are ignored; adding and then removing 48 leaves the
          // value unchanged.
          nwVal += 48;
          d.setColumn((short) (nwVal - 48));
        }
        else if ("layer" == alias && nwVal >= 0) {
          nwVal += 48;
          d.setLayer((short) (nwVal - 48));
        }
        else if ("jobNo" == alias) {
          // A zero job number is stored but not reported.
          jobNo = nwVal;
          if (nwVal != 0) {
            this.设备上报新任务号(nwVal);
          }
        }
        else if ("jobType" == alias) {
          // Raw statuses below 48 are shifted by 48, so raw 0 becomes 48 (standby) and raw 5
          // becomes 53. The old value is shifted the same way.
          short 当前状态 = (short) (nwVal < 48 ? nwVal + 48 : nwVal);
          之前状态 = (short) (oldValues[i].iValue < 48 ? oldValues[i].iValue + 48 : oldValues[i].iValue);
          if (当前状态 == 状态_待机) {
            if (之前状态 == 状态_放货中 || 之前状态 == 状态_放货完成) {
              最近转入待机时间 = System.currentTimeMillis();
            }
            else if (之前状态 == 状态_取货准备 && 最近执行的取货准备任务 != null) {
              最近取货准备完成时间 = System.currentTimeMillis();
            }
          }
          d.setStatus(当前状态);
          关键信号有改变 = true;
          if (当前状态 != 之前状态) {
            最近状态改变时间 = System.currentTimeMillis();
            lastSentCommandBytes = null;
          }
          
          // A fire-detection instruction that has picked a pallet drops it back at the last pick
          // cell. When that cell is unknown or belongs to a conveyor, it drops at 紧急卸货地址 instead.
          // Once a drop is written, the return skips the remaining items and the key-signal step.
          if (当前状态 == 状态_取货完成
              && !d.isEmpty()) {
            Instruction inst = this.currInst;
            if (!isCanceled(inst) && inst.getType().equals("火情探测")) {
              StockCell addr = this.最近执行任务的取货地址;
              if (addr == null || this.找到对接输送设备(addr) != null) {
                addr = this.紧急卸货地址;
              }
              if (addr != null) {
                this.writeMessageWithOpc(addr, COMMAND_STORE, this.jobNo);
                return;
              }
            }
          }
        }
        else if ("error" == alias) {
          // Raw codes are accepted both as plain numbers and as characters, so raw 5 and raw 53
          // both give errorCode 53.
          if (nwVal >= 48) {
            nwVal -= 48;
          }
          String newErrMsg = getError(ERROR, nwVal);
          d.setErrorMsg(newErrMsg);
          if (newErrMsg != null) { //有报警
            int errorCode = nwVal + 48;
            if (errorCode == 报警_空出){
              Instruction currInst = this.currInst;
              if (!isCanceled(currInst) && currInst.getJobNo() == this.jobNo) {
                //报警信息前加上指令地址
                if (currInst.getFrom() != null) {
                  newErrMsg = currInst.getFrom() + newErrMsg;
                }
                else {
                  newErrMsg = currInst.getTo() + newErrMsg;
                }
              }
              else if (lastErrMsg != null && lastErrMsg.indexOf(newErrMsg) >= 0){
                newErrMsg = lastErrMsg;
                d.setErrorMsg(newErrMsg);
              }
              // Unlike handleMessage, every change of the error item calls the empty-out and
              // full-in handlers, not only a change of text.
              设备上报空出();
            }
            else if (errorCode != 报警_满入 && errorCode != 报警_浅货位有货) {
              // Other alarms carry the column, the layer and both measured positions.
              newErrMsg += " 列 " + d.getColumn() + " 层 " + d.getLayer() + " 水平测距 " + d.getHorizonalPos() + " 垂直测距 " + d.getYPos();
            }
            else {
              Instruction currInst = this.currInst;
              if (!isCanceled(currInst) && currInst.getJobNo() == this.jobNo) {
                StockCell rkkw = d.isEmpty() ? currInst.getFrom() : currInst.getTo();
                newErrMsg = rkkw + newErrMsg;
                d.setErrorMsg(newErrMsg);
              }
              else if (lastErrMsg != null && lastErrMsg.indexOf(newErrMsg) >= 0){
                newErrMsg = lastErrMsg;
                d.setErrorMsg(newErrMsg);
              }
              设备上报满入(errorCode == 报警_满入);
            }

            //报警信息有变化时才上报
            if (dso != null && !newErrMsg.equals(lastErrMsg)) {
              dso.emitError(d.getID(), newErrMsg);
              lastErrMsg = newErrMsg;
            }
          }
          else if (lastErrMsg != null) {
            lastErrMsg = null;
          }
          关键信号有改变 = true;
        }
        else if ("mode" == alias) {
          // A raw mode of 3 becomes 51 (0x33), which means online.
          if (nwVal < 48) {
            nwVal += 48;
          }
          d.setMode((short) ((nwVal << 8) & 0xff00));
          d.setOnline(工作模式_联机 == nwVal);
          关键信号有改变 = true;
          // A mode change drops the pending telegram so the device can become idle again.
          this.lastSentCommandBytes = null;
        }
        else if ("motorStatus" == alias) {
          // Two bits per motor: X uses bits 0-1, Y bits 2-3, Z bits 4-5. For 0x19, X gets 1, Y
          // gets 2 and Z gets 1.
          motorX.setStatusCode(nwVal & 0x3);
          motorY.setStatusCode((nwVal >> 2) & 0x3);
          motorZ.setStatusCode((nwVal >> 4) & 0x3);
        }
      }
    }
    // After all items, a change to a key signal while online, and without a blocking alarm, runs
    // the state machine once. The previous status is the jobType item's old value when one
    // arrived, otherwise the status before this batch.
    if (关键信号有改变 && d.isOnline() && 可忽略的报警(d.getErrorMsg())) { 
      this.无报警下的关键信号处理(lastOnline, 之前状态);
    }
  }

  /**
   * 设备上报新任务号
   * @param newJobNo int
   */
  private void 设备上报新任务号(int newJobNo) {
    if (debug > 1) {
      debug("上报任务号" + newJobNo);
    }
    // Fire-detection instructions finish as soon as their job number is reported. READY or FULL_IN
    // instructions become BUSY, and the management system is told when they carry a footprint.
    Instruction curr = fetchInstruction(newJobNo);
    if (!isCanceled(curr)) {
      if (curr.getType().equals("火情探测")) {
        if (debug > 1) {
          debug("上报新任务号时，自动完成火情探测任务 " + curr);
        }
        instLsnr.finish(curr);
        fetchNext(curr);
        return;
      }
      Object status = curr.getStatus();
      if (Instruction.READY.equals(status) || Instruction.FULL_IN.equals(status)) {
        curr.setStatus(Instruction.BUSY);
        if (debug > 6) {
          debug("上报任务号" + newJobNo + "时，更改当前指令 " + curr + " 的状态");
        }
        if (curr.getFootprint() != null) {
          instLsnr.notifyInstuctionStatus(curr);
        }
      }
      else if (debug > 6) {
        debug("上报任务号" + newJobNo + "时，未修改指令状态。已经是 " + status);
      }
    }
    else if (就快要执行的入库任务.size() > 0 && (curr = 就快要执行的入库任务.get(0)) != null && newJobNo == curr.getJobNo()) {
      // No live instruction owns this number. If the head of 就快要执行的入库任务 has it, that entry is
      // removed.
      if (debug > 6) {
        debug("上报任务号" + newJobNo + "时，剔除即将入库任务" + curr);
      }
      就快要执行的入库任务.remove(0);
    }
    else if (newJobNo > 0 && debug > 4) {
      debug("上报任务号" + newJobNo + "时，" + (curr != null ? "不匹配当前指令 " + curr + " 的任务号" + curr.getJobNo() : "当前无指令"));
    }
  }

	@Override
	public void setLinkedDevices(DeviceFacade[] linkedDevices) {
		super.setLinkedDevices(linkedDevices);

		// A linked device that is not a TransDevice fails the cast; it is logged and skipped.
		库位号设备号映射 = new Hashtable<StockCell, TransDevice>();
		TransDevice sx = null;
		for (DeviceFacade x : linkedDevices) {
			try {
				if (x != null) {
					sx = (TransDevice) x;
					if (sx.preAddr != null) {
						库位号设备号映射.put(sx.preAddr, sx);
					}
					if (sx.preAddr2 != null) {
						库位号设备号映射.put(sx.preAddr2, sx);
					}
				}
			} catch (Exception e) {
				debug(x + ": " + e);
			}
		}
	}

	/**
	 * 处理设备上报的满入或浅货位有货
	 * 
	 * @param 是目标库位满入
	 *            true 为目标库位满入，false 为浅货位有货
	 */
	private void 设备上报满入(boolean 是目标库位满入) {
		Instruction curr = getCurrentInst();
		// Handled only for a current instruction that has the reported job number and is not yet
		// FULL_IN; otherwise the alarm is only reported.
		if (isCanceled(curr) || jobNo != curr.getJobNo() || Instruction.FULL_IN.equals(curr.getStatus())) { // 如果该指令已经是满入状态，后续再有同样情况的报警时，不做处理
			dso.emitError(getID(), (是目标库位满入 ? "满入"
					: "浅库位有货时设备上报的任务号 " + jobNo + (curr != null ? "不同于当前指令 " + curr + " 的任务号" + curr.getJobNo() : "")));
			return;
		}

		if (!是目标库位满入) {
			synchronized (this) {
				// Loaded during a drop with the shallow cell occupied. Two temporary cells are
				// requested with management request 100/29, passing the deep cell, the cells in
				// use and the count 2.
				if (!device.isEmpty()) { // 放货时浅货位有货
					StockCell 要求操作的深库位 = 获取放货地址(curr);
					StockCell 深货位托盘临时转入库位 = null;
					StockCell 浅货位托盘临时转入库位 = null;
					StockCell 浅货位库位 = 获取浅货位地址(要求操作的深库位);
					// 获取浅货位地址 returns the same object when there is no shallow partner, so
					// identity here means the destination is not a deep cell.
					if (浅货位库位 == 要求操作的深库位) {
						debug("上报浅货位有货时，入库库位 " + 要求操作的深库位 + " 不是深库位");
						return;
					}

					ObjectFromServlet ofs = RemoteAccesser.commitRequest(100,
							29, new Object[] { 要求操作的深库位.getKwbh(),
									获取所有的临时入库库位列表(), Integer.valueOf(2) });
					if (ofs.isSuccess()) {
						String[] kwbh = (String[]) ofs.getReturnedValue();
						// 需要两个临时库位
						if (kwbh.length < 2) {
							debug("未找到存放深货位 " + 要求操作的深库位 + " 和浅货位 " + 浅货位库位 + " 上两个托盘的临时存放库位");
						} else {
							深货位托盘临时转入库位 = new StockCell(kwbh[0]);
							浅货位托盘临时转入库位 = new StockCell(kwbh[1]);
						}
					} else {
						dso.emitError(getID(), "获取临时转入浅货位出错：" + ofs.getReturnedValue());
					}

					// Without two temporary cells, the instruction is marked FULL_IN and reported.
					if (深货位托盘临时转入库位 == null) { // 找不到托盘临时存放地址
						curr.setStatus(Instruction.FULL_IN);
						instLsnr.error(curr);
						return;
					}

					dso.emitError(getID(), "执行指令" + curr + "的放货操作时，检测到浅货位 " + 浅货位库位 + " 有货");
					clearWarning();

					Instruction 深库位托盘转回指令 = null;
					Instruction 浅库位托盘临时转走指令 = null;
					Instruction 浅库位托盘转回指令 = null;
					Instruction 浅库位转入深库位指令 = null;

					// Instructions built here have no management number and get -jobNo-30000, so
					// job 57 gives -30057. This first one keeps the current job number because the
					// pallet is already on the fork under it.
					int jobNo = instLsnr.generateNextJobNo();
					Instruction 深货位托盘临时存放指令 = new Instruction(-jobNo - 30000); // 制定的任务没有
																					// no，直接给一个
																					// id
					深货位托盘临时存放指令.setJobNo(curr.getJobNo());
					深货位托盘临时存放指令.setCarrierLoc(curr.getCarrierLoc());
					深货位托盘临时存放指令.setType("转库");
					深货位托盘临时存放指令.setProducer(curr.getProducer());
					深货位托盘临时存放指令.setCarrier(curr.getCarrier());
					深货位托盘临时存放指令.setFrom(最近执行任务的取货地址 != null ? 最近执行任务的取货地址 : 要求操作的深库位);
					深货位托盘临时存放指令.setTo(深货位托盘临时转入库位);
					深货位托盘临时存放指令
							.setRemark("放货时浅库位有货后，本来要入深货位" + curr.getTo() + "的托盘临时放到中转库位" + 深货位托盘临时转入库位);
					深货位托盘临时存放指令.step = curr.step;

					jobNo = instLsnr.generateNextJobNo();
					// The current instruction is reused to bring its pallet from the temporary
					// cell back to the deep cell. It restarts at step 0 with a fresh job number.
					深库位托盘转回指令 = curr;
					深库位托盘转回指令.setStatus(Instruction.READY);
					深库位托盘转回指令.setJobNo(jobNo);
					深库位托盘转回指令.setFrom(深货位托盘临时转入库位);
					深库位托盘转回指令.step = 0;

					if (curr.getFootprint() != null && curr.getTo() == 要求操作的深库位 && "拣选回库".equals(curr.getType())) {
					}

					if (浅库位转入深库位指令 == null) {
						jobNo = instLsnr.generateNextJobNo();
						浅库位托盘临时转走指令 = new Instruction(-jobNo - 30000); // 制定的任务没有
																			// no，直接给一个
																			// id
						浅库位托盘临时转走指令.setJobNo(jobNo);
						浅库位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
						浅库位托盘临时转走指令.setType("转库");
						浅库位托盘临时转走指令.setProducer(curr.getProducer());
						浅库位托盘临时转走指令.setFrom(浅货位库位);
						浅库位托盘临时转走指令.setTo(浅货位托盘临时转入库位);
						浅库位托盘临时转走指令
								.setRemark(curr.getTo() + "放货时浅库位" + 浅货位库位 + "有货后，浅货位上托盘临时放到中转库位" + 浅货位托盘临时转入库位);

						jobNo = instLsnr.generateNextJobNo();
						浅库位托盘转回指令 = new Instruction(-jobNo - 30000); // 制定的任务没有
																			// no，直接给一个
																			// id
						浅库位托盘转回指令.setJobNo(jobNo);
						浅库位托盘转回指令.setCarrierLoc(curr.getCarrierLoc());
						浅库位托盘转回指令.setType("转库");
						浅库位托盘转回指令.setProducer(curr.getProducer());
						浅库位托盘转回指令.setFrom(浅货位托盘临时转入库位);
						浅库位托盘转回指令.setTo(浅货位库位);
						浅库位托盘转回指令
								.setRemark(curr.getTo() + "放货时浅库位 " + 浅货位库位 + " 上托盘从中转库位" + 浅货位托盘临时转入库位 + "转回");
					}

					// Each insertBeforeFirst goes ahead of the previous one, so the queue head
					// becomes: shallow pallet out (-4), own pallet back (-3), shallow pallet back
					// (-2). The temporary store (-5) becomes current at once.
					synchronized (this) {

						if (浅库位转入深库位指令 == null) {
							浅库位托盘转回指令.priority = -2;
							instQueue.insertBeforeFirst(浅库位托盘转回指令);
							analyzer.getInstsContainer(浅库位托盘转回指令.getProducer()).add(浅库位托盘转回指令);
						}

						深库位托盘转回指令.priority = -3;
						instQueue.insertBeforeFirst(深库位托盘转回指令);

						if (浅库位转入深库位指令 == null) {
							浅库位托盘临时转走指令.priority = -4;
							instQueue.insertBeforeFirst(浅库位托盘临时转走指令);
							analyzer.getInstsContainer(浅库位托盘临时转走指令.getProducer()).add(浅库位托盘临时转走指令);
						} else {
							浅库位转入深库位指令.priority = -4;
							instQueue.insertBeforeFirst(浅库位转入深库位指令);
							analyzer.getInstsContainer(浅库位转入深库位指令.getProducer()).add(浅库位转入深库位指令);
						}

						深货位托盘临时存放指令.priority = -5;
						currInst = 深货位托盘临时存放指令;
						analyzer.getInstsContainer(深货位托盘临时存放指令.getProducer()).add(深货位托盘临时存放指令);
					}

					return;
				} else { // 取货时浅货位有货
					StockCell 要求操作的深库位 = 获取取货地址(curr);
					StockCell 浅货位库位 = 获取浅货位地址(要求操作的深库位);

					// A pick blocked by a shallow pallet. The shallow cell is first recorded as
					// occupied through a dummy inbound update. An instruction with positive
					// priority is put back with priority raised by one when another executable
					// instruction exists; otherwise the shallow pallet is moved away.
					Instruction x = new Instruction(0);
					x.setType("入库");
					x.setTo(浅货位库位);
					instLsnr.updateCellData(x);

					if (curr.priority > 0) {
						synchronized (this) {
							Instruction 下一个可执行的任务 = instQueue.size() > 0 ? 从任务队列中取一条可执行的指令(true) : null;
							if (下一个可执行的任务 != null) {
								currInst = 下一个可执行的任务;
								instQueue.put(curr);
								if (curr.priority < Integer.MAX_VALUE) {
									curr.priority++;
								}
								clearWarning();
								return;
							}
						}
					}

					dso.emitError(getID(), "执行指令" + curr + "的取货操作时，检测到浅货位 " + 浅货位库位 + " 有货");
					if (尝试临时转走浅货位上托盘(curr, 要求操作的深库位, 浅货位库位, "取") != null) {
						clearWarning();
					}

					return;
				}
			}
		} else {
			// Destination full: occupancy is recorded except for outbound work, then the
			// instruction is marked FULL_IN and reported.
			if (!analyzer.isOutward(curr)) {
				instLsnr.updateCellData(curr);
			}

			curr.setStatus(Instruction.FULL_IN);
			instLsnr.error(curr);

			if (反馈放货完成状态) {
				// With a source cell, the feedback is a separate inbound result that carries only
				// the destination and FULL_IN, so the source is not reported.
				Instruction x;
				if (curr.getFrom() != null) {
					// 如果当前指令有源库位
					x = new Instruction(curr.getNo());
					x.setType("入库");
					x.setTo(curr.getTo());
					x.setStatus(Instruction.FULL_IN);
				} else {
					x = curr;
				}
				反馈作业指令放货动作完成(x, false);
			}

			// A transfer that is still loaded and whose source is a plain cell is redirected back
			// into that source through changeDestination.
			if (analyzer.isTransfer(curr) && !isEmpty() && 找到对接输送设备(curr.getFrom()) == null) {
				if (debug > 0) {
					debug("执行 " + curr + " 时上报满入，自动将托盘转回到出库库位");
				}

				StockCell 修改前库位号 = curr.getTo();
				curr.setTo(curr.getFrom());

				changeDestination(curr, 修改前库位号);
			}
		}
	}

	/**
	 * 按库位号查找对接的输送设备
	 */
	TransDevice 找到对接输送设备(StockCell 目标库位) {
		// Null when the map is not built yet, when the cell is null, or when no conveyor is linked
		// at that cell.
		if (库位号设备号映射 != null && 目标库位 != null) {
			if (库位号设备号映射.get(目标库位) != null) {
				return 库位号设备号映射.get(目标库位);
			}
		}

		return null;
	}

	/**
	 * Asks request 100/29 for one temporary cell. For a drop on this stacker, or a pick whose
	 * outbound conveyor can take the pallet, it makes shallow-out current (-4), queues the
	 * original (-1 for a transfer, else -3) ahead of shallow-back (-2), and returns the temporary
	 * cell; otherwise it returns null.
	 */
	private StockCell 尝试临时转走浅货位上托盘(Instruction curr, StockCell 要求操作的深库位, StockCell 浅货位库位,
			String 操作原因) {
		StockCell 浅货位托盘临时转入库位 = null;
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100,
				29, new Object[] { 要求操作的深库位.getKwbh(), 获取所有的临时入库库位列表() });
		if (ofs.isSuccess()) {
			String[] kwbh = (String[]) ofs.getReturnedValue();
			// 检查是否有自己可以用的临时库位
			if (kwbh.length < 1) {
				debug("未找到存放浅货位 " + 浅货位库位 + " 上托盘的临时存放库位");
			} else {
				浅货位托盘临时转入库位 = new StockCell(kwbh[0]);
			}
		} else {
			dso.emitError(getID(), "获取临时转入浅货位出错：" + ofs.getReturnedValue());
		}
		if (浅货位托盘临时转入库位 == null) { // 找不到托盘临时存放地址
			device.setWarningMsg("找不到浅货位上托盘临时存放地址");
			if (debug > 0) {
				debug("尝试执行指令 " + curr + " 前，检测到目标库位的浅货位上有货，尝试转走浅货位 " + 浅货位库位 + " 上托盘前，未找到临时中转库位");
			}

			return null;
		}
		clearWarning();

		Instruction 浅货位托盘临时转走指令 = null;
		Instruction 浅库位托盘转回指令 = null;
		if (curr.getTo() != null && analyzer.getDdjTo(curr) == this // 放货
				|| analyzer.getSsjFrom(curr).检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), curr)) { // 取货

			if (浅货位托盘临时转走指令 == null) {
				int jobNo = instLsnr.generateNextJobNo();
				// These instructions have no management number and get -jobNo-10000, so job 57
				// gives -10057.
				浅货位托盘临时转走指令 = new Instruction(-jobNo - 10000); // 制定的任务没有
																		// no，直接给一个
																		// id
				浅货位托盘临时转走指令.setJobNo(jobNo);
				浅货位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
				浅货位托盘临时转走指令.setType("转库");
				浅货位托盘临时转走指令.setProducer(curr.getProducer());
				浅货位托盘临时转走指令.setFrom(浅货位库位);
				浅货位托盘临时转走指令.setTo(浅货位托盘临时转入库位);
				浅货位托盘临时转走指令.setRemark(操作原因 + "深货位 " + 要求操作的深库位 + " 上托盘时，浅货位 " + 浅货位库位
						+ " 上托盘临时放入中转库位 " + 浅货位托盘临时转入库位);

				jobNo = instLsnr.generateNextJobNo();
				浅库位托盘转回指令 = new Instruction(-jobNo - 10000); // 制定的任务没有
																	// no，直接给一个
																	// id
				浅库位托盘转回指令.setJobNo(jobNo);
				浅库位托盘转回指令.setCarrierLoc(curr.getCarrierLoc());
				浅库位托盘转回指令.setType("转库");
				浅库位托盘转回指令.setProducer(curr.getProducer());
				浅库位托盘转回指令.setFrom(浅货位托盘临时转入库位);
				浅库位托盘转回指令.setTo(浅货位库位);
				浅库位托盘转回指令.setRemark(
						操作原因 + "深货位 " + 要求操作的深库位 + " 上托盘时，浅货位 " + 浅货位库位 + " 上托盘从中转库位 " + 浅货位托盘临时转入库位 + " 转回");
			}

			synchronized (this) {
				if (浅库位托盘转回指令 != null) {
					浅库位托盘转回指令.priority = -2;
					instQueue.insertBeforeFirst(浅库位托盘转回指令);
					analyzer.getInstsContainer(浅库位托盘转回指令.getProducer()).add(浅库位托盘转回指令);
				}

				curr.setStatus(Instruction.READY);
				curr.priority = analyzer.isTransfer(curr) ? -1 : -3;
				instQueue.insertBeforeFirst(curr);

				if (浅货位托盘临时转走指令 != null) {
					浅货位托盘临时转走指令.priority = -4;
					currInst = 浅货位托盘临时转走指令;

					analyzer.getInstsContainer(浅货位托盘临时转走指令.getProducer()).add(浅货位托盘临时转走指令);
				}
			}

			return 浅货位托盘临时转入库位;
		}

		return null;
	}

	/**
	 * 设备上报空出：将当前指令置为空出状态，并取下一条指令
	 */
	private synchronized void 设备上报空出() {
		Instruction curr = currInst;
		if (isCanceled(curr) || jobNo != curr.getJobNo()) {
			return;
		}

		if (analyzer.isInward(curr)) { // 这种情况不应该出现，但如果出现了就不搭理这个不该出现的“空出”
			debug(
					"出现错误：执行入库作业指令 " + curr + " 时，出现空出。此时列层值为 " + device.getColumn() + "," + device.getLayer());

			return;
		}

		// Mark EMPTY_OUT, report it, and record the cell as empty.
		curr.setStatus(Instruction.EMPTY_OUT);
		instLsnr.error(curr);

		instLsnr.updateCellData(curr);

		// With a dual-depth fork, the first queued transfer that starts at this transfer's
		// destination is voided (status null) and reported.
		if (双伸货叉 && "转库".equals(curr.getType())) {
			Enumeration<Instruction> all = instQueue.elements();
			StockCell to = curr.getTo();
			while (all.hasMoreElements()) {
				Instruction x = all.nextElement();
				if ("转库".equals(x.getType()) && to.equals(x.getFrom())) {
					x.setStatus(null);
					instLsnr.error(x);
					clearWarning();
					break;
				}
			}
		}

		removeReadyToExecuteStoreJob(curr);

		fetchNext(curr);

		// For an instruction with a destination, the feedback is an outbound result carrying only
		// source, carrier, producer and empty-pallet count.
		if (反馈放货完成状态) {
			Instruction x;
			if (curr.getTo() != null) {
				// 如果当前指令有目标参数
				x = new Instruction(curr.getNo());
				x.emptySalvers = curr.emptySalvers;
				x.setType("整盘出库");
				x.setFrom(curr.getFrom());
				x.setCarrier(curr.getCarrier());
				x.setProducer(curr.getProducer());
			} else {
				x = curr;
			}
			反馈作业指令放货动作完成(x, false);
		}
	}

	private void 设备上报开始执行任务(int jobType) {
		if (debug > 7) {
			debug("从待机转入运行 " + Integer.toHexString(jobType) + ", 此时上报任务号 " + jobNo);
		}

		// Only recall and emergency stop produce screen messages.
		switch (jobType) {
		case 状态_召回:
			if (screenID != null) { // 有些设备没有屏
				Screen.writeMessage(screenID, "召回,起始列 " + device.getColumn() + ",起始层 " + device.getLayer());
			}
			break;
		case 状态_急停:
			if (screenID != null) { // 有些设备没有屏
				Screen.writeMessage(screenID, "急停,列层 " + device.getColumn() + "，" + device.getLayer() + "叉"
						+ (device.getForkPos() == 0x84 ? "在" : "不在") + "原位");
			}
			break;
		default:
			break;
		}
	}
	
	private synchronized void 设备上报取货任务完成() {
		Stacker d = device;
		int 本堆垛机当前任务号 = jobNo;
		if (!d.isEmpty()) {
			// Job number 0 is a pick without an instruction; only the pick conveyor is released.
			if (本堆垛机当前任务号 == 0) {
				TransDevice x = 当前取货任务的取货设备;
				if (x != null) {
					x.堆垛机从本设备取货(this, false);
				}
				return;
			}
			Instruction curr = currInst;
			if (isCanceled(curr)) {
				d.setWarningMsg("指令丢失");
				dso.emitError(d.getID(), "取货完成后，当前指令丢失。设备上报的任务号 " + 本堆垛机当前任务号);
				return;
			}
			if (curr.getJobNo() == 本堆垛机当前任务号) {
				if (d.getErrorMsg() == null) {
					尝试放货(curr);
				}
			} else {
				Instruction inst = fetchInstruction(本堆垛机当前任务号);
				if (inst != null) {
					StockCell addr;
					TransDevice x;
					// Another instruction owns the reported number. If the current one is a
					// relocation (priority below -1), the other is normal, and it was picked from
					// a plain cell, its pallet goes back into that cell under its own number
					// through OPC writes. Otherwise its drop is sent, except for fire detection.
					if ((curr.priority < -1 && inst.priority >= -1) && ((x = 找到对接输送设备(addr = 获取取货地址(inst))) == null)) {
						最近执行任务的放货地址 = addr;
						当前放货任务的卸货设备 = x;
						int jobNo = inst.getJobNo();
						autoBackRetrievalInstruction = inst;
						writeMessageWithOpc(addr, COMMAND_STORE, jobNo);
						inst.step = 3;
						if (debug > 0) {
							debug("取货完成时，因为有火情探测任务 " + curr + "，将正常指令 " + inst + " 托盘放回取出库位 ");
						}
					} else if (d.getErrorMsg() == null && !"火情探测".equals(inst.getType())) {
						尝试放货(inst);
					}
				} else {
					d.setWarningMsg("任务号不匹配");
					dso.emitError(d.getID(), "取货完成后，当前作业指令 " + curr + " 的任务号 " + curr.getJobNo() + " 不同于设备上报的任务号 " + 本堆垛机当前任务号);
				}
			}
		} else {
			d.setWarningMsg("取货完成后上面无货");
			dso.emitError(d.getID(), "上报取货完成信号后，载货台上无托盘！当前指令为 " + currInst);
		}
	}
	
	/**
	 * Sends the drop right after pick-complete unless the destination conveyor is busy.
	 * Inbound-to-outbound cells are converted first, and the pick conveyor is released before the
	 * telegram.
	 */
	private void 尝试放货(Instruction inst) {
		if (debug > 2) {
			debug("收到取货完成电报后，立即发送指令 " + inst + " 的放货电报");
		}
		TransDevice x = 找到对接输送设备(获取放货地址(inst));
		if (x != null && !x.检测是否闲置(inst)) {
			未自动执行原因 = x + "不处于闲置状态";
			return;
		}
		if (入库转出库的库位 != null && analyzer.isInward(inst)) {
			放货前指令转换(inst, 入库转出库的库位);
		}
		x = 当前取货任务的取货设备;
		if ((x != null && x.堆垛机从本设备取货(this, false))) {
			当前取货任务的取货设备 = null;
		}
		sendSimpleCommand(COMMAND_STORE, inst);
		inst.step = 3;
	}

	private void 放货前指令转换(Instruction curr, Map<String, String> 入库转出库的库位) {
		synchronized (curr) {
			StockCell to = curr.getTo();
			if (to != null) {
				String kwbh = to.getKwbh();
				Iterator<Map.Entry<String, String>> iterator = 入库转出库的库位.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> one = iterator.next();
					// On a matching prefix the instruction becomes a whole-pallet outbound from
					// the destination cell to the mapped exit. The footprint is cleared unless
					// this stacker is the instruction's drop stacker.
					if (kwbh.startsWith(one.getKey())) {
						String 出库口 = one.getValue();
						if (analyzer.getDdjTo(curr) != this) {
							curr.setFootprint(null);
						}
						curr.setType("整盘出库");
						curr.setFrom(to);
						curr.setTo(null);
						analyzer.changeEntrance(curr, 出库口);
						break;
					}
				}
			}
		}
	}
	
	private synchronized void 设备上报放货完成() {
		int 本堆垛机当前任务号 = jobNo;
		if (device.isEmpty()) {
			Instruction curr = currInst;
			// After an early hand-over, the drop end is acknowledged with the receiver's
			// instruction when it has this job number, and with no instruction otherwise.
			if (提前传递到输送设备的任务号 == 本堆垛机当前任务号) {
				DeviceFacade x = 承接出库托盘设备;
				Instruction inst = x != null ? x.getCurrentInst() : null;
				sendSimpleCommand(COMMAND_DROP_END, (inst != null && inst.getJobNo() == 本堆垛机当前任务号) ? inst : null);
			} else if (isCanceled(curr)) {
				device.setWarningMsg("指令丢失");
				dso.emitError(device.getID(), "放货完成后，当前指令丢失。设备上报的任务号 " + 本堆垛机当前任务号);
			} else if (curr.getJobNo() == 本堆垛机当前任务号) {
				// Step 6 marks the drop as acknowledged.
				sendSimpleCommand(COMMAND_DROP_END, curr);
				curr.step = 6;
			} else {
				Instruction inst = fetchInstruction(本堆垛机当前任务号);
				if (inst != null) {
					sendSimpleCommand(COMMAND_DROP_END, inst);
					inst.step = 6;
				} else {
					device.setWarningMsg("任务号不匹配");
					dso.emitError(device.getID(), "放货完成后，当前作业指令 " + curr + " 的任务号 " + curr.getJobNo() + " 不同于设备上报的任务号 " + 本堆垛机当前任务号);
				}
			}
		} else {
			device.setWarningMsg("放货完成后上面有货");
			dso.emitError(device.getID(), "上报放货完成信号后，载货台上有托盘！当前指令为 " + currInst);
		}
	}

	@Override
	public boolean isOnline() {
		return device.isOnline();
	}

	/**
	 * Checks everything that must hold before curr is sent, then sends it through 确定执行任务 and
	 * returns true. On false, 未自动执行原因 says why. When 自动调用 is set and the platform is empty, it may
	 * swap in another executable queued instruction or send a move-prep instead.
	 */
	private synchronized boolean 尝试执行任务(Instruction curr, boolean 自动调用) {
		if (curr != currInst) {
			未自动执行原因 = "出现严重错误：尝试执行的任务" + curr + "不是当前任务" + currInst;
			return false;
		}
		// A FULL_IN instruction goes through changeDestination instead, and counts as done.
		if (Instruction.FULL_IN.equals(curr.getStatus())) {
			changeDestination(curr, null);
			return true;
		}
		boolean outward = analyzer.isOutward(curr);
		boolean transfer = !outward && analyzer.isTransfer(curr);
		// A transfer that another stacker drops is handled as outbound here.
		if (transfer && analyzer.getDdjTo(curr) != this) {
			outward = true;
			transfer = false;
		}
		boolean 取货任务 = device.isEmpty();
		boolean 当前指令可执行 = true;
		TransDevice 承接出库托盘的设备 = null;
		if (outward) {
			if ((pause & 2) != 0) {
				未自动执行原因 = "出库作业被暂停，出库指令执行请求被挂起";
				当前指令可执行 = false;
			}
			if (当前指令可执行) {
				承接出库托盘的设备 = analyzer.getSsjFrom(curr);
				// The receiving conveyor must accept the pallet, and for a pick the pick conveyor
				// must release it.
				if (!承接出库托盘的设备.检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), curr)) {
					未自动执行原因 = 承接出库托盘的设备 + "不允许接收出库托盘";
					if (debug > 4) {
						debug("准备执行出库指令 " + curr + " 时，承接托盘的" + 承接出库托盘的设备 + "不允许接收出库托盘，执行请求被挂起");
					}
					当前指令可执行 = false;
				} else if (取货任务) {
					TransDevice 取货点设备 = 找到对接输送设备(获取取货地址(curr));
					if (取货点设备 != null && !取货点设备.检测是否允许取走托盘(curr)) {
						未自动执行原因 = 取货点设备 + " 未上报托盘可被叉取";
						当前指令可执行 = false;
					}
				}
			}
			if (当前指令可执行) {
				// An SsXt picks a concrete receiver, which becomes the instruction's entrance.
				if (承接出库托盘的设备 instanceof SsXt) {
					TransDevice 具体的承接出库托盘的设备 = 
							((SsXt) 承接出库托盘的设备).获取任意一台可承接出库托盘的设备(this, curr);
					if (具体的承接出库托盘的设备 == null) {
						未自动执行原因 = "未找到承接出库托盘设备";
						当前指令可执行 = false;
					} else {
						承接出库托盘的设备 = 具体的承接出库托盘的设备;
						analyzer.changeEntrance(curr, 承接出库托盘的设备.getID());
					}
				}
				if (当前指令可执行 && 取货任务) {
					// For 5 seconds after a move-prep for a different instruction that is no
					// longer queued, picks wait for that pallet to arrive.
					Instruction 最近执行的取货准备任务 = this.最近执行的取货准备任务;
					if (!isCanceled(最近执行的取货准备任务) && curr != 最近执行的取货准备任务 && !instQueue.exists(最近执行的取货准备任务) && 
							System.currentTimeMillis() - 最近取货准备完成时间 < 5000) {
						未自动执行原因 = "等待入库托盘到位";
						return false;
					}
				}
				if (当前指令可执行) {
					synchronized (承接出库托盘的设备) {
						if (debug > 6) {
							debug("下发指令执行电报时，限定 " + 承接出库托盘的设备 + " 上同时出入库的作业指令 " + curr);
						}
						// The receiver is bound to curr under the receiver's own lock.
						承接出库托盘的设备.boundFor = 承接出库托盘的设备.堆垛机绑定出库口任务 = curr;
						this.承接出库托盘设备 = 承接出库托盘的设备;
						入库托盘来自设备 = null;
					}
					autoBackRetrievalInstruction = null;
				}
			}
		} else if (!"火情探测".equals(curr.getType())) {
			// do-while(false) is a block that break can leave, used for the chain of pick checks.
			do {
				// Bit 0 of pause (value 1) holds back only priority >= -1 work. Bit 1 (value 2),
				// checked above, holds back all outward work.
				if ((pause & 1) != 0 && curr.priority >= -1) {
					未自动执行原因 = "入库作业被暂停，非出库指令执行请求被挂起";
					当前指令可执行 = false;
					break;
				}
				if (取货任务) {
					TransDevice 取货点设备 = 找到对接输送设备(获取取货地址(curr));
					if (取货点设备 != null) {
						if (!取货点设备.检测是否允许取走托盘(curr)) {
							未自动执行原因 = 取货点设备 + " 未上报托盘可被叉取";
							当前指令可执行 = false;
						} else if (自动调用 && !取货点设备.is入库口设备() && 取货点设备.jobNo > 0 && 取货点设备.jobNo != curr.getJobNo() &&
								(!analyzer.isTransfer(curr) || analyzer.getDdjTo(curr) == this && analyzer.getDdjFrom(curr) != this)) {
							// Automatic runs refuse a pick when the pick conveyor, not an entry
							// device, holds another job number, unless curr is a transfer that
							// does not come in from another stacker.
							未自动执行原因 = 取货点设备 + "任务号和待执行指令任务号不同";
							if (debug > 0) {
								debug(取货点设备 + " 上托盘对应任务号 " + 取货点设备.jobNo + " 不同于本机当前指令 " + curr + " 的任务号 " + curr.getJobNo() + "，等待人工再次执行");
							}
							当前指令可执行 = false;
						} else if (取货点设备.安装有托盘扫码器) {
							// With a scanner, the conveyor's pallet number must match curr's
							// carrier. An unscanned pallet blocks only when curr names a carrier.
							if (取货点设备.palletNo == null) {
								if (curr.getCarrier() != null) {
									未自动执行原因 = 取货点设备 + " 未扫描到托盘号";
									当前指令可执行 = false;
								}
							} else if (!取货点设备.palletNo.equals(curr.getCarrier())) {
								未自动执行原因 = 取货点设备 + "托盘号和指令记录的托盘号不同";
								当前指令可执行 = false;
							}
						}
					}
					// An inbound job bound for an inbound-to-outbound cell is checked against the
					// exit conveyor as if it were already converted.
					if (当前指令可执行 && 入库转出库的库位 != null && analyzer.isInward(curr)) {
						StockCell to = curr.getTo();
						String kwbh = to.getKwbh();
						Iterator<Map.Entry<String, String>> iterator = 入库转出库的库位.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, String> one = iterator.next();
							if (kwbh.startsWith(one.getKey())) {
								String 出库口 = one.getValue();
								Instruction x = (Instruction) curr.clone();
								x.setProducer(出库口);
								x.setType("整盘出库");
								x.setFrom(to);
								x.setTo(null);
								承接出库托盘的设备 = analyzer.getSsjFrom(x);
								if (!承接出库托盘的设备.检测是否可以承接出库托盘(false, x)){
									未自动执行原因 = 承接出库托盘的设备 + "不允许接收入库托盘";
									当前指令可执行 = false;
								}
								break;
							}
						}
					}
				}
			} while (false);
			if (当前指令可执行) {
				if (!取货任务 && 入库转出库的库位 != null && analyzer.isInward(curr)) {
					放货前指令转换(curr, 入库转出库的库位);
				}
				// The drop conveyor must accept the pallet. It becomes 承接出库托盘设备 even when it
				// refuses.
				TransDevice 卸货点设备 = 找到对接输送设备(获取放货地址(curr));
				if (卸货点设备 != null) {
					if (!卸货点设备.检测是否可以承接出库托盘(false, curr)) {
						未自动执行原因 = 卸货点设备 + " 不允许承接入库托盘";
						当前指令可执行 = false;
					}
					this.承接出库托盘设备 = 卸货点设备;
				} else {
					this.承接出库托盘设备 = null;
				}
			}
			if (当前指令可执行) {
				Instruction 最近执行的取货准备任务 = this.最近执行的取货准备任务;
				if (!isCanceled(最近执行的取货准备任务) && curr != 最近执行的取货准备任务 && !instQueue.exists(最近执行的取货准备任务) && 
						System.currentTimeMillis() - 最近取货准备完成时间 < 5000) {
					未自动执行原因 = "等待入库托盘到位";
					return false;
				}
				// For inbound work the pallet source is the arrival conveyor; for a transfer it is
				// the conveyor at the pick address.
				入库托盘来自设备 = (!transfer) ? analyzer.getSsjTo(curr) : 找到对接输送设备(获取取货地址(curr));
				if (承接出库托盘的设备 != null) {
					if (debug > 2) {
						debug("下发指令执行电报时，限定 " + 承接出库托盘的设备 + " 上同时出入库的作业指令 " + curr);
					}
					承接出库托盘的设备.boundFor = 承接出库托盘的设备.堆垛机绑定出库口任务 = curr;
				}
			}
		}
		if (当前指令可执行) {
			// Dual-depth picks with normal priority first clear a blocking shallow pallet. A
			// non-null result ends the attempt with that result.
			if (取货任务 && 双伸货叉 && curr.priority >= -1 ) {
				Boolean 进行了预处理 = 执行深货位取货任务前预处理(curr, outward, transfer);
				if (debug > 4) {
					debug("进行了预处理:" + 进行了预处理);
				}
				if (进行了预处理 != null) {
					return 进行了预处理; 
				}
			}
			确定执行任务(curr, 取货任务);
			return true;
		}
		if (!自动调用) {
			return false;
		}
		if (!取货任务) {
			return false;
		}
		// When curr cannot run, another executable queued instruction replaces it, and curr goes
		// back to the queue head.
		int sizeBefore = instQueue.size();
		if (sizeBefore > 0) {
			Instruction prefer = 从任务队列中取一条可执行的指令(false);
			if (prefer != null) {
				instQueue.insertBeforeFirst(curr);
				currInst = prefer;
				return 尝试执行任务(prefer, true);
			}
			
			if (debug > 5) {
				debug("尝试执行指令 " + curr + " 不能自动执行时，从队列中也未找到能执行的其他指令");
			}
		}
		// Still at step 0 and away from the source column and layer: send a move-prep and set step
		// 1. This is skipped when the receiver last handled a picking job and no inbound job is
		// waiting.
		if (curr.step == 0) {
			if (承接出库托盘的设备 != null && !hasReadyToExecuteStoreJob() && !(承接出库托盘的设备 instanceof SsXt)) {
				Instruction latest = 承接出库托盘的设备.lastPassedInstruction;
				if (!isCanceled(latest) && ("拣选回库".equals(latest.getType()) || "拣选出库".equals(latest.getType()))) {
					return false;
				}
			}
			StockCell from = curr.getFrom();
			if (from != null) {
				Stacker d = device;
				if (d.getColumn() != 转换后的列(from) || d.getLayer() != Integer.parseInt(from.getLayer())) {
					sendSimpleCommand(COMMAND_MOVE, curr);
					if (debug > 1) {
						debug("为指令 " + curr.getNo() + " 下发了取货准备请求");
					}
					this.最近执行的取货准备任务 = null;
					if (curr.step == 0) {
						curr.step = 1;
					}
					return true;
				}
			}
		}
		return false;
	}

    /**
     * 执行涉及深货位的指令前，处理挡在其浅货位上的托盘。
     * 返回 null 表示无需预处理，否则返回预处理后指令的执行结果。
     */
    private Boolean 执行深货位取货任务前预处理(Instruction curr, boolean outward, boolean transfer) {
        // For inward work the target is the drop cell, otherwise the pick cell.
        String 操作原因 = !outward && !transfer ? "入" : "取";
        StockCell 目标库位 = !outward && !transfer ? 获取放货地址(curr) : 获取取货地址(curr);
        StockCell 目标库位的浅货位库位 = 获取浅货位地址(目标库位);
        if (transfer) {
            StockCell 转出库位 = 目标库位;
            StockCell 转出库位的浅货位 = 目标库位的浅货位库位;
            StockCell 转入库位 = curr.getTo();
            // Three transfer cases follow. A shallow pallet going into its own occupied deep cell,
            // or a deep pallet going into its own occupied shallow cell, is split into four
            // transfers through two temporary cells. Otherwise only the destination's shallow cell
            // is checked, by the general rule at the end.
            StockCell 转入库位的浅货位 = 获取浅货位地址(转入库位);
            // 浅货位上托盘转入其对应的深货位
            if (转出库位的浅货位 == 转出库位 && 转入库位的浅货位.equals(转出库位)) {
                if (转入库位 == 转入库位的浅货位) {
                    return null;
                }
                if (!库位状态检测接口.检测是否空库位(转入库位)) {
                    StockCell 深货位托盘临时转入库位 = null;
                    StockCell 浅货位托盘临时转入库位 = null;
                    // Request 100/29 (0x64/0x1D) with the occupied cell, the cells in use and the
                    // count 2.
                    ObjectFromServlet ofs = RemoteAccesser.commitRequest(0x0064, 0x001D, new Object[]{转入库位.getKwbh(), 获取所有的临时入库库位列表(), 2});
                    if (ofs.isSuccess()) {
                        String[] kwbh = (String[]) ofs.getReturnedValue();
                        if (kwbh.length < 2) {
                            debug("未找到存放深货位 " + 转入库位 + " 和浅货位 " + 转出库位 + " 上两个托盘的临时存放库位");
                        } else {
                            深货位托盘临时转入库位 = new StockCell(kwbh[0]);
                            浅货位托盘临时转入库位 = new StockCell(kwbh[1]);
                        }
                    } else {
                        dso.emitError(getID(), "获取临时转入浅货位出错：" + ofs.getReturnedValue());
                    }
                    // 深货位托盘临时转入库位 is null both when the request fails and when fewer than two
                    // cells come back. Either way nothing is queued.
                    if (深货位托盘临时转入库位 == null) {
                        return false;
                    }
                    // 借两个中转库位，拆成四条转库指令依次执行
                    int jobNo = instLsnr.generateNextJobNo();
                    // 浅货位上托盘转走指令
                    Instruction 浅库位托盘临时转走指令 = new Instruction(-jobNo - 20000);
                    浅库位托盘临时转走指令.setJobNo(jobNo);
                    浅库位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
                    浅库位托盘临时转走指令.setType("转库");
                    浅库位托盘临时转走指令.setProducer(curr.getProducer());
                    浅库位托盘临时转走指令.setFrom(转出库位);
                    浅库位托盘临时转走指令.setTo(浅货位托盘临时转入库位);
                    浅库位托盘临时转走指令.setRemark("浅货位上托盘放深货位前，浅货位上托盘临时放到中转库位" + 浅货位托盘临时转入库位);
                    浅库位托盘临时转走指令.setCarrier(curr.getCarrier());
                    // 深货位上托盘转走指令
                    jobNo = instLsnr.generateNextJobNo();
                    Instruction 深货位托盘临时转走指令 = new Instruction(-jobNo - 20000);
                    深货位托盘临时转走指令.setJobNo(jobNo);
                    深货位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
                    深货位托盘临时转走指令.setType("转库");
                    深货位托盘临时转走指令.setProducer(curr.getProducer());
                    深货位托盘临时转走指令.setFrom(转入库位);
                    深货位托盘临时转走指令.setTo(深货位托盘临时转入库位);
                    深货位托盘临时转走指令.setRemark("浅货位上托盘放深货位前，深货位托盘临时转存到中转库位" + 深货位托盘临时转入库位);
                    // 浅货位上托盘转深
                    Instruction 浅库位托盘转深货位指令 = curr;
                    浅库位托盘转深货位指令.setFrom(浅货位托盘临时转入库位);
                    浅库位托盘转深货位指令.setTo(转入库位);
                    浅库位托盘转深货位指令.setRemark("浅货位上托盘放深货位时，浅货位 " + 转出库位 + " 上托盘从中转库位" + 浅货位托盘临时转入库位 + "转存到深货位");
                    // 深货位托盘转浅
                    jobNo = instLsnr.generateNextJobNo();
                    Instruction 深库位托盘转浅货位指令;
                    // A three-part footprint supplies the new instruction's number from its third
                    // part and keeps the first two parts as its footprint.
                    String[] footprint = curr.getFootprint() instanceof String[] ? (String[]) curr.getFootprint() : null;
                    if (footprint != null && footprint.length == 3) {
                        深库位托盘转浅货位指令 = new Instruction(Integer.parseInt(footprint[2]));
                        深库位托盘转浅货位指令.setFootprint(new String[]{footprint[0], footprint[1]});
                    } else {
                        深库位托盘转浅货位指令 = new Instruction(-jobNo - 20000);
                    }
                    深库位托盘转浅货位指令.setJobNo(jobNo);
                    深库位托盘转浅货位指令.setCarrierLoc(curr.getCarrierLoc());
                    深库位托盘转浅货位指令.setType("转库");
                    深库位托盘转浅货位指令.setProducer(curr.getProducer());
                    深库位托盘转浅货位指令.setFrom(深货位托盘临时转入库位);
                    深库位托盘转浅货位指令.setTo(转出库位);
                    深库位托盘转浅货位指令.setRemark("浅货位上托盘放深货位时，深货位 " + 转入库位 + " 托盘从中转库位 " + 深货位托盘临时转入库位 + " 转存到浅货位");

                    浅库位托盘临时转走指令.priority = -5;
                    深货位托盘临时转走指令.priority = -4;
                    浅库位托盘转深货位指令.priority = -3;
                    深库位托盘转浅货位指令.priority = -2;

                    // Queue insertion, currInst and the first telegram happen under one lock.
                    // insertBeforeFirst runs in reverse, so the queue ends up holding deep-out,
                    // shallow-in, deep-in ahead of older work, while shallow-out is sent at once.
                    // Net effect: the two pallets swap cells via the two temporary cells.
                    synchronized (this) {
                        instQueue.insertBeforeFirst(深库位托盘转浅货位指令);
                        instQueue.insertBeforeFirst(浅库位托盘转深货位指令);
                        instQueue.insertBeforeFirst(深货位托盘临时转走指令);
                        currInst = 浅库位托盘临时转走指令;
                        List<Instruction> 指令容器 = analyzer.getInstsContainer(curr.getProducer());
                        指令容器.add(浅库位托盘临时转走指令);
                        指令容器.add(深库位托盘转浅货位指令);
                        指令容器.add(深货位托盘临时转走指令);
                        确定执行任务(浅库位托盘临时转走指令, true);
                    }
                    return true;
                }
            } else if (转出库位的浅货位 == 转出库位) {
                // 目的是检测入库库位的浅货位
                目标库位 = 转入库位;
                目标库位的浅货位库位 = 转入库位的浅货位;
                操作原因 = "入";
            } else {
                // 目的是检测入库库位的浅货位
                if (库位状态检测接口.检测是否空库位(转出库位的浅货位)) {
                    目标库位 = 转入库位;
                    目标库位的浅货位库位 = 转入库位的浅货位;
                    操作原因 = "入";
                } else if (转出库位的浅货位.equals(转入库位)) {
                    // 深货位上托盘转入其有货的浅货位，需先把两个托盘临时转走
                    StockCell 深货位托盘临时转入库位 = null;
                    StockCell 浅货位托盘临时转入库位 = null;
                    ObjectFromServlet ofs = RemoteAccesser.commitRequest(0x0064, 0x001D, new Object[]{转出库位.getKwbh(), 获取所有的临时入库库位列表(), 2});
                    if (ofs.isSuccess()) {
                        String[] kwbh = (String[]) ofs.getReturnedValue();
                        if (kwbh.length < 2) {
                            debug("未找到存放深货位 " + 转出库位 + " 和浅货位 " + 转入库位 + " 上两个托盘的临时存放库位");
                        } else {
                            深货位托盘临时转入库位 = new StockCell(kwbh[0]);
                            浅货位托盘临时转入库位 = new StockCell(kwbh[1]);
                        }
                    } else {
                        dso.emitError(getID(), "获取临时转入浅货位出错：" + ofs.getReturnedValue());
                    }
                    if (深货位托盘临时转入库位 == null) {
                        return false;
                    }
                    // 借两个中转库位，拆成四条转库指令依次执行
                    int jobNo = instLsnr.generateNextJobNo();
                    // 浅货位上托盘转走指令
                    Instruction 浅库位托盘临时转走指令 = new Instruction(-jobNo - 20000);
                    浅库位托盘临时转走指令.setJobNo(jobNo);
                    浅库位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
                    浅库位托盘临时转走指令.setType("转库");
                    浅库位托盘临时转走指令.setProducer(curr.getProducer());
                    浅库位托盘临时转走指令.setFrom(转入库位);
                    浅库位托盘临时转走指令.setTo(浅货位托盘临时转入库位);
                    浅库位托盘临时转走指令.setRemark("深货位上托盘放浅货位前，浅货位上托盘临时放到中转库位" + 浅货位托盘临时转入库位);
                    // 深货位上托盘转走指令
                    jobNo = instLsnr.generateNextJobNo();
                    Instruction 深货位托盘临时转走指令 = new Instruction(-jobNo - 20000);
                    深货位托盘临时转走指令.setJobNo(jobNo);
                    深货位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
                    深货位托盘临时转走指令.setType("转库");
                    深货位托盘临时转走指令.setProducer(curr.getProducer());
                    深货位托盘临时转走指令.setFrom(转出库位);
                    深货位托盘临时转走指令.setTo(深货位托盘临时转入库位);
                    深货位托盘临时转走指令.setRemark("深货位上托盘放浅货位前，深货位托盘临时转存到中转库位" + 深货位托盘临时转入库位);
                    深货位托盘临时转走指令.setCarrier(curr.getCarrier());
                    // 浅货位上托盘转深
                    jobNo = instLsnr.generateNextJobNo();
                    Instruction 浅库位托盘转深货位指令;
                    String[] footprint = curr.getFootprint() instanceof String[] ? (String[]) curr.getFootprint() : null;
                    if (footprint != null && footprint.length == 3) {
                        浅库位托盘转深货位指令 = new Instruction(Integer.parseInt(footprint[2]));
                        浅库位托盘转深货位指令.setFootprint(new String[]{footprint[0], footprint[1]});
                    } else {
                        浅库位托盘转深货位指令 = new Instruction(-jobNo - 20000);
                    }
                    浅库位托盘转深货位指令.setJobNo(jobNo);
                    浅库位托盘转深货位指令.setCarrierLoc(curr.getCarrierLoc());
                    浅库位托盘转深货位指令.setType("转库");
                    浅库位托盘转深货位指令.setProducer(curr.getProducer());
                    浅库位托盘转深货位指令.setFrom(浅货位托盘临时转入库位);
                    浅库位托盘转深货位指令.setTo(转出库位);
                    浅库位托盘转深货位指令.setRemark("深货位上托盘放浅货位时，浅货位 " + 转入库位 + " 托盘从中转库位 " + 浅货位托盘临时转入库位 + " 转存到深货位");
                    // 深货位托盘转浅
                    Instruction 深库位托盘转浅货位指令 = curr;
                    深库位托盘转浅货位指令.setFrom(深货位托盘临时转入库位);
                    深库位托盘转浅货位指令.setTo(转入库位);
                    深库位托盘转浅货位指令.setRemark("深货位上托盘放浅货位时，深货位 " + 转出库位 + " 上托盘从中转库位" + 深货位托盘临时转入库位 + "转存到浅货位");

                    浅库位托盘临时转走指令.priority = -5;
                    深货位托盘临时转走指令.priority = -4;
                    浅库位托盘转深货位指令.priority = -3;
                    深库位托盘转浅货位指令.priority = -2;

                    synchronized (this) {
                        instQueue.insertBeforeFirst(深库位托盘转浅货位指令);
                        instQueue.insertBeforeFirst(浅库位托盘转深货位指令);
                        instQueue.insertBeforeFirst(深货位托盘临时转走指令);
                        currInst = 浅库位托盘临时转走指令;
                        List<Instruction> 指令容器 = analyzer.getInstsContainer(curr.getProducer());
                        指令容器.add(浅库位托盘临时转走指令);
                        指令容器.add(浅库位托盘转深货位指令);
                        指令容器.add(深货位托盘临时转走指令);
                        确定执行任务(浅库位托盘临时转走指令, true);
                    }
                    return true;
                }
            }
        }
        // The target's shallow cell is occupied. A positive-priority instruction may give way,
        // losing one priority point, to a queued job that needs no shallow move, for up to 300000
        // ms (5 minutes) from its first attempt. After that, or when no such job exists, the
        // shallow pallet is moved to a temporary cell and that move, now current, is tried.
        if (目标库位的浅货位库位 != 目标库位 && !库位状态检测接口.检测是否空库位(目标库位的浅货位库位)) {
            if (curr.priority > 0 && (curr.getStartToExecuteTime() == 0 || System.currentTimeMillis() - curr.getStartToExecuteTime() < 300000)) {
                if (curr.getStartToExecuteTime() == 0) {
                    curr.setStartToExecuteTime(System.currentTimeMillis());
                }
                // 先改为执行队列中一条只涉及浅货位库位的指令
                Instruction 下一个可执行的任务 = instQueue.size() > 0 ? 从任务队列中取一条可执行的指令(true) : null;
                if (下一个可执行的任务 != null) {
                    if (curr.priority > 0) {
                        curr.priority--;
                    }
                    instQueue.insertBeforeFirst(curr);
                    currInst = 下一个可执行的任务;
                    boolean ok = 尝试执行任务(下一个可执行的任务, true);
                    if (debug > 1) {
                        debug("因指令 " + curr + " 的执行会导致浅货位托盘转库，先执行下一指令 " + 下一个可执行的任务 + "？" + ok);
                    }
                    return ok;
                }
            }
            StockCell 浅货位上托盘临时转入库位 = 尝试临时转走浅货位上托盘(curr, 目标库位, 目标库位的浅货位库位, 操作原因);
            if (浅货位上托盘临时转入库位 == null) {
                return false;
            }
            if (debug > 2) {
                debug("尝试执行指令 " + curr + " 前，检测到目标库位的浅货位上有货，尝试将浅货位 " + 目标库位的浅货位库位 + " 上托盘转入临时库位 " + 浅货位上托盘临时转入库位);
            }
            return 尝试执行任务(currInst, true);
        }
        return null;
    }

    /**
     * 向设备下发取货、放货、取货准备或火情探测电报。
     */
    void 确定执行任务(Instruction curr, boolean 取货任务) {
        byte jobType;
        if (取货任务) {
            jobType = "火情探测".equals(curr.getType()) ? COMMAND_FIRE_START : COMMAND_RETRIEVE;
        } else {
            jobType = COMMAND_STORE;
        }
        int jobNo = curr.getJobNo();
        StockCell addr = null;
        if (COMMAND_FIRE_START != jobType) {
            if (取货任务) {
                addr = 获取取货地址(curr);
                Stacker d = device;
                int columnOffset = 0;
                int layerOffset = 0;
                // Distance check: going from column 5 to column 9 gives an offset of 4, above 2,
                // so a move-prep with job number 0 is sent instead and step becomes 1.
                if (取货前发取货准备 && jobType == COMMAND_RETRIEVE) {  // 只有取货任务才判断距离
                    columnOffset = Math.abs(转换后的列(addr) - d.getColumn());
                    layerOffset = Math.abs(Integer.parseInt(addr.getLayer()) - d.getLayer());
                }
                if (columnOffset <= 2 && layerOffset <= 2) {    // 列、层偏差都不超过2时直接下发取货
                    // Only logged: a pick that reuses the number the stacker already reports.
                    if (jobNo > 0 && jobNo == this.jobNo && curr.step <= 1) {
                        debug("下发取货任务电报时，试图改变 " + curr + " 任务号。当前任务号为 " + jobNo);
                    }
                    最近执行任务的取货地址 = addr;
                    TransDevice 取货设备 = 当前取货任务的取货设备 = 找到对接输送设备(addr);
                    最近执行任务的放货地址 = null;
                    当前放货任务的卸货设备 = null;
                    curr.step = 2;
                    // The pick conveyor's pallet type overrides the instruction's.
                    if (取货设备 != null && 取货设备.palletType != null) {
                        byte pt = 取货设备.palletType.byteValue();
                        if (curr.palletType != pt) {
                            curr.palletType = pt;
                        }
                    }
                } else {
                    if (debug > 1) {
                        debug("执行指令 " + curr + " 取货前，先发取货准备。当时设备所在列 " + d.getColumn() + "，设备所在列 " + d.getLayer());
                    }
                    // 距离较远时先发取货准备
                    jobType = COMMAND_MOVE;
                    jobNo = 0;
                    最近执行的取货准备任务 = null;
                    if (curr.step == 0) {
                        curr.step = 1;
                    }
                }
            } else {
                // A drop records its address and conveyor and sets step 3.
                addr = 最近执行任务的放货地址 = 获取放货地址(curr);
                当前放货任务的卸货设备 = 找到对接输送设备(addr);
                curr.step = 3;
            }
        } else {
            addr = 获取取货地址(curr);
        }
        // Telegram: command at byte 2, job number from byte 3, address at 7. Layout 50 also writes
        // the drop address at 10 and records both legs again. Sending with 0 keeps the telegram
        // pending until acknowledged.
        if (COMMAND_BYTES == null) {
            writeMessageWithOpc(addr, jobType, jobNo);
        } else {
            byte[] cmdBytes = COMMAND_BYTES.clone();
            write(cmdBytes, 2, jobType);
            writeJobNo(cmdBytes, 3, jobNo);
            if (cmdBytes[1] == 50) {
                addr = 最近执行任务的放货地址 = 获取放货地址(curr);
                当前放货任务的卸货设备 = 找到对接输送设备(addr);
                writeAddr(cmdBytes, addr, 10);
                addr = 最近执行任务的取货地址 = 获取取货地址(curr);
                当前取货任务的取货设备 = 找到对接输送设备(addr);
                writeAddr(cmdBytes, addr, 7);
            } else {
                writeAddr(cmdBytes, addr, 7);
            }
            发送电报(cmdBytes, 0);
            if (debug > 2) {
                debug("下发了执行 " + curr + " 的请求，任务号 " + jobNo);
            }
            if (screenID != null) {
                Screen.writeMessage(screenID, getInstructionInfo(curr));
            }
            提前传递到输送设备的任务号 = -1;
        }
    }

    /**
     * 按深浅货位排号对应关系求深货位对应的浅货位地址，没有对应关系时返回原地址。
     */
    private StockCell 获取浅货位地址(StockCell 深货位地址) {
        if (深货位地址 != null && 深浅货位排号对应关系 != null) {
            String 排号 = 深货位地址.getLine();
            String 浅货位排号 = 深浅货位排号对应关系.get(排号);
            if (浅货位排号 != null) {
                return new StockCell(浅货位排号 + 深货位地址.getKwbh().substring(排号.length()));
            }
        }
        return 深货位地址;
    }

    /**
     * Operator-triggered re-execution of inst; every refusal is an IllegalStateException that
     * carries the reason. The online, fork-home and standby checks are skipped when the reported
     * job number is negative.
     */
    @Override
    public synchronized void 再次执行任务(Instruction inst) {
        Stacker stacker = device;
        if (!stacker.isOnline() && this.jobNo >= 0)
            throw new IllegalStateException(this + " 未联机");
        boolean 出库 = analyzer.isOutward(inst) || analyzer.isTransfer(inst) && analyzer.getDdjTo(inst) != this;
        if (出库) {
            if ((pause & 2) != 0) throw new IllegalStateException(this + " 已暂停出库");
        } else {
            if ((pause & 1) != 0) throw new IllegalStateException(this + " 已暂停入库");
        }
        if (stacker.getForkPos() != 132 && this.jobNo >= 0)
            throw new IllegalStateException(this + " 货叉不在原位");
        String errorMsg = stacker.getErrorMsg();
        if (errorMsg != null) {
            // An alarm is cleared first; only alarms accepted by 可下发任务的报警 let the call continue.
            sendSimpleCommand(COMMAND_CLEAR_WARNING, null);
            if (!可下发任务的报警(errorMsg))
                throw new IllegalStateException(this + " 等待解警");
        }

        short status = stacker.getStatus();
        if (status != 状态_待机 && status != 状态_取货完成) {
            // In 申请卸货 the call only retries the offload.
            if (status == 状态_申请卸货) {
                if (!尝试卸货()) throw new IllegalStateException(targetToOffload + " 未待机");
                return;
            }
            if (this.jobNo >= 0) throw new IllegalStateException(this + " 未待机");
        }
        if (stacker.getWarningMsg() != null)
            throw new IllegalStateException("请在确认警告信息后点击清警按钮解除");

        DeviceFacade 承接托盘设备 = 找到对接输送设备(获取放货地址(inst));
        if (承接托盘设备 != null && !承接托盘设备.检测是否可以承接出库托盘(this.hasReadyToExecuteStoreJob(), inst))
            throw new IllegalStateException(承接托盘设备 + " 不允许承接托盘或者最终要抵达的出库口未闲置");

        Instruction curr = getCurrentInst();
        // inst must be the current instruction, or becomes it when there is none and the analyzer
        // still finds inst by entrance and job number. A current instruction missing from the
        // analyzer is skipped with fetchNext; otherwise inst is queued, and the call is refused in
        // both cases.
        if (curr == null || curr.getNo() != inst.getNo()) {
            if (curr == null && inst == analyzer.findBy(analyzer.getEntrance(inst), inst.getJobNo())) curr = currInst = inst;
            else {
                String msg;
                if (curr != null) {
                    if (analyzer.findBy(analyzer.getEntrance(curr), curr.getJobNo()) == null) {
                        debug(new StringBuilder("再次执行").append(inst).append("(任务号 ").append(inst.getJobNo()).append(", 状态为 ").append(inst.getStatus()).append(", step值 ").append(inst.step).append(")时，设备当前指令 ").append(curr).append("(任务号 ")
                                .append(curr.getJobNo()).append(", 状态为 ").append(curr.getStatus()).append(", step值 ").append(curr.step).append(")在任务列表中不存在。当时设备任务号是").append(jobNo).toString());
                        fetchNext(curr);
                    } else if (!instQueue.exists(inst)) instQueue.put(inst);
                    msg = new StringBuilder("只允许执行 ").append(this).append(" 的当前执行指令。指令号为：")
                            .append(curr.getNo()).append(", 任务号 ").append(curr.getJobNo()).toString();
                    if (!Instruction.READY.equals(curr.getStatus()))
                        msg += ", 状态为 " + curr.getStatus();
                } else {
                    msg = "指令不存在了";
                }
                throw new IllegalStateException(msg);
            }
        }

        if (Instruction.FULL_IN.equals(curr.getStatus())) {
            changeDestination(curr, null);
            return;
        }
        String msg = null;
        TransDevice 托盘来自设备;
        DeviceFacade 托盘上设备;
        // Empty platform: refuse after a drop (step 3 or more), when the pick conveyor shows no
        // pallet (unless it is a Gdht without cargo switch), or when the number, release or pallet
        // checks fail. Loaded: a pick conveyor that still holds this job's pallet means the pick
        // never happened.
        if (stacker.isEmpty()) {
            if (inst.step >= 3) {
                msg = "之前已经做了卸货操作，不可以再次执行取货。";
            } else if ((托盘来自设备 = 找到对接输送设备(获取取货地址(inst))) != null) {
                if (托盘来自设备.isEmpty() && !(托盘来自设备 instanceof Gdht
                        && !((Gdht) 托盘来自设备).安装有探货开关) && this.jobNo >= 0)
                    msg = 托盘来自设备 + "上未检测有托盘";
                else if (托盘来自设备.jobNo == inst.getJobNo() || 托盘来自设备.jobNo <= 0) {
                    if (!托盘来自设备.检测是否允许取走托盘(inst))
                        msg = 托盘来自设备 + "未被允许取走上面的托盘";
                } else if (托盘来自设备.安装有托盘扫码器) {
                    if (inst.getCarrier() != null && !inst.getCarrier().equals(托盘来自设备.palletNo))
                        msg = 托盘来自设备 + "的托盘号" + 托盘来自设备.palletNo + "不同于待执行指令的记录的托盘号" + inst.getCarrier();
                } else if (!analyzer.isTransfer(inst))
                    msg = 托盘来自设备 + "的任务号不同于待执行指令的任务号";
            }
        } else if ((托盘上设备 = 找到对接输送设备(获取取货地址(inst))) == null
                || 托盘上设备.isEmpty()
                || 托盘上设备.jobNo != inst.getJobNo()) {
            if (inst.step <= 1) {
                dso.emitError(getID(), "再次执行放货请求前并未做取货操作");
            }
        } else msg = 托盘上设备 + "上有选定指令对应的托盘";
        if (msg != null) throw new IllegalStateException(msg);

        // A manual request overrides a pending telegram.
        if (lastSentCommandBytes != null) lastSentCommandBytes = null;

        boolean ok = 尝试执行任务(inst, false);
        if (!ok) {
            if (未自动执行原因 != null) throw new IllegalStateException(未自动执行原因);
            else throw new RuntimeException(this + " 不满足执行任务的强制条件");
        }
    }

    /**
     * A null source, or a transfer coming from another stacker, means the pallet is picked at the
     * preAddr of the conveyor analyzer.getSsjTo returns.
     */
    StockCell 获取取货地址(Instruction inst) {
        if (autoBackRetrievalInstruction == inst) {
            return analyzer.getSsjFrom(inst).preAddr;
        }
        StockCell 地址 = inst.getFrom();
        if (地址 == null || analyzer.isTransfer(inst) && analyzer.getDdjFrom(inst) != this) {
            return analyzer.getSsjTo(inst).preAddr;
        } else {
            return 地址;
        }
    }


    /**
     * A null destination, or a transfer that another stacker drops, means the preAddr of the
     * conveyor from analyzer.getSsjFrom. That preAddr must be configured, or a RuntimeException is
     * thrown.
     */
    StockCell 获取放货地址(Instruction inst) {
        if (autoBackRetrievalInstruction == inst) {
            return inst.getFrom();
        }
        StockCell 地址 = inst.getTo();
        if (地址 == null || analyzer.isTransfer(inst) && analyzer.getDdjTo(inst) != this) {
            TransDevice td = analyzer.getSsjFrom(inst);
            if ((地址 = td.preAddr) == null) {
                throw new RuntimeException(new StringBuilder("未配置设备 ").append(td).append(" 的preAddr属性值").toString());
            }
        }
        return 地址;
    }

    private short[] convertCellNo(StockCell cell) {
        short line = Short.parseShort(cell.getLineNo());
        short column = Short.parseShort(cell.getColumn());
        short layer = Short.parseShort(cell.getLayer());
        return new short[]{(short) (0x30 + line), (short) (0x30 + column), (short) (0x30 + layer)};
    }

    /**
     * Sends curr's drop again toward its current destination under a new job number. This happens
     * only while online with inbound not paused, in standby, and when the receiving conveyor is
     * idle; otherwise it only updates the screen.
     */
    public void changeDestination(Instruction curr, StockCell 修改前库位号) {
        if (!isOnline()) {
            if (debug > 0) debug("准备执行双重入库指令时，设备未联机");
            return;
        }
        if ((pause & 1) != 0) {
            if (debug > 4) debug("暂停状态下，双重入库指令执行请求被挂起。");
            return;
        }

        Stacker stacker = device;
        if (stacker.getStatus() == 状态_待机) {
            if (debug > 2) debug(new StringBuilder("双重入库").append(curr).toString());
            curr.setJobNo(instLsnr.generateNextJobNo());
            TransDevice td = 获取卸货设备(curr);
            if (td != null && !td.检测是否闲置(curr)) {
                if (debug > 1)
                    debug(new StringBuilder("双重入库").append(curr).append(" 时，承接托盘设备 ").append(td).append(" 未闲置").toString());
            } else sendSimpleCommand(COMMAND_STORE, curr);
        }
        if (screenID != null) Screen.writeMessage(screenID, getInstructionInfo(curr));

        if (修改前库位号 != null && 双伸货叉 && "转库".equals(curr.getType())) {
            // 找到第一条从修改前库位出发的转库指令，改其起点或将其作废
            Enumeration<Instruction> all = instQueue.elements();
            while (all.hasMoreElements()) {
                Instruction 待执行指令 = all.nextElement();
                if (!"转库".equals(待执行指令.getType())) continue;
                if (!修改前库位号.equals(待执行指令.getFrom())) continue;

                // A queued transfer that took the pallet elsewhere now starts at curr's new
                // destination; one that returned it to the same cell is voided.
                if (!待执行指令.getFrom().equals(待执行指令.getTo()))
                    待执行指令.setFrom(curr.getTo());
                else {
                    待执行指令.setStatus(null);
                    instLsnr.error(待执行指令);
                }
                break;
            }
        }
    }

    private void 设备上报转入待机(int 之前状态) {
        if (debug > 1) debug(new StringBuilder("从“").append(Integer.toHexString(之前状态)).append("”->“待机”").toString());
        Stacker stacker = device;

        if (stacker.getForkPos() != 132) {
            debug("出现严重错误：转入待机时，货叉不在原位");
            return;
        }

        // Earlier drop statuses (放货中, 申请卸货, 放货完成) and 63 finish the instruction, and pick statuses
        // are only logged. Move-prep, recall and emergency stop are skipped.
        if (之前状态 != 状态_取货准备 && (之前状态 < 状态_召回 || 之前状态 == 63)) {
            if (状态_放货完成 == 之前状态 || 状态_申请卸货 == 之前状态 || 状态_放货中 == 之前状态 || 63 == 之前状态) {
                执行任务转待机处理(false);
            } else {
                debug(new StringBuilder("待机前状态：").append(Integer.toHexString(之前状态)).toString());
            }
        }

        // Any standby ends an offload in progress.
        beOffloading = false;
        targetToOffload = null;
    }

    private void 尝试执行取货准备() {
        List<Instruction> jobs = 就快要执行的入库任务;
        // Callers check hasReadyToExecuteStoreJob first. Canceled heads are dropped recursively
        // until a live head is found or the list is empty.
        Instruction inst = jobs.get(0);
        if (isCanceled(inst)) {
            if (jobs.size() > 0) {
                jobs.remove(0);
                if (jobs.size() > 0) 尝试执行取货准备();
            }
            return;
        }

        Stacker stacker = device;

        if (stacker.getStatus() == 状态_待机 && stacker.isEmpty() //待机中，并且无托盘
                && (pause & 1) == 0
        ) {
            // 双伸货叉且浅货位非空时，先移动到浅货位；否则移动到取货地址
            StockCell 地址 = inst.getTo();
            StockCell to;
            if (!双伸货叉 || (to = 获取浅货位地址(地址)) == 地址 || 库位状态检测接口.检测是否空库位(to))
                地址 = 获取取货地址(inst);
            else 地址 = to;
            // Number 0 marks a placeholder entry. It is removed, and nothing is sent when the
            // conveyor at the address is empty and still.
            if (inst.getNo() == 0) {
                jobs.remove(inst);
                DeviceFacade x = 找到对接输送设备(地址);
                if (x != null && x.isEmpty() && !x.isRunning()) {
                    return;
                }
            }
            // Already at the target column and layer: the entry is kept and nothing is sent.
            if (stacker.getColumn() == 转换后的列(地址) && stacker.getLayer() == Integer.parseInt(地址.getLayer())) {
                return;
            }

            if (inst.getTo() != null) {
                TransDevice x = 获取卸货设备(inst);
                if (x != null && !x.检测是否可以承接出库托盘(true, inst)) {
                    return;
                }
            }

            // The prep is remembered so its completion time is stamped and later picks wait for
            // it.
            最近执行的取货准备任务 = inst;
            sendSimpleCommand(COMMAND_MOVE, inst);
            jobs.remove(inst);

            if (debug > 1) debug(new StringBuilder("下发了入库指令 ").append(inst).append(" 的取货准备请求").toString());
        } else {
            if (debug > 4)
                debug(new StringBuilder("入库准备请求被挂起，指令号＝").append(inst.getNo()).toString());
        }
    }

    /**
     * Finishes the current instruction when the stacker returns to standby after a drop. Each
     * mismatch (lost instruction, wrong job number, wrong position, no drop sent) sets a warning
     * for an operator instead.
     */
    private void 执行任务转待机处理(boolean 因切换到联机触发) {
        Stacker stacker = device;
        // 货叉上仍有托盘时不做后续处理，等待人工
        if (!stacker.isEmpty()) {
            debug("待机时，没有放下托盘，程序无法处理。需要人工放下托盘");
            device.setWarningMsg("待机时上面有货");
            return;
        }
        int 本堆垛机当前任务号 = jobNo;

        Instruction curr = getCurrentInst();
        if(curr == null){
            if(!因切换到联机触发
                    && 提前传递到输送设备的任务号 != 本堆垛机当前任务号){
                dso.emitError(stacker.getID(), "在列" + stacker.getColumn()
                        + "层" + stacker.getLayer() + " 待机时，当前指令丢失。"
                        + "之前下发任务时记录的起始地址为："
                        + 最近执行任务的取货地址 + "，" + 最近执行任务的放货地址
                        + "，设备上报的任务号为：" + 本堆垛机当前任务号);
            }
            if (debug > 1) debug("转入待机时，指令丢失");
            return;
        }

        // A mismatching number that was already handed over early is expected and ignored.
        if(curr.getJobNo() != 本堆垛机当前任务号){
            if (提前传递到输送设备的任务号 == 本堆垛机当前任务号) {
                // 本任务已经传递到输送设备。
                if (debug > 1)
                    debug("转入待机时，之前任务已经传递到输送设备，任务号为 "
                            + 本堆垛机当前任务号);
                return;
            } else {
                // A switch to online, or an instruction not past step 1, is only logged.
                if (!因切换到联机触发
                        && curr.step > 1
                        ) {
                    dso.emitError(stacker.getID(),
                            "在列层" + stacker.getColumn() + "，"
                            + stacker.getLayer()
                            + "待机时，当前指令的任务号" + curr.getJobNo()
                            + "同设备上报的任务号" + 本堆垛机当前任务号
                                    + "不匹配，等待人工处理。"
                            + "之前下发任务时记录的起止地址为："
                            + 最近执行任务的取货地址 + "，" + 最近执行任务的放货地址
                    );
                    stacker.setWarningMsg("任务号不匹配");
                    if (debug > 0) debug("待机时，任务号不匹配，等待人工处理任务 "
                            + curr);
                } else {
                    if (debug > 1)
                        debug("转入待机时，本机任务号为 " + 本堆垛机当前任务号 +
                            " 同当前指令 " + curr + " 任务号不同");
                }
                return;
            }
        }//endif-else curr.getJobNo() != 本堆垛机当前任务号

        TransDevice 卸货设备;
        if ((卸货设备 = 当前放货任务的卸货设备) != null) {
            if (卸货设备.堆垛机往本设备卸货(this,
                    false)) {
                当前放货任务的卸货设备 = null;
                if (debug > 3)
                    debug("转入待机时，通知" + 卸货设备 + "本机完成卸货");
            }
        }
        // A put-back instruction returns to the queue as READY with step 0 and its exit bindings
        // are released. When feedback is on, the source cell is reported as refilled.
        if (autoBackRetrievalInstruction == curr) {
            if (debug > 1) debug("转入待机时，将临时回库指令 " + curr + " 压入队列");
            synchronized (this) {
                instQueue.put(curr);
            }
            curr.setStatus(Instruction.READY);
            curr.step = 0;
            palletNo = null;

            fetchNext(curr);

            if (analyzer.isOutward(curr)) {
                TransDevice 出库口设备;
                if ((出库口设备 = analyzer.getSsjTo(curr)) != null) {
                    if (出库口设备.堆垛机绑定出库口任务 == curr)
                        出库口设备.堆垛机绑定出库口任务 = null;
                } else {
                    TransDevice 承接出库托盘设备;
                    if ((承接出库托盘设备 = analyzer.getSsjFrom(curr)) != null) {
                        for (int i = 0; i < 承接出库托盘设备.linkedDevices.length; i++) {
                            TransDevice 出库口输送机 = (TransDevice) 承接出库托盘设备.linkedDevices[i];
                            if (出库口输送机.堆垛机绑定出库口任务 == curr) {
                                出库口输送机.堆垛机绑定出库口任务 = null;
                                break;
                            }
                        }
                    }
                }
            }

            if (反馈放货完成状态) {
                反馈作业指令放货动作完成(curr, true);
            }

            return;
        }
        if (最近执行任务的放货地址 == null) {
            最近执行任务的放货地址 = 获取放货地址(curr);
        }
        // The stacker must stand at the recorded drop column and layer.
        int toColumn = 转换后的列(最近执行任务的放货地址);
        int toLayer = Integer.parseInt(最近执行任务的放货地址.getLayer());
        if (stacker.getColumn() != toColumn
                || stacker.getLayer() != toLayer) {
            String msg = "不在卸货处待机";
            if (stacker.getWarningMsg() != msg) {
                stacker.setWarningMsg(msg);
                msg = "出现错误：待机时，堆垛机所在位置（列 "
                        + stacker.getColumn() + " 层 " + stacker.getLayer()
                        + "） 不是最近执行任务的放货地址"
                        + 最近执行任务的放货地址
                        + "，等待人工处理";
                debug(msg);
                dso.emitError(getID(), msg);
            }
            return;
        }
        if (curr.step < 3) {
            if (debug > 1) debug("转入待机时，当前指令 " + curr
                    + " 并未发送过放货电报");
            stacker.setWarningMsg("未发送放货命令就待机，需要人工确认");
            return;
        }
        // 非出库且放货堆垛机为本机时按入库任务处理
        boolean 入库任务 = (!analyzer.isOutward(curr)
                && analyzer.getDdjTo(curr) == this);

        if (入库任务) {
            DeviceFacade fetchFrom = 入库托盘来自设备;
            // Inbound finished. If the source conveyor still shows this job's pallet in front, a
            // warning is set instead.
            if (fetchFrom != null
                    && !fetchFrom.isEmpty()
                    && fetchFrom.jobType == 50
                    && fetchFrom.jobNo == 本堆垛机当前任务号) {
                if (fetchFrom instanceof Ssj
                        && ((Ssj) fetchFrom).device.isAvailAhead()
                        || fetchFrom instanceof Sjt
                        && ((Sjt) fetchFrom).device.getLocation() == Boolean.TRUE
                        ) {
                    stacker.setWarningMsg(fetchFrom + "上还有货");
                    dso.emitError(getID(), "待机时，托盘取自设备 " + fetchFrom
                            + " 上检测到有货，等待人工处理。对应指令为 "
                            + curr);
                    return;
                }
            }

            任务完成本地处理(curr);

            removeReadyToExecuteStoreJob(curr);

            if (反馈放货完成状态) {
                if (debug > 1)
                    debug("转入待机时，反馈指令 " + curr + " 放货动作完成");
                反馈作业指令放货动作完成(curr, false);
            }

            // Sjt or Gdht receivers get the instruction; otherwise it is finished.
            DeviceFacade 接收托盘设备 = 找到对接输送设备(curr.getTo());
            if (接收托盘设备 instanceof Sjt
                    || 接收托盘设备 instanceof Gdht) {
                if (debug > 1)
                    debug("待机时，将 " + curr + " 递交给 " + 接收托盘设备);
                try {
                    lastPassedInstruction = curr;
                    接收托盘设备.接收任务(curr);
                } catch (Exception ex) {
                    error(ex, "待机传递任务 " + curr + " 时");
                }
            } else {
                if (debug > 1)
                    debug("待机时，执行完成：" + curr);
                instLsnr.finish(curr);
            }
        } else {
            // Outbound finished. A warning is raised when the receiver shows no pallet or already
            // has an instruction, and the instruction is handed over anyway.
            DeviceFacade 接收托盘设备 = analyzer.getSsjFrom(curr);
            if (!(接收托盘设备 instanceof Gdht)
                    || ((Gdht) 接收托盘设备).安装有探货开关) {
                if (接收托盘设备.isEmpty()
                        && 接收托盘设备.jobType == 50
                        && !接收托盘设备.isRunning()) {
                    dso.emitError(getID(), "待机时，承接出库托盘的设备 " + 接收托盘设备
                            + " 上未检测到有货。需要传递的任务为 " + curr);
                }
                if (接收托盘设备.getCurrentInst() != null) {
                    dso.emitError(getID(), "待机时，承接出库托盘的设备 " + 接收托盘设备
                            + " 上有其他任务" + 接收托盘设备.getCurrentInst()
                            + "，需要传递的任务为 " + curr);

                }
            }
            任务完成本地处理(curr);

            if ("拣选出库".equals(curr.getType())) {
                待回库指令.add(curr);
            }

            if (反馈放货完成状态) {
                if (debug > 1)
                    debug("转入待机时，反馈指令 " + curr + " 放货动作完成");
                反馈作业指令放货动作完成(curr, false);
            }
            try {
                if (debug > 1)
                    debug("待机时，将 " + curr + " 递交给 " + 接收托盘设备);
                lastPassedInstruction = curr;
                接收托盘设备.接收任务(curr);
            } catch (Exception ex) {
                error(ex, "待机传递任务 " + curr + " 时");
            }
        }

    }

    /**
     * Step 7 marks the instruction done here, and execNext then picks the next one. Cell data is
     * not updated for outbound picks from inbound-to-outbound cells.
     */
    private void 任务完成本地处理(Instruction curr) {
        curr.step = 7;
        lastFinishedInstruction = curr;

        execNext(curr);

        if (!analyzer.isOutward(curr)
                || !is入库转出库货位(curr.getFrom().getKwbh()))
            instLsnr.updateCellData(curr);

        if (screenID != null)
            Screen.writeMessage(screenID, getInstructionInfo(curr, true));
    }

    /**
     * 回馈作业指令放货动作完成。
     *
     * @param currInst 当前执行的流程指令
     */
    void 反馈作业指令放货动作完成(Instruction currInst, boolean 回原始货位) {

        Instruction result = null;

        // A put-back is reported as inbound into the source cell; the cell is left out when its
        // conveyor does not track pallets.
        if (回原始货位) {
            result = new Instruction(currInst.getNo());
            StockCell target;
            TransDevice 对接设备;
            if ((对接设备 = 找到对接输送设备(
                        (target = currInst.getFrom()))) == null
                    || 对接设备.应记录有无托盘) {
                result.setTo(target);
            }
            result.setType("入库");
        } else if ("转库".equals(currInst.getType())) {
            if (analyzer.getDdjTo(currInst) == this) {// 移库入库
                if (analyzer.getDdjFrom(currInst) == this) {// 移库
                    result = new Instruction(currInst.getNo());
                    result.setType("转库");
                    StockCell target;
                    TransDevice 对接设备;
                    if ((对接设备 = 找到对接输送设备(
                                (target = currInst.getFrom()))) == null
                            || 对接设备.应记录有无托盘)
                        result.setFrom(target);
                    if ((对接设备 = 找到对接输送设备(
                                (target = currInst.getTo()))) == null
                            || 对接设备.应记录有无托盘)
                        result.setTo(target);
                } else {// 移库入库
                    StockCell target;
                    TransDevice 对接设备;
                    if ((对接设备 = 找到对接输送设备(
                                (target = currInst.getTo()))) != null
                            && !对接设备.应记录有无托盘) {
                        return;
                    }
                    result = new Instruction(currInst.getNo());
                    result.setType("入库");
                    result.setTo(target);
                }
            } else {// 移库出库
                StockCell target;
                TransDevice 对接设备;
                if ((对接设备 = 找到对接输送设备(
                            (target = currInst.getFrom()))) != null
                        && !对接设备.应记录有无托盘)
                    return;
                result = new Instruction(currInst.getNo());
                result.setType("整盘出库");
                result.setFrom(target);
            }
        } else {// 非移库
            // Instructions with a positive job number are reported through a new result carrying
            // the number and the fields copied below; others are reported as they are.
            if (currInst.getJobNo() > 0) {
                result = new Instruction(currInst.getNo());
            } else {
                result = currInst;
            }

            StockCell target;
            if ((target = currInst.getFrom()) != null) {// 出库
                TransDevice 对接设备;
                if ((对接设备 = 找到对接输送设备(target)) != null
                        && !对接设备.应记录有无托盘)
                    return;
                if (is入库转出库货位(target.getKwbh()))
                    return;
                if (result != currInst)
                    result.setFrom(target);
            } else {// 入库
                TransDevice 对接设备;
                if ((对接设备 = 找到对接输送设备(
                        (target = currInst.getTo()))) != null
                        && !对接设备.应记录有无托盘)
                    return;
                if (result != currInst)
                    result.setTo(target);
            }
            if (result != currInst)
                result.setType(currInst.getType());
        }
        if (result != null && result != currInst) {
            result.emptySalvers = currInst.emptySalvers;
            result.setCarrier(currInst.getCarrier());
            result.setProducer(currInst.getProducer());
            result.setStatus(currInst.getStatus());
        }
        if (result != null)
            instLsnr.notifyInstuctionStatus(result);
    }

    /**
     * 如果是入库转出库货位，不反馈。
     *
     * @param kwbh 给出的货位编号
     * @return 是否是入库转出库货位。
     */
    private boolean is入库转出库货位(String kwbh) {
        if (入库转出库的库位 == null) return false;
        for (Map.Entry<String, String> one : 入库转出库的库位.entrySet()) {
            if (kwbh.startsWith(one.getKey()))
                return true;
        }
        return false;
    }

    /**
     * Only the current instruction may advance. An empty queue leaves no current instruction, and
     * no executable one falls back to fetchNext.
     */
    private synchronized void execNext(Instruction curr) {
        if (curr != currInst) {
            if (debug > 0) debug("出现错误，尝试执行下一条任务时，"
                    + "当前指令和请求参数传递的指令不同");
            return;
        }
        if (instQueue.size() == 0) {// 当前堆垛机作业任务执行完毕
            currInst = null;
            return;
        }

        Instruction next = 从任务队列中取一条可执行的指令(
                false);
        if (next != null)
            currInst = next;
        else
            fetchNext(curr);
    }

	/**
	 * Drains the queue and returns the best executable instruction, or null. Canceled entries are
	 * dropped. The other examined entries are reinserted at the head in reverse, so they keep
	 * their order ahead of the unexamined rest; the chosen one is not reinserted.
	 */
	private Instruction 从任务队列中取一条可执行的指令(boolean 限定浅货位库位) {
		Queue<Instruction> instQueue = this.instQueue;
		List<Instruction> dequeued = new ArrayList<Instruction>(instQueue.size());
		Instruction prefer = null;
		Instruction x = null;
		Stacker d = this.device;
		int 设备所在列 = d.getColumn();
		int 载货台所在层 = d.getLayer();
		boolean 有待执行的入库任务 = hasReadyToExecuteStoreJob();
		Instruction lf = this.lastFinishedInstruction;
		String 上次执行任务类型 = lf != null ? lf.getType() : null;
		int index上次执行出入库口 = -1;
		List<String> 执行任务顺序 = this.执行任务顺序;
		if (执行任务顺序 != null) {
			index上次执行出入库口 = 执行任务顺序.indexOf(lf != null ? get出入库口(lf) : "");	//索引为 -1 也没关系
		}
		InstAnalyzer analyzer = this.analyzer;
		while ((x = instQueue.get()) != null) {
			if (isCanceled(x))
				continue;
			
			//既非出库也非入库时，按堆垛机之间的移库判断方向
			boolean 出库任务 = analyzer.isOutward(x);
			boolean 入库任务 = !出库任务 && analyzer.isInward(x);
			if (!(出库任务|入库任务)) {
				Ddj ddjFrom = analyzer.getDdjFrom(x);
				Ddj ddjTo = analyzer.getDdjTo(x);
				if (ddjFrom != ddjTo) {
					if (ddjFrom == this) {
						出库任务 = true;
					} else if (ddjTo == this) {
						入库任务 = true;
					}
				}
			}
			
			StockCell 取货地址 = 获取取货地址(x);
			// With 限定浅货位库位, positive-priority non-inbound work whose pick or drop cell has an
			// occupied shallow partner is skipped.
			if (!入库任务 && 限定浅货位库位 && x.priority > 0) {
				StockCell 浅货位地址 = 获取浅货位地址(取货地址);
				if (取货地址 != 浅货位地址 && !库位状态检测接口.检测是否空库位(浅货位地址)) {
					dequeued.add(x);
					continue;
				}
				if (!出库任务) {
					StockCell 放货地址 = 获取放货地址(x);
					浅货位地址 = 获取浅货位地址(放货地址);
					if (放货地址 != 浅货位地址 && !库位状态检测接口.检测是否空库位(浅货位地址)) {
						dequeued.add(x);
						continue;
					}
				}
			}
			// Type and exit index feed the tie-break at the end of the loop, where a lower
			// priority number wins. With rotation order [A,B,C] and last exit B, a C job wins a
			// tie; after C, an A job wins. Without rotation, a type differing from both the last
			// finished and the current choice wins; otherwise the earliest start time wins.
			String 任务类型 = x.getType();
			int index出入库口 = -1;
			if (执行任务顺序 != null) {
				index出入库口 = 执行任务顺序.indexOf(get出入库口(x));
			}
			
			//工作区域的判断
			if (出库任务) {
				// Bit 1 of pause (value 2) holds back outward instructions and bit 0 (value 1)
				// holds back the rest. reset refuses when both are set.
				if ((pause & 2) != 0) {
					dequeued.add(x);
					continue;
				}
				DeviceFacade 卸货设备 = analyzer.getSsjFrom(x);
				if (!卸货设备.检测是否可以承接出库托盘(有待执行的入库任务, x)) {
					if (debug > 5) {
						debug(new StringBuilder("队列中出库指令")
						.append(x)
						.append(" 的承接托盘设备 ")
						.append(卸货设备)
						.append(" 不能承接托盘")
						.toString());
					}
					dequeued.add(x);
					continue;
				}
				TransDevice 取货点设备 = 找到对接输送设备(获取取货地址(x));
				if (取货点设备 != null && !取货点设备.检测是否允许取走托盘(x)) {
					if (debug > 5) {
						debug(new StringBuilder("队列中出库指令")
						.append(x)
						.append(" 的取货设备 ")
						.append(取货点设备)
						.append(" 不允许取走托盘")
						.toString());
					}
					dequeued.add(x);
					continue;
				}
				// Priority 0 or below is taken at once.
				if (x.priority <= 0) {
					prefer = x;
					break;
				}
			} else {
				if ((pause & 1) != 0) {
					dequeued.add(x);
					continue;
				}
				TransDevice 卸货设备 = 找到对接输送设备(获取放货地址(x));
				if (卸货设备 != null && !卸货设备.检测是否可以承接出库托盘(false, x)) {
					if (debug > 5) {
						debug(new StringBuilder("队列中入库指令")
						.append(x)
						.append(" 的卸货设备 ")
						.append(卸货设备)
						.append(" 不能承接托盘")
						.toString());
					}
					dequeued.add(x);
					continue;
				}
				TransDevice 取货点设备 = 找到对接输送设备(获取取货地址(x));
				if (取货点设备 != null && !取货点设备.检测是否允许取走托盘(x)) {
					if (debug > 5) {
						debug(new StringBuilder("队列中入库指令")
						.append(x)
						.append(" 的取自设备 ")
						.append(取货点设备)
						.append(" 不允许取走托盘")
						.toString());
					}
					dequeued.add(x);
					continue;
				}
				if (x.priority <= 0) {
					prefer = x;
					break;
				}
				//取货地址与载货台当前所在列、层一致时优先执行
				int 取货地址列 = 转换后的列(取货地址);
				int 取货地址层 = Integer.parseInt(取货地址.getLayer());
				if (取货地址列 == 设备所在列 && 取货地址层 == 载货台所在层) {
					prefer = x;
					break;
				}
			}
			//第一个可执行的任务或优先级更高的任务
			if (prefer != null && x.priority >= prefer.priority) {
				//有执行任务顺序时按其顺序轮换出入库口，没有时优先选择与上次执行类型不同的任务
				if (执行任务顺序 == null && !任务类型.equals(上次执行任务类型) && !prefer.getType().equals(任务类型)) {
					prefer = x;
				} else if (x.priority == prefer.priority) {
					if (执行任务顺序 != null && 执行任务顺序.indexOf(get出入库口(prefer)) != index出入库口) {
						if (index出入库口 - index上次执行出入库口 == 1 ||
								(index出入库口 == 0 && index上次执行出入库口 == 执行任务顺序.size() - 1)) {
							prefer = x;
						}
					} else if (prefer.getType().equals(任务类型)) {
						if (prefer.getStartToExecuteTime() > x.getStartToExecuteTime()) {
							prefer = x;
						} else {
							if (debug > 5) {
								debug(new StringBuilder("队列中指令")
								.append(x)
								.append(" 的接收任务时间晚于 ")
								.append(prefer)
								.toString());
							}
						}
					} else {
						if (debug > 5) {
							debug(new StringBuilder("队列中指令")
							.append(x)
							.append(" 的类型不同于 ")
							.append(prefer)
							.toString());
						}
					}
				} else {
					if (debug > 6) {
						debug(new StringBuilder("队列中指令")
						.append(x)
						.append(" 的优先级低于")
						.append(prefer)
						.toString());
					}
				}
			} else
				prefer = x;
			
			dequeued.add(x);
		}
		for (int i = dequeued.size() - 1; i >= 0; i--) {
			x = dequeued.get(i);
			if (x != prefer) {	//不会为 null
				instQueue.insertBeforeFirst(x);
			}
		}
		return prefer;
	}

	private String get出入库口(Instruction inst) {
		String x = inst.getGotoDevice();
		if (x == null)
			x = String.valueOf(inst.getProducer());
		return x;
	}
	
	private int 转换后的列(StockCell 库位) {
		return Integer.parseInt(库位.getColumn());
	}

	@Override
	public void reset(Object argument) {
		Stacker d = this.device;
		// With job number -1 nothing is sent. The travel direction rotates null→TRUE→FALSE→null,
		// the lift direction null→FALSE→TRUE→null, the column goes up by one, and the Z direction
		// wraps to 0 after 16.
		if (this.jobNo == -1) {
			d.setDirection(d.getDirection() == null ? Boolean.TRUE : (d.getDirection() ? Boolean.FALSE : null));
			d.setYDirection(d.getYDirection() == null ? Boolean.FALSE : (!d.getYDirection() ? Boolean.TRUE : null));
			d.setColumn((short) (d.getColumn() + 1));
			short nw = (short) (d.getZDirection() + 1);
			if (nw > 16)
				nw = 0;
			d.setZDirection(nw);
			return;
		} else if ((this.pause & 3) == 3) {
			throw new IllegalStateException("出入库都暂停了");
		}
		if (!d.isOnline())
			throw new IllegalStateException("设备未联机");
		if (d.getForkPos() != 132)
			throw new IllegalStateException("货叉不在原位");
		short status = d.getStatus();
		if (status != 状态_待机 && status != 状态_取货完成)
			throw new IllegalStateException("设备未待机");
		
		String errorMsg = d.getErrorMsg();
		// Only alarms ending in 地址错, 超时 or 空出 allow a reset.
		if (errorMsg != null && !errorMsg.endsWith("地址错") && !errorMsg.endsWith("超时") && !errorMsg.endsWith("空出")) {
			throw new IllegalStateException("需要先解警");
		}
		DeviceFacade target = this.targetToOffload;
		// Loaded with a deferred offload: the offload is forced when the target has jobType 50, is
		// still, and, for a Ssj, has nothing in front.
		if (!this.device.isEmpty() && target != null) {
			if (target.jobType != 50)
				throw new IllegalStateException(new StringBuilder("必需在设备 ").append(target).append(" 待机时才能卸货！").toString());
			if (target.isRunning())
				throw new IllegalStateException(new StringBuilder("必需在设备 ").append(target).append(" 静止状态时才能卸货！").toString());
			if (target instanceof Ssj) {
				Chain ssj = ((Ssj) this.targetToOffload).device;
				if (ssj.isAvailAhead())
					throw new IllegalStateException(new StringBuilder("必需在设备 ").append(target).append(" 前端无货时才能卸货！").toString());
			}
			if (debug > 5)
				debug("手工强制发送卸货电报");
			sendSimpleCommand(COMMAND_OFFLOAD, null);
			this.targetToOffload = null;
			return;
		}
		// A String argument is a cell id used as the recall address. On the telegram path it is
		// sent with -1 and no pending telegram is kept.
		StockCell addr = null;
		if (argument instanceof String) {
			addr = new StockCell((String) argument);
		}
		byte commandID = COMMAND_RESET;
		int jobNo = 0;
		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(addr, commandID, jobNo);
		} else {
			byte[] cmdBytes = COMMAND_BYTES.clone();
			cmdBytes[2] = commandID;
			writeJobNo(cmdBytes, 3, jobNo);
			if (addr != null) {
				if (cmdBytes[1] == 0x32) {
					writeAddr(cmdBytes, addr, 10);
					writeAddr(cmdBytes, addr, 7);
				} else {
					writeAddr(cmdBytes, addr, 7);
				}
			}
			发送电报(cmdBytes, -1);
			this.lastSentCommandBytes = null;
			if (debug > 9)
				debug("下发了召回请求");
		}
	}

	private void writeMessageWithOpc(StockCell addr, byte commandID, int jobNo) {
		final ItemGroup ig = getItemGroup();
		try {
			StringBuffer cmdBytes = new StringBuffer();
			int indexItems[];
			int itemValues[];
			if (addr != null) {
				indexItems = ig.getIndex(new String[]{"排", "列", "层", "任务号", "任务类型"});
				final short[] addrBytes = convertCellNo(addr);
				itemValues = new int[] {addrBytes[0] - 0x30, addrBytes[1] - 0x30, addrBytes[2] - 0x30, jobNo, commandID - 0x30};
				cmdBytes.append(itemValues[0]).append(' ').append(itemValues[1]).append(' ').append(itemValues[2]).append(' ');
			} else {
				indexItems = ig.getIndex(new String[]{"任务号", "任务类型"});
				itemValues = new int[] {jobNo, commandID - 0x30};
			}
			ig.syncWrite(indexItems, indexItems.length, itemValues);
			cmdBytes.append(itemValues[itemValues.length - 2]).append(' ').append(itemValues[itemValues.length - 1]);
			String cmdStr = cmdBytes.toString();
			if (COMMAND_CLEAR_WARNING != commandID)
				this.lastSentCommandBytes = cmdStr.getBytes();
			
			if (debug > 1)
				debug(new StringBuilder("给PLC下发电报 ").append(cmdStr).toString());
			switch (commandID) {
			case COMMAND_RETRIEVE:
			case COMMAND_STORE:
			case COMMAND_OFFLOAD:
				this.最近发送任务电报时间 = System.currentTimeMillis();
				break;
			}
			this.最近状态改变时间 = 0;
		} catch (Exception ex) {
			// A failed write is only logged, and the pending telegram and timers are left
			// unchanged.
			debug(new StringBuilder(ex.toString())
			.append(" when write command ")
			.append(commandID)
			.toString());
		}
	}

	@Override
	public void stop() {
		// With job number -1 nothing is sent: the load flag toggles, the layer goes up by one, and
		// the fork position goes up by one, wrapping from above 144 back to 129.
		if (this.jobNo == -1) {
			this.device.setEmpty(!this.device.isEmpty());
			this.device.setLayer((short) (this.device.getLayer() + 1));
			short nw = (short) (this.device.getForkPos() + 1);
			if (nw > 144)
				nw = 129;
			this.device.setForkPos(nw);
		} else {
			sendSimpleCommand(COMMAND_STOP, null);
			if (debug > 5)
				debug("下发了急停请求");
		}
	}

	public void 手动确认放货完成() {
		if (this.device.getStatus() == 状态_放货完成) {
			sendSimpleCommand(COMMAND_DROP_END, null);
			if (debug > 5)
				debug("下发了强制放货完成通信请求");
		} else
			throw new IllegalStateException("当前状态并不是“放货完成”");
	}

	@Override
	public void clearWarning() {
		Stacker d = this.device;
		// Normal path: the local warning is dropped. Clear-warning is sent when the device has an
		// alarm; otherwise a pending telegram is dropped.
		if (jobNo != -1 && testStep <= 0) {
			if (d.getWarningMsg() != null)
				this.device.setWarningMsg(null);
			if (d.getErrorMsg() != null) {
				sendSimpleCommand(COMMAND_CLEAR_WARNING, null);
				if (debug > 9)
					debug("下发了清警请求");
			} else if (this.lastSentCommandBytes != null) {
				this.lastSentCommandBytes = null;
	    	}
			return;
		}
		// With job number -1 or testStep above 0, the alarm is cleared locally and the column goes
		// down by one, not below 0. An offline model is set online in standby with the fork home;
		// mode 13056 is 0x3300.
		d.setErrorMsg(null);
		short newColumn = (short) (d.getColumn() - 1); 
		if (newColumn >= 0)
			d.setColumn(newColumn);
		if (!d.isOnline()) {
			d.setOnline(true);
			d.setMode((short) 13056);
			d.setStatus(状态_待机);
			d.setForkPos((short) 132);
		}
	}

	@Override
	public Byte pause(Byte type) {
		byte old = this.pause;
		// null reads the bits without changing them.
		if (type == null)
			return old;
		this.pause = type;
		return type;
	}

	public boolean 检测是否正在卸货中() {
		if (this.device.getForkPos() != 132 && this.device.getStatus() == 状态_放货中)
			return true;
		return false;
	}

	public boolean 检测是否正在取货中() {
		if (this.device.getForkPos() != 132 && this.device.getStatus() == 状态_取货中)
			return true;
		return false;
	}

	/**
	 * Interruptible means the platform is empty and the status is move-prep, drop complete, recall
	 * or standby.
	 */
	public boolean 正执行可中断作业() {
		if (!this.device.isEmpty())
			return false;
		short status = this.device.getStatus();
		if (status != 状态_取货准备 && status != 状态_放货完成
				&& status != 状态_召回
				&& status != 状态_待机)
			return false;
		return true;
	}

	@Override
	public boolean 检测是否闲置(Instruction forTarget) {
		Stacker d = this.device;
		// Idle means: online, no pending telegram, fork home (132), standby or pick-complete, no
		// alarm that blocks dispatch, and no FULL_IN current instruction.
		boolean ok = d.isOnline() && this.lastSentCommandBytes == null && d.getForkPos() == 132;
		if (ok) {
			short status = d.getStatus();
			ok = status == 状态_待机 || status == 状态_取货完成;
			if (ok) {
				String m = d.getErrorMsg();
				ok = 可下发任务的报警(m);
				if (ok) {
					Instruction curr = this.currInst;
					ok = isCanceled(curr) || !Instruction.FULL_IN.equals(curr.getStatus());
				}
			}
		}
		return ok;
	}

	@Override
	public boolean isRunning() {
		Stacker d = this.device;
		// Only standby and emergency stop count as not running.
		if (d.getStatus() == 状态_待机 || d.getStatus() == 状态_急停)
			return false;
		return true;
	}

	@Override
	public boolean isEmpty() {
		return this.device.isEmpty();
	}

	private void sendSimpleCommand(byte commandID, Instruction an) {
		// MOVE and FIRE_START keep the job number the stacker reports, and other commands take the
		// instruction's. The address follows the load: the pick address when empty, the drop
		// address when loaded, and it is recorded for later checks.
		int jobNo = this.jobNo;
		StockCell addr = null;
		if (an != null) {
			if (COMMAND_MOVE != commandID && COMMAND_FIRE_START != commandID)
				jobNo = an.getJobNo();
			if (this.device.isEmpty()) {
				addr = 最近执行任务的取货地址 = 获取取货地址(an);
				
				if (commandID == COMMAND_RETRIEVE) {
					当前取货任务的取货设备 = 找到对接输送设备(addr);
					当前放货任务的卸货设备 = null;
				}
			} else {
				addr = 最近执行任务的放货地址 = 获取放货地址(an);
				if (commandID == COMMAND_STORE) {
					当前放货任务的卸货设备 = 找到对接输送设备(addr);
				}
			}
			
		}

		if (COMMAND_BYTES == null) {
			writeMessageWithOpc(addr, commandID, jobNo);
			return ;
		}
		byte[] cmdBytes = COMMAND_BYTES.clone();
		cmdBytes[2] = commandID;
		writeJobNo(cmdBytes, 3, jobNo);
		// In layout 50, store and offload put the command's address at 10 and the last recorded
		// pick address at 7; other commands put the same address at both places.
		if (addr != null) {
			if (cmdBytes[1] == 0x32) {
				if (commandID == COMMAND_OFFLOAD || commandID == COMMAND_STORE) {
					writeAddr(cmdBytes, addr, 10);
					addr = 最近执行任务的取货地址;
					if (addr != null)
						writeAddr(cmdBytes, addr, 7);
				} else {
					writeAddr(cmdBytes, addr, 10);
					writeAddr(cmdBytes, addr, 7);
				}
			} else {
				writeAddr(cmdBytes, addr, 7);
			}
		}
		// Stop, reset and clear-warning are sent with -1, so they are never held for
		// acknowledgement.
		发送电报(cmdBytes, commandID != COMMAND_STOP && commandID != COMMAND_RESET && commandID != COMMAND_CLEAR_WARNING ? 0 : -1);
	}

	public synchronized boolean 尝试卸货() {
		// Serves the device's request to offload or pick for the instruction with the reported job
		// number. Returns true when the offload command was sent.
		final Instruction an = fetchInstruction(jobNo);
		if (an == null) {
			if (targetToOffload != null)
				targetToOffload = null;
			if (debug > 1)
				debug("申请卸货时，指令丢失");
			return false;
		}
		
		TransDevice targetToOffload = null;
		// Loaded: the drop device must be idle. When it is busy, it is kept in targetToOffload,
		// and a Fpc is first sent to its offload position. With no device at all, the offload is
		// sent anyway but still reported as failed.
		if (!this.isEmpty()) {
			if (an.step <= 4)
				an.step = 5;
			targetToOffload = 获取卸货设备(an);
			if (targetToOffload == null) {
				if (debug > 1)
					debug(new StringBuilder()
					.append(an)
					.append(" 申请卸货到 ")
					.append(an.getTo())
					.append(" 失败")
					.toString());
				this.targetToOffload = targetToOffload;
				offloadingTarget = null;
				sendSimpleCommand(COMMAND_OFFLOAD, an);
				return false;
			}
			StockCell to = an.getTo();
			if (!targetToOffload.检测是否闲置(an)) {
				if (debug > 1)
					debug(new StringBuilder()
					.append(an)
					.append(" 申请卸货到 ")
					.append(targetToOffload)
					.append(" 失败")
					.toString());
				if (an.getTo() != to)
					targetToOffload =  获取卸货设备(an);
				if (targetToOffload instanceof Fpc)
					((Fpc) targetToOffload).gotoOffloadPosition(an);
				this.targetToOffload = targetToOffload;
				offloadingTarget = null;
				return false;
			}
			sendSimpleCommand(COMMAND_OFFLOAD, an);
			if (an.getTo() != to)
				targetToOffload =  获取卸货设备(an);
			this.targetToOffload = null;
			offloadingTarget = targetToOffload;
			beOffloading = true;
			an.step = 5;
			if (debug > 2)
				debug(new StringBuilder()
				.append(an)
				.append(" 成功申请卸货")
				.toString());
		} else {
			//取货
			targetToOffload = 找到对接输送设备(an.getFrom());
			// Empty: the conveyor at the source cell must release the pallet; after the command,
			// step 3 becomes 4.
			if (targetToOffload != null && !targetToOffload.检测是否允许取走托盘(an)) {
				if (debug > 0)
					debug(new StringBuilder()
					.append(an)
					.append(" 从 ")
					.append(targetToOffload)
					.append(" 申请取货失败")
					.toString());
				this.targetToOffload = targetToOffload;
				return false;
			}
			sendSimpleCommand(COMMAND_OFFLOAD, an);
			if (an.step == 3)
				an.step = 4;
			this.targetToOffload = null;
			if (debug > 2)
				debug(new StringBuilder()
				.append(an)
				.append(" 成功申请取货")
				.toString());
		}
		return true;
	}

	/**
	 * Outward work, and transfers that another stacker drops, unload onto analyzer.getSsjFrom.
	 * Other work unloads onto the conveyor linked at the destination cell, or null.
	 */
	private TransDevice 获取卸货设备(Instruction an) {
		TransDevice targetToOffload;
		//获取卸货设备
		if (analyzer.isOutward(an)) {
			targetToOffload = analyzer.getSsjFrom(an);
		} else if (analyzer.isTransfer(an) && analyzer.getDdjTo(an) != this) {
			targetToOffload = analyzer.getSsjFrom(an);
		} else
			targetToOffload = 找到对接输送设备(an.getTo());
		return targetToOffload;
	}

    /**
     * The exception carries how many bytes to skip: up to and including the first ')', which gives
     * 3 for ab)(..., or the whole length when there is none.
     */
    private void checkMessage(byte[] msgBytes, int begin, int length) throws InvalidMessageException {
        if (msgBytes[begin] != (byte) 0x28 /*'('*/ || msgBytes[begin + length - 1] != (byte) 0x29 /*')'*/) {
            if (debug > 5) {
                debug("连接的串口上报的电报不正确 " + new String(msgBytes, begin, length));
            }
            int i;
            for (i = 0; i < length; i++) {
                if (0x29 /*')'*/ == msgBytes[begin + i]) {
                    i++;
                    break;
                }
            }
            throw new InvalidMessageException(i);
        }
    }

    private void writeAddr(byte[] cmdBytes, StockCell target, int blockIndex) {
        short[] addr = convertCellNo(target);
        for (int index = 0; index < addr.length; index++) {
            write(cmdBytes, blockIndex + index, addr[index]);
        }
    }

    /**
     * times 0 marks the telegram as pending, a value above 0 reports a retransmission count, and
     * -1 does neither. A send failure returns before any of this bookkeeping.
     */
    private void 发送电报(byte[] cmdBytes, int times) {
        try {
            for (int i = 0; i < ports.length; i++) {
                ports[i].sendMessage(cmdBytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (times == 0) {
            lastSentCommandBytes = cmdBytes;
        } else if (times > 0) {
            dso.emitError(getID(), times + " 次重发电报 " + toString(cmdBytes, 0, cmdBytes.length));
        }
        if (debug > 3) {
            debug("下发电报 " + toString(cmdBytes, 0, cmdBytes.length));
        }
        byte commandType = cmdBytes[2];
        // Only retrieve, store and offload stamp the time that the 6-second spacing in checkState
        // and 送回之前出库托盘 measures from.
        if (commandType == COMMAND_RETRIEVE || commandType == COMMAND_STORE || commandType == COMMAND_OFFLOAD) {
            最近发送任务电报时间 = System.currentTimeMillis();
        }
        最近状态改变时间 = 0;
    }

    /**
     * 重发电报，堆垛机暂停时忽略。
     */
    public void resend(byte[] content, int times) {
        if (pause != 0) {
            debug("堆垛机暂停了，电报重发被忽略");
            return;
        }
        发送电报(content, times);
    }

    void setMotorX(Motor m) {
        motorX = m;
        m.statusObserver = this;
    }
    void setMotorY(Motor m) {
        motorY = m;
        m.statusObserver = this;
    }
    void setMotorZ(Motor m) {
        motorZ = m;
        m.statusObserver = this;
    }

    /**
     * X轴、Y轴、Z轴电机状态变化时调用，电机停止时记录其运行时间。
     */
    public void motorStatusChanged(String id, int oldStatus, int newStatus, long oldStatusRecordTime) {
        // Logged only on a change from a non-zero status to 0, covering the time since the old
        // status was recorded.
        if (oldStatus == 0 || newStatus != 0) return;
        runtimeLogger.record(id, oldStatusRecordTime, System.currentTimeMillis());
    }

    /**
     * 就快要执行的入库任务 is locked by its put, has and remove methods. This scan prunes canceled entries
     * and returns true at the first live one.
     */
    public boolean hasReadyToExecuteStoreJob() {
        synchronized (就快要执行的入库任务) {
            List<Instruction> jobs = 就快要执行的入库任务;
            for (int i = 0; i < jobs.size(); i++) {
                Instruction one = jobs.get(i);
                if (!isCanceled(one)) {
                    return true;
                }
                jobs.remove(i--);
            }
            return !jobs.isEmpty();
        }
    }

    public void putReadyToExecuteStoreJob(Instruction inst) {
        synchronized (就快要执行的入库任务) {
            if (就快要执行的入库任务.indexOf(inst) < 0) {
                就快要执行的入库任务.add(inst);
            }
        }
    }

    void removeReadyToExecuteStoreJob(Instruction target) {
        synchronized (就快要执行的入库任务) {
            就快要执行的入库任务.remove(target);
        }
    }

    /**
     * 生成网页显示堆垛机的状态。
     */
    public String 获取详细状态信息() {
        StringBuffer sb = new StringBuffer("<table border=1>");
        sb.append("<caption>").append(getID());
        sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
        // jobType 0x30 or 0x32 is shown as 待机, and any other code from 0x30 up as running.
        if (jobType >= 0x30) sb.append("<tr><td>当前作业状态<td>").append(jobType == 0x30 || jobType == 0x32 ? "待机" : "正执行任务");
        if (jobNo >= 0) {
            sb.append("<tr><td>上报的任务号<td>").append(jobNo);
            if (jobNo != lastJobNo && lastJobNo >= 0) {
                sb.append("(上次为").append(lastJobNo).append(")");
            }
        }
        Instruction curr = this.currInst;
        if (!isCanceled(curr)) {
            sb.append("<tr><td>当前作业指令<td>");
            if (curr.getProducer() != null) sb.append(curr.getProducer()).append('.');
            sb.append(curr.getJobNo());
            sb.append(' ');
            if (curr.emptySalvers > 0) sb.append("空托盘");
            sb.append(curr.getType());
            String tph = curr.getCarrier();
            if (tph != null) sb.append(" 托盘号 ").append(tph);
            sb.append("<BR>");
            if (curr.getFrom() != null) {
                sb.append(curr.getFrom());
            } else {
                DeviceFacade from = 找到对接输送设备(获取取货地址(curr));
                if (from != null) sb.append(from);
            }
            if (curr.getTo() != null) {
                sb.append("->").append(curr.getTo());
            } else {
                sb.append("->").append(获取卸货设备(curr));
            }
            if (curr.getGotoDevice() != null) sb.append("->").append(curr.getGotoDevice());
        }
        Queue q = this.instQueue;
        if (q.size() > 0) {
            sb.append("<tr><td>队列中指令<td>");
            Enumeration<Instruction> insts = q.elements();
            // At most six job numbers are listed; at the seventh live entry the total queue size
            // is appended instead.
            int max = 5;
            for (int cnt = 0; insts.hasMoreElements(); ) {
                Instruction inst = insts.nextElement();
                if (isCanceled(inst)) continue;
                if (cnt > 0) sb.append(',');
                if (cnt > max) {
                    sb.append("...共 ").append(q.size());
                    break;
                }
                sb.append(inst.getJobNo());
                cnt++;
            }
        }
        String tph = palletNo;
        if (tph != null && tph.length() > 0) {
            sb.append("<tr><td>托盘号<td>").append(tph);
            if (安装有托盘扫码器) sb.append("(来自扫码器)");
        }
        if (this.lastSentCommandBytes != null) sb.append("<tr><td>未执行电报<td>").append(new String(lastSentCommandBytes));
        if (this.最近发送任务电报时间 > 0) sb.append("<tr><td>最近发送电报时间<td>").append(formatTime(最近发送任务电报时间));
        if (this.hasReadyToExecuteStoreJob()) sb.append("<tr><td>待执行入库指令数<td>").append(就快要执行的入库任务.size());
        if (未自动执行原因 != null) sb.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因);
        return sb.toString();
    }

    /**
     * 返回Ddj正在执行、等待执行及待回库的所有任务的库位列表。
     *
     * @return JS数组，一对单引号之间表示一个库位ID（例如返回<code>'01010101','01020202'</code>），没有时返回null。
     */
    private String 获取所有的临时入库库位列表() {
        Instruction inst = getCurrentInst();
        StockCell 入库库位;
        StringBuffer result = new StringBuffer();
        Enumeration<Instruction> x = instQueue.elements();
        while (x.hasMoreElements()) {
            Instruction queued = x.nextElement();
            if ((入库库位 = queued.getTo()) != null) {
                if (result.length() > 0) {
                    result.append(',');
                }
                result.append('\'').append(入库库位).append('\'');
                // Queued relocations (priority below -1) also reserve their source cell.
                if (queued.priority < -1 && (入库库位 = queued.getFrom()) != null) {
                    result.append(',');
                    result.append('\'').append(入库库位).append('\'');
                }
            }
        }
        if (inst != null && (入库库位 = inst.getTo()) != null) {
            if (result.length() > 0) {
                result.append(',');
            }
            result.append('\'').append(入库库位).append('\'');
        }
        // Picking-outbound entries that have a status reserve their source cell, otherwise their
        // destination.
        for (Instruction one : 待回库指令) {
            if (one.getStatus() != null
                    && ((入库库位 = one.getFrom()) != null || (入库库位 = one.getTo()) != null)) {
                if (result.length() > 0) {
                    result.append(',');
                }
                result.append('\'').append(入库库位).append('\'');
            }
        }
        return result.length() > 0 ? result.toString() : null;
    }

    /**
     * 将之前出库的托盘送回。
     *
     * @param 出库指令 之前的出库指令
     */
    synchronized void 送回之前出库托盘(Instruction 出库指令) {
        if (!device.isEmpty()) {
            throw new IllegalStateException(this + "上有货");
        }
        if (!检测是否闲置(出库指令)) {
            throw new IllegalStateException(this + "未处于闲置状态");
        }
        if (System.currentTimeMillis() - this.最近发送任务电报时间 < 6000) {
            throw new IllegalStateException(this + "离最近一次发送给设备的电报后6秒内操作");
        }

        // The given outbound instruction becomes current and its pick is sent at once. Marked for
        // put-back, it is picked at its outbound conveyor's preAddr and dropped at its source
        // cell.
        Instruction curr = this.getCurrentInst();
        if (curr != null) instQueue.insertBeforeFirst(curr);
        currInst = 出库指令;
        recordLocation(出库指令);
        autoBackRetrievalInstruction = 出库指令;
        确定执行任务(出库指令, true);
    }

    /**
     * The field order must match 从文件中恢复状态. The version int lets older files without the pause and
     * hand-over fields still load.
     */
    public void 保存状态到文件(ObjectOutputStream os) throws IOException {
        super.保存状态到文件(os);
        os.writeObject(this.autoBackRetrievalInstruction);
        int version = 1;
        os.writeInt(version);
        // 版本1起增加的信息
        os.writeByte(pause);
        os.writeInt(提前传递到输送设备的任务号);
    }

    public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
        super.从文件中恢复状态(is);
        this.autoBackRetrievalInstruction = (Instruction) is.readObject();
        int version = is.readInt();
        // Version 0 files leave the current pause and hand-over values unchanged.
        if (version > 0) {
            pause = is.readByte();
            提前传递到输送设备的任务号 = is.readInt();
        }
    }

    /**
     * 处理火灾报警：方式1将货物卸到灭火水箱库位，方式2继续执行当前任务。
     *
     * @param 处理方式 1或2
     */
    void 处理火灾报警(int 处理方式) {
        Stacker d = device;
        if (d.isEmpty()) throw new IllegalStateException("并未检测到货物");
        if (!d.isOnline()) throw new IllegalStateException("设备未联机");
        if (d.getForkPos() != 0x84) throw new IllegalStateException("货叉不在原位");
        short status = d.getStatus();
        if (status != 状态_待机 && status != 状态_取货完成) {
            throw new IllegalStateException("设备未待机");
        }
        Instruction curr = this.getCurrentInst();
        // Without a current instruction, mode 1 creates an inbound instruction numbered 10000 with
        // a new job number.
        if (处理方式 == 1) {// 卸货到灭火水箱库位
            if (curr == null) {
                curr = new Instruction();
                curr.setType("入库");
                curr.setJobNo(instLsnr.generateNextJobNo());
                curr.setNo(10000);
            }
            curr.setTo(this.灭火水箱库位);
            sendSimpleCommand(COMMAND_STORE, curr);
        } else if (处理方式 == 2) {// 放货模式
            if (curr == null) throw new IllegalStateException("指令丢失，无法确定放货库位");
            if (!尝试执行任务(curr, true)) throw new IllegalStateException(this + " 不满足执行任务的强制条件");
        }
    }

    /**
     * Dispatch is allowed with no alarm, with an address-error alarm, or with a smoke alarm while
     * empty.
     */
    private boolean 可下发任务的报警(String 报警信息) {
        if (报警信息 == null || 报警信息.endsWith("地址错")
                || 报警信息.indexOf("烟") >= 0 && isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Like 可下发任务的报警, except that a smoke alarm counts as ignorable even when loaded.
     */
    private boolean 可忽略的报警(String 报警信息) {
        if (报警信息 == null || 报警信息.endsWith("地址错")
                || 报警信息.indexOf("烟") >= 0) {
            return true;
        }
        return false;
    }

    /**
     * 接收火情探测站的任务，并执行。
     *
     * @param 新指令 新任务指令
     */
    public synchronized void 接收烟感处理任务(Instruction 新指令) {
        recordLocation(新指令);
        Instruction 当前指令 = getCurrentInst();
        Stacker d = device;
        if (当前指令 != null) {
            // The interrupted instruction goes back to the queue head.
            instQueue.insertBeforeFirst(当前指令);
            currInst = 新指令;
        } else {
            currInst = 新指令;
        }
        if (debug > 0) debug("接收到火情探测任务后,当前指令变更为:" + currInst + "，之前为：" + 当前指令);
        if (d.isOnline()) {
            StockCell addr = null;
            // Loaded: drop at the emergency address under the reported job number. Empty: start
            // fire detection at the pick address.
            if (!d.isEmpty()) {// 货叉有货，卸货到紧急卸货地址
                addr = 紧急卸货地址;
                if (addr != null) writeMessageWithOpc(addr, COMMAND_STORE, this.jobNo);
            } else {//先移动到对应的取货位置
                addr = 获取取货地址(新指令);
                writeMessageWithOpc(addr, COMMAND_FIRE_START, 新指令.getJobNo());
            }
        }
    }

    /**
     * 根据暂停参数，判断指令是否需要人工执行。
     *
     * @param 指令 待判断的指令
     */
    public boolean is人工暂停执行(Instruction 指令) {
        InstAnalyzer analyzer = this.analyzer;
        // Pause bit 1 (value 2) covers the retrieval leg: picked up by this stacker and not put
        // down by it. Bit 0 (value 1) covers everything else. For example, pause = 3 holds both kinds.
        if ( // 提货段暂停 并且
                (指令.getFrom() != null && analyzer.getDdjFrom(指令) == this)
                        && (指令.getTo() == null || analyzer.getDdjTo(指令) != this)
                ) {
            if ((pause & 2) != 0) return true;
        } else if ((pause & 1) != 0) {
            return true;
        }
        return false;
    }
}
