/*
 * Runs one rail car that carries pallets between conveyors and keeps its Allocator model in step
 * with PLC signals. adviseData turns each signal change into model state, and when the
 * pallet-present signal falls while the chain runs, the pallet number and instruction pass to the
 * receiving device. In standby (0x32), checkState sends a put-down telegram if the car is loaded,
 * and the periodic poll fetches jobs from the management system and writes them to the PLC item
 * group. The last telegram and its send time are kept until answered or timed out, and several
 * paths do nothing while one is pending. Pickup requests sit in a list that putReadyToExecuteJob
 * fills for this car and its linked car.
 */
package com.ralvolor.wcs.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Allocator;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * TransDevice whose device model is an Allocator. ERROR keeps the texts for codes 1 to 18 in the
 * order of the block comment, with slot 0 null and one catch-all entry at the end. Each error
 * signal hands the table, with the raw code, to getError.
 */
public class Fpc extends TransDevice<Allocator>{
	/*
	 * 	01  行走运行超时
		02  链条运行超时
		03  行走变频器报警
		04  链条变频器报警
		05  左超限
		06  右超限
		07  超高
		08  超高2
		09  超高3
		10  未停准
		11  前超限
		12  后超限
		13  光电开关异常
		14  超重
		15  编码器数据异常
		16  导向升降运行超时
		17  导向未停准
		18  地址错
	 */
	private static final String[] ERROR = {null,"行走运行超时","链条运行超时","行走变频器报警","链条变频器报警","左超限","右超限","超高","超高2","超高3","未停准","前超限","后超限",
			"光电开关异常","超重","编码器数据异常","导向升降运行超时","导向未停准","地址错","未知"};
	
	/** 等待执行取货准备的作业指令 */
	private final List<Instruction> prepareToExecuteJobs = new ArrayList<Instruction>();
	/**
	 * Read only by the status page, which adds a "not an empty pallet" row when this is above 48
	 * and the car is loaded.
	 */
	volatile int height = 0;
	private volatile boolean 让步执行请求;
	/** 最近发送但尚未响应的电报 */
	private volatile byte[] lastSentCommandBytes;
	/**
	 * 最近一次未执行放货的原因
	 */
	volatile String 不执行放货原因 = null;
	/** 托盘从哪儿来 */
	private volatile Ssj 托盘取自设备;
	/** 托盘送往哪儿去 */
	private volatile Ssj 托盘送往设备;
	/**
	 * Set while a pickup-preparation target is planned. Each pickup or put-down telegram clears
	 * it, and the status page shows it while it is set.
	 */
	private volatile Ssj 取货准备抵达的输送机;
	/**
	 * A value of -1 means no column is planned. Each telegram path then sets 预计停靠位置 to 当前位置
	 * instead of reading 列位置索引.
	 */
	private volatile int 预计要停靠的列 = -1;
	/** 请求管理系统任务时提交的线号 */
	volatile int 所属线号 = 0;
	/** 最近一次发送电报的时间 */
	private volatile long 最近发送电报时间;
	/**
	 * 指示是否已经执行过一次取货准备动作。<br>
	 * 当收到取货准备请求的时候此属性归零
	 */
	volatile boolean 执行了一次取货准备 = false;
	int 同轨道小车最佳间距;
	/**当前位置 */
	volatile int 当前位置;
	/**预计停靠位置 */
	volatile int 预计停靠位置;

	/**
	 * Maps a column number to a track position. With 20 slots, a planned column used as an index
	 * must lie in 0..19.
	 */
	int[] 列位置索引 = new int[20];
	
	/**入库指令转出库时 库位编号与出库口的对应关系  */	
	Map<String,String> 入库转出库的库位;
	/**
	 * 构造小车
	 * @param id 小车ID
	 */
	public Fpc(String id) {
		// The Allocator model is keyed by the car ID, and the car gets its own new instruction
		// queue.
		super(new Allocator(id));
		instQueue = new Queue<Instruction>();
	}

	@Override
	protected void adviseData(String aliasOfItem, Variant oldValue, Variant newValue) {
		Allocator d = device;
		int nwVal = newValue.iValue;					// 注意这里，无论布尔还是整数，统一都变通成整数
		if(debug >=10)
			debug("信号 "+aliasOfItem+" 当前值＝"+nwVal);
		if("探货信号"==aliasOfItem){
			d.updateSignal(0 , (byte)nwVal);
			boolean oldEmpty=d.isEmpty();
			// Mask 9 tests bits 0 and 3, and the car counts as loaded if either is set. For
			// example, 8 & 9 = 8 gives loaded, while 6 & 9 = 0 gives empty.
			boolean newEmpty=(nwVal & 9)==0;
			d.setEmpty(newEmpty);
			// Only the loaded-to-empty edge triggers the handover, and only while the chain has a
			// direction, i.e. while it is unloading. A drop with the chain stopped is ignored.
			if(!oldEmpty && newEmpty && d.getYDirection() != null) {
				有货到无货信号处理();
			}
		}else if("前进"==aliasOfItem){
			// Forward sets TRUE and backward sets FALSE. A zero on either signal sets the
			// direction to null, whatever the other signal last reported.
			boolean yes=(nwVal & 1) == 1;
			d.setDirection(yes ? Boolean.TRUE : null);
		}else if("后退"==aliasOfItem){
			boolean yes=(nwVal & 1) == 1;
			d.setDirection(yes ? Boolean.FALSE : null);
		}else if("链条正转"==aliasOfItem){							//链条正转信号：1=链条在运行
			boolean yes=(nwVal & 1) == 1;
			d.setYDirection(yes ? Boolean.TRUE : null);
		}else if("链条反转"==aliasOfItem){							//链条反转信号：1=链条在运行
			boolean yes=(nwVal & 1) == 1;
			d.setYDirection(yes ? Boolean.FALSE : null);
		}else if("jobNo"==aliasOfItem){									//接收PLC上报的任务号
			jobNo = nwVal;
			if(nwVal != 0 && device.isOnline()) {
			}
			// Runs for every reported value, including 0, so the stacker handover below is tried
			// on each change.
			设备上报新任务号(nwVal);
		}else if("jobType"==aliasOfItem){
			if(debug >=10)debug("jobType信号 当前值＝"+nwVal);
			// Raw values below 48 are moved into the ASCII digit range, so 2 becomes 50 ('2'). The
			// car is online from '2' upward. For example, raw 1 becomes 49 and the car is reported
			// offline.
			if(nwVal<48)nwVal+=48;
			d.setOnline(nwVal > 49);
			int lastStatus = jobType; jobType = (short)nwVal;
			// Completion is reported only on the change into standby ('2') from '1' or '3'. A
			// repeated 50 or a change from '4' does not report.
			if(nwVal==50 &&(lastStatus==49||lastStatus==51)) {
				设备上报转入待机(!d.isEmpty());
			}
		}
		else if("行程开关信号"==aliasOfItem){
			d.updateSignal(1 , (byte)nwVal);
		}else if("error"==aliasOfItem){
			// A null text from getError clears the model's error message and emits nothing.
			String msg = getError(ERROR, nwVal);
			d.setErrorMsg(msg);
			if(msg != null)
				dso.emitError(d.getID(), msg);
		}else{
			// Any alias not handled above goes to the generic TransDevice handling.
			super.adviseData(aliasOfItem, oldValue, newValue);
		}
	}

	@Override
	public void 设备上报信号发生变化(byte[] messageBytes, int start, int length, String aliasOfItem) {
		
	}
	
	@Override
	protected void 设备上报新任务号(int newJobNo) {
		super.设备上报新任务号(newJobNo);
		if(debug > 3) {
			debug("上报任务号"+newJobNo);
		}
		// The instruction is looked up by the newly reported job number. If the car is loaded and
		// its drop conveyor leads to a stacker, the instruction is queued there as a store job
		// ready to run.
		Instruction curr = fetchInstruction(newJobNo);
		if(curr != null) {
			if(托盘送往设备 != null && !isEmpty() && 托盘送往设备.getNext() instanceof Ddj) {
				Ddj ddj = (Ddj) 托盘送往设备.getNext();
				ddj.putReadyToExecuteStoreJob(curr);
			}
		}
	}
	/**
	 * 请求管理系统完成RGV任务
	 */
	private void 设备上报转入待机(boolean 上面有货){
		// Request 100/19 with status "2" marks the car's current job as finished in the management
		// system. The periodic poll sends status "1" after it writes a new job. The outcome is
		// only logged.
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 19, new Object[]{jobNo,"2"});
		if(ofs.isSuccess() == false){
			debug("完成RGV任务报错,任务号："+ jobNo);
		}else{
			debug(getID()+"请求管理系统完成RGV任务成功,任务号："+ jobNo);
		}
	}
	
	protected void notifyToIdle(Boolean oldDirection) {
	}
	
	/**
	 * 托盘从小车上卸下后，将托盘号和指令递交给承接设备
	 */
	@SuppressWarnings("null")
	private void 有货到无货信号处理(){
		// The pallet number goes to the first linked device that carries the same job number and
		// now shows a load. Clearing it here stops a second falling edge from passing it again.
		String tph = palletNo;
		if(tph!=null) {
			for(DeviceFacade<?> x : linkedDevices) {
				if(x.jobNo == jobNo && !x.isEmpty()) {
					x.palletNo = tph;
					palletNo = null; // CAUTION 去掉这句则可能多次动作 
					if(debug > 5) {
						debug("有货到无货后，传递托盘号 "+tph+" 到 "+x);
					}
					break; // 确保仅传递一次
				}
			}
		}
		// Without an instruction for the current job number only the pallet number is handed on.
		Instruction inst = fetchInstruction(jobNo);
		if(inst == null){
			if(debug > 5) {
				debug("有货到无货时，无指令");
			}
			return;
		}
		// Prefers the drop conveyor set at binding time. Otherwise it is recomputed; with none the
		// method stops.
		DeviceFacade<?> next = 托盘送往设备;
		if(next == null) {
			next = 获取承接托盘的输送机(inst);
			if(next == null)
				return;
		}
		// Inbound has three cases. If the drop target is this car, the instruction goes to the
		// car's next device. If the target carries the same job number, it receives the
		// instruction once it is loaded or running. Otherwise the pickup conveyor is checked, in
		// case the pallet went back to it.
		if(!analyzer.isOutward(inst)) {
			if(next == this){
				next = getNext();
				if(debug > 5) {
					debug("有货到无货时，将"+inst+"递交给"+next);
				}
				// Remembered so that the pickup scan will not take this instruction back from the
				// device it was just given to.
				lastPassedInstruction = inst;
				next.接收任务(inst);
				fetchNext(inst);
			} else if(next.jobNo==jobNo){
				if(!next.isEmpty() || next.isRunning()) {//如果目的输送机上有货,或者正在运行,那就递交过去
					if(debug > 5) {
						debug("有货到无货时，将"+inst+"递交给"+next);
					}
					lastPassedInstruction = inst;
					next.接收任务(inst);
					fetchNext(inst);
				}
			}else {
				next = analyzer.getSsjFrom(inst);
				if(next.jobNo==jobNo&&!next.isEmpty()) {//托盘回到取货设备上时把指令传回去
					if(debug > 3) {
						debug("有货到无货时，将"+inst+"传回到"+next);
					}
					next.接收任务(inst);
					fetchNext(inst);
					return;
				}
				if(debug > 1)
					debug("有货到无货时，出现异常："+next+".任务号 "+next.jobNo+" == this.jobNo "+jobNo+" && ("+next+".有货?"+!next.isEmpty()+" || "+next+".任务类型 "+Integer.toHexString(next.jobType)+" == 0x33)"+" 本车当前指令："+inst);
			}
		}else{ //出库
			if(debug > 5) {
				debug("出库，有货到无货时");
			}
			if(next == this)
				return;
			else if(next.linkedDevices != null){
				if(debug > 5) {
					debug("出库，有货到无货时，指令送往设备"+next.linkedDevices[0]);
				}
				if(!next.isEmpty() && next.linkedDevices[0].jobNo == jobNo){
					if(debug > 5) {
						debug("有货到无货时，将"+inst+"递交给"+next);
					}
					lastPassedInstruction = inst;
					next.接收任务(inst);
					fetchNext(inst);
				}
			}else if(next.jobNo==jobNo){
				if(!next.isEmpty() || next.isRunning()) {//如果目的输送机上有货,或者正在运行,那就递交过去
					if(debug > 5) {
						debug("有货到无货时，将"+inst+"递交给"+next);
					}
					lastPassedInstruction = inst;
					next.接收任务(inst);
					fetchNext(inst);
				}
			}else{
				if(debug > 1)
					debug("有货到无货。此时"+next+"的任务号 "+next.jobNo+"不等于本小车上的任务号 "+ jobNo + " 本车当前指令："+inst);
			}
		}
	}
	
	@Override
	public boolean 检测是否闲置(Instruction forTarget){
		final Allocator d = device;
		if(jobType == 50 && d.isEmpty()
				&& d.getDirection() == null && lastSentCommandBytes == null)
			return true;
		return false;
	}

	@Override
	public boolean isEmpty(){
		return device.isEmpty();
	}
	
	
	@Override
	public boolean 检测是否可以承接出库托盘(boolean hasStoreJob,Instruction x){
		boolean ok = jobType == 50 && isEmpty();
		if(ok){
			ok = isCanceled(boundFor) || (x != null && boundFor.getNo() == x.getNo());
		}
		return ok;
	}
	
	/**
	 * 入库指令转为出库指令，库位配置了对应出库口时生效
	 */
	private void 放货前指令转换(Instruction curr){
		synchronized (curr) {//线程安全问题 不要删除此段
			StockCell to = curr.getTo();
			if(to != null){
				String 出库口 = 入库转出库的库位.get(to.getKwbh());
				if(出库口 != null) {
					// Example: the target cell's number maps to an exit. The instruction becomes a
					// whole-pallet outbound from that cell, with no target cell, entering through
					// the mapped exit.
					curr.setType("整盘出库");
					curr.setFrom(to);
					curr.setTo(null);
					analyzer.changeEntrance(curr, 出库口);//转换进入的出入库链条
				}
			}
		}
	}
	
	/**
	 * 获取承接托盘的输送机，出库任务返回其出库口设备
	 */
	TransDevice<?> 获取承接托盘的输送机(Instruction inst){
		InstAnalyzer analyzer = this.analyzer;
		TransDevice<?> 返回设备 = null;
		boolean 出库任务 = analyzer.isOutward(inst);
		// For outbound instructions the producer ID names the exit device. A mapped inbound
		// instruction replaces it with the mapped exit ID.
		String entrance = inst.getProducer();
		if(!出库任务 && 入库转出库的库位 != null){
			StockCell to = inst.getTo();
			if(to != null){
				String 出库口 = 入库转出库的库位.get(to.getKwbh());
				if(出库口 != null){
					entrance = 出库口;
					出库任务 = true;
				}
			}
		}
		// Inbound instructions get their target conveyor; outbound ones, and inbound ones whose
		// target cell is mapped to an exit, the exit they leave by.
		if(!出库任务){
			返回设备 = analyzer.getSsjTo(inst);
		}else{
			DeviceFacade<?> 出口 = analyzer.findDeviceByID(entrance);
			// Gives null when the ID is unknown or names a device that is not a TransDevice, and
			// callers treat null as "no receiving conveyor".
			if(出口 instanceof TransDevice)
				返回设备 = (TransDevice<?>) 出口;
		}
		return 返回设备;
	}
	
	/**
	 * 空闲时下发运行到取货位置的请求
	 * @param inst
	 */
	public synchronized void gotoOffloadPosition(Instruction inst) {
		if(检测是否闲置(null)){
			lastSentCommandBytes = getParent().sendSingleByteCommand(this, address, (byte)50, instLsnr.generateNextJobNo());
			最近发送电报时间 = System.currentTimeMillis();
			if(debug > 1) {
				debug("下发了运行到取货位置的请求");
			}
		}
	}
	
	@Override
	public synchronized void 接收任务(Instruction inst) {
		if(ignoreInvalid(inst))
			return;
		if(debug > 5)
			debug("收到指令"+inst);
		recordLocation(inst);
		// The car holds at most one instruction at a time, and a second delivery before the first
		// is cleared throws.
		if(getCurrentInst() == null){
			currInst = inst;
			analyzer.getSsjTo(inst);
		}else{
			throw new IllegalStateException("不能接收多条任务");
		}
	}
	
	@Override
	public String 获取详细状态信息(){
		if(jobNo == -1) {
			device.setLine((short)(device.getLine()+1));// 方便查看
		}
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");
		if(jobNo>=0){
			sb.append("<tr><td>上报的任务号<td>");
			if(isOnline()) sb.append("<font color=green>");
			sb.append(jobNo);
			if(jobNo != lastJobNo && lastJobNo >= 0)
				sb.append("(上次为").append(lastJobNo).append(")");
		}
		String jobInfo;
		// Job states are ASCII digits: '0' and '2' mean standby, '1' and '3' mean executing, and
		// '4' means inbound confirmation.
		switch(jobType){
			case 0x30: 
			case 0x32: 
				jobInfo = "待机"; break;
			case 0x31:
			case 0x33: 
				jobInfo = "执行任务"; break;
			case 0x34: jobInfo = "入库确认";  break;
			default: jobInfo = "未知 " + Integer.toHexString(jobType);
		}
		
		sb.append("<tr><td>作业状态<td>").append(jobInfo);
		// Signal byte 2 counts as stopped in position when bit 4 or bit 7 is set (mask 0x90).
		int sign = device.getSignalByteValue(2) & 255;
		sb.append("<tr><td>水平停准<td>").
			 append((sign & 0x90) != 0 ? "是" : "否");
		sb.append("<tr><td>所在列<td>").
		 append(device.getLine());
		String tph = palletNo;
		Instruction curr = getCurrentInst();
		if(curr != null){
			sb.append("<tr><td>当前作业指令<td>");
			if(curr.getProducer() != null){
				sb.append(curr.getProducer()).append('.');
			}
			sb.append(curr.getJobNo());
			if(isEmpty())
				 sb.append("<font color=red>未检测有货</font>");
			// The car's pallet number takes priority, and the instruction's carrier is the
			// fallback.
			if(tph == null)
				tph = curr.getCarrier();
		}
		if(tph != null && tph.length()>0)
			sb.append("<tr><td>托盘号<td>").append(tph);
		if(! isCanceled(boundFor)){
			sb.append("<tr><td>绑定任务<td>").append(boundFor.getJobNo());
			// When no pickup or drop device is recorded, the page shows the values derived from
			// the bound instruction.
			sb.append("<tr><td>托盘取自<td>").append(托盘取自设备 == null ? analyzer.getSsjFrom(boundFor) : 托盘取自设备);
			sb.append("<tr><td>托盘送往<td>").append(托盘送往设备 == null ? (Object) boundFor.getProducer() : (Object) 托盘送往设备);
		}
		if(height>48 && ! isEmpty()){
			sb.append("<tr><td colspan=2>不是空盘");
		}
		if(执行了一次取货准备)
			sb.append("<tr><td colspan=2>执行了一次取货准备");
		if(取货准备抵达的输送机 != null)
			sb.append("<tr><td>要停靠设备<td>").append(取货准备抵达的输送机);
		if(lastSentCommandBytes != null)
			sb.append("<tr><td colspan=2><font color=red>最近发送的电报尚未响应");
		if(! isEmpty() && 不执行放货原因 != null)
			sb.append("<tr><td colspan=2><font color=red>").append(不执行放货原因);
		return sb.toString();
	}
	
	@Override
	public synchronized void checkState() {
		System.out.println("66666666666666666666666666666");
		// Acts only while the car reports standby ('2'); every other state skips the tick.
		if(jobType != 0x32) return;
		// An unanswered telegram blocks all action. After 10 s it is dropped, but this tick still
		// returns, so the next tick may send again.
		if(lastSentCommandBytes != null){
			if(System.currentTimeMillis() - 最近发送电报时间 > 10000)
				lastSentCommandBytes = null;
			return;
		}
		// At most one telegram per 5 s. A negative interval, from a clock set back, does not
		// block. Example: sent at t, checked at t+3 s, so it waits and records the reason if
		// loaded.
		final long interval = System.currentTimeMillis() - 最近发送电报时间;
		if(interval < 5000 && interval >= 0){// 不反复给同一个小车发电报指令
			if(!isEmpty())不执行放货原因 = "离最近一次发送电报间隔时间小于5秒";
			return;
		}

		// The first linked device must be another Fpc, or the cast throws.
		final Fpc 另一台小车 = linkedDevices != null ? (Fpc) linkedDevices[0] : null;
		// An empty car only logs when it still holds an instruction. A loaded car tries the
		// put-down, which records its own reason if it declines.
		if(isEmpty()){
			if(getCurrentInst() != null) {
				if(debug > 0)debug("有指令 "+currInst+" 但未探测到有货");
				return;
			}
		}else{
			执行放货任务(另一台小车);
		}
	}
	@Override
	public void 定期请求管理系统处理数据(){
		SsXt parent = getParent();
		ItemGroup ig = getItemGroup();
		if(jobType==0x32){
			if(jobNo!=0){
				// Request 23 asks whether the reported job is done. A returned "true" makes
				// request 19 mark it finished with status "2".
				ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 23, jobNo);
				if(ofs.isSuccess() == true){
					if("true".equals(ofs.getReturnedValue())){
						 ofs = RemoteAccesser.commitRequest(100, 19, new Object[]{jobNo, "2"});
					}
				}
			}
			
			Object param = new Object[]{所属线号};
			// Request 18 asks for the next job on this car's line. It answers with JSON, and
			// fields that are missing default to 0.
			ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 18, param);
			if(ofs.isSuccess() == true){
				JsonObject jo = Json.parse(ofs.getReturnedValue().toString()).asObject();
				int 起始站 = jo.getInt("STARTPOS", 0);
				int 目标站 = jo.getInt("STOPPOS", 0);
				int 任务号 = jo.getInt("JOBNO", 0);
				
				try {
					// The item indexes come back in the order of the aliases, so the three values
					// are written in the same order: start, target, job number.
					int[]indexItems = ig.getIndex(new String[] {"起始站", "目标站", "任务号"});
					debug(getID()+"下发了任务为索引："+ indexItems +" 长度："+indexItems.length + " 值:"+ 起始站 +","+ 目标站+","+任务号);
					ig.syncWrite(indexItems,indexItems.length, new int[]{起始站, 目标站, 任务号});
					
					if(任务号 != 0) { // the job just written is the car's: started
						ofs = RemoteAccesser.commitRequest(100, 19, new Object[]{任务号, "1"});
						if(ofs.isSuccess() == true){
							debug("" + getID() +"请求管理系统更新"+"RGV指令状态成功！指令编号：" + 任务号);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 扫描取货准备指令，选出优先停靠的取货点
	 */
	@SuppressWarnings("unused")
	private void 执行取货准备任务(Fpc 另一台小车){
		List<Instruction> jobs = prepareToExecuteJobs;
		String thisLoc = getID();
		int thisLine = device.getLine();
		Ssj 优先选择的停靠点 = null;
		int 即将执行的点 = 0;
		int 另一台小车当前所在列=-1, 另一台小车预计停靠列=-1;
		if(另一台小车 != null){			
			另一台小车当前所在列 = 另一台小车.device.getLine();
			另一台小车预计停靠列 = 另一台小车.预计要停靠的列;
		}
		Instruction preferedInstruction = null;
		for(int i=0;i<jobs.size();i++){
			final Instruction 待执行任务 = jobs.get(i);
			if(待执行任务.getStatus() == null){ //已失效
				jobs.remove(i--);
				continue;
			}
			Ssj 放货输送机 = (Ssj) 获取承接托盘的输送机(待执行任务);
			if(放货输送机 != null){
				Ssj 取货输送机 = (Ssj) analyzer.getSsjFrom(待执行任务);
				if(优先选择的停靠点 == null){
					优先选择的停靠点 = 取货输送机;
					preferedInstruction = 待执行任务;
					if(analyzer.isOutward(待执行任务)){
						即将执行的点++;
					}
				}
			}
		}
	}

	/**
	 * 执行取货任务。优先执行绑定指令，否则从可能的取货点中选择最佳的一个
	 * @return true for success, false otherwise
	 */
	private boolean 执行取货任务(DeviceFacade<?>[] 可能的取货点, Fpc 另一台小车){
		// A live binding takes precedence. The bound instruction must still be the current one on
		// its pickup conveyor, or the binding is dropped (status null) once the instruction is no
		// longer found by its job number.
		Instruction boundFor = this.boundFor;
		if(! isCanceled(boundFor)){
			Ssj 取货点 = 托盘取自设备;
			if(取货点 == null)
				取货点	 = (Ssj) analyzer.getSsjFrom(boundFor);
			Instruction curr = 取货点.getCurrentInst();
			if(curr != boundFor){
				if(debug > 0) {
					debug("出现错误：绑定指令 " + boundFor + " 不同于对应托盘在取货设备 " + 取货点 + " 上的当前指令 " + curr);
				}
				if(analyzer.findBy(null, boundFor.getJobNo()) == null){
					boundFor.setStatus(null);
				}
				return false;
			}
			if(检测取货点是否可取货(boundFor, 取货点, false) == false)
				return false;
			Ssj 卸货点 = (Ssj) 获取承接托盘的输送机(boundFor);
			if(卸货点 == null) {
				if(debug > 1) {
					debug("警告：未能找到承接绑定指令 " + boundFor.getJobNo() + " 对应托盘的设备。绑定时设定的承接设备是 " + 托盘送往设备);
				}
				return false;
			}
			DeviceFacade<?> 靠小车输送机 = null;
			if(卸货点.linkedDevices != null){
				靠小车输送机 = 卸货点.linkedDevices[0];
				if(靠小车输送机.检测是否闲置(curr) == false){
					if(debug > 2)
						debug("承接绑定指令 "+boundFor.getJobNo()+" 对应托盘的" + 靠小车输送机 + "不处于闲置状态。绑定前是可以承接的。");
					return false;
				}
			}else{
				if(卸货点.检测是否闲置(curr) == false){
					if(debug > 2)
						debug("承接绑定指令 "+boundFor.getJobNo()+" 对应托盘的" + 卸货点 + "不处于闲置状态。绑定前是可以承接的。");
					return false;
				}
			}
			if(另一台小车 != null &&
					检查是否会干涉(device.getLine(), 预计要停靠的列, "绑定任务取货", 另一台小车, 另一台小车.device.getLine(), 另一台小车.预计停靠位置)){
				if(debug > 8) {
					debug("因干涉导致不能执行当前绑定指令 "+curr+" 的取货操作");
				}
				return false;
			}
			int jobNo = curr.getJobNo();
			// The PLC would see no change if the job number matched the pickup conveyor's or the
			// car's reported one, so such an instruction gets a new number first.
			if(jobNo == 取货点.jobNo || jobNo == this.jobNo) {
				curr.setJobNo(jobNo = instLsnr.generateNextJobNo());
			}
			lastSentCommandBytes = getParent().execImmediataly(this,this, 取货点, jobNo, 1);
			最近发送电报时间 = System.currentTimeMillis();
			if(debug > 2)
				debug("下发了从 "+取货点+" 上取托盘的电报（对应当前绑定指令），任务号 "+jobNo);
			if(托盘取自设备 == null) {
				托盘取自设备 = 取货点;
			}
			if(托盘送往设备 != 卸货点){
				if(托盘送往设备 != null && 托盘送往设备.boundFor == curr)
					托盘送往设备.boundFor = null;
				托盘送往设备 = 卸货点;
			}
			卸货点.boundFor = curr;
			// With no column planned (-1), the car is expected to stop where it stands.
			预计停靠位置 = 预计要停靠的列 < 0 ? 当前位置 : 列位置索引[预计要停靠的列];
			return true;
		}
		getID();                                                   //获取的是当前小车的ID
		Ssj 最佳取货点 = null;
		Ssj 最佳卸货点 = null;
		int curLine = device.getLine();
		for(int i=0;i<可能的取货点.length;i++){
			final Ssj 取货点 = (Ssj)可能的取货点[i];
			if(debug > 12)
				debug("检查取货点"+取货点);
			Instruction curr = 取货点.getCurrentInst();
			if(curr == null){
				if(debug > 12)
					debug("可能的取货点"+取货点+"上无指令");
				continue;
			}
			if(curr == lastPassedInstruction){
				if(debug > 8)
					debug("不能把取货点"+取货点+"上的指令往回传");
				continue;
			}
			if(检测取货点是否可取货(curr, 取货点, false) == false){
				if(debug > 6)
					debug("取货点上有任务"+curr+"但不满足取货条件（待机无报警且按了入库确认）");
				continue;
			}
			Ssj 卸货点 = (Ssj) 获取承接托盘的输送机(curr);//获取承接托盘的输送机
			if(卸货点 == null){
				if(debug > 6)
					debug("未找到承接任务"+curr+"对应托盘的输送机");
				continue;
			}
			DeviceFacade<?> 靠小车输送机 = null;
			if(卸货点.linkedDevices != null){
				靠小车输送机 = 卸货点.linkedDevices[0];
				if(靠小车输送机.检测是否闲置(curr) == false){
					if(debug > 2)
						debug("尝试执行任务"+curr+"，但卸货点"+靠小车输送机+(靠小车输送机.jobType == 0x32 ? "未闲置" : "不处于待机状态"));
					continue;
				}
			}else{
				if(卸货点.检测是否闲置(curr) == false){
					if(debug > 6)
						debug("尝试执行任务"+curr+"，但卸货点"+卸货点+(卸货点.jobType == 0x32 ? "未闲置" : "不处于待机状态"));
					continue;
				}
			}
			if(另一台小车 != null && 另一台小车.boundFor == curr){//另一台小车已绑定此指令
				
			}else if(另一台小车 != null && 检查是否可以让小车取货("取货", 另一台小车, 取货点, 卸货点) == false){
				if(debug > 8)
					debug("考虑到执行效率，本车不执行 " + 取货点 + " 到 " + 卸货点 + " 的任务");
				continue;
			}else if(最佳取货点 == null){
				最佳取货点 = 取货点;
				最佳卸货点 = 卸货点;
				continue;
			}else if(this.analyzer.isOutward(curr)){
				Instruction preferedInst = 最佳取货点.getCurrentInst();
				if(curr.priority < preferedInst.priority){// 数字越小优先级越高
					最佳取货点 = 取货点;
					最佳卸货点 = 卸货点;
				}else if(curr.priority == preferedInst.priority){
					// On equal priority and equal type, the older job wins only with a margin of
					// more than 2 s. For example, start times 10000 and 13000 give -3000, which is
					// below -2000, so the candidate replaces the preferred one.
					if(curr.getType().equals(preferedInst.getType()) && curr.getStartToExecuteTime() - preferedInst.getStartToExecuteTime() < -2000){
						最佳取货点 = 取货点;
						最佳卸货点 = 卸货点;
					}
				}
			}
		}
		if(最佳取货点 != null){
			Instruction curr = 最佳取货点.getCurrentInst();
			int jobNo = curr.getJobNo();
			if(jobNo == 最佳取货点.jobNo || jobNo == this.jobNo) {
				curr.setJobNo(jobNo = instLsnr.generateNextJobNo());
			}
			lastSentCommandBytes = getParent().execImmediataly(this,this, 最佳取货点, jobNo, 1);
			最近发送电报时间 = System.currentTimeMillis();
			//下发了从哪取货的指令
			if(debug > 1)
			{
			debug("下发了从 "+最佳取货点+" 上取托盘的电报，任务号为 "+jobNo);
			}
			// Binding the instruction ties car, pickup and drop conveyors together. The drop
			// conveyor's old binding is released only if it held this same instruction.
			this.boundFor = curr;
			if(托盘送往设备 != 最佳卸货点){
				if(托盘送往设备 != null && 托盘送往设备.boundFor == curr)
					托盘送往设备.boundFor = null;
				托盘送往设备 = 最佳卸货点;
			}
			最佳卸货点.boundFor = curr;
			托盘取自设备 = 最佳取货点;
			预计停靠位置 = 预计要停靠的列 < 0 ? 当前位置 : 列位置索引[预计要停靠的列];
			// The started job leaves both cars' preparation lists, so neither car tries to prepare
			// for it again.
			removeReadyToExecuteJob(curr);
			if(另一台小车!=null)另一台小车.removeReadyToExecuteJob(curr);
			取货准备抵达的输送机 = null;
		}
		return 最佳取货点 != null;
	}
	
	/**
	 * 检查本车是否可以执行对应取货操作，目前总是允许
	 * @param 操作描述
	 * @param 另一台小车
	 * @param 取货点
	 * @param 卸货点
	 * @return 是否可以取货
	 */
	private boolean 检查是否可以让小车取货(String 操作描述, Fpc 另一台小车, Ssj 取货点, Ssj 卸货点){
		int curLine = device.getLine();
		int 另一台小车当前列 = 另一台小车.device.getLine();
		int 另一台小车预计要停靠的列 = 另一台小车.预计要停靠的列;
		
		if(另一台小车.jobType >= 0x32 && 另一台小车.device.getErrorMsg() == null){
		}
		return true; // Allow execution
	}
	/**
	 * 检查对应取货动作是否会导致两车干涉
	 * @param 本车当前停靠列
	 * @param 本车要去的列
	 * @param 动作描述
	 * @param 另一台小车
	 * @param 另一台小车当前停靠列
	 * @param 另一台小车要去的列
	 * @return 是否会干涉，目前总是 false
	 */
	private boolean 检查是否会干涉(int 本车当前停靠列, int 本车要去的列, String 动作描述, Fpc 另一台小车, int 另一台小车当前停靠列, int 另一台小车要去的列){
		if(当前位置 < 另一台小车.当前位置-100 && 本车要去的列 < 另一台小车要去的列){
			return false;
		}
		if(当前位置 > 另一台小车.当前位置+100 && 本车要去的列 > 另一台小车要去的列){
			return false;
		}
		return false;
	}
	
	/**
	 * 计算取放过程总共要行走的距离
	 * @param 当前位置 
	 * @param 取货位置 
	 * @param 放货位置 
	 * @return 取放过程总共要行走的距离
	 */
	private int 计算取放过程总共要行走的距离(int 当前位置, int 取货位置, int 放货位置){
		int 距离;
		if(当前位置 >= 取货位置){
			if(取货位置 >= 放货位置){
				距离 = 当前位置 - 放货位置;
			}else{
				距离 = 当前位置-取货位置+放货位置-取货位置;
			}
		}else{
			if(取货位置 <= 放货位置){
				距离 = 放货位置 - 当前位置;
			}else{
				距离 = 取货位置-当前位置+取货位置-放货位置;
			}
		}
		return 距离;	
	}
	/**
	 * 判断对应指令的输送机能不能叉货
	 * @param 任务
	 * @param 取货点
	 * @param 抛出异常
	 * @return true 可以取货 false 不可以取货
	 */
	private boolean 检测取货点是否可取货(Instruction 任务, Ssj 取货点, boolean 抛出异常){
		if(取货点.jobType != 0x32) return false;
		if(取货点.device.getErrorMsg() != null) return false;
		
		if(取货点.需要按入库确认才能入库 && ! Boolean.TRUE.equals(取货点.请求入库)){
			if(debug > 6)
				debug(取货点+"上无入库确认信号，" + this + "不下发电报");
			return false;
		}
		if(取货点.isEmpty()) {
			if(debug > 0)
				debug("出现错误：" + 任务 + " 对应托盘在取货设备 " + 取货点 + " 上未检测到有货");
			return false;
		}
		return true;
	}
	
	/**
	 * 因相邻输送机太近，需要调小的列号
	 * @param lineMin
	 * @return 调整后的列号
	 */
	private int 因相邻输送机太近需要递减(int lineMin){
		if(lineMin == 5 || lineMin == 4){
			lineMin-=2;
		}else if(lineMin == 3 || lineMin == 7 || lineMin == 9 || lineMin == 12 || lineMin == 13 || lineMin == 15 || lineMin == 17){
			lineMin--;
		}
		return lineMin;
	}
	
	/**
	 * 因相邻输送机太近，需要调大的列号
	 * @param lineMax
	 * @return 调整后的列号
	 */
	private int 因相邻输送机太近需要递增(int lineMax){
		if(lineMax == 4 || lineMax == 6 || lineMax == 8 || lineMax == 11 || lineMax == 12 || lineMax == 14 || lineMax == 16){
			lineMax++;
		}else if(lineMax == 2 || lineMax == 3){
			lineMax+=2;
		}
		return lineMax;
	}
	
	/**
	 * 执行放货任务
	 * @return Command sent or not
	 */
	private boolean 执行放货任务(Fpc 另一台小车){
		// With no current instruction, a loaded car recovers one by its job number. It is accepted
		// only when the device named as its carrier location shows the same job number and is the
		// recorded pickup device.
		Instruction curr = getCurrentInst();
		if(curr == null){
			if(debug > 7) debug("有货无指令 ，根据任务号从总任务列表汇总查找，托盘取自设备："+托盘取自设备); 
			Instruction found = analyzer.findBy(null, jobNo);
			if(found != null){
				if(debug > 7)
					debug("有货无指令 ，找到有相同任务的指令");
				DeviceFacade<?> from = analyzer.findDeviceByID(found.getCarrierLoc());
				if(from != null){
					if(debug > 7) debug("找到有相同任务"+from.jobNo+"的指令的设备为："+from);
					if(from.jobNo == jobNo && from == 托盘取自设备){
						if(debug > 7) debug("有货无指令 ，找到有相同任务的指令的设备"+from); 
						synchronized (this) {
							currInst = curr = found;
							curr.setCarrierLoc(getID());
						}
					}
				}
			}
			if(curr == null){
				不执行放货原因 = "有货无指令";
				return false;
			}
		}
		// Inbound instructions to a mapped cell become outbound here, before the drop conveyor is
		// chosen.
		if(入库转出库的库位 != null && analyzer.isInward(curr)){
			放货前指令转换(curr);
		}
		Ssj 卸货输送机 = (Ssj) 获取承接托盘的输送机(curr);
		if(卸货输送机 == null){
			不执行放货原因 = "未找到闲置出库口";
			return false;
		}
		Ssj 取货点 = null;
		if(托盘送往设备 != 卸货输送机){
			if(托盘送往设备 != null && 托盘送往设备.boundFor == curr)
				托盘送往设备.boundFor = null;
			托盘送往设备 = 卸货输送机;
		}
		if(卸货输送机 == 取货点)//如果送往设备就是取货设备 说明托盘不需要移动
			;
		else
			卸货输送机.boundFor = curr;
		预计停靠位置 = 预计要停靠的列 < 0 ? 当前位置 : 列位置索引[预计要停靠的列];
		取货准备抵达的输送机 = null;
		int jobNo = curr.getJobNo();
		// True on the first put-down try after pickup, while the instruction still carries the
		// car's reported job number.
		boolean 接货后首次尝试放货 = (jobNo == this.jobNo);
		if(jobNo == this.jobNo || 卸货输送机.jobNo == this.jobNo) {
			curr.setJobNo(jobNo = instLsnr.generateNextJobNo());
		}
		// Gives way once to the linked car when it has preparation jobs, is in standby, has
		// nothing pending and shows no error. The instruction was renumbered just above, so on the
		// next tick this check is false and the put-down is sent.
		if(接货后首次尝试放货 && 另一台小车 != null && 另一台小车.jobType == 0x32
				 && 另一台小车.lastSentCommandBytes == null && 另一台小车.getDevice().getErrorMsg() == null
				 && 另一台小车.hasReadyToExecuteJob()
				 ){
			 不执行放货原因 = "尝试让"+另一台小车+"扫描是否有任务可以执行";
			 if(debug > 3)debug(不执行放货原因);
			 return false;
		}
		// In the shown code the last argument is 1 for pickups and 2 for put-downs. A successful
		// send clears the recorded reason.
		lastSentCommandBytes = getParent().execImmediataly(this, this, 卸货输送机, jobNo, 2);
		最近发送电报时间 = System.currentTimeMillis();
		if(debug > 1)
		debug("下发了卸托盘到 "+卸货输送机+" 的电报");
		不执行放货原因 = null;
		return true;
	}
	
	@Override
	public void reset(Object argument) {
		final Allocator d = device;
		if(! d.isOnline())
			throw new IllegalStateException(this + "未联机");
		DeviceFacade next = getNext();
		if(next instanceof Ddj){
			Ddj ddj = (Ddj)next;
			if(ddj.offloadingTarget == this && ddj.beOffloading){
				throw new IllegalStateException("堆垛机正在往此设备卸货");
			}
		}
		SsXt parent=getParent();
		byte command;
		if(argument instanceof Number) {
			command = ((Number)argument).byteValue();
		}else try{
			if(argument instanceof String){
				command = Integer.decode((String)argument).byteValue();
			}else{
				if(jobType != 0x32)
					throw new IllegalStateException("设备不处于待机状态时不允许");
				if(d.getLine() == 1)
					command = 0x32;
				else
					command = 0x33;
			}
		}catch(Exception e){
			command = 0x36;
		}

		lastSentCommandBytes = parent.sendSingleByteCommand(this, address, command, instLsnr.generateNextJobNo());
		最近发送电报时间 = System.currentTimeMillis();
		if(debug > 7)
		debug("调用了reset操作。command＝" + (char)command);
	}

	@Override
	public void 再次执行任务(Instruction inst){
		if(isEmpty()){
			// For an empty car, the pickup conveyor must be in standby before the drop side is
			// checked.
			DeviceFacade<?> from = analyzer.getSsjFrom(inst);
			if(from.jobType == 0x32) {
				TransDevice<?> to = 获取承接托盘的输送机(inst);
				if(to == null)
					throw new IllegalStateException("出库通道堵塞");
				// The check uses the conveyor before the drop device when that one is a conveyor,
				// and the drop device itself otherwise.
				TransDevice<?> target = (TransDevice<?>) to.getPrevious();
				if(! (target instanceof Ssj))
					target = to;//获取出口设备
				if(target.检测是否闲置(inst) == false){
					if(! target.isEmpty())
						throw new IllegalStateException(target+"上有货");
					if(target.jobType != 0x32)
						throw new IllegalStateException(target+"不在待机状态");
					else if(target.boundFor != inst && ! isCanceled(target.boundFor))
						throw new IllegalStateException(target+"安排执行另一条作业指令 "+target.boundFor.getJobNo());
					throw new IllegalStateException(target+"不满足作业执行条件");
				}
				Fpc 另一台小车 = linkedDevices != null ? (Fpc) linkedDevices[0] : null;
			} else
				throw new IllegalStateException(from+"不在待机状态");
		}else{
			TransDevice<?> to = 获取承接托盘的输送机(inst);
			if(to == null)
				throw new IllegalStateException("出库通道堵塞");
			TransDevice<?> target = (TransDevice<?>) to.getPrevious();
			if(target == null || ! (target instanceof Ssj))
				target = to;
			if(target.检测是否闲置(inst) == false){
				if(! target.isEmpty())
					throw new IllegalStateException(target+"上有货");
				if(target.jobType != 0x32)
					throw new IllegalStateException(target+"不在待机状态");
				else if(target.boundFor != inst && ! isCanceled(target.boundFor))
					throw new IllegalStateException(target+"安排执行另一条作业指令 "+target.boundFor.getJobNo());
				throw new IllegalStateException(target+"不满足作业执行条件");
			}
		}
		lastSentCommandBytes = null;
		throw new IllegalStateException("无需手工再次执行，等待自动调度");
	}
	
	public boolean hasReadyToExecuteJob(){
		// Cancelled entries at the front are removed until a live one is found. If every entry was
		// cancelled, the list ends up empty and the result is false.
		synchronized(prepareToExecuteJobs){
			List<Instruction> jobs = prepareToExecuteJobs;
			for(int i=0;i<jobs.size();i++){
				if(! isCanceled(jobs.get(i)))
					return true;
				jobs.remove(i--);
			}
			return ! jobs.isEmpty();
		}
	}
	/**
	 * The instruction goes into the linked car's list unless that car is missing or shows an
	 * error, and into this car's list in every case. Duplicates are skipped, and each new entry
	 * resets that car's preparation flag. The two lists are locked one after the other, never
	 * nested.
	 */
	public void putReadyToExecuteJob(DeviceFacade<?> trigger, Instruction inst){
		Fpc 另一台小车 = linkedDevices != null ? (Fpc)linkedDevices[0] : null;
		if(另一台小车 == null || 另一台小车.device.getErrorMsg() != null){
			if (debug > 1)
				debug("因为设备 "+另一台小车+" 有故障报警，不接收取货准备请求");
		}else{
			synchronized(另一台小车.prepareToExecuteJobs){
				if(另一台小车.prepareToExecuteJobs.indexOf(inst) < 0){
					另一台小车.prepareToExecuteJobs.add(inst);
					if(debug > 3){
						debug(trigger+" 通知准备接货，对应作业指令为 "+inst);
					}
					另一台小车.执行了一次取货准备 = false;
				}
			}
		}
		synchronized(prepareToExecuteJobs){
			boolean notExists = prepareToExecuteJobs.indexOf(inst) < 0;
			if(notExists){
				prepareToExecuteJobs.add(inst);
				执行了一次取货准备 = false;
			}
			if(debug > 3){
				debug(trigger + " 通知准备接货，对应作业指令为 " + inst);
			}
		}
	}
	void removeReadyToExecuteJob(Instruction target){
		synchronized(prepareToExecuteJobs){
			prepareToExecuteJobs.remove(target);
		}
	}
	@Override
	public void 保存状态到文件(ObjectOutputStream os)throws IOException{
		super.保存状态到文件(os);
		DeviceFacade<?> df = 托盘送往设备;
		os.writeObject(df != null ? df.getID() : null);
	}
	@Override
	public void 从文件中恢复状态(ObjectInputStream is)throws IOException, ClassNotFoundException{
		super.从文件中恢复状态(is);
		String id = (String)is.readObject();
		if(id != null)
			托盘送往设备 = (Ssj) analyzer.findDeviceByID(id);
	}
}
