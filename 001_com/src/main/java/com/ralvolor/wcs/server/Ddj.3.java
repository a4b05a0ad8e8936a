package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.Motor;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.Item;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks one Stacker from its OPC items and moves its instructions through pick, drop, standby and
 * alarm states.
 */
public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
  private static final String[] ERROR;
  /**
   * 最近执行任务的取货地址，火情探测时据此确定卸货地址
   */
  private volatile StockCell 最近执行任务的取货地址;

  private volatile TransDevice 当前取货任务的取货设备;
  private volatile TransDevice 当前放货任务的卸货设备;

  private Motor motorX, motorY, motorZ;
  private volatile TransDevice 承接出库托盘设备, 入库托盘来自设备;
  private volatile byte[] lastSentCommandBytes;

  /**
   * 即将执行的入库指令
   */
  private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();
  boolean 允许缩叉到换速点时就传递出库任务 = false;
  //已提前向输送设备传递的任务号
  private volatile int 提前传递到输送设备的任务号 = -1;
  final List<Instruction> 待回库指令 = new ArrayList<Instruction>();

  private volatile String lastErrMsg;

  /**
   * 最近由执行任务转入待机的时刻
   */
  volatile long 最近转入待机时间;
  /**
   * 最近接收心跳的时间
   */
  private volatile long 最近接收心跳时间;
  
  /**
   * 紧急卸货地址
   */
  StockCell 紧急卸货地址;
  
  private Instruction 最近执行的取货准备任务;
  private long 最近取货准备完成时间;

  private long 最近状态改变时间 = 0;
  private void 无报警下的关键信号处理(boolean lastOnline, int 之前状态) {
    Stacker d = device;
    short 当前状态 = d.getStatus();
    byte 载货台开关信号 = d.getSignalByteValue(2);
    short 当前货叉位置 = d.getForkPos();
    // Nothing is done for an empty, idle device that was offline before this event, unless it
    // reports pick done (50).
    if (lastOnline || 当前状态 == 50 || !d.isEmpty() || !检测是否闲置(null)) {
      if (当前状态 == 50) {
        设备上报取货任务完成();
      }
      else if (当前状态 == 53) {
        if (之前状态 != 51) {
          dso.emitError(getID(), 之前状态 + " 直接转入放货完成");
        }
        设备上报放货完成();
      }
      else if (当前状态 > 48 && 当前状态 <= 56 && 之前状态 != 当前状态) {
        设备上报开始执行任务(当前状态);
      }
      else if (当前状态 == 48) {
        int 本堆垛机当前任务号 = jobNo;
        if (本堆垛机当前任务号 == 0) {
          return;
        }
        if (当前货叉位置 != 0x84) {
          dso.emitError(getID(), "转入待机时，货叉不在原位，之前状态 " + 之前状态);
        }
        
        if (lastErrMsg != null) { //发生过报警后转入待机
          if (!检测是否闲置(null)) {
            if (debug > 0) {
              debug("解警后设备上报待机，但未处于闲置状态");
            }
            return;
          }
          Instruction curr = currInst;
          if (!d.isEmpty()) { //有货
            //若任务号改变或指令已被撤销
            if (isCanceled(curr) || 本堆垛机当前任务号 != curr.getJobNo()) {
              d.setWarningMsg("解警后有货");
              dso.emitError(d.getID(), "解警后有货,等待确认人工处理。当前指令为 " + curr);
            }
          }
          else if (!isCanceled(curr)) { //无货
            //任务号匹配
            if (本堆垛机当前任务号 == curr.getJobNo()) {
              if (curr.getType().equals("火情探测")) {
                //单点的火情探测任务，复位待机时立即结束指令
                instLsnr.finish(curr);
                fetchNext(curr);
              }
              else if (curr.step >= 2) { //已过启动阶段
                执行任务转待机处理(false);
              }
              else {
                debug("转入待机时，当前指令执行的步骤数 " + curr.step);
              }
            }
            else { //任务号不匹配：指令尚未过启动阶段且无货时不报警
              // Before the start stage is passed and with no load, a job number mismatch is not an
              // alarm.
              if (curr.step > 2 || !d.isEmpty()) {
                d.setWarningMsg("解警后任务号不匹配");
                dso.emitError(d.getID(), "解警后当前指令 " + curr + " 的任务号 " + curr.getJobNo() + " 和设备上报的任务号 " + 本堆垛机当前任务号 + " 不匹配");
              }
            }
          }
        }
        else { //未发生过报警下的堆垛机运行状态
          if (之前状态 > 48) {
            if (!d.isEmpty()) {
              Instruction curr = currInst;
              if (isCanceled(curr) || 本堆垛机当前任务号 != curr.getJobNo()) {
                d.setWarningMsg("待机后有货");
                dso.emitError(d.getID(), "待机后有货,等待人工处理。当前指令为 " + getCurrentInst());
              }
            }
            else {
              设备上报转入待机(之前状态);
            }
          }
          else if (之前状态 == 48) {
            Instruction curr = currInst;
            if (!isCanceled(curr) && 本堆垛机当前任务号 == curr.getJobNo()) {
              if (curr.getType().equals("火情探测")) {
                //单点的火情探测任务，复位待机时立即结束指令
                instLsnr.finish(curr);
                fetchNext(curr);
              }
            }
          }
        }
      }
    }
    
    int 本堆垛机当前任务号 = jobNo;
    // At fork home (0x84), outside state 51, the pallet, job and pick-device ties of the inbound
    // source are released, and the method returns there.
    if (当前货叉位置 == 0x84 && 当前状态 != 51) {
      TransDevice 托盘来自设备 = 入库托盘来自设备;

      if (托盘来自设备 != null && 托盘来自设备.boundFor != null && !d.isEmpty()) {
        Instruction curr = currInst;
        if (curr != null && !analyzer.isOutward(curr)) {
          if (托盘来自设备.boundFor.getNo() == curr.getNo()) {
            托盘来自设备.boundFor = null;
            if (debug > 4) {
              debug("从 " + 托盘来自设备 + " 上取到托盘后，清除同时出入库的作业指令 " + curr);
            }
          }
          // Release only when the source holds this job, holds no job, or is an inbound-port
          // device.
          if (托盘来自设备.jobNo == 本堆垛机当前任务号 || 托盘来自设备.jobNo <= 0
                || (托盘来自设备 instanceof Sjt && ((Sjt)托盘来自设备).入库口设备 || (托盘来自设备 instanceof Ssj && ((Ssj)托盘来自设备).入库口))) {
            String palletNo = 托盘来自设备.palletNo;
            if (palletNo != null && palletNo.equals(curr.getCarrier())) {
              if (debug > 2) {
                debug("清除托盘取自设备 " + 托盘来自设备 + " 上的托盘号" + palletNo);
              }
              托盘来自设备.palletNo = null;
            }
            if (托盘来自设备.jobNo <= 0 || 托盘来自设备.检测是否闲置(curr)) {
              if (托盘来自设备.堆垛机从本设备取货(this, false) && 当前取货任务的取货设备 == 托盘来自设备) {
                当前取货任务的取货设备 = null;
              }
              if (托盘来自设备.screenID != null) {
                Screen.writeMessage(托盘来自设备.screenID, null);
              }
            }
          }
        }
      }

      if (当前状态 == 52) {
        尝试卸货();
      }
      return;
    }
    else {
      int 当前货叉动作信号 = d.getZDirection();
      // && binds tighter here: either state 53, or state 51 with the fork moving (action not 128).
      if (当前状态 == 53 || 当前状态 == 51 && 当前货叉动作信号 != 128) {
        Instruction curr = getCurrentInst();
        TransDevice 承接托盘设备 = 承接出库托盘设备;
        if (承接托盘设备 == null 
            || isCanceled(curr) 
            || curr.getJobNo() != 本堆垛机当前任务号) {
          return;
        }

        if (curr.step <= 3) {
          return;
        }
        else if (承接托盘设备.getNext() == null && 承接托盘设备.getPrevious() == null) {
          return;
        }
        else if ((当前货叉动作信号 == 129 || 当前货叉动作信号 == 132) && 承接托盘设备.getPrevious() instanceof Fpc) {
          Fpc 小车 = (Fpc) 承接托盘设备.getPrevious();
          if (debug > 5) {
            debug("开始伸叉将托盘到" + 承接托盘设备 + "时，通知小车 " + 小车 + " 做好取货准备。对应指令为 " + curr.getNo());
          }
          小车.putReadyToExecuteJob(this, curr);
          return;
        }
        else if ((载货台开关信号 & 0x10) != 0 && d.isEmpty() && !承接托盘设备.isEmpty() && 允许缩叉到换速点时就传递出库任务 
            && !(承接托盘设备 instanceof Gdht)
            && (当前货叉位置 == 0x82 || 当前货叉位置 == 0x88)) {
          StockCell 放货地址 = 承接托盘设备.preAddr;
          int toColumn = 转换后的列(放货地址), toLayer = Integer.parseInt(放货地址.getLayer());
          if (d.getColumn() != toColumn || d.getLayer() != toLayer) { //该位置尚未达到
            return;
          }
          if (debug > 2) {
            debug("缩叉到换速开关位置时，将 " + curr + " 递交给 " + 承接托盘设备);
          }
          
          try {
            instLsnr.updateCellData(curr);
            lastPassedInstruction = lastFinishedInstruction = curr;
            // Step 7 and the finished markers must be set before the conveyor receives the job.
            // The early job number makes the later drop-done report recognise the handoff.
            curr.step = 7;
            承接托盘设备.接收任务(curr);

            if (palletNo != null) {
              palletNo = null;
            }
            提前传递到输送设备的任务号 = 本堆垛机当前任务号;
            if ("拣选出库".equals(curr.getType())) {
              待回库指令.add(curr);
            }
            if (screenID != null) {
              Screen.writeMessage(screenID, getInstructionInfo(curr, true));
            }
            
            TransDevice x = 当前放货任务的卸货设备;
            if (x != null) {
              if (x.堆垛机往本设备卸货(this, false)) {
                当前放货任务的卸货设备 = null;
              }
              if (debug > 3) {
                debug("缩叉到换速开关位置时，通知" + x + "本机完成卸货");
              }
            }

            fetchNext(curr);
            反馈作业指令放货动作完成(curr, false);
          }
          catch (Exception ex) {
            if (ex.getMessage() == null) {
              ex.printStackTrace();
            }
            else {
              debug(ex.getMessage());
            }
          }
          return;
        }
      }
    }
  }

  /**
   * 当前堆垛机所有的OPC信号处理，包含心跳、运行状态、货叉位置、货叉动作、
   * 探货信号、当前位置、报警和模式等信息
   * @param e CallbackEvent
   */
  @Override
  public synchronized void dataChanged(CallbackEvent e) {
    ItemGroup target = (ItemGroup) e.getSource();
    Item[] items = target.getCachedActiveItems();
    Variant[] oldValues = target.getCachedOldValues();
    Stacker d = this.device;
    boolean lastOnline = d.isOnline();
    boolean 关键信号有改变 = false;
    short 之前状态 = d.getStatus();
    for (int i = 0, n = e.getCntItems(); i < n; i++) {
      Item item = items[i];
      String alias = item.getAlias();
      Variant itemValue = item.getValue();
      int nwVal = itemValue.iValue;
      // Aliases are compared by reference, so a branch matches only when the item's alias is the
      // same interned string as the literal.
      if (debug >= 4 && "Heartbeat" != alias) {
        debug("." + alias + ".value=" + nwVal);
      }

      DeviceFacade owner = (DeviceFacade) item.getOwner();
      // Items belonging to another device are passed on to that device unchanged.
      if (owner != this && owner instanceof DeviceFacade) {
        owner.adviseData(alias, oldValues[i], itemValue);
      }
      else {
        if ("Heartbeat" == alias) {
          最近接收心跳时间 = System.currentTimeMillis();
          continue;
        }
        else if ("hPos" == alias) {
          d.setHorizonalPos(nwVal);
        }
        else if ("vPos" == alias) {
          d.setYPos(nwVal);
        }
        else if ("行走开关信号" == alias) {
          d.updateSignal(1, (byte) nwVal);
        }
        else if ("载货台开关信号" == alias) {
          d.updateSignal(2, (byte) nwVal);
        }
        else if ("行走和升降动作信号" == alias) {
          // Bits 0-1 give horizontal travel and bits 2-3 vertical travel: neither bit gives null,
          // the low bit gives TRUE, and the high bit alone gives FALSE.
          d.setDirection((nwVal & 3) == 0 ? null
                         : (nwVal & 1) != 0 ? Boolean.TRUE : Boolean.FALSE);
          d.setYDirection((nwVal & 0xc) == 0 ? null
                          : (nwVal & 4) != 0 ? Boolean.TRUE : Boolean.FALSE);
        }
        else if ("载货台超限信号" == alias) {
          d.updateSignal(3, (byte) nwVal);
        }
        else if ("货叉探货信号" == alias) {
          // The fork counts as loaded only when bit 1 (value 2) is set.
          d.setEmpty((nwVal & 2) != 2);
          d.updateSignal(4, (byte) nwVal);
          关键信号有改变 = true;
        }
        else if ("货叉位置信号" == alias) {
          // Fork positions below 128 get 128 added, so a raw 4 becomes 132 (0x84), the home
          // position tested elsewhere in this class; values of 128 and up are kept.
          d.setForkPos((short) (nwVal < 128 ? (128 + nwVal) : nwVal));
          关键信号有改变 = true;
        }
        else if ("货叉动作信号" == alias) {
          // Fork action values below 128 become 128 plus half the raw value: raw 0 gives 128 (no
          // action), raw 2 gives 129, raw 8 gives 132.
          d.setZDirection((short) (nwVal < 128 ? (128 + (nwVal >> 1)) : nwVal));
          关键信号有改变 = true;
        }
        else if ("column" == alias && nwVal >= 0) {
          // Adding and then removing 48 leaves the column equal to the raw value; negative values
          // are ignored.
          nwVal += 48;
          d.setColumn((short) (nwVal - 48));
        }
        else if ("layer" == alias && nwVal >= 0) {
          nwVal += 48;
          d.setLayer((short) (nwVal - 48));
        }
        else if ("jobNo" == alias) {
          jobNo = nwVal;
          if (nwVal != 0) {
            this.设备上报新任务号(nwVal);
          }
        }
        else if ("jobType" == alias) {
          // Raw statuses below 48 are shifted by 48, so raw 0 becomes 48 (standby) and raw 5
          // becomes 53. The old value is always shifted, so it assumes the old raw value is below
          // 48.
          short 当前状态 = (short) (nwVal < 48 ? nwVal + 48 : nwVal);
          之前状态 = (short) (oldValues[i].iValue + 48);
          // The standby time is recorded only when leaving 51 or 53. The pick-prepare time is
          // recorded only when leaving 54 with a prepare job.
          if (当前状态 == 48) {
            if (之前状态 == 51 || 之前状态 == 53) {
              最近转入待机时间 = System.currentTimeMillis();
            }
            else if (之前状态 == 54 && 最近执行的取货准备任务 != null) {
              最近取货准备完成时间 = System.currentTimeMillis();
            }
          }
          d.setStatus(当前状态);
          关键信号有改变 = true;
          if (当前状态 != 之前状态) {
            最近状态改变时间 = System.currentTimeMillis();
            lastSentCommandBytes = null;
          }
          
          // A fire-detection job that reports pick done with a load needs a drop address. The last
          // pick address is used unless it is null or has a docking conveyor, in which case the
          // emergency address is used. Returning skips the remaining items and the key-signal
          // handling.
          if (当前状态 == 50
              && !d.isEmpty()) {
            Instruction inst = this.currInst;
            if (!isCanceled(inst) && inst.getType().equals("火情探测")) {
              StockCell addr = this.最近执行任务的取货地址;
              if (addr == null || this.找到对接输送设备(addr) != null) {
                addr = this.紧急卸货地址;
              }
              if (addr != null) {
                this.writeMessageWithOpc(addr, (byte) 50, this.jobNo);
                return;
              }
            }
          }
        }
        else if ("error" == alias) {
          // Codes from 48 up are reduced by 48 for the table lookup, and errorCode adds it back.
          // 54 reports an empty-out, 53 and 64 report a full-in (true only for 53), and any other
          // code gets the position appended.
          if (nwVal >= 48) {
            nwVal -= 48;
          }
          String newErrMsg = getError(ERROR, nwVal);
          d.setErrorMsg(newErrMsg);
          if (newErrMsg != null) { //有报警
            int errorCode = nwVal + 48;
            if (errorCode == 54){
              Instruction currInst = this.currInst;
              if (!isCanceled(currInst) && currInst.getJobNo() == this.jobNo) {
                //报警信息前加上指令地址
                if (currInst.getFrom() != null) {
                  newErrMsg = currInst.getFrom() + newErrMsg;
                }
                else {
                  newErrMsg = currInst.getTo() + newErrMsg;
                }
              }
              else if (lastErrMsg != null && lastErrMsg.indexOf(newErrMsg) >= 0){
                newErrMsg = lastErrMsg;
                d.setErrorMsg(newErrMsg);
              }
              设备上报空出();
            }
            else if (errorCode != 53 && errorCode != 64) {
              newErrMsg += " 列 " + d.getColumn() + " 层 " + d.getLayer() + " 水平测距 " + d.getHorizonalPos() + " 垂直测距 " + d.getYPos();
            }
            else {
              Instruction currInst = this.currInst;
              if (!isCanceled(currInst) && currInst.getJobNo() == this.jobNo) {
                StockCell rkkw = d.isEmpty() ? currInst.getFrom() : currInst.getTo();
                newErrMsg = rkkw + newErrMsg;
                d.setErrorMsg(newErrMsg);
              }
              else if (lastErrMsg != null && lastErrMsg.indexOf(newErrMsg) >= 0){
                newErrMsg = lastErrMsg;
                d.setErrorMsg(newErrMsg);
              }
              设备上报满入(errorCode == 53);
            }

            //报警信息有变化时才上报
            if (dso != null && !newErrMsg.equals(lastErrMsg)) {
              dso.emitError(d.getID(), newErrMsg);
              lastErrMsg = newErrMsg;
            }
          }
          else if (lastErrMsg != null) {
            lastErrMsg = null;
          }
          关键信号有改变 = true;
        }
        else if ("mode" == alias) {
          if (nwVal < 48) {
            nwVal += 48;
          }
          // The mode goes into the high byte, and the device is online only in mode 51. Clearing
          // the last sent command here and on any status change lets a command be sent again.
          d.setMode((short) ((nwVal << 8) & 0xff00));
          d.setOnline(51 == nwVal);
          关键信号有改变 = true;
          this.lastSentCommandBytes = null;
        }
        else if ("motorStatus" == alias) {
          // Each motor takes two bits: X bits 0-1, Y bits 2-3, Z bits 4-5.
          motorX.setStatusCode(nwVal & 0x3);
          motorY.setStatusCode((nwVal >> 2) & 0x3);
          motorZ.setStatusCode((nwVal >> 4) & 0x3);
        }
      }
    }
    // Key-signal handling runs only after a fork, status, error or mode item changed while online
    // and with an ignorable alarm.
    if (关键信号有改变 && d.isOnline() && 可忽略的报警(d.getErrorMsg())) { 
      this.无报警下的关键信号处理(lastOnline, 之前状态);
    }
  }

  /**
   * 设备上报新任务号
   * @param newJobNo int
   */
  private void 设备上报新任务号(int newJobNo) {
    if (debug > 1) {
      debug("上报任务号" + newJobNo);
    }
    Instruction curr = fetchInstruction(newJobNo);
    if (!isCanceled(curr)) {
      if (curr.getType().equals("火情探测")) {
        if (debug > 1) {
          debug("上报新任务号时，自动完成火情探测任务 " + curr);
        }
        instLsnr.finish(curr);
        fetchNext(curr);
        return;
      }
      Object status = curr.getStatus();
      // Only READY or FULL_IN instructions become BUSY. Listeners are told only when the
      // instruction has a footprint.
      if (Instruction.READY.equals(status) || Instruction.FULL_IN.equals(status)) {
        curr.setStatus(Instruction.BUSY);
        if (debug > 6) {
          debug("上报任务号" + newJobNo + "时，更改当前指令 " + curr + " 的状态");
        }
        if (curr.getFootprint() != null) {
          instLsnr.notifyInstuctionStatus(curr);
        }
      }
      else if (debug > 6) {
        debug("上报任务号" + newJobNo + "时，未修改指令状态。已经是 " + status);
      }
    }
    else if (就快要执行的入库任务.size() > 0 && (curr = 就快要执行的入库任务.get(0)) != null && newJobNo == curr.getJobNo()) {
      if (debug > 6) {
        debug("上报任务号" + newJobNo + "时，剔除即将入库任务" + curr);
      }
      就快要执行的入库任务.remove(0);
    }
    else if (newJobNo > 0 && debug > 4) {
      debug("上报任务号" + newJobNo + "时，" + (curr != null ? "不匹配当前指令 " + curr + " 的任务号" + curr.getJobNo() : "当前无指令"));
    }
  }
}
