/*
 * Abstract base for conveyor stations. It tracks which devices link upstream and downstream,
 * whether a stacker crane's fork is working on this station, and when a conveyor instruction may
 * be handed to the docked crane. Job numbers that the PLC reports make the station adopt or
 * advance the matching queued instruction. Commands go out as telegrams through the parent line,
 * and the last telegram and its send time are kept. Pallet barcode confirmation asks a remote
 * service for an instruction and then either queues it or sends the pallet to a scanning station.
 * State is saved and restored in one fixed field order, which both stream methods must keep in
 * step.
 */
package com.ralvolor.wcs.server;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Device;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.regex.Pattern;

/**
 * 输送设备抽象类
 */
@SuppressWarnings({"unchecked","rawtypes"})
public abstract class TransDevice<T extends Device> extends DeviceFacade<T>
{
	// Needed by every telegram send and by getItemGroup; a telegram sent before setParent would
	// throw a NullPointerException.
	private SsXt parent;//所属线体
	// The setters always store a one-element array, and a null array marks this station as an
	// entry point.
	protected DeviceFacade previous[]; //输送线前端连接的设备
	protected DeviceFacade nextDevices[];//输送线后端连接的设备
	// Serves as the inward arrival address when instructions are completed directly, and as the
	// redirect target for empty-pallet replenishment.
	StockCell preAddr;//(输送线最前)接驳位货格
	short address=-1; //plc信号起始地址
	// Filled only while it is canceled, at crane hand-off; cleared on manual removal; checked for
	// type mismatch before entry confirmation.
	volatile Instruction boundFor;//堆垛机最近绑定任务
	// Tri-state: 检测是否允许取走托盘 treats null as permission, while the outlet checks require
	// Boolean.TRUE.
	volatile Boolean 允许放货,//升降机确认可以放货
	                 请求入库;
	boolean 需要按入库确认才能入库,是否空托盘入库;
	volatile Instruction 堆垛机绑定出库口任务;
	// Matched against an instruction's producer by substring search with indexOf.
	String 可分配的自动出库区;//可分配给本出库口的来源口
	// Written by the crane callbacks and read without locking, hence volatile.
	protected volatile boolean
	                 正在放货=false, //堆垛机正伸叉向本设备放货
	                 正在取货=false; //堆垛机正伸叉从本设备取货
	protected Pattern
	                 可入库货位排号=null,
	                 可出库货位排号=null;
	boolean 托盘注册点=false,
	        默认入空盘=false;
	String  巷道号;
	// Updated from the "托盘正反向" PLC item; when not null it overrides the instruction's pallet
	// direction at crane hand-off.
	volatile Integer palletType=null; //托盘方向
	protected volatile byte[] 最近下发给PLC的电报;
	protected volatile long 最近发送电报时间;
	public volatile int height=0;//当前在执行的指令对应托盘高度
	public StockCell preAddr2; //(输送线最后)接驳位货格
	public boolean 应记录有无托盘;
	boolean 扫码后自动入库确认=false,
	        扫码后发取货准备;
	boolean 空盘自动补给;
	long 上次成功补盘时间=0;
	volatile int 待入托盘数;
	int 可入托盘数=Integer.MAX_VALUE;
	
	// Some callers compare warnings by reference, so these same constants must be passed to
	// setWarningMsg for duplicate suppression to work.
	public static final String
	      warn未分配可入库位="等待分配空库位",
	      warn未找到匹配托盘号="未跟踪到托盘号",
	      warn未找到组盘任务="未找到组盘任务",
	      warn未扫描到托盘条码=" 未扫描到托盘号",
	      warn有任务无托盘="有任务但未检测到托盘",
	      warn_入库暂停="入库暂停",
	      warn_出库暂停="出库暂停";
	
	protected TransDevice(T d){
		super(d);
	}
	
	public void setParent(SsXt x){
		parent=x;
	}
	
	/**
	 * 获取所属的输送系统
	 */
	public SsXt getParent(){
		return parent;
	}
	
	public void setPrevious(DeviceFacade previous) {
		this.previous = new DeviceFacade[] {previous};
	}
	
	/**
	 * 返回前端设备
	 */
	public DeviceFacade getPrevious() {
		// Reads the field once, so a concurrent setPrevious cannot swap the array between the
		// length check and the indexing.
		DeviceFacade[] previous = this.previous;
		return previous != null && previous.length > 0 ? previous[0] : null;
	}

	public void setNext(DeviceFacade next) {
		this.nextDevices = new DeviceFacade[] {next};
	}

	/**
	 * 返回后端设备
	 */
	public DeviceFacade getNext() {
		DeviceFacade[] nextDevices = this.nextDevices;
		return (nextDevices != null && nextDevices.length > 0) ? nextDevices[0] : null;
	}

	/**
	 * 检测是否允许从本设备取走托盘
	 * @param target 试图将托盘转移至的目标站
	 */
	public boolean 检测是否允许取走托盘(Instruction target) {
		// Requires, in order, a pallet on the station, jobType 50 and no device error; the target
		// argument plays no part in the result.
		if(isEmpty()) //无托盘
			return false;
		
		if(jobType!=50)
			return false;
		
		if(device.getErrorMsg()!=null)
			return false;
		
		// Permission is refused only when 请求入库 is explicitly FALSE.
		return !Boolean.FALSE.equals(请求入库); //未设定时，视为允许
	}
	
	
	@Override
	public void notifyInstructionRemovedManually(Instruction inst){
		super.notifyInstructionRemovedManually(inst);
		// Compared by identity, so an equal but distinct Instruction object does not clear
		// boundFor.
		if(inst==boundFor)
		{
			if(debug>5) debug("通知当前指令 "+inst+" 已删除");
			boundFor=null;
		}
	}
	
	/**
	 * 通知当前设备正在或不在接收堆垛机伸叉放货
	 */
	public boolean 堆垛机往本设备卸货(Ddj x,boolean 正伸叉卸货){
		// A null crane leaves the flag untouched; the result is always this station's running
		// state.
		if(x!=null) 正在放货=正伸叉卸货;
		return isRunning();
	}
	
	/**
	 * 堆垛机进行取货操作
	 */
	public boolean 堆垛机从本设备取货(Ddj x,boolean 正伸叉取货){
		if(x!=null){
			正在取货=正伸叉取货;
			// When the fork retracts after a pick (flag false), the crane's empty-pallet
			// instruction with a destination is redirected to the pickup cell of an idle linked
			// Gdht that has auto-replenish on. The loop does not break, so the last matching Gdht
			// wins.
			if(!正伸叉取货 && linkedDevices!=null){//取货完成后，转存指令目标接力货位
				Instruction curr=x.getCurrentInst();
				if(curr!=null && curr.emptySalvers==1 && curr.getTo()!=null) {
					for(DeviceFacade df:linkedDevices) {
						if(df instanceof Gdht) {
							Gdht s=(Gdht)df;
							if(s.空盘自动补给 && df.检测是否闲置(null)) {
								curr.setTo(s.preAddr);
								if(s.device.getWarningMsg()!=null)
									s.device.setWarningMsg(null);
							}
						}
					}
				}
			}
		}
		return isRunning();
	}
	
	/**
	 * 获取货叉的动作信息
	 */
	public String 获取堆垛机货叉动作信息(){
		// A pick in progress takes precedence over a put; when neither is active the result is an
		// empty string.
		return 正在取货?"正在取货":正在放货?"正在放货":"";
	}
	
	/**
	 * 判断是否为入口设备
	 */
	public boolean is入库口设备(){
		return previous==null;
	}
	
	/**
	 * 处理输送机上报任务号
	 */
	protected void 设备上报新任务号(int newJobNo){
		// Job numbers outside 1..49999 are ignored entirely, including the status update below.
		if(newJobNo>0 && newJobNo<50000){
			Instruction curr=currInst;
			// A queued instruction is adopted only when the current one is canceled or carries a
			// different job number, and only from another TransDevice.
			if(isCanceled(curr) || curr.getJobNo()!=newJobNo){
				Instruction 队列中任务=analyzer.findBy(null, newJobNo);
				if(队列中任务!=null){
					DeviceFacade 正执行设备=analyzer.findDeviceByID(队列中任务.getCarrierLoc());
					if(正执行设备 instanceof TransDevice && 正执行设备!=this){
						if(debug>1) debug("上报新任务号 "+newJobNo+" 时将任务列表中匹配任务号的指令 "+队列中任务+" 作为当前指令。替换前的当前指令为 "+curr);
						// Advances the other station past the instruction so the same instruction
						// is not current on two stations.
						if(正执行设备.currInst==队列中任务)
							正执行设备.fetchNext(队列中任务);
						recordLocation(队列中任务);
						// Under the lock, a live current instruction is pushed to the front of the
						// queue so it runs right after the adopted one.
						synchronized(this){
							curr=getCurrentInst();
							if(!isCanceled(curr)){
								if(instQueue==null)
									instQueue=new Queue();
								instQueue.insertBeforeFirst(curr);//优先执行本设备任务队列中的指令
							}
							curr=队列中任务;							
							currInst=队列中任务;
							if(安装有托盘扫码器 && device.getWarningMsg()!=null)
								device.setWarningMsg(null);//清除扫码报警
						}
					}
				}
			}

			if(!traceJob) return;

			// A READY instruction matching the reported number becomes BUSY, and listeners hear of
			// it only when it has a footprint.
			curr=fetchInstruction(newJobNo);
			if(curr!=null && Instruction.READY.equals(curr.getStatus())){
				if(debug>11) debug("上报任务号时，修改指令"+curr+"的状态为执行中");
				curr.setStatus(Instruction.BUSY);
				if(screenID!=null) Screen.writeMessage(screenID,getInstructionInfo(curr));
				if(curr.getFootprint()!=null) instLsnr.notifyInstuctionStatus(curr);
			}
		}
	}
	
	/**
	 * 尝试将输送设备指令递交给对接堆垛机
	 */
	protected void 尝试递交指令给堆垛机(Ddj 对接堆垛机,Instruction 输送设备指令){
		// Checks run in order: manual pause, crane loaded, urgent instruction (priority 0 or less,
		// lower number meaning more urgent), then the detailed busy and idle cases below.
		if(对接堆垛机.is人工暂停执行(输送设备指令)){
			//人工暂停分配
			未自动执行原因=对接堆垛机+"被设定暂停入库";
		}else if(!对接堆垛机.isEmpty()){  //堆垛机上有货
			未自动执行原因=对接堆垛机+"上有货";
		}else if(输送设备指令.priority<=0){ //高优先级指令直接递交
			if(debug>2) debug("状态检测线程传递高优先级的指令 "+输送设备指令.getJobNo()+" 给 "+对接堆垛机+" 执行");
			递交指令给堆垛机(对接堆垛机,输送设备指令);
		}else{
			Instruction 堆垛机当前指令=对接堆垛机.currInst,
					    最近递交指令=lastPassedInstruction;
			// Waits while the previously passed instruction is still the crane's current
			// instruction or is still in its queue.
			if(!isCanceled(最近递交指令) && (堆垛机当前指令==最近递交指令||对接堆垛机.instQueue.exists(最近递交指令))){
				if(debug>2) debug("上次递交给堆垛机的指令 "+最近递交指令+" 还在其任务队列中");
				未自动执行原因="最近传递指令尚未完成";
			}else if(!对接堆垛机.检测是否闲置(输送设备指令) && !对接堆垛机.正执行可中断作业()){
				// A busy crane gets the instruction only while unloading and if its own
				// instruction is canceled, less urgent, a 拣选回库 job, or started more than 60000 ms
				// after ours (e.g. 100000 − 30000 = 70000, so it passes).
				if(对接堆垛机.检测是否正在卸货中() && (isCanceled(堆垛机当前指令)||堆垛机当前指令.priority>输送设备指令.priority||
						"拣选回库".equals(输送设备指令.getType()) || 堆垛机当前指令.getStartToExecuteTime()-输送设备指令.getStartToExecuteTime()>60000)){
					if(debug>2) debug("状态检测线程传递指令 "+输送设备指令.getJobNo()+" 给 "+对接堆垛机);
					递交指令给堆垛机(对接堆垛机,输送设备指令);
				}else{
					if(debug>3){
						StringBuffer sb=new StringBuffer("#checkState()：对接堆垛机");
						sb.append(对接堆垛机).append(".闲置?").append(对接堆垛机.检测是否闲置(输送设备指令));
						sb.append("\n\t.执行可中断作业?").append(对接堆垛机.正执行可中断作业());
						sb.append("\n\t.卸货中?").append(对接堆垛机.检测是否正在卸货中());
						sb.append("\n\t.上无货?").append(对接堆垛机.isEmpty());
						if(!isCanceled(堆垛机当前指令)){
							sb.append("\n\t.任务号 ").append(对接堆垛机.jobNo).append(" =?.当前指令 ").append(堆垛机当前指令).append(".任务号").append(堆垛机当前指令);
							sb.append("\n\t.当前指令.优先级 ").append(堆垛机当前指令.priority).append(">?本机任务.优先级 ").append(输送设备指令.priority);
						}
						debug(sb.toString());
					}
					未自动执行原因=对接堆垛机+"当前状态不满足接收任务条件";
				}
			}else{
				if(!isCanceled(堆垛机当前指令)){
					// An idle crane whose current instruction still carries the crane's job number
					// and is inward, or is a transfer into this crane, is treated as stuck and
					// refused.
					if(堆垛机当前指令.getJobNo()==对接堆垛机.jobNo && (analyzer.isInward(堆垛机当前指令)
							|| analyzer.isTransfer(堆垛机当前指令) && 对接堆垛机==analyzer.getDdjTo(堆垛机当前指令))){
						if(debug>1) debug(对接堆垛机+"有未能正确执行的入库任务，不能接收新任务");
						未自动执行原因=对接堆垛机+"有未能正确执行的入库任务";
						return;
					}
					// If the crane holds a more urgent instruction that can run (its drop station
					// accepts and its pick station releases), ours is first escalated. Example:
					// crane priority 1 and ours 3; escalation sets ours to 0, 1<0 fails, and the
					// hand-off proceeds.
					if(堆垛机当前指令.priority<输送设备指令.priority && !对接堆垛机.is人工暂停执行(堆垛机当前指令)){
						TransDevice 承接出库托盘设备=对接堆垛机.找到对接输送设备(对接堆垛机.获取放货地址(堆垛机当前指令));
						if(承接出库托盘设备!=null && 承接出库托盘设备.检测是否可以承接出库托盘(false,堆垛机当前指令)){
							TransDevice 取货设备=对接堆垛机.找到对接输送设备(对接堆垛机.获取取货地址(堆垛机当前指令));
							if(取货设备==null || 取货设备.检测是否允许取走托盘(堆垛机当前指令)){
								if(debug>4) debug(对接堆垛机+"当前优先级更高的指令可以执行，不接收本设备的入库指令"+输送设备指令);
								拥堵后提高指令优先级(输送设备指令);
								if(堆垛机当前指令.priority<输送设备指令.priority){
									未自动执行原因=对接堆垛机+"有优先级更高的指令等待执行";
									return;
								}
							}
						}
					}
				}
				if(debug>2) debug("状态检测线程传递指令 "+输送设备指令.getJobNo()+" 给待机无货的 "+对接堆垛机+" 执行");
				递交指令给堆垛机(对接堆垛机,输送设备指令);
			}
		}
		
	}
	
	private void 递交指令给堆垛机(Ddj 对接堆垛机,Instruction 输送设备指令){
		// A 拣选回库 instruction at priority 1 is lowered to 2 before hand-off.
		if("拣选回库".equals(输送设备指令.getType()) && 输送设备指令.priority==1)
			输送设备指令.priority=2;
		
		输送设备指令.setStatus(Instruction.READY);
		输送设备指令.setStartToExecuteTime(System.currentTimeMillis());
		if(palletType!=null){
			byte old=输送设备指令.palletType,
				 nw=(byte)palletType.intValue();
			if(old!=nw) {
				if(debug>0) debug("递交指令 "+输送设备指令+" 给堆垛机时，指令记录的托盘方向 "+old+" 不同于设备上报的托盘方向 "+nw);
				输送设备指令.palletType=nw;
			}
		}
		try{
			// Recorded before the crane accepts the instruction, so it stays set even if 接收任务
			// throws; 尝试递交指令给堆垛机 uses it to wait for completion.
			lastPassedInstruction=输送设备指令;
			对接堆垛机.接收任务(输送设备指令);
			if(isCanceled(boundFor)) boundFor=输送设备指令;
			// Moves this station's own queue past the instruction now owned by the crane.
			fetchNext(输送设备指令);
			if(screenID!=null) Screen.writeMessage(screenID,getInstructionInfo(输送设备指令,false));
		}catch(Exception e){
			未自动执行原因=e.toString();
			error(e,"递交指令"+输送设备指令+" 给 "+对接堆垛机);
		}
	}
	
	public void 拥堵后提高指令优先级(Instruction inst){
		DeviceFacade a[]=linkedDevices;
		if(a==null) return;
		// Stays true only when every linked device reports a pallet and this station itself is not
		// running; an empty or null linked array leaves priority unchanged.
		boolean full=true;
		for(DeviceFacade x:a){
			if(x.isEmpty() || isRunning()){
				full=false;
				break;
			}
		}
		if(full){
			debug("关联设备上都有托盘，且静止。自动提升指令 "+inst+" 优先级到0");			
			inst.priority=0;
		}
	}
	
	@Override
	public ItemGroup getItemGroup(){
		// An explicitly set group wins, then the parent line's group, otherwise null.
		if(itemGroup!=null) return itemGroup;
		SsXt sx=getParent();
		if(sx!=null) return sx.getItemGroup();
		return null;
	}
	
	
	@Override
	protected void adviseData(String aliasOfItem,Variant oldValue, Variant newValue) {
		// The alias is compared by reference, so it must be the same String instance as this
		// literal.
		if("托盘正反向"==aliasOfItem)
		{
			palletType=newValue.iValue;
			if(debug>1 && jobType==50 && !isRunning() && currInst!=null)
				debug("待机上报托盘方向 "+palletType+" 时，当前指令 "+currInst+" 的托盘方向为 "+currInst.palletType);
		}
	}
	
	/**
	 * 清除死机记录
	 */
	@Override
	public void clearWarning() {
		// Sends command byte 53 to the station's signal address with the current job number.
		发送命令电报(address,(byte)53,jobNo);
	}
	
	
	
	protected void 发送命令电报(int address,byte param,int jobNo){
		最近下发给PLC的电报=getParent().sendSingleByteCommand(this,address,param,jobNo);
		最近发送电报时间=System.currentTimeMillis();
	}

	protected void 发送命令电报(int param,int jobNo,String singlejobtype){
		debug("下发plc信号,"+singlejobtype+",值:"+param);
		最近下发给PLC的电报=getParent().sendSingleByteCommand(this,param,jobNo,singlejobtype);
		最近发送电报时间=System.currentTimeMillis();
	}
	
	
	// Always returns true. An existing instruction for the pallet already carried here
	// short-circuits; one elsewhere is voided. Then a remote request with device ID, pallet,
	// height and excluded lanes returns either an instruction or an error string.
	protected boolean 确认入有货托盘(String 托盘号){
		DeviceFacade a[]=linkedDevices;
		String 要排除的巷道号列表=get要排除的巷道号列表(a);
		Instruction 既有指令=analyzer.findInstructionByPalletNo(托盘号);
		if(既有指令!=null){
			if(this.getID().equals(既有指令.getCarrierLoc())){
				return true;
			}			
			dso.emitError(this.getID(),"确认有货托盘时，自动作废未自动完成的指令 "+既有指令+" ，设备任务号 "+this.jobNo+" ，指令任务号 "+既有指令.getJobNo());
			既有指令.setStatus(null);//自动作废当前指令
			instLsnr.error(既有指令);
		}
		Device d=device;
		String deviceID=d.getID();
		Object param = new Object[] {deviceID,托盘号,height,0,要排除的巷道号列表};
		ObjectFromServlet ofs=RemoteAccesser.commitRequest(100, 16, param);
		if(ofs.isSuccess()){
			try{
				Instruction inst=(Instruction)ofs.getReturnedValue();
				if(inst==null){
					String warn=d.getWarningMsg();
					// Compared by reference with the constant, so the screen message and error are
					// emitted once until the warning changes.
					if(warn!=warn未找到组盘任务){
						if(screenID!=null) Screen.writeMessage(screenID,"未找到托盘号 "+托盘号+" 对应的入库作业指令");
						d.setWarningMsg(warn未找到组盘任务);
						dso.emitError(deviceID, "未找到托盘号 "+托盘号+" 对应的入库作业指令");
					}					
				}else{
					if(inst.getTo()!=null){
						d.setWarningMsg(null);
						Instruction curr=getCurrentInst();
						JkManager im;
						TransDevice x=null;
						if(a!=null){							
							Ddj ddj=analyzer.getDdjTo(inst);
							// Scans from the last linked device toward the first, looking for the
							// one that feeds the target crane; if none matches, x ends as the
							// first element.
							for(int i=a.length-1;i>=0;i--){
								x=(TransDevice)a[i];
								if(x.getNext()==ddj) break;
							}
						}
						if(x!=null && x.安装有托盘扫码器){
							//由对接目标堆垛机的输送设备扫码确认
							int jobNo=this.jobNo;
							// A new job number is generated only when the pallet reference differs
							// from the last one seen; otherwise the station's job number is
							// reused.
							if(lastPalletNo!=托盘号){
								jobNo=instLsnr.generateNextJobNo();
								lastPalletNo=托盘号;
							}
							执行入库确认请求(托盘号,x,jobNo);
						}else if(curr==null||inst.getNo()!=curr.getNo()){
							//指令不是当前指令时，才加入执行
							inst.setProducer(deviceID);
							TransDevice end=analyzer.getSsjTo(inst);
							// Decrementing makes instructions bound for an auto-replenishing
							// conveyor more urgent.
							if(end!=null && end.空盘自动补给) {
								inst.priority--;
							}
							im=(JkManager)instLsnr;
							im.putInstruction(inst);
							if(debug>1) debug("上报入库确认信号后，生成指令 "+inst);
						}
					}else{
						if(托盘号!=lastPalletNo){
							if(screenID!=null) Screen.writeMessage(screenID,托盘号+"入库出错,"+warn未分配可入库位);
							dso.emitError(deviceID, "处理托盘条码("+托盘号+")对应的指令时出错："+warn未分配可入库位);
							lastPalletNo=托盘号;
						}
						d.setWarningMsg(warn未分配可入库位);
						未自动执行原因=warn未分配可入库位;
					}
				}
				return true;
			}catch(Exception ex){
				String msg=ex.getMessage();
				if(msg==null) msg=ex.toString();
				if(screenID!=null) Screen.writeMessage(screenID,"入库扫码处理出错,"+msg);
				// Repeats of the same exception message are not logged or emitted again.
				if(d.getWarningMsg()!=null && d.getWarningMsg().equals(msg)){
					//避免重复报警
					return true;
				}
				error(ex, "处理托盘条码("+托盘号+")的入库确认请求");
				d.setWarningMsg(msg);
				dso.emitError(deviceID, "处理托盘条码("+托盘号+")对应的指令时出现错误："+ex.getMessage());
				return true;
			}
		}
		// On failure the returned value is expected to be the error message string.
		String errMsg=(String)ofs.getReturnedValue();
		String lastErrMsg=d.getWarningMsg();
		// Reports only on a new pallet or a changed message, to avoid flooding the screen or error
		// stream.
		if(托盘号!=lastPalletNo || !errMsg.equals(lastErrMsg)){
			d.setWarningMsg(errMsg);
			lastPalletNo=托盘号;
			if(screenID!=null) Screen.writeMessage(screenID,"自动入库出错,"+errMsg);
			else dso.emitError(deviceID, "处理托盘("+托盘号+")入库确认请求时出错："+errMsg);
			if(debug>1) debug("处理托盘("+托盘号+")入库确认请求时出错："+errMsg);
		}
		return true;
	}
	
	// Builds a comma-separated lane list from Ssj and Sjt stations, e.g. "5,3" when scanning finds
	// lanes 5 then 3. It only applies with more than one linked device, and only to busy stations
	// that are blocked, erroring or have a busy predecessor.
	protected String get要排除的巷道号列表(DeviceFacade a[]){
		String 要排除的巷道号列表="";
		if(a==null) return 要排除的巷道号列表;
		for(int i=a.length-1;i>=0;i--){
			DeviceFacade x=a[i];
			TransDevice sx=(TransDevice)x;
			if(a.length!=1 && !x.检测是否闲置(null) && (sx.previous==null||x.jobType<50||x.device.getWarningMsg()!=null||x.device.getErrorMsg()!=null||!sx.previous[0].检测是否闲置(null))){
				String 巷道号=null;
				if(x instanceof Ssj)
					巷道号=((Ssj)x).巷道号;
				else if(x instanceof Sjt)
					巷道号=((Sjt)x).巷道号;
				if(巷道号!=null){
					if(要排除的巷道号列表.length()>0) 要排除的巷道号列表+=","+巷道号;
					else 要排除的巷道号列表=巷道号;
				}
				if(debug>2) debug("要排除的巷道号列表::"+x+".检测是否闲置(null)="+x.检测是否闲置(null));
			}
		}
		return 要排除的巷道号列表;
	}
	
	private void 执行入库确认请求(String 托盘号,TransDevice to,int jobNo){
		// Sends command 49 moving the pallet from this station to the scanning station, then
		// remembers which pallet the job number belongs to.
		最近下发给PLC的电报=getParent().execImmediataly(this,this,to,jobNo,49);
		最近发送电报时间=System.currentTimeMillis();
		analyzer.put任务号和托盘号(jobNo,托盘号);
		if(debug>1) debug("上报入库确认信号后，发送托盘 "+托盘号+" 的移出指令，目标站："+to+"，任务号："+jobNo);
	}
	
	/**
	 * 保存状态到文件
	 */
	@Override
	public void 保存状态到文件(ObjectOutputStream os)throws IOException {
		// Write order: boundFor, last finished, last passed, pallet number, current instruction,
		// then a queue count and entries only when the current instruction survived.
		os.writeObject(boundFor);
		os.writeObject(lastFinishedInstruction);
		os.writeObject(lastPassedInstruction);
		os.writeObject(palletNo);
		synchronized(this){
			Instruction x=currInst;
			// Instructions that the analyzer no longer knows are written as null; queue entries
			// still count toward cnt, and restore skips the nulls.
			if(isCanceled(x) || analyzer.findBy(x.getProducer(), x.getJobNo())==null)
				x=null;
			os.writeObject(x);
			if(x!=null){//无当前指令时，不保存缓存指令
				Queue q=instQueue;
				int cnt=q!=null?q.size():0;
				os.writeInt(cnt);
				if(cnt>0){
					Enumeration<Instruction> elements=q.elements();
					while(elements.hasMoreElements()){
						x=elements.nextElement();
						if(isCanceled(x) || analyzer.findBy(x.getProducer(), x.getJobNo())==null)
							x=null;
						os.writeObject(x);
					}
				}
			}
		}
	}
	
	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
		Instruction boundFor=(Instruction)is.readObject();
		// Rebinds to the live instance the analyzer holds, looked up by job number, instead of
		// keeping the deserialized copy.
		if(!isCanceled(boundFor))
			this.boundFor=analyzer.findBy(null,boundFor.getJobNo());
		lastFinishedInstruction=(Instruction)is.readObject();
		lastPassedInstruction=(Instruction)is.readObject();
		palletNo=(String)is.readObject();
		Instruction curr=(Instruction)is.readObject();
		if(curr!=null){
			currInst=curr;
			// The count is read only when a current instruction was saved, mirroring the write
			// side.
			int cnt=is.readInt();
			if(cnt>0){
				Queue q=instQueue;
				if(q==null)
					instQueue=q=new Queue();
				for(int j=0;j<cnt;j++){
					Object one=is.readObject();
					if(one!=null) q.put(one);
				}
			}
		}
	}

	
	/**
	 * 查找并处理当前任务号对应指令
	 */
	protected void 查找并处理当前任务号对应指令(String tip){
		int jobNo=this.jobNo;
		// Job number 0 means nothing to look up.
		if(jobNo==0) return;
		Instruction found=fetchInstruction(jobNo);
		if(found!=null){//已找到对应指令时，继续后续处理工作
		}else{
			found=analyzer.findBy(null, jobNo);
			if(found==null){
				if(debug>2 && !isEmpty()) debug(tip+"在任务列中未找到任务号"+jobNo+"对应的指令");
				return;
			}
		}
		// Completes directly when this station is the instruction's destination conveyor and it is
		// either inward ending at preAddr or outward.
		if(analyzer.getSsjTo(found)==this &&
				(analyzer.isInward(found) && found.getTo()!=null && found.getTo().equals(preAddr)
					|| analyzer.isOutward(found)))
		{
			if(debug>1) debug(tip+"直接完成队列中的指令 "+found);
			lastFinishedInstruction=found;
			recordLocation(found);
			instLsnr.finish(found);
		}else if(found!=currInst && (lastFinishedInstruction==null||lastFinishedInstruction.getJobNo()!=jobNo)){
			if(debug>1) debug(tip+"找到对应的指令 "+found);
			DeviceFacade 正执行设备=analyzer.findDeviceByID(found.getCarrierLoc());
			if(正执行设备!=this && 正执行设备 instanceof TransDevice
					&& (正执行设备.isEmpty() || 正执行设备.jobNo!=found.getJobNo())
					&& ((TransDevice)正执行设备).getParent()==getParent()){
				if(debug>1) debug(tip+"将队列中的指令 "+found+"作为当前指令");
				recordLocation(found);
				synchronized(this){
					Instruction curr=getCurrentInst();
					if(!isCanceled(curr)){
						if(instQueue==null)
							instQueue=new Queue();
						instQueue.insertBeforeFirst(curr);//优先执行本设备任务队列中的指令
					}
					currInst=found;
				}
			}
		}
	}
	
	
	/**
	 * 检测出库口设备允许出托盘
	 * @param x 出库指令  
	 */
	protected boolean 检测出库口设备允许出托盘(Instruction x){
		// With no assigned outlet, a linked Ssj must list the producer and be free of other
		// outward bindings and either request entry or be idle; no linked devices counts as
		// allowed. Linked entries must be Ssj, or the cast throws.
		boolean ok=true;
		TransDevice 出库口设备=analyzer.getSsjTo(x);
		if(出库口设备==null){//指令尚未分配目标出库口设备
			ok=false;
			DeviceFacade a[]=linkedDevices;
			if(a==null) ok=true;
			else{//查找可承接该来源口的出库口输送机
				String 来源口=x.getProducer();//来源口
				for(int i=0;i<a.length;i++){
					Ssj 出库口输送机=(Ssj)a[i];
					String 允许输出的出库口=出库口输送机.可分配的自动出库区;
					if(允许输出的出库口!=null && 允许输出的出库口.indexOf(来源口)>=0&&(
							isCanceled(出库口输送机.堆垛机绑定出库口任务)
							||!analyzer.isOutward(出库口输送机.堆垛机绑定出库口任务)
							||出库口输送机.堆垛机绑定出库口任务.getNo()==x.getNo()
					    )&&( //没有其它未完成的绑定出库指令
						Boolean.TRUE.equals(出库口输送机.请求入库) ||
						出库口输送机.检测是否闲置(x)
					  )){
						ok=true;
						break;
					}
				}
			}
		}else if(isCanceled(出库口设备.堆垛机绑定出库口任务)
				|| !analyzer.isOutward(出库口设备.堆垛机绑定出库口任务)//堆垛机未绑定出库业务
			    || 出库口设备.堆垛机绑定出库口任务.getNo()==x.getNo()){//堆垛机已绑定本指令
			ok=Boolean.TRUE.equals(出库口设备.请求入库) || 出库口设备.检测是否闲置(x);
		}else{
			ok=false;
		}
		return ok;
	}
	
	/**
	 * 尝试执行任务
	 * @param 待执行的指令
	 * @param 手动
	 */
	protected void 尝试执行任务1(Instruction 待执行的指令,boolean 手动){
		// Matches 尝试执行任务 except for these first steps, which fill in a missing carrier and refresh
		// the screen.
		if(palletNo!=null && (待执行的指令.getCarrier()==null||待执行的指令.getCarrier().equals("")))
			待执行的指令.setCarrier(palletNo); //指令未记录托盘条码时，登记本设备上扫描到的托盘条码
		if(screenID!=null )
			Screen.writeMessage(screenID,getInstructionInfo(待执行的指令));
		if(analyzer.isInward(待执行的指令)){
			DeviceFacade next=getNext();
			// With a crane downstream, the crane's side picks up the instruction, so each branch
			// only records the reason and sends nothing.
			if(next instanceof Ddj){
				if(analyzer.getDdjTo(待执行的指令)!=next){
					未自动执行原因="托盘走错道，不能使用 "+next+" 放货";
					return;
				}else if(analyzer.getSsjTo(待执行的指令)!=this){
					未自动执行原因="托盘走错道，不应进入 "+this;
					return;
				}else if(isEmpty()){
					未自动执行原因="前端未探测到有货";
					return;
				}else if(!next.检测是否闲置(待执行的指令)){
					未自动执行原因=next+" 未待机";
					return;
				}else if(!next.isEmpty()){
					未自动执行原因=next+" 上面有托盘";
					return;
				}else{
					未自动执行原因="会自动执行，不需人工处理";
					return;
				}
			}else if(next instanceof Fpc){
				DeviceFacade from=analyzer.getSsjFrom(待执行的指令);
				// The source station must be at jobType 50, unless this station's 请求入库 is TRUE.
				if(from.jobType!=50 && !Boolean.TRUE.equals(请求入库)){
					未自动执行原因=from+"不在待机状态";
					return;
				}else if(from.isEmpty()){
					未自动执行原因=from+"上无货";
					return;
				}else{
					Fpc fpc=(Fpc)next;
					DeviceFacade to=fpc.获取承接托盘的输送机(待执行的指令);
					if(to==null) {
						未自动执行原因="未找到闲置的对接小车的入库输送设备";//等待下一次尝试
						return;
					}
					if(!to.检测是否闲置(待执行的指令)){
						if(to.getCurrentInst()!=null){
							未自动执行原因=to+"上有指令";
							return;
						}else{
							未自动执行原因=to+"不在待机状态";
							return;
						}
					}else{
						未自动执行原因="等待小车自动执行，不需人工执行";
						return;
					}
				}
			}else if(next!=null && previous==null && this instanceof Ssj && ((Ssj)this).autoConfirm){
				//入库口，需要触发入库确认
				if(palletNo==null){
					未自动执行原因="未确定托盘号";
					return;
				}else{
					if(next.检测是否闲置(null)){
						TransDevice to=analyzer.getSsjTo(待执行的指令);
						Instruction x;
						if(to!=null){
							if(!isCanceled(x=to.boundFor)&&!x.getType().equals(待执行的指令.getType())){
								未自动执行原因=to+"绑定了不同类型的任务";
								return;
							}else if(!isCanceled(x=to.currInst)&&!x.getType().equals(待执行的指令.getType())){
								未自动执行原因=to+"有不同类型的任务";
								return;
							}
						}
						if(debug>2) debug("执行指令调用实际下发入库确认请求");
						// At an auto-confirm entry, reset(50) triggers the confirmation request
						// instead of an execute telegram.
						reset(50);
					}else{
						// In automatic mode a busy next device returns silently, leaving the
						// previous reason in place.
						if(手动){
							未自动执行原因=next+"未闲置";
							return;
						}
					}
				}
			}else{
				最近下发给PLC的电报=getParent().execImmediataly(this,待执行的指令);
				最近发送电报时间=System.currentTimeMillis();
				if(debug>2) debug("下发了执行指令 "+待执行的指令+" 的请求。任务号 "+待执行的指令.getJobNo());
			}
		}else{
			// Outward instructions only wait on a shuttle upstream; any other predecessor gets the
			// execute telegram directly.
			DeviceFacade pre=getPrevious();
			if(pre instanceof Fpc){
				DeviceFacade from=analyzer.getSsjFrom(待执行的指令);
				if(from.jobType!=50){
					未自动执行原因=from+"不在待机状态";
					return;
				}else if(from.isEmpty()){
					未自动执行原因=from+"上无货";
					return;
				}else{
					Fpc fpc=(Fpc)pre;
					DeviceFacade to=fpc.获取承接托盘的输送机(待执行的指令);
					if(to==null) {
						未自动执行原因="未找到闲置的出库口设备";
						return;
					}else if(!to.检测是否闲置(待执行的指令)){
						if(to.getCurrentInst()!=null){
							未自动执行原因=to+"上有指令";
							return;
						}else{
							未自动执行原因=to+"不在待机状态";
							return;
						}
					}else{
						未自动执行原因="等待小车自动执行，不需人工执行";
						return;
					}
				}
			}else{
				最近下发给PLC的电报=getParent().execImmediataly(this,待执行的指令);
				最近发送电报时间=System.currentTimeMillis();
				if(debug>2) debug("下发了执行指令 "+待执行的指令+" 的请求。任务号 "+待执行的指令.getJobNo());
			}
		}
	}
	
	/**
	 * 尝试执行任务
	 * @param 待执行的指令
	 * @param 手动
	 */
	protected void 尝试执行任务(Instruction 待执行的指令,boolean 手动){
		// Same decision tree as 尝试执行任务1, without filling the carrier or refreshing the screen
		// first.
		if(analyzer.isInward(待执行的指令)){
			DeviceFacade next=getNext();
			if(next instanceof Ddj){
				if(analyzer.getDdjTo(待执行的指令)!=next){
					未自动执行原因="托盘走错道，不能使用 "+next+" 放货";
					return;
				}else if(analyzer.getSsjTo(待执行的指令)!=this){
					未自动执行原因="托盘走错道，不应进入 "+this;
					return;
				}else if(isEmpty()){
					未自动执行原因="前端未探测到有货";
					return;
				}else if(!next.检测是否闲置(待执行的指令)){
					未自动执行原因=next+" 未待机";
					return;
				}else if(!next.isEmpty()){
					未自动执行原因=next+" 上面有托盘";
					return;
				}else{
					未自动执行原因="会自动执行，不需人工处理";
					return;
				}
			}else if(next instanceof Fpc){
				DeviceFacade from=analyzer.getSsjFrom(待执行的指令);
				if(from.jobType!=50 && !Boolean.TRUE.equals(请求入库)){
					未自动执行原因=from+"不在待机状态";
					return;
				}else if(from.isEmpty()){
					未自动执行原因=from+"上无货";
					return;
				}else{
					Fpc fpc=(Fpc)next;
					DeviceFacade to=fpc.获取承接托盘的输送机(待执行的指令);
					if(to==null) {
						未自动执行原因="未找到闲置的对接小车的入库输送设备";//等待下一次尝试
						return;
					}
					if(!to.检测是否闲置(待执行的指令)){
						if(to.getCurrentInst()!=null){
							未自动执行原因=to+"上有指令";
							return;
						}else{
							未自动执行原因=to+"不在待机状态";
							return;
						}
					}else{
						未自动执行原因="等待小车自动执行，不需人工执行";
						return;
					}
				}
			}else if(next!=null && previous==null && this instanceof Ssj && ((Ssj)this).autoConfirm){
				//入库口，需要触发入库确认
				if(palletNo==null){
					未自动执行原因="未确定托盘号";
					return;
				}else{
					if(next.检测是否闲置(null)){
						TransDevice to=analyzer.getSsjTo(待执行的指令);
						Instruction x;
						if(to!=null){
							if(!isCanceled(x=to.boundFor)&&!x.getType().equals(待执行的指令.getType())){
								未自动执行原因=to+"绑定了不同类型的任务";
								return;
							}else if(!isCanceled(x=to.currInst)&&!x.getType().equals(待执行的指令.getType())){
								未自动执行原因=to+"有不同类型的任务";
								return;
							}
						}
						if(debug>2) debug("执行指令调用实际下发入库确认请求");
						// Triggers the entry confirmation once the next device is idle and the
						// destination has no conflicting instruction type.
						reset(50);
					}else{
						if(手动){
							未自动执行原因=next+"未闲置";
							return;
						}
					}
				}
			}else{
				// Only this fallback and the outward one below actually send a telegram, stamping
				// its send time.
				最近下发给PLC的电报=getParent().execImmediataly(this,待执行的指令);
				最近发送电报时间=System.currentTimeMillis();
				if(debug>2) debug("下发了执行指令 "+待执行的指令+" 的请求。任务号 "+待执行的指令.getJobNo());
			}
		}else{
			DeviceFacade pre=getPrevious();
			// An upstream shuttle serves outward pallets, so only diagnostics are recorded while
			// waiting on its receiving conveyor.
			if(pre instanceof Fpc){
				DeviceFacade from=analyzer.getSsjFrom(待执行的指令);
				if(from.jobType!=50){
					未自动执行原因=from+"不在待机状态";
					return;
				}else if(from.isEmpty()){
					未自动执行原因=from+"上无货";
					return;
				}else{
					Fpc fpc=(Fpc)pre;
					DeviceFacade to=fpc.获取承接托盘的输送机(待执行的指令);
					if(to==null) {
						未自动执行原因="未找到闲置的出库口设备";
						return;
					}else if(!to.检测是否闲置(待执行的指令)){
						if(to.getCurrentInst()!=null){
							未自动执行原因=to+"上有指令";
							return;
						}else{
							未自动执行原因=to+"不在待机状态";
							return;
						}
					}else{
						未自动执行原因="等待小车自动执行，不需人工执行";
						return;
					}
				}
			}else{
				最近下发给PLC的电报=getParent().execImmediataly(this,待执行的指令);
				最近发送电报时间=System.currentTimeMillis();
				if(debug>2) debug("下发了执行指令 "+待执行的指令+" 的请求。任务号 "+待执行的指令.getJobNo());
			}
		}
	}
}
