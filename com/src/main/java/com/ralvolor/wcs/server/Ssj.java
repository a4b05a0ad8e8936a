/*
 * Runs one conveyor and special-machine station by turning PLC signal changes into state, and
 * turning that state into command telegrams and MES/WMS requests. adviseData maps each incoming
 * alias onto the Chain device's flags or onto counters kept here, and pushes selected changes to
 * MES through dataChangedToMes. checkState turns the AGV handshake flags into telegrams, and
 * 定期请求管理系统处理数据 asks MES about full frames. Both return early when the device has an error or the
 * last telegram was sent under 5 seconds ago. reset carries manual operator commands. 保存状态到文件 and
 * 从文件中恢复状态 persist part of this state behind a version marker.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.data.Position;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Device;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class Ssj extends TransDevice<Chain>
{
	boolean autoConfirm; //自动确认组盘
    protected volatile long becomeEmptyTime = -1L; //上一次检测到空盘的绝对时间（System.currentTimeMillis), -1表示尚未检测到
    boolean 入库口;
    boolean 未找到任务时自动托盘退回;
    public final static String warn前端有货未上报请求入库 = "未请求入库";
    public final static String warn无货未上报允许放货 = "未允许放货";
    protected long 前端照到托盘开始时间; //单位：毫秒
    private volatile String lastErrMsg;
    boolean 未扫码自动退出;
    private boolean 有货后请求了一次入库;
    boolean requestwms=false;     //是否已请求上位系统处理满料请求
    private AgvClient agvclient;
    int 订单实时数量;
    int 当前接料框实时数量;
    int 满料框数量;
    int last_上次订单实时数量;
    int last_上次当前接料框实时数量;
    int last_上次满料框数量;
    int last_上次储料仓库存数量;
    int 储料仓库存数量;
    int last_上次线体库存数量;
    int 线体库存数量;
    int 开机准备时间;
    int 设备运转时间;
    int 待机时间;
    int 专机工单号;
    int 当前数量;
    int 当前重量;
    /**
     * AGV handshake flags for the full, empty and pour positions. checkState reads them, and each
     * one is cleared only after its telegram is sent or its reset step runs.
     */
    boolean 双工位满料位agv就绪=false;
    boolean 双工位满料位agv取货完成=false;
    boolean 双工位空料位agv就绪=false;
    boolean 双工位空料位agv放货完成=false;
    boolean 双工位倒料位agv就绪=false;
    boolean 双工位倒料位agv倒料完成=false;
    /**
     * Follows bit 0 of the 空位运行 signal. checkState uses it to tell whether the empty position is
     * already running.
     */
    boolean 空料位运行=false;
    /**
     * Previous value of agv正在执行的指令, moved here by checkState when the empty-position drop-off
     * completes. The status page shows it as the "last" instruction.
     */
    Instruction last_agv正在执行的指令;
    Instruction agv正在执行的指令;
    Position p_full;
    Position p_empty;
    Position p_pull;
    /**
     * checkState only finishes the empty-position handshake while this is 19 or 23, and then sets
     * it back to 0.
     */
    int agv_phase=0;
    protected volatile long 最近向MES请求任务时间; //上次向MES系统请求任务的时间（System.currentTimeMillis)

    /**
     * Wraps a new Chain with the given id and gives the station its own empty instruction queue.
     */
    public Ssj(String id) {
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}
    //向MES推送设备数据变化
    @Override
    public void dataChangedToMes(String deviceid,String aliasid,String newvalue,String remarkstr) {
        // The report time is formatted from the local clock to second precision and sent as the
        // fourth of five parameters.
        Date nowTime = new Date(System.currentTimeMillis());
        SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String retStrFormatNowDate= sdFormatter.format(nowTime);
        Object para = new Object[] {deviceid,aliasid,newvalue,retStrFormatNowDate,remarkstr};
         
        // Service 1 receives {deviceid, aliasid, newvalue, time, remark} and its raw reply is
        // parsed as JSON below.
        String result= HttpClientUtil.callMesService(1,para);
        System.out.println(result);
        // An empty, null or "{}" reply counts as a failed call. The literal-first equals calls
        // cannot throw on null.
        if("".equals(result)||result==null||"{}".equals(result))
        {
            System.out.println(deviceid+"：反馈设备状态调用mes服务失败");
            debug(deviceid+"：反馈设备状态调用mes服务失败");
            return;
        }else
        {
            // A reply of the form {"result":{"codetype":"1"}} is success. Any other codetype logs
            // result.desc. A reply without "result" falls back to a top-level "desc". A failure
            // status is only logged and never raised to the caller.
            JSONObject jo = JSON.parseObject(result);
            JSONObject resultObj =jo.getJSONObject("result");
            if (resultObj!=null) {
                String codetype= resultObj.getString("codetype");
                if ("1".equals(codetype)) { //成功
                    System.out.println("反馈设备状态成功");
                    debug(deviceid+"反馈设备状态成功");
                }else
                {
                    System.out.println(resultObj.getString("desc"));
                    debug(deviceid+"反馈设备状态失败："+resultObj.getString("desc"));
                }
            }else if (jo.getString("desc")!=null) {
                System.out.println(jo.getString("desc"));
                debug(deviceid+"反馈设备状态失败："+jo.getString("desc"));
                return;
            }else
            {
                return;
            }
        }
    } 
    @Override
    protected void adviseData(String itemID,String aliasOfItem, Variant oldValue, Variant newValue)
    {
        Chain d = device;
        // Only the integer part of each Variant is used, so every signal below is read as an int.
        int nwVal = newValue.iValue;
        int oldVal = oldValue.iValue;
        System.out.println(d.getID()+aliasOfItem);
        System.out.println(oldValue.iValue);
        System.out.println(nwVal);
        System.out.println(itemID);
        if (debug >= 3)
            debug("信号 "+aliasOfItem+" 当前值＝"+nwVal);
        if("线体状态"==aliasOfItem)
        {
            boolean old = d.isXtstarted();
            // Only bit 0 decides the state, so a raw value of 3 reads as true and 2 reads as
            // false. The setter runs only on a change, and the debug line marks the 1-to-0 edge.
            boolean nw = (nwVal & 0x01) == 0x01;
            if (old != nw)
                d.setXtstarted((nwVal & 0x01) == 0x01);
            if (old && !nw)
               debug(".自动切换到手动处理");
        }
        else if("线体开机状态"==aliasOfItem)
        {
            boolean old = d.isOnline();
            boolean nw = (nwVal & 0x01) == 0x01;
            if (old != nw)
                d.setOnline((nwVal & 0x01) == 0x01);
            if (old && !nw)
               debug(".线体开机启动切换到未启动");
        }
        else if("线体故障"==aliasOfItem)
        {
            boolean old = d.isXterror();
            boolean nw = (nwVal & 0x01) == 0x01;
            if (old != nw)
                d.setXterror((nwVal & 0x01) == 0x01);
            if (old && !nw)
               debug(".线体故障切换到正常");
        }
        else if("专机运行状态"==aliasOfItem)
        {
            boolean old = d.isZjstarted();
            boolean nw = (nwVal & 0x01) == 0x01;
            if (old != nw)
                d.setZjstarted((nwVal & 0x01) == 0x01);
            if (old && !nw)
               debug(".专机运行切换到未运行");
        }
        else if("专机故障"==aliasOfItem)
        {
            boolean old = d.isZjerror();
            boolean nw = (nwVal & 0x01) == 0x01;
            if (old != nw)
                d.setZjerror((nwVal & 0x01) == 0x01);
            if (old && !nw)
               debug(".专机故障切换到正常");
        }
        else if("后有货"==aliasOfItem)
        {  
            // The stored flag is the inverse of the signal: bit 0 set makes availBack false. The
            // status page shows !availBack as 空箱请求 and availBack as 空位完成.
            boolean old = d.isAvailBack();
            boolean nw = (nwVal & 0x01) == 0x01;
            if (nw)
                d.setAvailBack(false);
            else
                d.setAvailBack(true);
        }
        else if("空位运行"==aliasOfItem)
        {  
            boolean nw = (nwVal & 0x01) == 0x01;
            if (nw)
               空料位运行=true;
            else
               空料位运行=false;
        }
        else if("空位完成"==aliasOfItem)
        {  

        }
        else if("前有货"==aliasOfItem)
        {
            boolean old = d.isAvailAhead();
            boolean nw = (nwVal & 0x01) == 0x01;
            if (old != nw)
                d.setAvailAhead(nw);
            // On the rising edge the time the pallet was first seen in front is recorded. On the
            // falling edge requestwms is cleared so that the next full frame can be reported to
            // MES again.
            if (!old && nw) {
                this.前端照到托盘开始时间 = System.currentTimeMillis();
              
            }
            else if (old && !nw) {
                this.debug(".前端有货到无货信号处理");
                requestwms=false;
            }
            // MES only receives the raw value when it actually changed.
            if(oldVal!=nwVal)
            {
                dataChangedToMes(d.getID(),itemID, String.valueOf(nwVal),"");
            }
        }
        else if("满位完成"==aliasOfItem)
        {

                    
        }
        else if("订单完成"==aliasOfItem)
        {
            // Reacts only to a transition into exactly 1. The PLC is acknowledged with a value-1
            // telegram before the local order list is advanced.
            if(oldValue.iValue!= nwVal&&nwVal==1)
            {
                debug(".订单完成");
                发送命令电报(1,-1,"订单确认完成");
                订单完成();                   
            }


        }
        else if("专机准备中"==aliasOfItem)
        {

        }
        else if("专机就绪"==aliasOfItem)
        {

        }
        else if("线体就绪"==aliasOfItem)
        {

        }
        else if("所有设备就绪"==aliasOfItem)
        {

        }
        else if("订单实时"==aliasOfItem)
        {
            // The previous value is kept in the last_ field so the status page can show both.
            last_上次订单实时数量=订单实时数量;
            订单实时数量=nwVal;
            if(oldVal!=nwVal)
            {
                dataChangedToMes(d.getID(),itemID, String.valueOf(nwVal),"");
            }
        }
        else if("每框实时"==aliasOfItem)
        {
            last_上次当前接料框实时数量=当前接料框实时数量;
            当前接料框实时数量=nwVal;
            if(oldVal!=nwVal)
            {
                dataChangedToMes(d.getID(),itemID, String.valueOf(nwVal),"");
            }
        }
        else if("jobNo"==aliasOfItem)
        {
            // The old job number is shifted into lastJobNo before the update. 设备上报新任务号 runs for
            // every value, including 0.
            lastJobNo=jobNo;
            jobNo=nwVal;
            if (nwVal != 0 && d.isOnline())
            {
               
            }
            // Runs for every new value, including 0. 设备上报新任务号 decides per value what to do.
            设备上报新任务号(nwVal);
        }
        else if("出料口满框数量"==aliasOfItem)
        {
            last_上次满料框数量=满料框数量;
            // The count recorded here gates the full-position handshake in checkState and the
            // full-frame request to MES.
            满料框数量=nwVal;
        }
        else if("储料仓库存数量"==aliasOfItem)
        {
            last_上次储料仓库存数量=储料仓库存数量;
            储料仓库存数量=nwVal;
            if(oldVal!=nwVal)
            {
                dataChangedToMes(d.getID(),itemID, String.valueOf(nwVal),"");
            }
        }
        else if("线体库存数量"==aliasOfItem)
        {
            last_上次线体库存数量=线体库存数量;
            线体库存数量=nwVal;
        }
        else if("开机准备时间"==aliasOfItem)
        {
           开机准备时间=nwVal;
        }
        else if("设备运转时间"==aliasOfItem)
        {
           设备运转时间=nwVal;
        }
        else if("待机时间"==aliasOfItem)
        {
            待机时间=nwVal;
        }
        else if("专机工单号"==aliasOfItem)
        {
            专机工单号=nwVal;
        }
        else if("error" == aliasOfItem)
        {
            // The error code is looked up in the ERROR table. A non-null message is stored on the
            // device and emitted, and any changed raw code is still reported to MES.
            String msg = getError(ERROR, nwVal);
            d.setErrorMsg(msg);
            if (msg != null)
                this.dso.emitError(d.getID(), msg);
            if(oldVal!=nwVal)
            {
                dataChangedToMes(d.getID(),itemID, String.valueOf(nwVal),"");
            }
        }
        else
        {
            // Unrecognised aliases go to the superclass. itemID is not passed on.
            super.adviseData(aliasOfItem, oldValue, newValue);
        }
    }
  
    /**订单完成后，关闭专机上最后一个任务，并执行下个专机任务**/
    @Override
    public void 订单完成()
    {
        // Scans only this station's 专机 instructions in list order. Every BUSY entry overwrites
        // finish, and exe keeps the first READY one. The scan stops at the first READY entry seen
        // after a BUSY one. For [READY A, BUSY B, READY C] the result is finish=B and exe=A.
        List<Instruction> 本地任务列表 = analyzer.getInstsContainer(getID());
        Instruction finish = null;
        Instruction exe = null;
        for (int i = 0; i < 本地任务列表.size(); i++) 
        {
                Instruction an = 本地任务列表.get(i);
                //只处理专机任务
                if (!"专机".equals(an.getType()))
                    continue;
                if (Instruction.BUSY.equals(an.getStatus())) 
                {
                    finish=an;
                } 
                else if (Instruction.READY.equals(an.getStatus()))
                {
                    if(exe==null) exe=an;
                    if(finish!=null)
                        break;      
                }
        }
        // The running job is closed before the next one is sent, so the PLC counters reset in
        // 下发MES工单任务 belong to the new job.
        if(finish!=null)
        this.instLsnr.finish(finish);
        if(exe!=null)
        下发MES工单任务(exe);
    }
    /**执行下发任务**/
    @Override
    public void 下发MES工单任务(Instruction an)
    {

        // Three telegrams go out in this order: clear the current count, then the order's total
        // quantity, then the per-box quantity from mlkqty. The instruction is only marked BUSY and
        // announced after that.
        发送命令电报(1,-1,"当前产量清零");
        发送命令电报(an.getQty(),-1,"订单生产总量");
        发送命令电报(an.mlkqty,-1,"每箱接料数量");
        an.setStatus(Instruction.BUSY);
		instLsnr.notifyInstuctionStatus(an);
    }
//下发开机动作
    @Override
    public void 下发开机动作(String isopen)
    {
        // isopen must be a decimal integer string, because Integer.parseInt throws
        // NumberFormatException otherwise.
        发送命令电报(Integer.parseInt(isopen),-1,"设备开关");
    }
    /**
     * Overridden with an empty body, so this station sends no periodic stock report of its own.
     */
    @Override
    public void 定期上报Mes库存() { 
    }
    
    @Override
    protected void 设备上报新任务号(int newJobNo)
    {
        // The superclass handles the number first. Any telegram still held for the PLC is then
        // dropped, because it was built for the previous job.
        super.设备上报新任务号(newJobNo);
         最近下发给PLC的电报=null; //任务号改变，清除未执行电报
        // At a registration point the job-to-pallet mapping is recorded only for job numbers
        // 1..49999 on an occupied station whose jobType is at least 50 with lastJobNo not
        // negative. Other stations instead resolve the instruction for any positive job number
        // while occupied.
        if (托盘注册点) {
				if (newJobNo > 0 && newJobNo < 50000 && !isEmpty()) {
					if (jobType >= 50 && lastJobNo >= 0) {
						String palletNo = this.palletNo;
						if (palletNo != null) 
						{
							analyzer.put任务号和托盘号(newJobNo, palletNo);
							if (debug > 1)
								debug("上报新任务号 " + newJobNo + " 时，记录对应的托盘号：" + palletNo);
						} 
						else if (debug > 0)
							debug("上报新任务号 " + newJobNo + " 时，未记录到托盘号");
					}
				}
        } else if (!device.isEmpty() && newJobNo > 0) 
        {
            查找并处理当前任务号对应指令("上报新任务号 "+newJobNo+"时");
        }
    }
    /**
     * 切换到联机时，清除未执行的电报。
     */
    protected void 设备切换到联机() {
        if(debug>6)
        {
            debug("上报联机");
        }
        // The field is read once into a local, so the null check, the log text and the clearing
        // all work on the same array.
        byte[] 最近下发给PLC的电报 = this.最近下发给PLC的电报;
        if (最近下发给PLC的电报 != null)
        {
            debug("切换到联机时，清除未执行电报 " + new String(最近下发给PLC的电报));
            this.最近下发给PLC的电报 = null;
        }
    }
    @Override
    public synchronized void 再次执行任务(Instruction inst)
    {
        // Preconditions, each throwing IllegalStateException when broken: the station is online,
        // it is on standby (jobType 50 or 请求入库 TRUE), and it holds a pallet.
        Chain d = device;
        if (!d.isOnline())
            throw new IllegalStateException(this+" 未联机");
        if (jobType != 50 && !Boolean.TRUE.equals(请求入库))
            throw new IllegalStateException(this+" 未待机");
        if (d.isEmpty())
            throw new IllegalStateException(this+" 没有托盘");
        Instruction curr = getCurrentInst();
        // A different instruction is only accepted when there is no current one and inst is the
        // very object (identity) that analyzer.findBy returns for its producer and job number.
        // That object then becomes currInst.
        if (curr == null || curr.getNo() != inst.getNo())
        {
            //无当前指令时，只允许执行分析器中记录的同一指令
            if (curr != null || inst != analyzer.findBy(inst.getProducer(), inst.getJobNo()))
                throw new IllegalStateException("只允许执行 "+this+" 的当前执行指令，指令号为："+(curr != null ? curr.getNo() : 0));
            curr = inst;
            currInst = inst;
        }
        // Only the station where the instruction starts may dispatch it. Intermediate conveyors
        // are rejected.
        if (analyzer.getSsjFrom(curr) != this)
            throw new IllegalArgumentException(this+" 是中间输送机，不能下发任务");
        String 条码阅读器扫描到的托盘号 = palletNo;
        // The scanned pallet and the instruction's carrier are compared only when both are present
        // and the carrier is non-empty. A mismatch aborts before anything is sent.
        if (条码阅读器扫描到的托盘号 != null)
        {
            String 指令传递的托盘号 = curr.getCarrier();
            if (指令传递的托盘号 != null && 指令传递的托盘号.length() > 0 && !条码阅读器扫描到的托盘号.equals(指令传递的托盘号))
                throw new RuntimeException("当前作业指令记录的托盘号 "+指令传递的托盘号+" 不同于扫码器扫描的托盘号 "+条码阅读器扫描到的托盘号);
        }
        // 尝试执行任务 reports a refusal by setting 未自动执行原因, so the field is cleared first and any value
        // left afterwards is rethrown to the manual caller.
        未自动执行原因 = null;
        尝试执行任务(curr, true);
        if (未自动执行原因 != null)
            throw new IllegalStateException(未自动执行原因);
    }
    /**
     * Only logs the standby-to-executing transition when debug is above 6.
     */
    protected void 设备上报开始执行任务() {
        if(debug>6)
        {
            debug("待机->执行任务");
        }
    }
    /**
     * Error texts indexed by the PLC error code. Slots 0 and 19 are left null.
     */
    static final String[] ERROR = new String[22];
    static {
        ERROR[1] = "水平运行超时";
        ERROR[2] = "升降超时";
        ERROR[3] = "水平运行变频器报警";
        ERROR[4] = "升降变频器报警";
        ERROR[5] = "左超限";
        ERROR[6] = "右超限";
        ERROR[7] = "超高";
        ERROR[8] = "超高2";
        ERROR[9] = "超高3";
        ERROR[10]= "未停准";
        ERROR[11] = "前超限";
        ERROR[12] = "后超限";
        ERROR[13] = "光电开关异常";
        ERROR[14] = "超重";
        ERROR[15] = "方向错误";
        ERROR[16] = "拔塞钉失败";
        ERROR[17] = "上升极限";
        ERROR[18] = "下降极限";
        ERROR[20] = "急停";
        ERROR[21] = "未知";
    }
    @Override
    public void reset(Object argument) {
        System.out.println(argument);
        // "解警" clears warnings and returns at once, without the online or standby checks below.
        if("解警".equals(argument))
        {
            clearWarning();
            return;
        }
        Chain d = device;
        if (!d.isOnline())
            throw new IllegalStateException(this+"未联机");
        if (jobType != 50 && !Boolean.TRUE.equals(请求入库))           
            throw new IllegalStateException(this+"不处于待机状态");
        // When empty pallets are supplied automatically, the parent is asked to release up to its
        // per-call maximum. A returned message means refusal and is thrown.
        if(空盘自动补给)
        {
            String msg = this.getParent().请求出空盘(this, argument,getParent().单次出空盘个数最大值);
            if (msg!= null ) {  
                throw new IllegalStateException(msg);
            } 
            else return;
        }
        // At a registration point a pallet must be present. With a scanned id the pallet is
        // registered and any error is thrown. Without one, 托盘注册点处理 sends command 49 with job 0.
        if(托盘注册点)
        {
            if(isEmpty()) throw new IllegalStateException("上面未检测到托盘");
            String 条码阅读器扫描到的托盘号 = this.palletNo;
            if(条码阅读器扫描到的托盘号!=null)
            {
                String msg = 托盘注册点处理(条码阅读器扫描到的托盘号,false);
                if(msg!=null) throw new RuntimeException(msg);
            }
            else
            {
                托盘注册点处理(null,false);
            }
            return;
        }
        //参数为请求入库、允许放货、入库确认或命令字
        if(argument instanceof String)
        {
            String cmd = argument.toString();
            System.out.println("cmd"+cmd);
            // The ".rolate" and ".direct" suffixes send command 50 to this station's own address
            // with the current jobNo. ".direct" also marks the pallet as an empty-pallet store.
            if (cmd.startsWith("请求入库")) {
                if(!d.isEmpty())
                {
                    if (cmd.endsWith(".rolate"))
                    {
                            发送命令电报(this.address, (byte)50, this.jobNo);
                        return;
                    }
                    if (cmd.endsWith(".direct"))
                    {
                            发送命令电报(this.address, (byte)50, this.jobNo);
                        是否空托盘入库 = true;
                        return;
                    }                             
                    if(正在取货)
                        正在取货=false;
                    if(正在放货)
                        正在放货=false;
                    // The warning is cleared only when it is this exact constant, so other
                    // warnings survive.
                    if (d.getWarningMsg() == warn前端有货未上报请求入库) d.setWarningMsg(null);
                    // The request flag is set only when the field holds Boolean.FALSE. Any other
                    // value, including null, throws "already requesting".
                    if (Boolean.FALSE == this.请求入库) {
                        this.请求入库 = Boolean.TRUE;
                        return;
                    }
                    throw new IllegalStateException("已经是请求入库状态");
                }
                throw new IllegalStateException("前端未检测到有货时不能进行该操作");
            } else if ("允许放货".equals(cmd)) {
                // Mirrors the 请求入库 branch for an empty station, flipping 允许放货 from FALSE to TRUE.
                if(d.isEmpty())
                {
                    if(正在取货)
                    正在取货=false;
                    if(正在放货)
                    正在放货=false;
                    if (d.getWarningMsg() == warn无货未上报允许放货) d.setWarningMsg(null);
                    if (Boolean.FALSE == this.允许放货) {
                        this.允许放货 = Boolean.TRUE;
                        return;
                    }
                    throw new IllegalStateException("已经是允许放货状态");
                }
                throw new IllegalStateException("检测有货时不能进行该操作");
            }
            else if("入库确认".equals(cmd))
            {
                处理入库确认请求();
            }
        }
        if(d.isEmpty())
            throw new IllegalStateException(this+"未检测到有货");
        Instruction curr = this.getCurrentInst();
        // A Number argument is used as the command byte. A String goes through Integer.decode, so
        // "49" and "0x31" both give 49. Anything else, or a decode failure, falls back to 50 when
        // availBack is set and to 51 otherwise.
        byte command;
        if(argument instanceof Number){
            command=((Number) argument).byteValue();
        }
        else
            try {
                if(argument instanceof String)
                command=Integer.decode((String) argument).byteValue();
                else
                command=d.isAvailBack()?(byte)50:51;
            }catch(Exception e)
            {
                command=d.isAvailBack()?(byte)50:51;
            }
        // These locals shadow the jobNo and address fields of the same names for the rest of this
        // method.
        int jobNo=0;
        int address = this.address;
        //有当前指令时发给目标站，否则产生新任务号
        if(curr!=null)
        {
            jobNo=curr.getJobNo();
            TransDevice to = analyzer.getSsjTo(curr);
            if(to!=null&&to.address>0){
                address=to.address;
                command=(byte)49;
            }
        }
        else
        {
            jobNo=instLsnr.generateNextJobNo();
        }
        发送命令电报(address,command,jobNo);
        if(debug>1) debug("调用了reset操作。command="+(char)command+"目标站="+address+",jobNo="+jobNo);
        // Records which pallet the sent job number carries, but only for an occupied station with
        // a known pallet and a positive job.
        if(!isEmpty()&&palletNo!=null&&jobNo>0)
        {
            analyzer.put任务号和托盘号(jobNo, palletNo);
            if(debug>1) debug("调用reset后，记录任务号："+jobNo+" 对应的托盘号 "+palletNo);
        }
    }
    @Override
    public void 通知扫到条码(String 托盘号,Boolean 手动) {
        // The superclass records the scan first. A jobNo of -1 then forces the front-occupied flag
        // on.
        super.通知扫到条码(托盘号,手动);
        if(jobNo==-1) 
        device.setAvailAhead(true);
        if(托盘号!=null)
        {
            String msg = device.getWarningMsg();
            // The two warnings are compared by reference. " 未扫描到托盘号", with its leading space, is
            // the same interned literal that 处理入库确认请求 sets, so that warning is cleared here.
            if(msg!=null)
                if(msg== " 未扫描到托盘号"||"未跟踪到托盘号"==msg)
                    device.setWarningMsg(null);
            // An automatic scan resets becomeEmptyTime to its "not detected" value of -1.
            if(Boolean.FALSE.equals(手动)&&becomeEmptyTime>0)
                becomeEmptyTime=-1;
            Ddj nextDdj;
            // After an automatic scan, an idle and empty next stacker is sent a placeholder 入库
            // instruction whose from and to are both preAddr, so it can get ready to pick up.
            // nextDdj is assigned inside the condition.
            if (Boolean.FALSE.equals(手动)&&扫码后发取货准备&&preAddr!=null&&getNext()instanceof Ddj&&(nextDdj=(Ddj)getNext()).检测是否闲置(null)&&nextDdj.isEmpty())
            {
                //通知前面的堆垛机做好准备
                Instruction inst = new Instruction();
                inst.setType("入库");
                inst.setFrom(preAddr);
                inst.setTo(preAddr);
                nextDdj.putReadyToExecuteStoreJob(inst);
                if(debug>1) debug("自动扫托盘条码后，通知"+nextDdj+"做好取货准备");
            }
            else if(Boolean.TRUE.equals(手动)&&jobNo>0&&!托盘注册点)
            {
                analyzer.put任务号和托盘号(jobNo, 托盘号);
                if(debug>1) debug("手动设置托盘号时，记录任务号 "+jobNo+" 对应的托盘号 "+this.palletNo);
            }
        }
    }
    @Override
    public String 获取详细状态信息()
    {
        Chain d = device;
        // Builds an HTML table of signals, counters and AGV state. Values are appended as-is,
        // without escaping.
        StringBuffer sb = new StringBuffer("<table border=1>");
        sb.append("<caption>").append(getID());
        if(preAddr!=null)
            sb.append('（').append(preAddr).append('）');
        sb.append("<tr><th>监视项<th>当前值");
        sb.append("<tr><td>线体状态<td>").append(d.isXtstarted());
        sb.append("<tr><td>线体开机状态<td>").append(d.isOnline());
        sb.append("<tr><td>专机运行状态<td>").append(d.isZjstarted());
        sb.append("<tr><td>空箱请求<td>").append(!d.isAvailBack());
        sb.append("<tr><td>空位运行<td>").append(空料位运行);
        sb.append("<tr><td>空位完成<td>").append(d.isAvailBack());
        sb.append("<tr><td>满位请求<td>").append(d.isAvailAhead());
        sb.append("<tr><td>设备开关<td>").append(d.isOnline());
        sb.append("<tr><td>储料仓库存数量<td>").append(储料仓库存数量);
        sb.append("(上次为").append(last_上次储料仓库存数量).append(")");
        sb.append("<tr><td>线体库存数量<td>").append(线体库存数量);
        sb.append("(上次为").append(last_上次线体库存数量).append(")");
        sb.append("<tr><td>当前总数量<td>").append(当前数量);
        sb.append("<tr><td>当前总重量<td>").append(当前重量);
        sb.append("<tr><td>订单实时<td>").append(订单实时数量);
        sb.append("(上次为").append(last_上次订单实时数量).append(")");
        sb.append("<tr><td>每框实时<td>").append(当前接料框实时数量);
        sb.append("(上次为").append(last_上次当前接料框实时数量).append(")");
        sb.append("<tr><td>出料口满框数量<td>").append(满料框数量);
        sb.append("(上次为").append(last_上次满料框数量).append(")");
        if(agv正在执行的指令!=null)
            sb.append("<tr><td>当前agv正在执行的指令<td>").append(agv正在执行的指令.getNo());
        // The previous AGV instruction is shown only when it differs from the current one and has
        // a non-zero number.
        if(last_agv正在执行的指令!=null&&agv正在执行的指令!=last_agv正在执行的指令&&last_agv正在执行的指令.getNo()!=0)
            sb.append("(上次为").append(last_agv正在执行的指令.getNo()).append(")");
        sb.append("<tr><td>jobNo<td>").append(jobNo);
        sb.append("<tr><td>agv动作阶段<td>").append(agv_phase);
        sb.append("<tr><td>双工位满料位agv就绪<td>").append(双工位满料位agv就绪);
        sb.append("<tr><td>双工位满料位agv取货完成<td>").append(双工位满料位agv取货完成);
        sb.append("<tr><td>双工位空料位agv就绪<td>").append(双工位空料位agv就绪);
        sb.append("<tr><td>双工位空料位agv放货完成<td>").append(双工位空料位agv放货完成);
        sb.append("<tr><td>双工位倒料位agv就绪<td>").append(双工位倒料位agv就绪);
        sb.append("<tr><td>双工位倒料位agv倒料完成<td>").append(双工位倒料位agv倒料完成);
        sb.append("<tr><td>请求上位系统<td>").append(requestwms);
        if(最近下发给PLC的电报!=null)
            sb.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));
        if(最近发送电报时间>0)
            sb.append("<tr><td>最近发送电报时间<td>").append(formatTime(最近发送电报时间));
        // The current-job row and the queue listing follow agv正在执行的指令, not getCurrentInst.
        Instruction curr = agv正在执行的指令;
        if(curr!=null)
        {
            sb.append("<tr><td>当前作业指令<td>");
            if(curr.getProducer()!=null)
                sb.append(curr.getProducer()).append('.');
            sb.append(curr.getJobNo());
            sb.append(' ').append(curr.getType());
            Queue q = instQueue;
            if(q!=null&&q.size()>0)
            {
                //列出队列中未取消的指令
                sb.append("<tr><td>队列中指令<td>");
                // Canceled instructions are skipped. At most six job numbers are printed: when the
                // seventh is reached, cnt is 6 and exceeds max, so ",...共 N" is appended. N is the
                // full queue size, canceled entries included.
                Enumeration<Instruction> insts = q.elements();
                int max = 5;
                int cnt = 0;
                while(insts.hasMoreElements())
                {
                    Instruction inst = insts.nextElement();
                    if(isCanceled(inst))
                        continue;
                    if(cnt>0)
                        sb.append(',');
                    if(cnt>max)
                    {
                        sb.append("...共 ").append(q.size());
                        break;
                    }
                    sb.append(inst.getJobNo());
                    cnt++;
                }
            }
        }
        if(未自动执行原因!=null)
            sb.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因);
        if(未自动生成任务原因!=null)
            sb.append("<tr><td>未自动生成任务原因<td>").append(未自动生成任务原因);
        return sb.toString();
    }
    @Override
    public boolean is入库口设备() {
        return 入库口;
    }
     private void  前端有货到无货信号处理(Boolean 此时链条运转方向,boolean 此时后端有货,int 任务号)
    {
        if(debug>6)
        {
            debug("前端有货->无货"+(此时链条运转方向==null?"":(此时链条运转方向?"，入库运行":"出库运行")));
        }
    }
    private void 后端有货到无货信号处理(Boolean 此时链条运转方向,boolean 此时前端有货,int 任务号)
    {
        if(debug>6)
        {
            debug("后端有货->无货"+(此时链条运转方向==null?"":(此时链条运转方向?"，入库运行":"出库运行")));
        }
    }
    @Override
    public boolean isRunning() {
        // Also counts as running whenever the Chain reports a direction, even if the superclass
        // says it is stopped.
        if(super.isRunning()) return true;
        Chain d  = device;
        if(d.getDirection()!=null)//由信号判断方向
        {
               return true;
        }
        return false;
    }
    @Override
    public boolean isEmpty()
    {
        return device.isEmpty();
    }
    @Override
    public boolean isOnline()
    {
        return device.isOnline();
    }
    @Override
    public boolean 检测是否闲置(Instruction forTarget) {
        // Never idle while an inbound request is pending or when jobType is not 50 (standby).
        if (Boolean.TRUE.equals(请求入库))
            return false;
        if (jobType != 50)
            return false;
        boolean ok;
        Chain d = device;
        // Idle at first requires an empty station with no error and no direction of travel.
        ok=d.isEmpty() && d.getErrorMsg() == null && d.getDirection()==null;
        if (ok) {
            Instruction inst = getCurrentInst();
            // A current instruction always makes the station busy.
            if (inst != null) {
                if (debug > 8)
                    debug("#检测是否闲置." + "curr=" + inst);
                ok = false;
            }
            else if (!isCanceled((inst = boundFor)) && (forTarget == null || inst.getNo() != forTarget.getNo())) //手动调用的目标不算在内
            {
                // One exception applies to an inbound bound instruction: if the next stacker is
                // currently picking up that same instruction, the station still counts as idle.
                if (forTarget == null || !analyzer.isOutward(forTarget))
                {
                    if (!analyzer.isOutward(inst)) {
                        DeviceFacade next = getNext();
                        //下一台堆垛机正在为绑定指令取货时视为闲置
                        if (next instanceof Ddj && next.getCurrentInst() == inst && ((Ddj)next).检测是否正在取货中())
                            return ok;
                    }
                }
                if (debug > 8)
                    debug("#检测是否闲置." + "boundFor=" + inst);
                ok = false;
            }
        }
        return ok;
    }
    @Override
    public void checkState() {
        Chain d = device;
        // Each early return leaves its reason in 未自动执行原因 and skips every AGV step below for this
        // call.
        if (!d.isOnline()) {
            this.未自动执行原因 = "未联机";
            return;
        }
        d.getWarningMsg();
        if(d.getErrorMsg()!=null)
        {
            this.未自动执行原因="有报警";
            return;
        }

        // Telegrams are spaced at least 5 seconds apart. A telegram sent 3000 ms ago blocks this
        // call. A negative difference, from the clock moving back, does not block.
        long 间隔时间= System.currentTimeMillis() - this.最近发送电报时间;
        if(间隔时间<5000&&间隔时间>=0) 
        {
            this.未自动执行原因="离最近发送电报时间间隔不足5秒";
            return;
        }
        // The full-position handshake needs a positive full-frame count. It copies that count into
        // the AGV instruction's quantity, so agv正在执行的指令 must be non-null whenever this flag is
        // set.
        if(d.isAvailAhead()&&双工位满料位agv就绪)
        {
            if(满料框数量<=0) {this.未自动执行原因="当前满料位数量为0";return;}
            //下发满位就绪告诉plc
    		debug(d.getID()+"下发plc双工位满料位agv就绪="+双工位满料位agv就绪);
    		System.out.println(d.getID()+"下发plc双工位满料位agv就绪="+双工位满料位agv就绪);
            agv正在执行的指令.setQty(满料框数量);
            发送命令电报(1,-1,"AGV满位就绪");
            双工位满料位agv就绪=false;
        }
        if(!d.isAvailAhead()&&双工位满料位agv取货完成)
        {
            // The pickup-done telegram needs a positive weight on the AGV instruction. Otherwise
            // the method returns with the flag still set, and the step is retried on a later call.
            if(agv正在执行的指令.getWeight()==null||"".equals(agv正在执行的指令.getWeight())||(agv正在执行的指令.getWeight())<=0)
            {
                this.未自动执行原因="指令重量信息不符合条件";return;
            }
       
            debug(d.getID()+"下发plc双工位满料位agv取货完成="+双工位满料位agv取货完成);
            System.out.println(d.getID()+"下发plc双工位满料位agv取货完成="+双工位满料位agv取货完成);
            发送命令电报(1,-1,"AGV取货完成");
            双工位满料位agv取货完成=false;
        }

        //下发空料位信号的条件
        if(!d.isAvailBack()&&!空料位运行&&双工位空料位agv就绪)
        {
            System.out.println(d.getID()+"d.isAvailBack()="+d.isAvailBack()+"下发plc空料位运行="+空料位运行+"双工位空料位agv就绪"+双工位空料位agv就绪);
            debug(d.getID()+"d.isAvailBack()="+d.isAvailBack()+"下发plc空料位运行="+空料位运行+"双工位空料位agv就绪"+双工位空料位agv就绪);
             发送命令电报(1,-1,"AGV空位就绪");
        }
        System.out.println(d.getID()+"d.isAvailBack()="+d.isAvailBack()+"下发plc空料位运行="+空料位运行+"双工位空料位agv就绪="+双工位空料位agv就绪+"agv_phase="+agv_phase);
        debug(d.getID()+"d.isAvailBack()="+d.isAvailBack()+"下发plc空料位运行="+空料位运行+"双工位空料位agv就绪="+双工位空料位agv就绪+"agv_phase="+agv_phase);
        // Once the empty position runs and the AGV is at phase 19 or 23, the handshake ends: the
        // ready flag and the phase are cleared.
        if(!d.isAvailBack()&&空料位运行&&双工位空料位agv就绪&&(agv_phase==19||agv_phase==23))
        {
            System.out.println(d.getID()+"d.isAvailBack()="+d.isAvailBack()+"下发plc空料位运行="+空料位运行+"双工位空料位agv就绪"+双工位空料位agv就绪);
            debug(d.getID()+"d.isAvailBack()="+d.isAvailBack()+"下发plc空料位运行="+空料位运行+"双工位空料位agv就绪"+双工位空料位agv就绪);
            JkManager jm= (JkManager) instLsnr;
          
            双工位空料位agv就绪=false;
            agv_phase=0;//清除
        }

        //重置agv信号
        if(双工位倒料位agv就绪)
        {    debug(d.getID()+"双工位倒料位agv就绪="+双工位倒料位agv就绪);
             System.out.println(d.getID()+"双工位倒料位agv就绪="+双工位倒料位agv就绪);
            双工位倒料位agv就绪=false;}
        if(双工位倒料位agv倒料完成) {

            debug(d.getID()+"双工位倒料位agv倒料完成="+双工位倒料位agv倒料完成);
            System.out.println(d.getID()+"双工位倒料位agv倒料完成="+双工位倒料位agv倒料完成);
             双工位倒料位agv倒料完成=false;}
        // The drop-off at the empty position closes the AGV job. The instruction moves to
        // last_agv正在执行的指令 and the current slot is emptied.
        if(双工位空料位agv放货完成) 
        {
            debug(d.getID()+"双工位空料位agv放货完成="+双工位空料位agv放货完成);
            System.out.println(d.getID()+"双工位空料位agv放货完成="+双工位空料位agv放货完成);
            last_agv正在执行的指令=agv正在执行的指令;
            agv正在执行的指令=null;
            双工位空料位agv放货完成=false;
        }
        return;
    }




   
    //满料位有货时定期向MES请求处理
    @Override
    public void 定期请求管理系统处理数据()
    {
        // The reason is cleared on every call, so it only ever shows why the latest call stopped.
        未自动生成任务原因=null;
        Chain d = device;       
        if (d.getErrorMsg() != null) {          
            未自动生成任务原因="有报警";
            return;
        }
        long 间隔时间= System.currentTimeMillis() - this.最近发送电报时间;
        if(间隔时间<5000&&间隔时间>=0) 
        {
            未自动生成任务原因="离最近发送电报时间间隔不足5秒";
            return;
        }

        // The 30-second gate measures from the last successful MES request only, because the time
        // is stamped only on success. A failed request is retried on the next call that passes the
        // 5-second gate.
        long MES请求间隔时间= System.currentTimeMillis() - this.最近向MES请求任务时间;
        if(MES请求间隔时间<30000&&MES请求间隔时间>=0) 
        {
            未自动生成任务原因="离最近向MES请求任务间隔不足30秒";
            return;
        }
        //满位有货且没有请求过
        if(d.isAvailAhead()&&!requestwms&&this.满料框数量>0)
        {
            System.out.println(d.getID()+"满料位有货请求，后续不再请求,满料框数量"+this.满料框数量);
            debug(d.getID()+"满料位有货请求，后续不再请求,满料框数量"+this.满料框数量);
            String deviceID = getID();
            Object para = new Object[] {deviceID,"1",满料框数量};
            String result= HttpClientUtil.callMesService(4,para);
          
            boolean 终止 = recvMesMessage(result);
            if(终止)
                {
                    this.palletNo=null;
                    requestwms=true;
                    最近向MES请求任务时间 = System.currentTimeMillis();
                }
        }     
    }
    /**处理MES对满料请求的返回结果
     * @param result
     * @return 请求成功时返回true
     */
    protected boolean recvMesMessage(String result) {
        System.out.println(result);
        Device d = device;
        
            try {
                // Success requires result.codetype equal to "1". Missing data or a failure status
                // yields false. A thrown exception, such as malformed JSON, is reported through
                // dso and also yields false.
                if("".equals(result)||result==null||"{}".equals(result))
                {
                    System.out.println(d.getID()+"：满料请求调用mes服务失败");
                    debug(d.getID()+"：满料请求调用mes服务失败");
                    return false;
                }
                JSONObject jo =JSON.parseObject(result);
                JSONObject resultObj =jo.getJSONObject("result");
                if (resultObj==null) 
                {
                    if (jo.getString("desc")!=null) 
                    {
                        System.out.println(jo.getString("desc"));
                        debug(d.getID()+"满料请求失败："+jo.getString("desc"));
                    }
                    return false;
                }
                String codetype= resultObj.getString("codetype");
                JSONArray ja = resultObj.getJSONArray("resultinst");
                String instjson= JSON.toJSONString(ja);
                if(!"1".equals(codetype)) return false;
                debug(d.getID()+"满料请求成功"); 
               return true;
          
            } catch (Exception e) {
                  e.printStackTrace();
                  dso.emitError(d.getID(), "处理满料请求时出现错误：" + e.getMessage());
                  return false;
            }
    }

    /**
     * 先处理入库确认请求，再检查入库口扫描到的托盘。
     */
    public void 定期请求管理系统处理数据1()
    {
        未自动生成任务原因=null;
        // A pending inbound request is handled first. When linked devices exist, the first one
        // must be idle before 处理入库确认请求 runs, and a true result ends this call.
        if(Boolean.TRUE.equals(请求入库))
        {
            //入库确认前先检测对应的堆垛机是否闲置
            if(linkedDevices!=null)
            {      
                DeviceFacade firstLinked= linkedDevices[0];
                if(!firstLinked.检测是否闲置(null))
                {
                    未自动生成任务原因=firstLinked+" 不处于闲置状态";
                    return;
                }
                if(处理入库确认请求())
                return;            
            }
            else if(处理入库确认请求()) {    return;}
        }
        Chain d = device;       
        if (d.getErrorMsg() != null) {
            未自动生成任务原因="有报警";
            return;
        }
        long 间隔时间= System.currentTimeMillis() - this.最近发送电报时间;
        if(间隔时间<5000&&间隔时间>=0) 
        {
            未自动生成任务原因="离最近发送电报时间间隔不足5秒";
            return;
        }
        String 条码阅读器扫描到的托盘号 = this.palletNo;
        if  (入库口&& d.isAvailAhead())
        {            
            //与上次检查过的托盘相同时不重复检查
            if(条码阅读器扫描到的托盘号!=null&&条码阅读器扫描到的托盘号!=this.lastPalletNo)
            {
                d.setWarningMsg(null);
                String  deviceID=getID();
                Object param[] = { deviceID, 条码阅读器扫描到的托盘号 };
                ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 16, param);
                // On failure the server's value becomes the reason. It is shown on the screen if
                // there is one, set as the warning and emitted. The pallet is then remembered in
                // lastPalletNo so the same pallet is not checked again.
                if (!ofs.isSuccess()) {
                    未自动生成任务原因 = (String)ofs.getReturnedValue();
                    String msg = "检查托盘 " + 条码阅读器扫描到的托盘号 + " 数据出错," + 未自动生成任务原因;
                    if (screenID != null)
                        Screen.writeMessage(screenID, msg);
                    d.setWarningMsg(msg);
					dso.emitError(deviceID, msg);
                    lastPalletNo = 条码阅读器扫描到的托盘号;
                    return;
                }
				
            }
        }
        else if(!入库口)
        {
            未自动生成任务原因="非入库口设备";
        }
    }

    protected boolean 接收处理来自管理的组盘信息1(
        DeviceFacade owner,String 条码阅读器扫描到的托盘号,Instruction 组盘任务) {
        Device d = device;
         // With no task, the options are tried in order: the parent's automatic empty-pallet
         // intake (passing -1), then the default empty-pallet intake (1 pallet when height is 48
         // or less, else 2), then the "未组盘" warning when autoConfirm is off.
         if(组盘任务==null)
        {
            if(getParent().单次自动入空盘个数>0)
            {
                    String msg = this.getParent().请求入空盘(this,-1);
                    d.setWarningMsg(msg);
                    if(msg!=null)
                    未自动生成任务原因=msg;
            }
            else if(默认入空盘)
            {
                String msg =this.getParent().请求入空盘(this,height<=48?1:2);
                d.setWarningMsg(msg);
                if(msg!=null)
                未自动生成任务原因=msg;
            }
            else if(!autoConfirm)
            {
     
                String msg = 条码阅读器扫描到的托盘号+"未组盘";
                if(this.debug>2)
                this.debug(msg);
                if (this.screenID != null)
                    Screen.writeMessage(this.screenID,msg);
                未自动生成任务原因 = msg;
                d.setWarningMsg(msg);
                // A standby station may send the pallet straight back. reset(51) still goes
                // through reset's own checks, and sends command 51 unless a current instruction
                // redirects the telegram.
                if(jobType == 50&&未找到任务时自动托盘退回&&height>0) 
                {
                    if(最近下发给PLC的电报 != null&&this.debug>0)
                    debug("发送退出电报前的上次未执行电报为" + new String(最近下发给PLC的电报));
                    this.reset(51); //直接退出
                }
            }
            return true;
        }
        // When autoConfirm is off, the task is stamped with this device as producer, its location
        // is recorded, and it is handed to JkManager. Errors are shown on the screen or emitted,
        // and always set as the warning.
        if(!autoConfirm)
        {
            组盘任务.setProducer(d.getID());
            JkManager jm= (JkManager) instLsnr;
            this.recordLocation(组盘任务);
            try{
                jm.putInstruction(组盘任务);
            }
            catch(Exception e)
            {
                未自动生成任务原因= e.getMessage()!=null?e.getMessage():e.toString();
                if (this.screenID != null){
                    Screen.writeMessage(screenID,"入库扫码处理出错,"+ 未自动生成任务原因);
                }
                else
                this.dso.emitError(d.getID(), "处理托盘条码(" + 条码阅读器扫描到的托盘号 + ")对应的指令时出现错误：" + e.getMessage());
                d.setWarningMsg(未自动生成任务原因);

            }
            return true;
        }
        // false only when a task arrived and autoConfirm is on, so the task is left to the caller.
        return false;
    }
    private void 告知PLC注册托盘已确认抵达()
    {
        // A positive job number is resolved to its instruction before command 51 is sent to this
        // station's own address.
        if(jobNo>0)
        查找并处理当前任务号对应指令("告知PLC注册托盘已确认抵达");
        发送命令电报(this.address,(byte)51, jobNo);
    }
    private boolean 处理入库确认请求()
    {
        if (debug > 2) debug("处理入库确认请求");
        // A live bound instruction takes priority, unless the station defaults to empty-pallet
        // intake.
        if(!isCanceled(boundFor) && !this.默认入空盘)
        {
            处理绑定指令();
            return true;
        }   
       
        Chain d = device;       
        // Returns true when handled or when nothing needs doing, for example while running or with
        // nothing in front. Returns false when the request cannot proceed yet: no linked devices,
        // or no scanned pallet id.
        if (!isRunning() && d.isAvailAhead()){ //前端有货
            String 托盘号 = palletNo;
            if (托盘号!=null)
            {
                DeviceFacade[] devices = linkedDevices;
                if (devices==null) {
                    if(debug>2) debug(".linkedDevices = null");
                    return false;
                }
                // With default empty-pallet intake, one empty pallet is requested only when the
                // current instruction is canceled, and the result is true exactly when the parent
                // returns no message.
                if(默认入空盘)
                {
                    if(isCanceled(getCurrentInst()))
                    {
                        String msg = this.getParent().请求入空盘(this,1);
                        if(msg!=null)
                        this.device.setWarningMsg(msg);
                        return msg==null;
                    }
                    return true;
                }
                return 确认入有货托盘(托盘号);
            }
            d.setWarningMsg(" 未扫描到托盘号");
            if (debug > 2) debug(".palletNo = null");
            return false;
        }
        if (debug > 2) debug("正在运行或者前端未检测到托盘");
        return true;
    }
    /**
     * @param 自动调用
     * @return 错误信息，成功时返回null
     */
    private String 托盘注册点处理(String 条码阅读器扫描到的托盘号,boolean 自动调用)
    {
         if(debug>1) debug((自动调用?"自动":"手工")+"注册托盘 "+条码阅读器扫描到的托盘号);
        // With no pallet id the server is not asked. Command 49 with job 0 goes to this station's
        // own address.
        if(条码阅读器扫描到的托盘号==null)
        {
            发送命令电报(this.address, (byte)49, 0);
            return null;
        }
        Object param[] = {getID(),  条码阅读器扫描到的托盘号  };
        // Request (100, 36) returns the target station as a decimal string. It is parsed with
        // Integer.parseInt, so a non-numeric value throws, and it receives command 49 with a newly
        // generated job number.
        ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 36, param);
        if (ofs.isSuccess()){
            String 目标站 = (String)ofs.getReturnedValue(); //WMS返回的目标站
			if (目标站 != null){
				int address = Integer.parseInt(目标站);
				int jobNo = instLsnr.generateNextJobNo();
				发送命令电报(address, (byte)49, jobNo);
				if(debug>1) 
                debug("发送到 "+目标站+" 的执行任务电报，任务号："+jobNo+"，托盘号："+条码阅读器扫描到的托盘号);
			}
			else
            {
                // When no target is returned, a non-entrance station sends its pallet back out
                // with command 50 and job -1. An entrance station sends nothing.
                if(!入库口)
                {
                    发送命令电报(this.address, (byte)50, -1);
                    if(debug>1) 
                    debug("WMS注册托盘 "+条码阅读器扫描到的托盘号+" 未能确定目标站，直接退出");
                }
			}
            // Only non-entrance stations remember the pallet here, to avoid registering it twice.
            if(!入库口) this.lastPalletNo = 条码阅读器扫描到的托盘号; // 防重复调用
			return null;
		}
		else {
			if(debug>0)
                debug("注册托盘 "+条码阅读器扫描到的托盘号+" 失败："+ofs.getReturnedValue());
            // String.valueOf turns a null server value into the text "null", so every failure
            // gives a non-null message.
            return String.valueOf(ofs.getReturnedValue());
        }
    }
    private void 处理绑定指令()
    {
        Instruction curr = boundFor;
        // The unbraced ifs nest: the inner test only runs for bound instructions numbered below
        // -10000. It also needs empty pallets, an outward direction, standby and an occupied
        // front.
        if(curr.getNo()<-10000) //为绑定任务
        if(curr.emptySalvers>0&& analyzer.isOutward(curr)&&jobType == 50&&device.isAvailAhead())
        {
            if(isRunning())
                return;
            DeviceFacade next = getNext();
            if(!(next instanceof Ddj&&next.检测是否闲置(null)))
            return;
            if(analyzer.findDeviceByID(curr.getCarrierLoc())!=next) //未分配到本堆垛机
                return;
            Ddj 执行绑定任务的堆垛机=(Ddj)next;
            // Both the stacker's move into standby and the instruction's start must be at least 5
            // seconds old before the server is asked.
            if(System.currentTimeMillis() - 执行绑定任务的堆垛机.最近转入待机时间<5000
            ||System.currentTimeMillis() - curr.getStartToExecuteTime()<5000)
                return;
            int height = this.height;
            int 托盘数 = curr.emptySalvers;
			String 托盘来自设备ID = this.getID();
            // Request (100, 23) sends the pallet count, this station's id, the carrier, the height
            // and null. A returned instruction with a destination is used to rewrite the bound
            // one.
            ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 23, 
                                new Object[] {托盘数,托盘来自设备ID,curr.getCarrier(),height,null });
            if(ofs.isSuccess())
            {
                Instruction nw = (Instruction) ofs.getReturnedValue();
                if(nw!=null&&nw.getTo()!=null)
                {
                    //利用返回指令的参数，更改绑定指令
                    TransDevice df = analyzer.getSsjTo(curr);
                    if(df==null) df =analyzer.getSsjFrom(curr);
                    SsXt parent = df.getParent();
                    //减去绑定入库的空盘数量
                    if(parent!=null&&parent.空盘抵达设备==df)
                    {
                        parent.arrivingEmptyPallets-=托盘数;
                        if(parent.arrivingEmptyPallets<0) parent.arrivingEmptyPallets=0;
                    }
                    // The entrance is changed before the number is replaced. The bound instruction
                    // is then rewritten in place from the server's values, and its source is
                    // cleared.
                    analyzer.changeEntrance(curr, 托盘来自设备ID);
                    curr.setNo(nw.getNo());
                    curr.setType(nw.getType());
                    curr.setFootprint(nw.getFootprint());
                    curr.setTo(nw.getTo());
                    curr.setFrom(null);
                    curr.setRemark(nw.getRemark());
					curr.feedbackURL = nw.feedbackURL;
                }
            }
        }
    }
   
    
    @Override
    public void 保存状态到文件(ObjectOutputStream os) throws IOException {
        // The write order must match 从文件中恢复状态 exactly: superclass state, height, AGV instruction,
        // version marker 3, then the versioned fields.
        super.保存状态到文件(os);
        os.writeInt(height);
        os.writeObject(agv正在执行的指令);
        os.writeInt(3); //版本标志，用于兼容
        os.writeObject(materialType);
        os.writeInt(待入托盘数);
        os.writeInt(可入托盘数);
    }
    @Override
    public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException  {
        super.从文件中恢复状态(is);
        // height and the AGV instruction come before the version marker, so they are read from
        // every saved stream.
        height = is.readInt();
        agv正在执行的指令=(Instruction)is.readObject();
        // The version decides how many trailing fields are present: 1 adds materialType, 2 adds
        // 待入托盘数, and 3 adds 可入托盘数. A version-2 stream leaves 可入托盘数 unchanged.
        int version =is.readInt();
        if(version>0)
        {
            materialType = (String)is.readObject();
            if(version>1)
            {
                待入托盘数 = is.readInt();
                if(version>2)
                可入托盘数 = is.readInt();
            }
        }
    }
}
