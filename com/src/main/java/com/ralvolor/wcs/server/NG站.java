/*
 * Runs a chain station that passes pallets to a stacker crane (Ddj) and mirrors a line-side
 * cabinet whose state it polls from the management service. 定期请求管理系统处理数据 uses request 42 to
 * refresh runStatus, error_Message and jobType. From those values it either reports a new
 * empty-pallet status (request 44) or builds a pick-up instruction that ddjRun queues. Separately,
 * checkState hands the station's current instruction to the next stacker when that stacker is
 * empty and either idle, on interruptible work or unloading. Fork moves go out as request 43 and
 * are cached in forkStatus. Only 最近状态更新时间 and boundFor are kept across restarts, by the
 * save/restore pair.
 */
package com.ralvolor.wcs.server;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * 链式输送设备，与堆垛机对接。
 */
public final class NG站 extends TransDevice<Chain> {
    /**
     * 线边柜运行状态
     */
    private volatile int runStatus = -1;
    /**
     * 线边柜异常状态
     */
    private volatile int error_Message = -1;

    /**
     * 最近的状态更新时间。
     */
    private long 最近状态更新时间;

    /**
     * 货叉状态。0 缩回，2 拉出
     */
    private volatile int forkStatus;

    String deviceType;

    public NG站(String id) {
        // The Chain built from the id is the device model that the parent class exposes as device.
        super(new Chain(id));
    }

    @Override
    public boolean isEmpty() {
        // Only run statuses 2 and 4 count as holding a pallet. Everything else counts as empty,
        // including the start value -1 and the -2/-3 values that polling sets.
        if (runStatus != 4
                && runStatus != 2) {
            return true;
        }
        return false;
    }



    @Override
    public void checkState() {
        // When inbound confirmation is required, nothing is handed on until 请求入库 is exactly TRUE;
        // null counts as not confirmed.
        if (需要按入库确认才能入库
                && !Boolean.TRUE.equals(请求入库)) {
            return;
        }
        final Instruction 输送设备指令 = getCurrentInst();
        String 条码阅读器扫描到的托盘号 = null, 指令传递的托盘号;
        if (输送设备指令 == null) {
            return;
        }

        // The scanned pallet number wins. If the instruction has no carrier, the scanned number is
        // adopted. If both exist, differ and the station holds a pallet, the check stops with a
        // mismatch warning. A null scan skips the comparison.
        条码阅读器扫描到的托盘号 = palletNo;
        指令传递的托盘号 = 输送设备指令.getCarrier();

        if (条码阅读器扫描到的托盘号 != null) {
            if (指令传递的托盘号 == null || 指令传递的托盘号.length() <= 0) {
                if (!条码阅读器扫描到的托盘号.equals(指令传递的托盘号)) {
                    输送设备指令.setCarrier(条码阅读器扫描到的托盘号);
                }
            } else if (!条码阅读器扫描到的托盘号.equals(指令传递的托盘号)
                    && !isEmpty()) {
                if (debug > 0) {
                    debug(new StringBuilder("记录的托盘号 ").append(条码阅读器扫描到的托盘号)
                            .append(" 不同于当前指令记录的托盘号 ").append(指令传递的托盘号).toString());
                }
                String msg = "托盘号不匹配";
                if (screenID != null) {
                    Screen.writeMessage(screenID, msg);
                }
                device.setWarningMsg(msg);
                return;
            }
        }

        // Only a Ddj successor can take the instruction; any other kind of next device ends the
        // check.
        final DeviceFacade 堆垛机候选 = getNext();
        if (!(堆垛机候选 instanceof Ddj)) {
            return;
        }
        final Ddj 对接堆垛机 = (Ddj) 堆垛机候选;
        // Goes on only when 请求入库 is not FALSE (null passes) and the instruction has a destination
        // other than this station's own cell preAddr.
        if (!Boolean.FALSE.equals(请求入库) & 输送设备指令.getTo() != null
                && !输送设备指令.getTo().equals(preAddr)) {
            //未拒绝入库，且指令目的地不是本设备
            if (对接堆垛机.is人工暂停执行(输送设备指令)) {
                //对接堆垛机被设定了暂停执行本指令。
                if (debug > 2) {
                    debug(对接堆垛机 + "被设定暂停执行指令" + 输送设备指令);
                }
                return;
            }
            if (!对接堆垛机.isEmpty()) {
                //机上有东西。
                if (debug > 2) {
                    debug(对接堆垛机 + "上有货");
                }
                return;
            }
            //机上无货。
            final Instruction 堆垛机当前指令 = 对接堆垛机.currInst;
            // First hand-off path: the stacker is idle for this instruction or running
            // interruptible work. A live current stacker instruction can still veto the hand-off
            // through the three checks below.
            if (对接堆垛机.检测是否闲置(输送设备指令)
                    || 对接堆垛机.正执行可中断作业()) {
                //闲置或执行的是可中断作业
                if (!isCanceled(堆垛机当前指令)) {
                    //先看上次递交的指令作业是否全部完毕
                    final Instruction 最近递交指令 = lastPassedInstruction;
                    // The last instruction passed on is still pending if it is the stacker's
                    // current one or is still in its queue. No new one is sent until it clears.
                    if (!isCanceled(最近递交指令)) {
                        if (堆垛机当前指令 == 最近递交指令
                                || 对接堆垛机.instQueue.exists(最近递交指令)) {
                            //尚有上次递交的指令未完成
                            if (debug > 2) {
                                debug(new StringBuilder("上次递交给堆垛机的指令 ").append(最近递交指令)
                                        .append(" 还在其任务队列中").toString());
                            }
                            return;
                        }
                    }
                    // A current instruction whose job number equals the stacker's jobNo, and which
                    // is inbound or a transfer aimed at this stacker, is treated as an unfinished
                    // inbound job and blocks new work.
                    if (堆垛机当前指令.getJobNo() == 对接堆垛机.jobNo
                            && (analyzer.isInward(堆垛机当前指令)
                            || analyzer.isTransfer(堆垛机当前指令) && 对接堆垛机 == analyzer.getDdjTo(堆垛机当前指令))) {
                        //有未正确执行的入库任务
                        if (debug > 1) {
                            debug(对接堆垛机 + "有未能正确执行的入库任务，不能接收新任务");
                        }
                        return;
                    }
                    // A smaller priority value ranks first. For example, stacker priority 2
                    // against ours 5 gives 2 < 5. The stacker then keeps its own job if its
                    // outbound receiver can accept and its pick-up device (if any) lets the pallet
                    // go.
                    if (堆垛机当前指令.priority < 输送设备指令.priority
                            && !对接堆垛机.is人工暂停执行(堆垛机当前指令)) {
                        //当前指令优先级更高
                        final DeviceFacade 承接出库托盘设备 = analyzer.getSsjFrom(堆垛机当前指令);
                        if (承接出库托盘设备 != null && 承接出库托盘设备.检测是否可以承接出库托盘(false, 堆垛机当前指令)) {
                            final TransDevice 取货设备 = 对接堆垛机.找到对接输送设备(对接堆垛机.获取取货地址(堆垛机当前指令));
                            if (取货设备 == null
                                    || 取货设备.检测是否允许取走托盘(堆垛机当前指令)) {
                                //堆垛机当前指令可以执行，本指令不可立即发往堆垛机
                                if (debug > 4) {
                                    debug(对接堆垛机 + "当前优先级更高的指令可以执行，不接收本设备的入库指令" + 输送设备指令);
                                }
                                return;
                            }
                        }
                    }
                }

                try {
                    if (debug > 3) {
                        debug(new StringBuilder("状态检测线程传递指令 ")
                                .append(输送设备指令.getJobNo())
                                .append(" 给待机无货的 ").append(对接堆垛机).append(" 执行").toString());
                    }
                    // A picking return at priority 1 is raised to Integer.MAX_VALUE, which, with
                    // smaller values ranking first, puts it behind every smaller value.
                    if ("拣选回库".equals(输送设备指令.getType()) && 输送设备指令.priority == 1) {
                        输送设备指令.priority = Integer.MAX_VALUE;
                    }
                    // lastPassedInstruction is recorded before 接收任务 so that the pending check
                    // above sees this instruction on the next pass. boundFor takes it over only
                    // when the current boundFor counts as canceled.
                    输送设备指令.setStatus(Instruction.READY);
                    输送设备指令.setStartToExecuteTime(System.currentTimeMillis());
                    lastPassedInstruction = 输送设备指令;
                    对接堆垛机.接收任务(输送设备指令);
                    if (isCanceled(boundFor)) {
                        boundFor = 输送设备指令;
                    }

                    fetchNext(输送设备指令);
                    if (screenID != null) {
                        Screen.writeMessage(screenID, getInstructionInfo(输送设备指令, false));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // Second hand-off path, used while the stacker is unloading and empty. Its current
            // instruction must be canceled, or have a larger priority value, or this must be a
            // picking return, or the stacker's instruction must have started over 60 s after ours.
            // Example: starts at 100000 ms versus 30000 ms give 70000 > 60000, so it is handed
            // off.
            if (对接堆垛机.检测是否正在卸货中()
                    && 对接堆垛机.isEmpty()
                    && (isCanceled(堆垛机当前指令)
                    || 堆垛机当前指令.priority > 输送设备指令.priority
                    || "拣选回库".equals(输送设备指令.getType())
                    || 堆垛机当前指令.getStartToExecuteTime() - 输送设备指令.getStartToExecuteTime() > 60000L)) {
                //卸货中且机上空，本指令优先级更高、为拣选回库或已等待足够长时间
                try {
                    if (debug > 3) {
                        debug(new StringBuilder("状态检测线程传递指令 ")
                                .append(输送设备指令.getJobNo()).append(" 给 ").append(堆垛机候选).toString());
                    }
                    输送设备指令.setStatus(Instruction.READY);
                    输送设备指令.setStartToExecuteTime(System.currentTimeMillis());
                    lastPassedInstruction = 输送设备指令;
                    对接堆垛机.接收任务(输送设备指令);
                    if (isCanceled(boundFor)) {
                        boundFor = 输送设备指令;
                    }

                    fetchNext(输送设备指令);
                    if (screenID != null) {
                        Screen.writeMessage(screenID, getInstructionInfo(输送设备指令, false));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // At debug above 6, traces why neither hand-off path applied.
            if (debug > 6) {
                StringBuffer sb = new StringBuffer("#checkState()：对接堆垛机");
                sb.append(堆垛机候选).append(".闲置?").append(堆垛机候选.检测是否闲置(输送设备指令));
                sb.append("\n\t.执行可中断作业?").append(对接堆垛机.正执行可中断作业());
                sb.append("\n\t.卸货中?").append(对接堆垛机.检测是否正在卸货中());
                sb.append("\n\t.上无货?").append(对接堆垛机.isEmpty());
                if (!isCanceled(堆垛机当前指令)) {
                    sb.append("\n\t.任务号 ").append(对接堆垛机.jobNo);
                    sb.append(" =?.当前指令 ").append(堆垛机当前指令).append(".任务号").append(堆垛机当前指令);
                    sb.append("\n\t.当前指令.优先级 ").append(堆垛机当前指令.priority);
                    sb.append(">?本机任务.优先级 ").append(输送设备指令.priority);
                }
                debug(sb.toString());
            }
        } else if (debug > 6) {
            StringBuffer sb = new StringBuffer("#checkState()：本设备");
            if (请求入库 != null) {
                sb.append("\n\t.请求入库?").append(请求入库);
            }
            sb.append("\n\tanalyzer.getDdjTo(").append(输送设备指令).append(")");
            sb.append(analyzer.getDdjTo(输送设备指令)).append("=?").append(对接堆垛机);
            debug(sb.toString());
        }
    }

    @Override
    public void 定期请求管理系统处理数据() {
        // Request 42 for this id returns string fields Update_Time, Current_Status, Error_Message
        // and Request, plus an Instruction object. A failed call sets runStatus -3 and jobType 0.
        ObjectFromServlet ofs = RemoteAccesser.commitRequest(5,
                42, getID());
        if (ofs.isSuccess()) {
            final Map<String, Object> info = (Map) ofs.getReturnedValue();
            long updateTime = convetToLong((String) info.get("Update_Time"));
            // Only a strictly newer Update_Time is applied. An equal or older one sets runStatus
            // -2 and jobType 0 yet still stores the time. An unparseable time becomes 0, so it
            // never beats a stored positive time.
            if(updateTime > 最近状态更新时间){
                // jobType holds the status digit as a character code. Current_Status "2" gives 2 +
                // '0' = 50 = 0x32, the value the idle and pick-up checks test.
                jobType = (short) (Integer.parseInt((String) info.get("Current_Status")) + '0');
                error_Message = Integer.parseInt((String) info.get("Error_Message"));
                int lastRunStatus = runStatus;
                runStatus = Integer.parseInt((String) info.get("Request"));


                // The return skips storing 最近状态更新时间, so the same update is applied again on the
                // next poll. lastRunStatus is already 3 by then, so request 44 is sent only on the
                // change into 3.
                if (3 == runStatus) {
                    //空托
                    if(lastRunStatus != runStatus) {
                        //状态变更为空托时请求搬入
                        if (debug > 1) {
                            debug("请求<Redo复测托盘>搬入");
                        }

                        ofs = RemoteAccesser.commitRequest(5,
                                44, new Object[]{runStatus + ""});
                        if (!ofs.isSuccess()) {
                            debug(new StringBuilder("请求<Redo复测托盘>搬入 ，调用管理服务清空v_Pallet_redo记录出错：").append(ofs.getReturnedValue()).toString());
                        }
                    }
                    return ;
                }

                // A pick-up instruction is built only when the pallet may be taken and no bound
                // instruction is live.
                if (检测是否允许取走托盘(null)
                        && isCanceled(boundFor)) {
                    DeviceFacade next = getNext();
                    if (next instanceof Ddj) {
                        Ddj ddj = (Ddj) next;
                        StockCell fromCell = preAddr;
                        final Instruction inst = (Instruction) info.get("Instruction");
                        if (runStatus == 2
                                && deviceType.equals("Todo")) {
                            if (debug > 1) { //来自线边柜，确认这些托盘已经搬出
                                debug(new StringBuilder("请求Todo托盘搬出。删除库位 ").append(fromCell).append(" 上的库存记录").toString());
                            }
                            inst.setProducer("自动线");

                            ofs = RemoteAccesser.commitRequest(5,
                                    45, new Object[]{fromCell.getKwbh()});
                            if (!ofs.isSuccess()) {
                                debug(new StringBuilder("请求执行删除 ").append(fromCell).append(" 库位的cpkcxx 表的记录，调用管理服务出错：").append(ofs.getReturnedValue()).toString());
                            }
                        } else if (runStatus == 4
                                && deviceType.equals("Redo")) {
                            if (debug > 1) {
                                debug("请求Redo托盘搬出，preAddr=" + preAddr + ", toCell = " + inst.getTo());
                            }
                            inst.setProducer(getID());
                        } else {
                            return;
                        }

                        // The source is always this station's cell, whatever the received
                        // instruction said.
                        inst.setFrom(fromCell);
                        ddjRun(ddj, inst);
                    }
                }
            } else {
                runStatus = -2;
                jobType = 0;
            }
            最近状态更新时间 = updateTime;
        } else {
            runStatus = -3;
            jobType = 0;
        }
    }

    @Override
    public boolean 检测是否闲置(Instruction forTarget) {
        if (forTarget == null) {
            // With no target, the station is idle when jobType is 0x32 and runStatus is 1 or 3.
            // With a target, the status must be 3 if emptySalvers > 0 and 1 otherwise. Example:
            // emptySalvers 2 needs runStatus 3.
            if (jobType == 0x32
                    && (runStatus == 3 || runStatus == 1)) {
                  /*
                  1空闲正常；
                  3当前有空托盘*/
                return true;
            } else {
                return false;
            }
        }
        if (jobType == 0x32
                && runStatus == (forTarget.emptySalvers > 0 ? 3 : 1)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean 检测是否允许取走托盘(Instruction target) {
        // Returns false only when the status is neither 2 nor 4 (or an error is set) and jobType
        // is not 0x32. Example: runStatus 1 with jobType 0 gives false; runStatus 1 with jobType
        // 0x32 gives true.
        if (runStatus != 2 && runStatus != 4
                || error_Message != 0) {
            if (jobType == 0x32) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean 堆垛机从本设备取货(Ddj x, boolean 正伸叉取货) {
        // No request is sent when the fork is already where asked (2 extended, 0 retracted). On
        // failure, forkStatus stays unchanged and false is returned.
        if (正伸叉取货 && forkStatus == 2
                || !正伸叉取货 && forkStatus == 0) {
            return true;
        }
        int newStatus = 正伸叉取货 ? 2 : 0;
        ObjectFromServlet ofs = RemoteAccesser.commitRequest(5,
                43, new Object[]{getID(), newStatus + ""});
        if (ofs.isSuccess()) {
            forkStatus = newStatus;
            return true;
        }
        debug(new StringBuilder("堆垛机从本设备取货时，调用管理服务出错：").append(ofs.getReturnedValue()).toString());
        return false;
    }

    @Override
    public boolean 堆垛机往本设备卸货(Ddj x, boolean 正伸叉卸货) {
        // Uses the same request and caching as the pick-up case, only logged as a put-down.
        if (正伸叉卸货 && forkStatus == 2
                || !正伸叉卸货 && forkStatus == 0) {
            return true;
        }
        int newStatus = 正伸叉卸货 ? 2 : 0;
        ObjectFromServlet ofs = RemoteAccesser.commitRequest(5,
                43, new Object[]{getID(), newStatus + ""});
        if (ofs.isSuccess()) {
            forkStatus = newStatus;
            return true;
        }

        debug(new StringBuilder("堆垛机往本设备放货时，调用管理服务出错：").append(ofs.getReturnedValue()).toString());
        return false;
    }

    @Override
    public String 获取详细状态信息() {
        StringBuffer sb = new StringBuffer("<table border=1>");
        sb.append("<caption>").append(getID());
        if (preAddr != null) {
            sb.append('（').append(preAddr).append('）');
        }
        sb.append("<tr><th>监视项<th>当前值");
        // Shown in hex, so jobType 0x32 reads "32".
        sb.append("<tr><td>作业类型<td>").append(Integer.toHexString(jobType));
        sb.append("<tr><td>货叉状态<td>").append(forkStatus);
        sb.append("<tr><td>工作状态<td>").append(runStatus);
        sb.append("<tr><td>故障代码<td>").append(error_Message);
        return sb.toString();
    }

    @Override
    public void 保存状态到文件(ObjectOutputStream os) throws IOException {
        // 从文件中恢复状态 must read these two values in this same order.
        os.writeLong(最近状态更新时间);
        os.writeObject(boundFor);
    }

    @Override
    public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
        最近状态更新时间 = is.readLong();
        boundFor = (Instruction) is.readObject();
        // A live restored instruction is looked up again by job number through analyzer, so
        // boundFor refers to the instance analyzer holds.
        if (!isCanceled(boundFor)) {
            boundFor = analyzer.findBy(null, boundFor.getJobNo());
        }
    }

    @Override
    public boolean 检测是否可以承接出库托盘(boolean hasStoreJob, Instruction x) {
        // Accepting an outbound pallet is the same test as being idle for x.
        return 检测是否闲置(x);
    }

    public void ddjRun(Ddj ddj, Instruction inst) {


        // instLsnr must be a JkManager. boundFor is set only for positive job numbers, and any
        // failure becomes the device's warning message.
        inst.priority = 0; //线边柜指令为最高优先级

        try {
            ((JkManager) instLsnr).putInstruction(inst);
            if (debug > 2) {
                debug(new StringBuilder("生成任务：").append(inst).toString());
            }
            if (inst.getJobNo() > 0) {
                boundFor = inst;
            }
        } catch (Exception e) {
            device.setWarningMsg(e.getMessage());
        }
    }

    private final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final String DATE_FORMAT = "yyyy-MM-dd";

    private long convetToLong(String date) {
        String format = DATE_FORMAT;
        // Strings longer than 11 characters are parsed with the time-of-day format, the others
        // as "yyyy-MM-dd". An unparseable string returns 0.
        if (date.length() > 11) {
            format = TIME_FORMAT;
        }
        try {
            // parse(String) reads from the start of the text and uses the JVM's default time zone.
            SimpleDateFormat sf = new SimpleDateFormat(format);
            return sf.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }
}
