package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler,
        MotorStatusChangeObserver, MessageResender {

    /**
     * Job number the stacker handed to a conveyor ahead of standby; -1 when none. Standby handling
     * treats a match with the device job number as already passed on, not as a lost or mismatched
     * instruction.
     */
    private volatile int 提前传递到输送设备的任务号 = -1;

    /**
     * Indexed by the fault code the stacker reports; index 0 has no text and the last entry is the
     * fallback "未知".
     */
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

    private volatile StockCell 最近执行任务的取货地址;
    private volatile StockCell 最近执行任务的放货地址;
    private volatile TransDevice 当前放货任务的卸货设备;
    private volatile TransDevice 承接出库托盘设备;
    private volatile TransDevice 入库托盘来自设备;

    private volatile Instruction autoBackRetrievalInstruction;

    final List<Instruction> 待回库指令 = new ArrayList<>();
    boolean 反馈放货完成状态;

    /**
     * Runs when the stacker drops to standby. When triggered by switching online, lost or
     * mismatched instructions are only logged, never raised as errors.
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

        if(curr.getJobNo() != 本堆垛机当前任务号){
            if (提前传递到输送设备的任务号 == 本堆垛机当前任务号) {
                // 本任务已经传递到输送设备。
                if (debug > 1)
                    debug("转入待机时，之前任务已经传递到输送设备，任务号为 "
                            + 本堆垛机当前任务号);
                return;
            } else {
                // Step 1 or lower means execution had not got far, so a mismatch is only logged;
                // past that it needs manual handling.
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
        // Cleared only when the unloading device accepts the notice, so a refusal is retried at
        // the next standby.
        if ((卸货设备 = 当前放货任务的卸货设备) != null) {
            if (卸货设备.堆垛机往本设备卸货(this,
                    false)) {
                当前放货任务的卸货设备 = null;
                if (debug > 3)
                    debug("转入待机时，通知" + 卸货设备 + "本机完成卸货");
            }
        }
        // Identity check: the temporary return-to-storage instruction is requeued, not finished.
        // It goes back to READY at step 0 and the pallet number is cleared so it runs from the
        // start.
        if (autoBackRetrievalInstruction == curr) {
            if (debug > 1) debug("转入待机时，将临时回库指令 " + curr + " 压入队列");
            // Same monitor as execNext, which reads and replaces the queue.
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
                    // Release the exit port binding only if it belongs to this instruction, so
                    // another task's binding is kept.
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
        int toColumn = 转换后的列(最近执行任务的放货地址);
        int toLayer = Integer.parseInt(最近执行任务的放货地址.getLayer());
        if (stacker.getColumn() != toColumn
                || stacker.getLayer() != toLayer) {
            String msg = "不在卸货处待机";
            // Identity compare against the same literal, which Java interns: the error is emitted
            // once and repeats are suppressed while this warning stays set.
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
        // Below step 3 no putaway telegram was sent, so the pallet may still be at the pickup
        // point.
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
            // The source device still shows a pallet and the same job as this stacker, so the
            // pallet may not have been taken.
            if (fetchFrom != null
                    && !fetchFrom.isEmpty()
                    && fetchFrom.jobType == 50
                    && fetchFrom.jobNo == 本堆垛机当前任务号) {
                // && binds tighter than ||: an Ssj with goods ahead, or an Sjt whose location is
                // Boolean.TRUE; null or FALSE does not block.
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

            // Inbound only: drop it from the ready list so it is not dispatched again.
            removeReadyToExecuteStoreJob(curr);

            if (反馈放货完成状态) {
                if (debug > 1)
                    debug("转入待机时，反馈指令 " + curr + " 放货动作完成");
                反馈作业指令放货动作完成(curr, false);
            }

            DeviceFacade 接收托盘设备 = 找到对接输送设备(curr.getTo());
            // Only Sjt and Gdht take over the instruction; any other device ends it here.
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
            DeviceFacade 接收托盘设备 = analyzer.getSsjFrom(curr);
            // A Gdht without a detection switch cannot report presence, so both checks are skipped
            // for it.
            if (!(接收托盘设备 instanceof Gdht)
                    || ((Gdht) 接收托盘设备).安装有探货开关) {
                // These checks only raise errors; the instruction is still handed over below.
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

            // Picking outbound pallets are kept so they can be returned to storage later.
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
     * Step 7 marks the instruction done locally before the next one is started.
     */
    private void 任务完成本地处理(Instruction curr) {
        curr.step = 7;
        lastFinishedInstruction = curr;

        execNext(curr);

        // Cell data is not updated for an outbound move whose source is an inbound-to-outbound
        // cell.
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

        if (回原始货位) {
            result = new Instruction(currInst.getNo());
            StockCell target;
            TransDevice 对接设备;
            // The target cell is set only when no docking device is found or the device records
            // pallet presence.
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
                    // A docking device that does not record pallet presence means no feedback, so
                    // return early.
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
            // A positive job number gets a fresh copy. Otherwise the instruction itself is used
            // and its fields are left unchanged.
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
                // Inbound-to-outbound cells give no feedback; see is入库转出库货位.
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
    }

    /**
     * 如果是入库转出库货位，不反馈。
     *
     * @param kwbh 给出的货位编号
     * @return 是否是入库转出库货位。
     */
    private boolean is入库转出库货位(String kwbh) {
        // Keys are prefixes of cell numbers; with no map configured, nothing matches.
        if (入库转出库的库位 == null) return false;
        for (Map.Entry<String, String> one : 入库转出库的库位.entrySet()) {
            if (kwbh.startsWith(one.getKey()))
                return true;
        }
        return false;
    }

    /**
     * Does nothing if the given instruction is no longer the current one, so a stale caller cannot
     * advance the queue.
     */
    private synchronized void execNext(Instruction curr) {
        if (curr != currInst) {
            if (debug > 0) debug("出现错误，尝试执行下一条任务时，"
                    + "当前指令和请求参数传递的指令不同");
            return;
        }
        // An empty queue leaves the stacker idle with no current instruction.
        if (instQueue.size() == 0) {// 当前堆垛机作业任务执行完毕
            currInst = null;
            return;
        }

        Instruction next = 从任务队列中取一条可执行的指令(
                false);
        // When no queued instruction can run yet, fall back to fetchNext with the finished one.
        if (next != null)
            currInst = next;
        else
            fetchNext(curr);
    }

    List<String> 执行任务顺序 = null;

    private int testStep;

    Map<String, String> 入库转出库的库位;
}
