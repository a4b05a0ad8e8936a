package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.Motor;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.ralvolor.mcs.server.ResendThread;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.comm.Queue;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {

	CellStatusChecker 库位状态检测接口;
	private volatile byte pause = 0;
	private volatile DeviceFacade targetToOffload;//商定好卸货的设备对象

	//业务协议相关常量
	private static final String[] ERROR;
	static final short 工作模式_联机 = 0x33;//10进制51

	//堆垛机状态
	static final short 状态_待机 = 0x30;
	static final short 状态_取货中 = 0x31;
	static final short 状态_取货完成 = 0x32;
	static final short 状态_放货中 = 0x33;
	static final short 状态_申请卸货 = 0x34;
	static final short 状态_放货完成 = 0x35;
	static final short 状态_取货准备 = 0x36;
	static final short 状态_召回 = 0x37;
	static final short 状态_急停 = 0x38;

	//堆垛机报警信息
	private static final short 报警_超限 = '1';
	private static final short 报警_满入 = '5';
	private static final short 报警_空出 = '6';
	private static final short 报警_浅货位有货 = '@';

	private static final byte COMMAND_STORE = '2';//0x32
	private static final byte COMMAND_RETRIEVE = '1';//0x31
	private static final byte COMMAND_OFFLOAD = '3';//0x33
	private static final byte COMMAND_CLEAR_WARNING = '5';//0x35
	private static final byte COMMAND_MOVE = '6';//0x36
	private static final byte COMMAND_RESET = '7';//0x37
	private static final byte COMMAND_STOP = '8';//0x38

	private static final byte COMMAND_DROP_END = ';';//0x3b
	private static final byte COMMAND_FIRE_START = '<';//0x3c

	static byte[] COMMAND_BYTES;
	private PortComm[] ports;
	private final int COMMAND_ID_INDEX = 2;
	private final int COMMAND_JOB_NO_INDEX = 3;

	private volatile StockCell 最近执行任务的取货地址;
	private volatile StockCell 最近执行任务的放货地址;
	private volatile TransDevice 当前取货任务的取货设备;
	private volatile TransDevice 当前放货任务的卸货设备;
	private Motor motorX, motorY, motorZ;//X行走，Y起降，Z伸缩
	int cntServeLines = 1;
	private volatile TransDevice 承接出库托盘设备;
	private volatile TransDevice 入库托盘来自设备;
	private ResendThread resendSupport;
	private volatile byte[] lastSentCommandBytes;
	private volatile Instruction autoBackRetrievalInstruction;
	volatile boolean beOffloading;//是否正在等待卸货
	volatile DeviceFacade offloadingTarget;//等待卸货的设备，在beOffloading==true时才有效。
	private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();

	private volatile long 最近发送任务电报时间;
	private volatile Boolean linked;//是否已建立通讯。null表示未知，true表示链接，false表示已断开。

	boolean 允许缩叉到换速点时就传递出库任务 = false;
	private volatile int 提前传递到输送设备的任务号 = -1;
	boolean 双伸货叉 = false;
	final List<Instruction> 待回库指令 = new ArrayList<Instruction>();
	boolean 自动从管理系统下载任务;
	boolean 反馈放货完成状态;

	private volatile String lastErrMsg;
	volatile long 最近转入待机时间;
	Map<String, String> 深浅货位排号对应关系;
	private volatile long 最近接收心跳时间;

	Map<String, String>入库转出库的库位;
	StockCell 灭火水箱库位;
	StockCell 紧急卸货地址;
	boolean 入深货位时浅货位托盘直接转走;
	private Map<StockCell, TransDevice> 库位号设备号映射;
	private int 单次自动入空盘个数;
	private Instruction 最近执行的取货准备任务;
	private long 最近取货准备完成时间;

	private long 最近状态改变时间 = 0;

	boolean 取货前发取货准备;

	private static final String warn未分配可入库位 = " 未分配可入空库位";
	private static final String wan未找到组盘任务 = " 未找到组盘任务";
	private static final String warn未扫描到托盘条码 = " 未扫描到托盘号";

	public Ddj(String id) {
		super(new Stacker(id));
		instQueue = new Queue<Instruction>();
	}

	public Ddj(String id, PortComm[] paramPorts) {
		this(id);
		ports = paramPorts;
		if(paramPorts != null)
			for(int i=0; i < paramPorts.length; i++) {
				paramPorts[i].addMessageHandler(this);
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
			ssj.接收任务(新指令);
			return;
		}

		recordLocation(新指令);
		// A new job must not reuse the number the stacker currently reports, or its feedback could
		// not be told apart.
		if(Ddj.this.jobNo == 新指令.getJobNo())
			新指令.setJobNo(instLsnr.generateNextJobNo());

		synchronized(Ddj.this) {
			Instruction 当前指令 = getCurrentInst();
			if(当前指令 != null) {
				if(Ddj.this.jobNo == 0 && !outward && device.getStatus()==状态_取货完成)
					新指令.priority = 0;

				// Reference comparison: a job re-sent after a pick-prepare loses that prepare
				// state and gets priority 0.
				if(最近执行的取货准备任务 == 新指令) {
					最近取货准备完成时间 = 0;
					最近执行的取货准备任务 = null;
					新指令.priority = 0;
				}

				instQueue.put(新指令);
				if(debug > 5)debug(new StringBuilder("收到指令 ").append(新指令).append("。队列中指令个数=").append(instQueue.size()).toString());
			}else {
				if(debug > 5)debug(new StringBuilder("收到指令 ").append(新指令).toString());
				// With no current job the new one becomes current at once and never enters the
				// queue.
				currInst = 新指令;
			}
		}

		if(新指令.getTo() != null){
			DeviceFacade x = 找到对接输送设备(新指令.getTo());
			// If the target conveyor is busy, the job is also listed as ready to store.
			if(x != null && !x.检测是否闲置(新指令))
				putReadyToExecuteStoreJob(新指令);
		}
		String gotoAddr = 新指令.getGotoDevice();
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
		if(最近接收心跳时间 > 0) {
			// The link is judged lost after 30 s without a heartbeat, and only once at least one
			// heartbeat has arrived.
			if(System.currentTimeMillis() - 最近接收心跳时间 >= 30000) {
				// The disconnect is reported once per transition; later ticks see linked == false
				// and skip it.
				if(linked== null || linked == true) {
					String msg = "通讯断开";
					if(debug > 1) debug(msg);
					dso.emitError(getID(), msg);
					linked = false;
					d.setErrorMsg(msg);
				}
			}else if(linked == Boolean.FALSE) {
				dso.emitError(getID(), "通讯恢复");
				// The error text is compared by reference, so only the message this method set on
				// disconnect is cleared; an equal message from elsewhere stays.
				if("通讯断开" == d.getErrorMsg()) {//上面用的直接地址比较，因此这里也判断地址引用
					d.setErrorMsg(null);
				}
				linked = true;
			}
		}

		// Only statuses below 状态_急停 (0x30 to 0x37) are handled; emergency stop, offline and higher
		// codes just clear the reason text.
		if(d.isOnline() && d.getStatus() < 状态_急停) {
			Instruction curr = currInst;
			short status = d.getStatus();
			String errorMsg = d.getErrorMsg();
			if(errorMsg != null) {
				// A 满入 alarm is let through only for an empty, idle stacker whose current job is a
				// transfer with from equal to to; it then gets a new job number before the other
				// checks run.
				if(errorMsg.endsWith("满入")) {
					if(d.isEmpty() || status != 状态_待机 || isCanceled(curr) || curr.getJobNo() != jobNo
							|| !analyzer.isTransfer(curr) || !curr.getFrom().equals(curr.getTo())) {
						return;
					}
					curr.setJobNo(instLsnr.generateNextJobNo());
				}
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

			if(status != 状态_待机 && status != 状态_取货完成) {
				// 132 is the fork home position, per the comment below. While the fork is out, the
				// transfer device is told the exchange is still in progress (true).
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

			long 间隔时间 = System.currentTimeMillis() - 最近发送任务电报时间;
			// Telegrams are at least 6 s apart. A negative interval, when the clock has gone back,
			// does not block.
			if(间隔时间 < 6000 && 间隔时间 >= 0) {
				if(!isCanceled(curr))
					未自动执行原因 = "离最近一次发送电报间隔太短";
				return;
			}

			间隔时间 = System.currentTimeMillis() - 最近转入待机时间;
			if(间隔时间 < 200 && 间隔时间 >= 0) {
				return;
			}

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

							// step below 2 means no pick was sent, so a load on the fork is not
							// this job's.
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
								// Priority -1 or higher waits for warnings to clear; lower
								// priorities are sent despite them.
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
							// Returning to standby may have removed curr from the list.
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

			if(!下发执行任务请求 && d.isEmpty()) {
				if(d.getWarningMsg() != null) {
					if(!isCanceled(curr))
						未自动执行原因 = "未清警";
					return;
				}

				// Bit 0 of pause stops automatic pick-prepare requests.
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
}
