/*
 * Runs an RFID check for an AGV job. When the AGV phase is 8, checkState first checks the job's
 * machine. It then reads the RFID reader at ip:port over TCP up to twice and rates the reply with
 * checkRFIDValue. The result goes to the AGV through the JkManager listener: 1 for a pass, 2 for a
 * failure. On failure the instruction is marked RFIDERR with an error type, and the AGV car gets a
 * message text. Every call to checkState ends by clearing the job, phase and error state, and
 * device state is saved and restored in a fixed stream order.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class RFIDCheck extends TransDevice<Chain> {
	public RFIDCheck(String id) {
		super(new Chain(id));
		this.instQueue = new Queue<Instruction>();
	}

	// 触发的变量
	boolean rfidCheckStart = false;
	// 是否完成
	boolean rfidcheckSucc = false;
	int i = 0;

	@Override
	public void checkState() {
		String lpxx = "";
		String temno = "";
		String produce = "";
		String mesno = "";
		JkManager jm = (JkManager) this.instLsnr;
		// Phase 8 is the only phase that starts a check; any other value is simply cleared to 0 at
		// the end of the call.
		rfidCheckStart = (this.agv_phase == 8);
		if (rfidCheckStart) {
			lpxx = agv正在执行的指令.getLpxx();
			temno = agv正在执行的指令.getTemno();
			produce = agv正在执行的指令.getProducer();
			mesno = agv正在执行的指令.getMesNO();
			// If the instruction's producer differs from the task machine, case ignored, the check
			// fails at once with error type 2 and the RFID reader is not read.
			if (!produce.equalsIgnoreCase(temno)) {
				debug(device.getID() + "rfid检测任务机台校验失败,任务机台:" + temno + ",指令机台:" + produce);
				errtype = "2";
				Instruction inst = analyzer.findInstructionByMesNoOne(mesno);
				inst.setStatus(Instruction.RFIDERR);
				inst.setErrtype(errtype);
				// The last argument is the result sent to the AGV: 1 on a pass, 2 on a failure,
				// with the job number parsed from the instruction's AGV job text.
				jm.下发AGV单工动作指令(this.agv_phase, Integer.parseInt(agv正在执行的指令.getAgvJobNO()), 2);
				// The AGV device is cast to AgvCarOne to store the failure text; rfidtype "1"
				// picks the loading text and any other value picks the unloading text.
				DeviceFacade df = this.analyzer.findDeviceByID(agv正在执行的指令.getAgvDevice());
				((AgvCarOne) df).rfidcheckstr = "1".equals(rfidtype)?"上料rfid检测失败,errtype:"+errtype:"下料rfid检测失败,errtype:"+errtype;
				rfidCheckStart = false;
			} else {
				String value = null;
				try {
					// 第一次读取RFID码
					value = TCPRFID.TCPRFIDConnectRead(ip, port, "1");
					// The reply is trimmed before checkRFIDValue splits it on commas.
					value = value == null ? null : value.trim();
					System.out.println("第一次RFID检测:" + value);
					debug(device.getID() + "第一次RFID检测反馈值:" + value);
				} catch (IOException e1) {
					// An IOException leaves value null, which checkRFIDValue rates as error 1, so
					// a second read follows.
					e1.printStackTrace();
				}
				// A failed read gives null. checkRFIDValue rates null as "1", so a failed read also
				// gets the second read, and a second failed one fails the check.
				if (!(checkRFIDValue(value).equals("0"))) {// 第一次检测验证不合格，再读一次
					try {// 第二次读取RFID码
						value = TCPRFID.TCPRFIDConnectRead(ip, port, "1");
						value = value == null ? null : value.trim();
						System.out.println("第二次RFID检测:" + value);
						debug(device.getID() + "第二次RFID检测反馈值:" + value);
					} catch (IOException e1) {
						// If the second read throws, value keeps the first reply, which fails
						// again with the same error type.
						e1.printStackTrace();
					}
					if (!(checkRFIDValue(value).equals("0"))) {// 第二次也检测验证不合格，失败
						// checkRFIDValue is called again here only to obtain the error type; it
						// gives the same result for the same value and instruction.
						errtype = checkRFIDValue(value);
						Instruction inst = analyzer.findInstructionByMesNoOne(mesno);
						inst.setStatus(Instruction.RFIDERR);
						inst.setErrtype(errtype);
						jm.下发AGV单工动作指令(this.agv_phase, Integer.parseInt(agv正在执行的指令.getAgvJobNO()), 2);
						DeviceFacade df = this.analyzer.findDeviceByID(agv正在执行的指令.getAgvDevice());
						((AgvCarOne) df).rfidcheckstr = "1".equals(rfidtype)?"上料rfid检测失败,errtype:"+errtype:"下料rfid检测失败,errtype:"+errtype;
					} else {// 第二次检测验证合格，成功
						debug(device.getID() + "RFID条码第二次检测校验成功");
						jm.下发AGV单工动作指令(this.agv_phase, Integer.parseInt(agv正在执行的指令.getAgvJobNO()), 1);
					}
				} else {// 第一次检测验证合格，成功
					debug(device.getID() + "RFID条码第一次检测校验成功");
					jm.下发AGV单工动作指令(this.agv_phase, Integer.parseInt(agv正在执行的指令.getAgvJobNO()), 1);
				}
				rfidCheckStart = false;
			}
		}
		// This reset runs on every call, whether or not a check ran, so the instruction and phase
		// have to be set again before the next check.
		rfidCheckStart = false;
		agv正在执行的指令 = null;
		rfidvalue = null;
		errtype = "0";
		this.agv_phase = 0;


	}

	/**
	 * Error texts indexed by number; entries 0 and 19 are null.
	 */
	static final String[] ERROR = { null, "水平运行超时", "升降超时", "水平运行变频器报警", "升降变频器报警", "左超限", "右超限", "超高", "超高2", "超高3", "未停准",
			"前超限", "后超限", "光电开关异常", "超重", "方向错误", "拔塞钉失败", "上升极限", "下降极限", null, "急停", "未知" };
	String ip = "";
	int port;
	String remotetype = "";
	String rfidtype = "0";// rfidtype 1.上料检测 2.下料检测
	String ishighcheck = "";
	String errtype = "0";
	String rfidvalue = "";

	boolean 入库口 = false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	boolean 未扫码自动退出;
	boolean requestwms = false;
	int 订单实时数量;
	int last_上次订单实时数量;
	int 刻字缓存称重;
	int last_上次储料仓库存数量;
	int 储料仓库存数量;
	int 当前数量;
	int 当前重量;
	boolean 双工位满料位agv就绪 = false;
	boolean 双工位满料位agv取货完成 = false;
	boolean 双工位空料位agv就绪 = false;
	boolean 双工位空料位agv放货完成 = false;
	boolean 双工位倒料位agv就绪 = false;
	boolean 双工位倒料位agv倒料完成 = false;
	boolean 空料位运行 = false;
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	Position p_full;
	Position p_empty;
	Position p_pull;
	int agv_index = 0;
	int agv_phase = 0;
	int 开机准备时间;
	int 设备运转时间;
	int 待机时间;
	int 包装机工单号;
	boolean 订单完成 = false;
	String nextDeviceTBJ;
	String linked_device = null;
	protected volatile long 最近读取在席检测光电的时间;

	/**
	 * Rates a reader reply. It returns "0" when there are at least two non-empty comma-separated
	 * codes that are all the same and equal, case ignored, to the instruction's lpxx. It returns
	 * "3" when the codes agree but differ from lpxx, and "1" for no reply, fewer than two codes,
	 * or differing codes. With lpxx "P01": "P01,P01" gives 0, "P01,P02" gives 1 and ",P01" gives
	 * 1. Every result except success is also written to errtype.
	 */
	public String checkRFIDValue(String value) {
		if (value != null && (!"".equals(value))) {
			List<String> list = Arrays.asList(value.split(","));
			List<String> newList = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				if (!list.get(i).isEmpty()) {
					newList.add(list.get(i));
				}
			}
			if (newList.size() < 2) {
				debug(device.getID() + "rfid反馈条码有效数量不足");
				errtype = "1";
				return errtype;
			}
			// The TreeSet removes duplicates, so a count of 1 means every code read was identical,
			// compared case-sensitively.
			List<String> distinctCodes = new ArrayList<String>(new TreeSet<String>(newList));
			int count = distinctCodes.size();
			if (count == 1) {
				// Needs agv正在执行的指令 to be set; checkState clears it after each check.
				String lpxx = agv正在执行的指令.getLpxx();
				if (lpxx.equalsIgnoreCase(distinctCodes.get(0).toString())) {
					return "0";
				} else {
					errtype = "3";
				}

			} else {
				debug(device.getID() + "rfid反馈存在不同条码");
				System.out.println("count" + count);
				errtype = "1";
			}
		} else {
			debug(device.getID() + "rfid检测失败，无返回");

			errtype = "1";
		}
		return errtype;
	}

	@Override
	public void 定期请求管理系统处理数据() {

	}

	@Override
	public void 定期上报Mes库存() {
	}

	@Override
	protected void adviseData(String itemID, String aliasOfItem, Variant oldValue, Variant newValue) {
		Chain d = device;
		// Only the integer part of the new value is logged; a signal change triggers no other
		// action.
		int nwVal = newValue.iValue;

		System.out.println(d.getID() + aliasOfItem);

		if (debug >= 3) {
			debug("信号 " + aliasOfItem + " 当前值＝" + nwVal);
		}

	}

	@Override
	public String 获取详细状态信息() {
		// The returned text holds only the opening table tag and a caption with the device id.
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());

		return sb.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		super.保存状态到文件(os);
		// Write order is super state, height, instruction, the format number 3, then materialType;
		// 从文件中恢复状态 must read them in this same order.
		os.writeInt(height);

		os.writeObject(agv正在执行的指令);
		os.writeInt(3);
		os.writeObject(materialType);

	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
		super.从文件中恢复状态(is);

		height = is.readInt();
		agv正在执行的指令 = (Instruction) is.readObject();

		// A format number of 0 or less means the stream holds no materialType.
		int version = is.readInt();
		if (version > 0) {
			this.materialType = (String) is.readObject();

		}
	}

	@Override
	public boolean isOnline() {
		return device.isOnline();
	}

	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}

	@Override
	public boolean isRunning() {
		if (super.isRunning()) {
			return true;
		} else {
			Chain d = device;
			// A chain with any direction set counts as running even when the base class reports it
			// stopped.
			if (d.getDirection() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the bit at position index of num as 0 or 1; for example, get(6, 1) gives 6 & 2 = 2,
	 * and shifting that right by 1 gives 1.
	 */
	public static int get(int num, int index) {
		return (num & (1 << index)) >> index;

	}

	/**
	 * Static variant of checkRFIDValue without the lpxx comparison. It returns "-1" for a null or
	 * empty value, "0" when the non-empty codes are all one code, and otherwise "1". Its
	 * minimum-size check counts every piece from split, empty ones included.
	 */
	public static String test(String value) {
		String errtype = "-1";// -1 没进入检测rfid函数
		if (value != null && (!"".equals(value))) {
			List<String> list = Arrays.asList(value.split(","));
			List<String> newList = new ArrayList<>();
			for (int i = 0; i < list.size(); i++) {
				if (!list.get(i).isEmpty()) {
					newList.add(list.get(i));
				}
			}
			System.out.println(newList.size());
			if (list.size() < 2) {
				errtype = "1";
				return errtype;
			}
			List<String> distinctCodes = new ArrayList<String>(new TreeSet<String>(newList));
			int count = distinctCodes.size();
			System.out.println("count" + count);
			if (count == 1) {
				errtype = "0";
			} else {
				errtype = "1";
			}

		} else {

			errtype = "-1";
		}
		return errtype;
	}

	public static void main(String[] args) {
		// Traced: split gives one empty piece and four "001", so five pieces pass the size check,
		// one distinct code remains and "0" is printed.
		String value = ",001,001,001,001";
		String error = test(value);
		System.out.println(error);
	}

}
