/*
 * Drives one pallet station in front of a stacker crane (the Ddj returned by getNext), wrapping an
 * Elevator device. Device reports and signal changes set the availability flag, the
 * inbound-confirm flag 请求入库 and the fork-motion flag. checkState and the periodic method then
 * combine those flags with the scanned pallet number and the current and bound instructions. From
 * that they hand the current instruction to the crane, ask the remote service for an inbound
 * instruction, or request empty pallets. 接收任务 fills currInst and boundFor, and fetchNext clears
 * currInst once it has been passed on.
 */
package com.ralvolor.wcs.server;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Elevator;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

 public class Gdht 
          extends TransDevice<Elevator>
 {	
 	//设备运行状态变量的默认值：true=未运行
 	private volatile boolean forkMove = true;
 	/**
 	 * When set, device availability is treated as real pallet detection, so callers refuse or
 	 * throw while it reads empty.
 	 */
 	boolean 安装有探货开关;
 	
 	/**
 	 * checkState and 确认入有货托盘 compare the device warning with these constants by reference (!= /
 	 * ==), so the warning must be set from the constant itself to match.
 	 */
 	private final static String warn未分配可入库位   = " 未分配可入空库位";
 	private final static String wan未找到组盘任务 = " 未找到组盘任务";
 	
 	/**
 	 * Paired with lastPalletNo so that the same error for the same pallet is reported only once.
 	 */
 	private volatile String lastErrMsg; //上一次入库错误信息；
 	
 	/**
 	 * 上次成功补空盘的时间，用于限制重复申请补空盘的频率
 	 */
 	private long 上次成功补盘时间;
 	
 	public static final String warn未扫描到托盘条码 = "未扫描到托盘条码";
 	public static final String warn未找到组盘任务   = "未找到组盘任务";
 	
 	public Gdht(String name)
 	{
 		super(new Elevator(name));
 	}
 	
 	@Override
 	public void 设备上报信号发生变化(byte[] messageBytes, int start, int length, String aliasOfItem)
 	{
 		// A value of zero means the link dropped; only the "avail" item records that as an error,
 		// and every item stops here.
 		int nwVal = read(messageBytes, start);
 		if(nwVal==0)
 		{//通信断开
 			if("avail" == aliasOfItem)
 				device.setErrorMsg("通讯断开");
 			return;
 		}
 		if("store" == aliasOfItem) 
 		{
 			// Only value 49 counts as a pressed confirm; any other non-zero value clears it.
 			请求入库 = nwVal==49;
 			if(debug > 5)
 				debug("回库确认按下？"+请求入库);
 		}else if("avail" == aliasOfItem)
 		{
 			device.setAvailable(nwVal==49);
 			// A valid availability report clears any earlier error, such as the disconnect
 			// message.
 			if(device.getErrorMsg()!=null)
 				device.setErrorMsg(null);
 		}else if("forkMove" == aliasOfItem) 
 			forkMove = nwVal==48;
 	}

 	/**
 	 * Only bit 0 of the new value matters, so 3 and 1 both read as set. Every change clears the
 	 * warning first. For "允许放货" availability is inverted: when dropping is allowed the station
 	 * counts as empty.
 	 */
 	@Override
 	protected void adviseData(String aliasOfItem, Variant oldValue, Variant newValue)
 	{
 		Elevator d = device;
 		int nwVal = newValue.iValue;
 		if(debug >= 4)
 			debug("信号 "+aliasOfItem+" 当前值＝"+nwVal);
 		device.setWarningMsg(null);
 		if("有货" == aliasOfItem)
 		{
 			boolean 当前有货 = (nwVal & 1)==1;
 			d.setAvailable(当前有货);
 			// Pallet removed, so the remembered pallet number no longer applies.
 			if(!当前有货 && palletNo!=null)
 				palletNo = null;
 		}else if("允许放货" == aliasOfItem)
 		{
 			boolean 允许 = (nwVal & 1)==1;
 			d.setAvailable(!允许);
 		}else if("申请入库" == aliasOfItem)
 		{
 			请求入库 = (nwVal & 1)==1 ? Boolean.TRUE : Boolean.FALSE;
 			d.setAvailable((nwVal & 1)==1);
 		}
 	}
 
 	@Override
 	public boolean 检测是否允许取走托盘(Instruction target)
 	{
 		// Pickup needs a detected pallet when a sensor is fitted, and a pressed confirm when
 		// confirmation is required.
 		if(安装有探货开关 && isEmpty())
 			return false;
 		if(需要按入库确认才能入库 && !Boolean.TRUE.equals(请求入库))
 			return false;
 		return true;
 	}

 	@Override
 	public boolean 检测是否可以承接出库托盘(boolean hasStoreJob, Instruction x)
 	{//有货或有当前指令时不能承接出库托盘
 		Elevator d = device;
 		// An available device holds a pallet, so no outbound pallet can be taken; a live current
 		// instruction also blocks it.
 		if(d.isAvailable())
 			return false;
 		Instruction inst = getCurrentInst();
 		if(inst==null)
 			return true;
 		else return false;
 	}
 	
 	@Override
 	public boolean 检测是否闲置(Instruction forTarget)
 	{
 		// Idle means empty, forks stopped and the current instruction cancelled.
 		if(!device.isAvailable() && forkMove && isCanceled(currInst))
 			return true;
 		return false;
 	}
 	
 	@Override
 	public void reset(Object arg)
 	{
 		// Three modes. "rkp" asks for an empty-pallet inbound. "rsp" either sends a full pallet to
 		// a given cell or confirms inbound of the pallet here. Anything else just clears a pallet
 		// that is present.
 		Elevator d = device;
 		d.setWarningMsg(null);
 		if("rkp".equals(arg))
 		{//发送空盘入库指令
			if(linkedDevices!=null)
			{
				TransDevice x = (TransDevice)linkedDevices[0];
				if(x.getParent()!=null)
				{
					SsXt p = x.getParent();
					// Only the first linked device is tried, and only if it is the system's
					// empty-pallet arrival point or auto-supplies empties, and it can take a
					// pallet now.
					if((p.空盘抵达设备==x  || x instanceof Sjt && ((Sjt)x).空盘自动补给 || x instanceof Ssj && ((Ssj)x).空盘自动补给) && x.检测是否可以承接出库托盘(false, null))
					{
						Instruction nw = new Instruction();
						// The count comes from the parent system and is raised to at least 1, so a
						// setting of 0 sends one empty pallet.
						short cnt = (short)p.单次自动入空盘个数;
						if(cnt<=0)
							cnt = 1;
						nw.emptySalvers = cnt;
						nw.setTo(x.preAddr);
						nw.setProducer(getID());
						nw.setType("入库");
						nw.setRemark(nw.emptySalvers+"个空盘");
						try
						{
							JkManager jm = (JkManager)instLsnr;
							jm.putInstruction(nw);
							// Only a successful put returns here; after a failure control falls
							// through to the parent request below.
							return;
						}catch(Exception e)
						{
							String msg = "处理 "+x+"上空盘入库指令出错,"+e.getMessage();
							if(x.screenID != null)
								Screen.writeMessage(x.screenID, msg);
							if(e.getMessage()==null)
								e.printStackTrace();
						}
					}
				}
			}
 			
 			// A non-null result is an error message and is thrown to the caller.
 			String msg = getParent().请求入空盘(this, 1);
 			if(msg!=null)
 				throw new IllegalStateException(msg);
 		}else if(arg instanceof String && arg.toString().startsWith("rsp"))
 		{
 			String strArg = arg.toString();
 			// The search for '#' starts at index 3, after "rsp". For "rsp#A", '#' is at 3, so
 			// index is 4 and the cell is "A". Without '#', -1+1 gives 0 and the branch is skipped.
 			int index = strArg.indexOf('#', 3)+1;
 			if(index>0)
 			{
 				Instruction nw = new Instruction();
 				nw.setTo(new StockCell(strArg.substring(index)));
 				nw.setProducer(getID());
 				nw.setType("入库");
 				nw.setRemark("送实盘");
 				try
 				{
 					JkManager jm = (JkManager)instLsnr;
 					jm.putInstruction(nw);
 				}catch(Exception e)
 				{
 					if(e.getMessage()==null)
 					{
 						e.printStackTrace();
 						throw new RuntimeException(e.toString());
 					}
 					throw new RuntimeException(e.getMessage());
 				}
 				return;
 			}
 			// Without a target cell, the pallet already on the station is confirmed for inbound,
 			// which needs a detected pallet and a known pallet number.
 			if(!d.isAvailable() && 安装有探货开关)
 				throw new IllegalStateException("未检测有货");
 			if(palletNo==null)
 				throw new IllegalStateException("未确定托盘号");
 			{//货物放在当前位置入库
 				确认入有货托盘(palletNo);
 			}
 		}else if(d.isAvailable())
 		{
 			d.setAvailable(false);
 			palletNo = null;
 			return;
 		}
 	}
 	
 	@Override
 	public boolean isRunning()
 	{
 		return !forkMove;
 	}
 	
 	@Override
 	public boolean isEmpty()
 	{
 		return !device.isAvailable();
 	}
 	
 	@Override
 	public String 获取详细状态信息()
 	{
 		// Builds an HTML table; each row appears only when its value is present.
 		StringBuffer sb = new StringBuffer("<table border=1>");
 		sb.append("<caption>").append(getID());
 		if(preAddr!=null)
 			sb.append('（').append(preAddr).append('）');
 		sb.append("<tr><th>监视项<th>当前值");
 		if(请求入库!=null)
 			sb.append("<tr><td>入库确认<td>").append(请求入库?"是":"否");
 		Instruction inst = getCurrentInst();
 		if(inst!=null)
 		{
 			sb.append("<tr><td>当前作业指令<td>");
 			if(inst.getProducer()!=null)
 				sb.append(inst.getProducer()).append('.');
 			sb.append(inst.getJobNo());
 			sb.append(' ').append(inst.getType());
 		}
 		inst = boundFor;
 		if(!isCanceled(inst))
 		{
 			sb.append("<tr><td>绑定指令<td>").append(inst.getJobNo());
 			sb.append('(').append(inst.getNo()).append(')');
 		}
 		String tph = palletNo;
 		// A pallet present but without a number shows as 未知.
 		if((tph==null || tph.length()==0) && device.isAvailable())
 			tph = "未知";
 		if(tph!=null && tph.length()>0)
 		{
 			sb.append("<tr><td>托盘号<td>").append(tph);
 			// This reference test is true only while tph was not replaced by 未知.
 			if(安装有托盘扫码器 && tph==palletNo)
 				sb.append("(来自扫码器)");
 		}
 		tph = lastPalletNo;
 		if(tph!=null && tph.length()>0)
 			sb.append("<tr><td>上次托盘号<td>").append(tph);
 		return sb.toString();
 	}

 	@Override
 	public synchronized Instruction getCurrentInst()
 	{
 		// A cancelled current instruction is reported as none.
 		if(isCanceled(currInst))
 			return null;
 		return currInst;
 	}
 	
 	@Override
 	protected synchronized Instruction fetchNext(Instruction curr)
 	{
 		// If curr is the current instruction it is cleared and null returned; otherwise the
 		// current instruction is returned unchanged.
 		return curr == currInst ? ( currInst = null ) : currInst;
 	}
 	
 	@Override
 	public void checkState()
 	{
 		Elevator d = device;
 		// With a sensor and no pallet there is nothing to send on.
 		if(安装有探货开关 && !d.isAvailable())
 		{
 			String wm = d.getWarningMsg();
 			if(wm!=null && "通讯断开"!=wm && (!空盘自动补给 ||!isCanceled(boundFor)))
 				d.setWarningMsg(null);
 			return;
 		}
 		//有货时或需要回车确认
 		if(需要按入库确认才能入库 && !Boolean.TRUE.equals(请求入库))
 			return;
 		Instruction curr =  getCurrentInst();
 		if(curr==null)
 			return;
 		
 		//刷新为正常状态
 		if(warn未找到组盘任务==d.getWarningMsg())
 		{
 			d.setWarningMsg(null);
 		}
 		//扫描到的托盘号需与指令记录的托盘号一致
 		String 条码阅读器扫描到的托盘号 = palletNo;
 		if(条码阅读器扫描到的托盘号!=null)
 		{
 			String 指令传递的托盘号 = curr.getCarrier();
 			if(指令传递的托盘号!=null && 指令传递的托盘号.length()>0)
 			{
 				// A mismatch matters only while a pallet is present; it raises a warning and stops
 				// the hand-off.
 				if(!条码阅读器扫描到的托盘号.equals(指令传递的托盘号) && !isEmpty())
 				{//指令中记录的与实际扫描到的托盘数据不同
 					if(debug > 0)
 						debug("记录的托盘号 "+条码阅读器扫描到的托盘号+" 不同于当前指令记录的托盘号 "+指令传递的托盘号);
 					String msg = "托盘号不匹配";
 					if(screenID != null)
 						Screen.writeMessage(screenID, msg);
 					d.setWarningMsg(msg);
 					return;
 				}
 			}else if(!条码阅读器扫描到的托盘号.equals(指令传递的托盘号))
 			{//指令未记录托盘号时，以扫描到的为准
 				// When the instruction carries no pallet number, the scanned one is written into
 				// it.
 				curr.setCarrier(条码阅读器扫描到的托盘号);
 			}
 		}
 		DeviceFacade next = getNext();
 		if(next instanceof Ddj)
 		{
 			// The hand-off goes ahead unless the confirm is explicitly false or the target is this
 			// station's own location. An instruction with a null target is never handed on.
 			if(!Boolean.FALSE.equals(请求入库) && curr.getTo()!=null && !curr.getTo().equals(preAddr))
 			{
 				尝试递交指令给堆垛机((Ddj)next, curr);
 			}else if(debug > 6)
 			{
 				StringBuffer sb = new StringBuffer("#checkState()：本设备");
 				if(请求入库!=null)
 					sb.append("\n\t.请求入库?").append(请求入库);
 				sb.append("\n\t(").append(curr).append(").getTo():");
 				sb.append("=?this.preAddr:").append(preAddr);
 				debug(sb.toString());
 			}
 		}
 	}

 	@Override
 	public void 定期请求管理系统处理数据()
 	{
 		// In auto empty-supply mode, empties are requested only while no instruction is bound and
 		// the station has been empty for over 2 minutes (2*60*1000 = 120000 ms). The timestamp
 		// moves only when the request actually bound an instruction.
 		if(安装有探货开关 && 空盘自动补给)
 		{
 			boolean 无货 = isEmpty();
 			Instruction bound = boundFor;
 			if(isCanceled(bound))
 			{
 				if(无货 && System.currentTimeMillis()-上次成功补盘时间>2*60*1000)
 				{
 					String msg = getParent().请求出空盘(this, 巷道号, 1);
 					if(!isCanceled(boundFor))//已绑定空盘出库指令，等待空盘送到此设备
 						上次成功补盘时间 = System.currentTimeMillis();
 					
 					device.setWarningMsg(msg);
 					return;
 				}
 			}else if(!无货 && bound.step==0 && (analyzer.isOutward(bound) || preAddr.equals(bound.getTo())) )
 			{
 				bound.setStatus(null);
 				instLsnr.error(bound);
 				if(debug > 1)
 					debug("自动作废不能执行的空托盘出库指令"+bound);
 			}
 			return;
 		}
 		Instruction curr =  getCurrentInst();
 		if(curr!=null)
 			return;
 		// Outside auto-supply mode, a pressed confirm is processed only when no instruction is
 		// current.
 		if(Boolean.TRUE.equals(请求入库))
 		{
 			处理入库确认请求();
 		}
 	}
 	
 	private void 处理绑定指令()
 	{
 		Instruction curr = boundFor;
 		// Only handles a bound outbound empty-pallet instruction with a number below -10000, on a
 		// jobType 50 station holding a pallet. It waits for stopped forks, an idle next crane that
 		// matches the instruction's carrier location, and 5 seconds since both the crane's standby
 		// and the instruction's start.
 		if(curr.getNo() < -10000 && curr.emptySalvers>0 && analyzer.isOutward(curr) && jobType==50 &&  device.isAvailable())
 		{
 			if(isRunning())
 				return;
 			DeviceFacade dn = getNext();
 			if(!(dn instanceof Ddj) || !dn.检测是否闲置(null) )
 				return;
 			if(analyzer.findDeviceByID(curr.getCarrierLoc())!=dn)//指定执行的堆垛机
 				return;
 			Ddj 执行绑定任务的堆垛机 = (Ddj)dn;
 			if((System.currentTimeMillis()-执行绑定任务的堆垛机.最近转入待机时间<5000) || (System.currentTimeMillis()-curr.getStartToExecuteTime()<5000) )
 				return;
 			int height = 0;
			int 托盘数 = curr.emptySalvers;
			String 托盘来自设备ID = getID();
			Object[] os = new Object[5];
			os[0] = 托盘数;
			os[1] = 托盘来自设备ID;
			os[2] = curr.getCarrier();
			os[3] = height;
			// The request sends the pallet count, this station's ID, the carrier and a height of
			// 0; the returned instruction replaces the bound one.
			ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 23, os);
			if(ofs.isSuccess())
			{
				Instruction nw = (Instruction)ofs.getReturnedValue();
				
				if(nw!=null && nw.getTo()!=null)
				{
					TransDevice df = analyzer.getSsjTo(curr);
					if(df == null)
						df = analyzer.getSsjFrom(curr);
					SsXt x = df.getParent();
					if(x!=null && x.空盘抵达设备==df)
					{
						// The arrival counter is reduced by the pallets now diverted and floored
						// at 0: 1 arriving minus 2 gives 0.
						x.arrivingEmptyPallets-=托盘数;
						if(x.arrivingEmptyPallets<0)
							x.arrivingEmptyPallets = 0;
					}
					analyzer.changeEntrance(curr, 托盘来自设备ID);
					
					// The bound instruction object is rewritten in place, so boundFor keeps
					// pointing at it with the new number, type, target and feedback URL.
					curr.setNo(nw.getNo());//替换指令编号
					curr.setType(nw.getType());
					curr.setFootprint(nw.getFootprint());
					curr.setTo(nw.getTo());
					curr.setFrom(null);
					curr.setRemark(nw.getRemark());
					curr.feedbackURL = nw.feedbackURL;
				}
				
			}
 			return;
 			
 		}
 	}
 	/**
 	 * @return true只表示流程已经走完，不表示一定成功回库
 	 */
 	private boolean 处理入库确认请求()
 	{
 		if(debug > 2)
 			debug("处理入库确认请求");
 		// Order of precedence: a bound instruction first, then skip while running or empty, then a
 		// default empty-pallet inbound, then the scanned pallet, else a missing-scan warning.
 		if(!isCanceled(boundFor))
 		{
 			处理绑定指令();
 			return true;
 		}
 		Elevator d = device;
 		if(isRunning() || !d.isAvailable())
 		{
 			if(debug > 2)
 				debug("正在运行或者前端未检测到托盘");
 			return true;
 		}
 		if(isCanceled(getCurrentInst()))
 		{//没有正在执行的指令
 			if(默认入空盘)
 			{
 				String msg = getParent().请求入空盘(this, 1);
 				d.setWarningMsg(msg);
 				return msg==null;
 			}
 			//非空盘
 			String 托盘号 = palletNo;
 			if(托盘号 != null)
 			{
 				return 确认入有货托盘(托盘号);
 			}
 			d.setWarningMsg(warn未扫描到托盘条码);
 			return false;
 		}
 		return true;
 	}
 	
 	@Override
 	protected boolean 确认入有货托盘(String 托盘号)
 	{
 		Elevator d = device;
 		
 		// Lanes behind busy linked devices are excluded from the inbound request as a comma list,
 		// such as "3,5". Exclusion only happens when more than one device is linked.
 		String 要排除的巷道号列表 = "";
 		DeviceFacade[] devices = linkedDevices;
 		if(devices!=null)
 		{
 			// The loop runs backwards, so lane numbers appear in reverse array order.
 			for(int i = devices.length-1; i>=0; --i)
 			{
 				DeviceFacade x = devices[i];
 				TransDevice sx = (TransDevice)x;
 				if(devices.length!=1 && !x.检测是否闲置(null) && (sx.previous==null || x.jobType<50 || x.device.getWarningMsg()!=null || x.device.getErrorMsg()!=null || !sx.previous[0].检测是否闲置(null) ))
 				{
 					String 巷道号=null;
 					if(x instanceof Ssj)
 						巷道号 = ((Ssj)x).巷道号;
 					else if(x instanceof Sjt)
 						巷道号 = ((Sjt)x).巷道号;
 					
 					if(巷道号!=null)
 					{
 						if(要排除的巷道号列表.length()>0)
 							要排除的巷道号列表 += ","+巷道号;
 						else 要排除的巷道号列表 = 巷道号;
 					}
 					if(debug > 2)
 						debug(x+".检测是否闲置(null)="+x.检测是否闲置(null));
 				}
 			}
 		}
		String deviceID = d.getID();
		Object param = new Object[]{deviceID, 托盘号, 0, 0, 要排除的巷道号列表};
		// On success the returned value is an instruction or null; on failure it is an error
		// message string.
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 16, param);
		if(ofs.isSuccess())
		{
			try
			{
				Instruction inst = (Instruction)ofs.getReturnedValue();
				if(inst==null)
				{
					// The reference check against the current warning reports a missing job only
					// once, not every cycle.
					if(d.getWarningMsg()!= warn未找到组盘任务) 
					{
						if(screenID != null)
							Screen.writeMessage(screenID, "未找到托盘号 "+托盘号+" 对应的入库作业指令");
						d.setWarningMsg(warn未找到组盘任务);
						dso.emitError(deviceID, "未找到托盘号 "+托盘号+" 对应的入库作业指令");
					}
					return true;
				}
				if(inst.getTo()!=null)
				{
					d.setWarningMsg(null);
					// Priority 4 is set before the instruction is queued with this device as
					// producer.
					inst.priority = 4;
					inst.setProducer(deviceID);
					((JkManager)instLsnr).putInstruction(inst);
					return true;
				}
				//指令没有目标地点
				if(托盘号 != lastPalletNo )
				{
					if(screenID != null)
						Screen.writeMessage(screenID, 托盘号+"入库出错, 未分配可入空库位");
					dso.emitError(deviceID, "处理托盘条码("+托盘号+")对应的指令时出错："+" 未分配可入空库位");
					lastPalletNo = 托盘号;
				}
				d.setWarningMsg(warn未分配可入库位);
				return false;
			}catch(Exception ex)
			{
				String msg = ex.getMessage();
				if(msg==null)
					msg = ex.toString();
				if(screenID != null)
					Screen.writeMessage(screenID, "入库扫码处理出错,"+msg);
				// The same exception message already shown as the warning returns early without
				// logging again.
				if(d.getWarningMsg()!= null && d.getWarningMsg().equals(msg))
					return true;
				error(ex, "处理托盘条码("+托盘号+")的入库确认请求");
				d.setWarningMsg(msg);
				dso.emitError(deviceID, "处理托盘条码("+托盘号+")对应的指令时出现错误："+ex.getMessage());
				return true;
			}
		}
		
		String errMsg = (String)ofs.getReturnedValue();
		d.setWarningMsg(errMsg);
		// The failure is reported again only when the pallet or the message changes.
		if(托盘号 != lastPalletNo  || !errMsg.equals(lastErrMsg))
		{
			lastErrMsg = errMsg;
			lastPalletNo = 托盘号;
			if(screenID != null)
				Screen.writeMessage(screenID, "自动入库出错,"+errMsg);
			else dso.emitError(deviceID, "处理托盘("+托盘号+")入库确认请求时出错："+errMsg);
			
			if(debug > 1)
				debug("处理托盘("+托盘号+")入库确认请求时出错："+errMsg);
		}
		return true;
	}
 	
 	/**
 	 * 根据操作人员或者控制系统指令而再次执行任务
 	 * @param inst 指令
 	 */
 	@Override
 	public synchronized void 再次执行任务(Instruction inst)
 	{
 		// Checks run in order: pallet detected, confirm pressed, then only the current instruction
 		// may be rerun. The crane must not be unloading onto this station, and the scanned and
 		// recorded pallet numbers must agree. Every path ends in an exception, and the last one
 		// asks to wait for the next device.
 		Elevator d = device;
 		if(安装有探货开关 && !d.isAvailable())
 			throw new IllegalStateException(this+" 未探测到有货");
 		if(需要按入库确认才能入库 && !Boolean.TRUE.equals(请求入库))
 			throw new IllegalStateException(this+" 未接收到入库确认信号");
 		Instruction curr = getCurrentInst();
 		if(curr==null || curr.getNo()!=inst.getNo())
 		{//只允许再次执行当前指令，不可覆盖已有在执行指令
 			// With no current instruction, inst is adopted only if the analyzer finds this exact
 			// object by producer and job number.
 			if(curr==null && inst==analyzer.findBy(inst.getProducer(), inst.getJobNo()))
 				currInst =  curr = inst;
 			else
 				throw new IllegalStateException("只允许执行 "+this+" 的当前执行指令，指令号为："+(curr!=null ? curr.getNo() : 0));
 		}
 		DeviceFacade dn = getNext();
 		if(dn instanceof Ddj)
 		{
 			Ddj ddj = (Ddj)dn;
 			if(ddj.offloadingTarget == this && ddj.beOffloading)
 				throw new IllegalStateException("堆垛机正在往此设备卸货，不能接收出库库位为前端位置的指令");
 		}
 		if(palletNo!=null && curr.getCarrier()!=null && curr.getCarrier().length()>0 && !palletNo.equals(curr.getCarrier()))
 			throw new IllegalStateException("条码阅读器扫描的托盘号和指令记录的托盘号不相同");
 		throw new IllegalStateException("等待 "+getNext()+" 处于合适状态");
 	}
 	
 	@Override
 	public synchronized void 接收任务(Instruction inst)
 	{
 		if(getCurrentInst()!=null)
 			throw new IllegalStateException("库台不能接收多条指令");
 		
 		// An instruction with a destination is treated as inbound here.
 		boolean inward = inst.getTo()!=null;
 		
 		if(inward)
 		{
 			// Targeting this station's own location means it finishes on arrival. Without a sensor
 			// the station is assumed to hold a pallet, and without a scanner the carrier becomes
 			// the pallet number.
 			if(inst.getTo().equals(preAddr))
 			{//回到此点
 				recordLocation(inst);
 				lastFinishedInstruction = inst;
 				instLsnr.finish(inst);
 				if(!安装有探货开关)
 					device.setAvailable(true);
 				
 				if(device.isAvailable() && !安装有托盘扫码器)
 				{
 					String tph = inst.getCarrier();
 					
 					// An empty carrier, or one with '.' after its first character (such as "A.1"),
 					// leaves no pallet number.
 					if("".equals(tph))
 			 			tph = null;
 			 		else if(tph!=null && tph.indexOf('.')>0)
 			 			tph = null;
 				
 					palletNo = tph;
 				}
 				
 				return;
 			}
 			// A null carrier location means a pallet placed here by hand, so it must be detected
 			// first.
 			if(inst.getCarrierLoc()==null)
 			{//新放的货物
 				if(安装有探货开关 && !device.isAvailable())
 					throw new IllegalStateException("请在托盘放到库台上后再下发任务");
 				if(inst.getTo().equals(preAddr))
 					throw new IllegalStateException("入库库位不能是库台对应库位");
 			}
 			
 			Instruction bound = boundFor;
 			// Another bound outbound instruction below step 2 is cancelled. At step 2 or later it
 			// is only unbound. A bound instruction that is not outbound makes this call fail.
 			if(!isCanceled(bound) && bound.getNo()!=inst.getNo())
 			{//已绑定其他指令
	 				if(analyzer.isOutward(bound))
	 				{
	 					if(bound.step<2)
		 				{
	 						debug("接收到新非出库指令"+inst+"，作废之前绑定的出库指令"+bound);
		 					bound.setStatus(null);
		 					instLsnr.error(bound);
		 				}else
		 				{
		 					boundFor = null;
	 						debug("接收到新非出库指令"+inst+"，取消绑定出库指令"+bound);
		 				}
	 				}else
	 					throw new IllegalStateException("已绑定了其他指令："+boundFor);
 			}
 			recordLocation(inst);
 			// The new inbound instruction becomes both current and bound.
 			currInst = boundFor = inst;
 		}else{
 			recordLocation(inst);
 			currInst = inst;
 			
 			// Without a destination the instruction finishes at once. If it is still live it stays
 			// bound; if it was cancelled it is kept as the last finished one.
 			instLsnr.finish(inst);
 			if(!安装有探货开关)
 				device.setAvailable(true);
 			
 			if(device.isAvailable() && !安装有托盘扫码器)
 			{
 				String tph = inst.getCarrier();
 				
 				if("".equals(tph))
 		 			tph = null;
 		 		else if(tph!=null && tph.indexOf('.')>0)
 		 			tph = null;
 			
 				palletNo = tph;
 			}
 				
 			if(!isCanceled(inst))
 			{
 				boundFor = inst;
 			}else
 			{
 				lastFinishedInstruction = inst;
 			}
 		}
 		
 		if(screenID != null)
 			Screen.writeMessage(screenID, getInstructionInfo(inst));
 	}
 }
