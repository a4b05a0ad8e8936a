package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Calls that act on the stacker are synchronized on this object. Bit 0 of pause (value 1) blocks
 * inbound work and bit 1 (value 2) blocks outbound work.
 */
public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
    /**
     * 暂停标志：第0位为暂停入库，第1位为暂停出库
     */
    private volatile byte pause = 0;
    private volatile DeviceFacade targetToOffload;
    private volatile byte[] lastSentCommandBytes;
    private volatile Instruction autoBackRetrievalInstruction;

    /**
     * 正在执行卸货操作
     */
    volatile boolean beOffloading;

    private final List<Instruction> 就快要执行的入库任务 = new ArrayList<>();

    boolean 双伸货叉 = false;

    private Instruction 最近执行的取货准备任务;

    CellStatusChecker 库位状态检测接口;

    @Override
    public synchronized void 再次执行任务(Instruction inst) {
        Stacker stacker = device;
        if (!stacker.isOnline() && this.jobNo >= 0)
            throw new IllegalStateException(this + " 未联机");
        // A transfer counts as outbound unless this stacker is its destination, so it is gated by
        // the outbound pause bit.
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
            // Command 0x35 is sent for any reported error, even when that error then blocks
            // execution.
            sendSimpleCommand((byte) 0x35, null);
            if (!可下发任务的报警(errorMsg))
                throw new IllegalStateException(this + " 等待解警");
        }

        short status = stacker.getStatus();
        if (status != 48 && status != 50) {
            // Status 52 only tries the offload and returns, skipping every later check.
            if (status == 52) {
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
        if (curr == null || curr.getNo() != inst.getNo()) {
            // inst becomes current only when no instruction is current and the analyzer holds this
            // same object for its entrance and job number.
            if (curr == null && inst == analyzer.findBy(analyzer.getEntrance(inst), inst.getJobNo())) curr = currInst = inst;
            else {
                String msg;
                if (curr != null) {
                    // A current instruction that the analyzer no longer lists is dropped through
                    // fetchNext. Otherwise the requested one is queued once. Both paths still
                    // throw.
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
        if (stacker.isEmpty()) {
            if (inst.step >= 3) {
                msg = "之前已经做了卸货操作，不可以再次执行取货。";
            } else if ((托盘来自设备 = 找到对接输送设备(获取取货地址(inst))) != null) {
                // A Gdht without a detection switch cannot report a pallet, so its emptiness is
                // not trusted.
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
            // Here step <= 1 only emits an error. It does not block execution.
            if (inst.step <= 1) {
                dso.emitError(getID(), "再次执行放货请求前并未做取货操作");
            }
        } else msg = 托盘上设备 + "上有选定指令对应的托盘";
        if (msg != null) throw new IllegalStateException(msg);

        if (lastSentCommandBytes != null) lastSentCommandBytes = null;

        boolean ok = 尝试执行任务(inst, false);
        if (!ok) {
            if (未自动执行原因 != null) throw new IllegalStateException(未自动执行原因);
            else throw new RuntimeException(this + " 不满足执行任务的强制条件");
        }
    }

    /**
     * The auto-back instruction picks from the source conveyor's preAddr. A missing from, or a
     * transfer leaving another stacker, picks from the destination conveyor's preAddr.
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
     * The auto-back instruction is put back at its own from cell.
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
        // Each part is offset by 0x30. For example, row 1, column 12, layer 3 gives {49, 60, 51}.
        // Text that is not a number throws NumberFormatException.
        return new short[]{(short) (0x30 + line), (short) (0x30 + column), (short) (0x30 + layer)};
    }

    /**
     * Returns silently when offline or when inbound is paused. A new job number is assigned only
     * at status 48. The screen is updated even if no command was sent.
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
        if (stacker.getStatus() == 48) {
            if (debug > 2) debug(new StringBuilder("双重入库").append(curr).toString());
            curr.setJobNo(instLsnr.generateNextJobNo());
            TransDevice td = 获取卸货设备(curr);
            if (td != null && !td.检测是否闲置(curr)) {
                if (debug > 1)
                    debug(new StringBuilder("双重入库").append(curr).append(" 时，承接托盘设备 ").append(td).append(" 未闲置").toString());
            } else sendSimpleCommand((byte) 0x32, curr);
        }
        if (screenID != null) Screen.writeMessage(screenID, getInstructionInfo(curr));

        // Only the first queued transfer from the old cell is changed. If its from and to were
        // equal, it is voided instead of redirected.
        if (修改前库位号 != null && 双伸货叉 && "转库".equals(curr.getType())) {
            // 找到第一条从修改前库位出发的转库指令，改其起点或将其作废
            Enumeration<Instruction> all = instQueue.elements();
            while (all.hasMoreElements()) {
                Instruction 待执行指令 = all.nextElement();
                if (!"转库".equals(待执行指令.getType())) continue;
                if (!修改前库位号.equals(待执行指令.getFrom())) continue;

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

        // Returning here leaves beOffloading and targetToOffload unchanged.
        if (stacker.getForkPos() != 132) {
            debug("出现严重错误：转入待机时，货叉不在原位");
            return;
        }

        if (之前状态 != 54 && 之前状态 < 55) {
            if (53 == 之前状态 || 52 == 之前状态 || 51 == 之前状态 || 63 == 之前状态) {
                执行任务转待机处理(false);
            } else {
                debug(new StringBuilder("待机前状态：").append(Integer.toHexString(之前状态)).toString());
            }
        }

        beOffloading = false;
        targetToOffload = null;
    }

    private void 尝试执行取货准备() {
        List<Instruction> jobs = 就快要执行的入库任务;
        // The list must not be empty, because get(0) throws. Cancelled heads are dropped one after
        // another.
        Instruction inst = jobs.get(0);
        if (isCanceled(inst)) {
            if (jobs.size() > 0) {
                jobs.remove(0);
                if (jobs.size() > 0) 尝试执行取货准备();
            }
            return;
        }

        Stacker stacker = device;

        if (stacker.getStatus() == 48 && stacker.isEmpty() //待机中，并且无托盘
                && (pause & 1) == 0
        ) {
            // 双伸货叉且浅货位非空时，先移动到浅货位；否则移动到取货地址
            StockCell 地址 = inst.getTo();
            StockCell to;
            // The stacker moves to the shallow cell only when it differs from the target and is
            // not empty.
            if (!双伸货叉 || (to = 获取浅货位地址(地址)) == 地址 || 库位状态检测接口.检测是否空库位(to))
                地址 = 获取取货地址(inst);
            else 地址 = to;
            // Instruction number 0 is removed before any check. If its conveyor is empty and idle,
            // no command follows.
            if (inst.getNo() == 0) {
                jobs.remove(inst);
                DeviceFacade x = 找到对接输送设备(地址);
                if (x != null && x.isEmpty() && !x.isRunning()) {
                    return;
                }
            }
            // Nothing is sent when the stacker is already there, and the instruction stays listed.
            if (stacker.getColumn() == 转换后的列(地址) && stacker.getLayer() == Integer.parseInt(地址.getLayer())) {
                return;
            }

            if (inst.getTo() != null) {
                TransDevice x = 获取卸货设备(inst);
                if (x != null && !x.检测是否可以承接出库托盘(true, inst)) {
                    return;
                }
            }

            最近执行的取货准备任务 = inst;
            sendSimpleCommand((byte) 0x36, inst);
            jobs.remove(inst);

            if (debug > 1) debug(new StringBuilder("下发了入库指令 ").append(inst).append(" 的取货准备请求").toString());
        } else {
            if (debug > 4)
                debug(new StringBuilder("入库准备请求被挂起，指令号＝").append(inst.getNo()).toString());
        }
    }
}
