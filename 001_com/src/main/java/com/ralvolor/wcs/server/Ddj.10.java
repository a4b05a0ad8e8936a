package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.Motor;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.InvalidMessageException;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.comm.Queue;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * 堆垛机类。
 *
 */
public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
    private volatile byte pause = 0;
    private PortComm[] ports;
    private Motor motorX, motorY, motorZ;
    private volatile byte[] lastSentCommandBytes;
    private volatile Instruction autoBackRetrievalInstruction;  // 送回之前出库托盘时使用的指令
    private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();
    private volatile long 最近发送任务电报时间; // 最近一次下发任务类电报(0x31/0x32/0x33)的时间
    private volatile int 提前传递到输送设备的任务号 = -1;
    final List<Instruction> 待回库指令 = new ArrayList<Instruction>();
    StockCell 灭火水箱库位;
    StockCell 紧急卸货地址; // 接收烟感处理任务时货叉有货，卸货到此地址
    private long 最近状态改变时间 = 0L;

    /**
     * A frame must start with '(' and end with ')'. On a bad frame the exception carries the count
     * of bytes up to and including the first ')', or the full length if there is none. For
     * example, with "AB)(C" it carries 3.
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
     * If any port throws, the remaining ports are skipped, and neither lastSentCommandBytes nor
     * the send time is updated.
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
        // Only a first send (times == 0) is kept as the telegram to resend. A positive times is
        // reported as a resend error, and a negative times is neither kept nor reported.
        if (times == 0) {
            lastSentCommandBytes = cmdBytes;
        } else if (times > 0) {
            dso.emitError(getID(), times + " 次重发电报 " + toString(cmdBytes, 0, cmdBytes.length));
        }
        if (debug > 3) {
            debug("下发电报 " + toString(cmdBytes, 0, cmdBytes.length));
        }
        // Byte 2 is the command type. Only task telegrams 0x31/0x32/0x33 update the time that
        // 送回之前出库托盘 checks for its 6-second guard.
        byte commandType = cmdBytes[2];
        if (commandType == 0x31 || commandType == 0x32 || commandType == 0x33) {
            最近发送任务电报时间 = System.currentTimeMillis();
        }
        最近状态改变时间 = 0;
    }

    /**
     * 重发电报，堆垛机暂停时忽略。
     */
    public void resend(byte[] content, int times) {
        // Any nonzero pause bit drops the resend. The telegram stays in lastSentCommandBytes.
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
        // The run time is recorded only when a motor goes from a nonzero status to 0 (stopped).
        if (oldStatus == 0 || newStatus != 0) return;
        runtimeLogger.record(id, oldStatusRecordTime, System.currentTimeMillis());
    }

    public boolean hasReadyToExecuteStoreJob() {
        synchronized (就快要执行的入库任务) {
            List<Instruction> jobs = 就快要执行的入库任务;
            // Canceled entries ahead of the first live one are removed. i-- makes up for the shift
            // after each removal.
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
            // indexOf compares with equals, so an instruction equal to a queued one is not added
            // twice.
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
        // 0x30 and 0x32 both count as standby, matching the standby check in 处理火灾报警.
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
            // Canceled entries are skipped. At most 6 job numbers are shown, then ",...共 N", where
            // N is the full queue size including canceled entries.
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
                // A queued instruction with priority below -1 also holds its source cell, so that
                // cell is listed after the target.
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
        for (Instruction one : 待回库指令) {
            // Entries with a null status are skipped. The source cell is listed in preference to
            // the target.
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
        // Preconditions: the fork is empty, the device is idle, and at least 6 seconds have passed
        // since the last task telegram.
        if (!device.isEmpty()) {
            throw new IllegalStateException(this + "上有货");
        }
        if (!检测是否闲置(出库指令)) {
            throw new IllegalStateException(this + "未处于闲置状态");
        }
        if (System.currentTimeMillis() - this.最近发送任务电报时间 < 6000) {
            throw new IllegalStateException(this + "离最近一次发送给设备的电报后6秒内操作");
        }

        Instruction curr = this.getCurrentInst();
        // The interrupted instruction goes back to the head of the queue, so it runs next after
        // the return.
        if (curr != null) instQueue.insertBeforeFirst(curr);
        currInst = 出库指令;
        recordLocation(出库指令);
        autoBackRetrievalInstruction = 出库指令;
        确定执行任务(出库指令, true);
    }

    public void 保存状态到文件(ObjectOutputStream os) throws IOException {
        // Reads in 从文件中恢复状态 must follow this exact order. New fields go after the version and are
        // read only under a matching version check.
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
        // Files at version 0 have no pause or task number, so both fields keep their current
        // values.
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
        // 0x84 is taken as the fork's home position.
        if (d.getForkPos() != 0x84) throw new IllegalStateException("货叉不在原位");
        short status = d.getStatus();
        if (status != 0x30 && status != 0x32) {
            throw new IllegalStateException("设备未待机");
        }
        Instruction curr = this.getCurrentInst();
        if (处理方式 == 1) {// 卸货到灭火水箱库位
            // With no current instruction, a store instruction with a fresh job number is made up
            // so the unload has a job to report.
            if (curr == null) {
                curr = new Instruction();
                curr.setType("入库");
                curr.setJobNo(instLsnr.generateNextJobNo());
                curr.setNo(10000);
            }
            curr.setTo(this.灭火水箱库位);
            sendSimpleCommand((byte) 0x32, curr);
        } else if (处理方式 == 2) {// 放货模式
            if (curr == null) throw new IllegalStateException("指令丢失，无法确定放货库位");
            if (!尝试执行任务(curr, true)) throw new IllegalStateException(this + " 不满足执行任务的强制条件");
        }
    }

    private boolean 可下发任务的报警(String 报警信息) {
        if (报警信息 == null || 报警信息.endsWith("地址错")
                || 报警信息.indexOf("烟") >= 0 && isEmpty()) {
            return true;
        }
        return false;
    }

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
        // The new task takes the place of the current one, which goes back to the head of the
        // queue. When offline, only this swap happens.
        if (当前指令 != null) {
            instQueue.insertBeforeFirst(当前指令);
            currInst = 新指令;
        } else {
            currInst = 新指令;
        }
        if (debug > 0) debug("接收到火情探测任务后,当前指令变更为:" + currInst + "，之前为：" + 当前指令);
        if (d.isOnline()) {
            StockCell addr = null;
            if (!d.isEmpty()) {// 货叉有货，卸货到紧急卸货地址
                addr = 紧急卸货地址;
                // With no 紧急卸货地址 configured, no telegram is sent. The unload uses the reported
                // jobNo, not the new task's.
                if (addr != null) writeMessageWithOpc(addr, (byte) 0x32, this.jobNo);
            } else {//先移动到对应的取货位置
                addr = 获取取货地址(新指令);
                writeMessageWithOpc(addr, (byte) 0x3c, 新指令.getJobNo());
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
        // Pause bit 2 covers the retrieval leg: picked up by this stacker and not put down by it.
        // Bit 1 covers everything else. For example, pause = 3 holds both kinds.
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
