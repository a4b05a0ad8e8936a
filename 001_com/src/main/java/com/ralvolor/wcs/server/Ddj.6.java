package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.Stacker;
import com.solrinix.stock.StockCell;
import java.util.List;
import java.util.Map;

public class Ddj extends DeviceFacade<Stacker> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
    CellStatusChecker 库位状态检测接口;

    static byte[] COMMAND_BYTES;

    private volatile StockCell 最近执行任务的取货地址;
    private volatile StockCell 最近执行任务的放货地址;
    private volatile TransDevice 当前取货任务的取货设备;
    private volatile TransDevice 当前放货任务的卸货设备;
    /**
     * -1 means no job number has been passed to a conveyor ahead of time.
     */
    private volatile int 提前传递到输送设备的任务号 = -1;
    Map<String, String> 深浅货位排号对应关系;
    private Instruction 最近执行的取货准备任务;
    boolean 取货前发取货准备;

    /**
     * 执行涉及深货位的指令前，处理挡在其浅货位上的托盘。
     * 返回 null 表示无需预处理，否则返回预处理后指令的执行结果。
     */
    private Boolean 执行深货位取货任务前预处理(Instruction curr, boolean outward, boolean transfer) {
        // Only a plain store-in (neither outward nor transfer) targets the drop address;
        // everything else checks the pickup address.
        String 操作原因 = !outward && !transfer ? "入" : "取";
        StockCell 目标库位 = !outward && !transfer ? 获取放货地址(curr) : 获取取货地址(curr);
        StockCell 目标库位的浅货位库位 = 获取浅货位地址(目标库位);
        if (transfer) {
            StockCell 转出库位 = 目标库位;
            StockCell 转出库位的浅货位 = 目标库位的浅货位库位;
            StockCell 转入库位 = curr.getTo();
            StockCell 转入库位的浅货位 = 获取浅货位地址(转入库位);
            // 浅货位上托盘转入其对应的深货位
            if (转出库位的浅货位 == 转出库位 && 转入库位的浅货位.equals(转出库位)) {
                if (转入库位 == 转入库位的浅货位) {
                    return null;
                }
                if (!库位状态检测接口.检测是否空库位(转入库位)) {
                    StockCell qb = null;
                    StockCell qa = null;
                    // Asks for two temporary cells. kwbh[0] holds the deep pallet and kwbh[1] the
                    // shallow one.
                    ObjectFromServlet ofs = RemoteAccesser.commitRequest(0x0064, 0x001D, new Object[]{转入库位.getKwbh(), 获取所有的临时入库库位列表(), 2});
                    if (ofs.isSuccess()) {
                        String[] kwbh = (String[]) ofs.getReturnedValue();
                        if (kwbh.length < 2) {
                            debug("未找到存放深货位 " + 转入库位 + " 和浅货位 " + 转出库位 + " 上两个托盘的临时存放库位");
                        } else {
                            qb = new StockCell(kwbh[0]);
                            qa = new StockCell(kwbh[1]);
                        }
                    } else {
                        dso.emitError(getID(), "获取临时转入浅货位出错：" + ofs.getReturnedValue());
                    }
                    // qb is null both when the request fails and when fewer than two cells come
                    // back. Either way nothing is queued.
                    if (qb == null) {
                        return false;
                    }
                    // 借两个中转库位，拆成四条转库指令依次执行
                    int jobNo = instLsnr.generateNextJobNo();
                    // 浅货位上托盘转走指令
                    Instruction 浅库位托盘临时转走指令 = new Instruction(-jobNo - 20000);
                    浅库位托盘临时转走指令.setJobNo(jobNo);
                    浅库位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
                    浅库位托盘临时转走指令.setType("转库");
                    浅库位托盘临时转走指令.setProducer(curr.getProducer());
                    浅库位托盘临时转走指令.setFrom(转出库位);
                    浅库位托盘临时转走指令.setTo(qa);
                    浅库位托盘临时转走指令.setRemark("浅货位上托盘放深货位前，浅货位上托盘临时放到中转库位" + qa);
                    // The carrier goes on the step that moves curr's pallet, which here is the
                    // shallow one.
                    浅库位托盘临时转走指令.setCarrier(curr.getCarrier());
                    // 深货位上托盘转走指令
                    jobNo = instLsnr.generateNextJobNo();
                    Instruction 深货位托盘临时转走指令 = new Instruction(-jobNo - 20000);
                    深货位托盘临时转走指令.setJobNo(jobNo);
                    深货位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
                    深货位托盘临时转走指令.setType("转库");
                    深货位托盘临时转走指令.setProducer(curr.getProducer());
                    深货位托盘临时转走指令.setFrom(转入库位);
                    深货位托盘临时转走指令.setTo(qb);
                    深货位托盘临时转走指令.setRemark("浅货位上托盘放深货位前，深货位托盘临时转存到中转库位" + qb);
                    // 浅货位上托盘转深
                    Instruction 浅库位托盘转深货位指令 = curr;
                    浅库位托盘转深货位指令.setFrom(qa);
                    浅库位托盘转深货位指令.setTo(转入库位);
                    浅库位托盘转深货位指令.setRemark("浅货位上托盘放深货位时，浅货位 " + 转出库位 + " 上托盘从中转库位" + qa + "转存到深货位");
                    // 深货位托盘转浅
                    jobNo = instLsnr.generateNextJobNo();
                    Instruction 深库位托盘转浅货位指令;
                    // A three-element footprint supplies the id of the fourth step in element 2,
                    // which must parse as an int. Elements 0 and 1 are kept. Otherwise a generated
                    // id is used.
                    String[] footprint = curr.getFootprint() instanceof String[] ? (String[]) curr.getFootprint() : null;
                    if (footprint != null && footprint.length == 3) {
                        深库位托盘转浅货位指令 = new Instruction(Integer.parseInt(footprint[2]));
                        深库位托盘转浅货位指令.setFootprint(new String[]{footprint[0], footprint[1]});
                    } else {
                        深库位托盘转浅货位指令 = new Instruction(-jobNo - 20000);
                    }
                    深库位托盘转浅货位指令.setJobNo(jobNo);
                    深库位托盘转浅货位指令.setCarrierLoc(curr.getCarrierLoc());
                    深库位托盘转浅货位指令.setType("转库");
                    深库位托盘转浅货位指令.setProducer(curr.getProducer());
                    深库位托盘转浅货位指令.setFrom(qb);
                    深库位托盘转浅货位指令.setTo(转出库位);
                    深库位托盘转浅货位指令.setRemark("浅货位上托盘放深货位时，深货位 " + 转入库位 + " 托盘从中转库位 " + qb + " 转存到浅货位");

                    浅库位托盘临时转走指令.priority = -5;
                    深货位托盘临时转走指令.priority = -4;
                    浅库位托盘转深货位指令.priority = -3;
                    深库位托盘转浅货位指令.priority = -2;

                    // Queue insertion, currInst and the first telegram happen under one lock.
                    // insertBeforeFirst runs in reverse, so the queue ends up holding deep-out,
                    // shallow-in, deep-in ahead of older work, while shallow-out is sent at once.
                    // Net effect: the two pallets swap cells via qa and qb.
                    synchronized (this) {
                        instQueue.insertBeforeFirst(深库位托盘转浅货位指令);
                        instQueue.insertBeforeFirst(浅库位托盘转深货位指令);
                        instQueue.insertBeforeFirst(深货位托盘临时转走指令);
                        currInst = 浅库位托盘临时转走指令;
                        List<Instruction> 指令容器 = analyzer.getInstsContainer(curr.getProducer());
                        指令容器.add(浅库位托盘临时转走指令);
                        指令容器.add(深库位托盘转浅货位指令);
                        指令容器.add(深货位托盘临时转走指令);
                        确定执行任务(浅库位托盘临时转走指令, true);
                    }
                    return true;
                }
            } else if (转出库位的浅货位 == 转出库位) {
                // 目的是检测入库库位的浅货位
                目标库位 = 转入库位;
                目标库位的浅货位库位 = 转入库位的浅货位;
                操作原因 = "入";
            } else {
                // 目的是检测入库库位的浅货位
                if (库位状态检测接口.检测是否空库位(转出库位的浅货位)) {
                    目标库位 = 转入库位;
                    目标库位的浅货位库位 = 转入库位的浅货位;
                    操作原因 = "入";
                } else if (转出库位的浅货位.equals(转入库位)) {
                    // 深货位上托盘转入其有货的浅货位，需先把两个托盘临时转走
                    StockCell qb = null;
                    StockCell qa = null;
                    ObjectFromServlet ofs = RemoteAccesser.commitRequest(0x0064, 0x001D, new Object[]{转出库位.getKwbh(), 获取所有的临时入库库位列表(), 2});
                    if (ofs.isSuccess()) {
                        String[] kwbh = (String[]) ofs.getReturnedValue();
                        if (kwbh.length < 2) {
                            debug("未找到存放深货位 " + 转出库位 + " 和浅货位 " + 转入库位 + " 上两个托盘的临时存放库位");
                        } else {
                            qb = new StockCell(kwbh[0]);
                            qa = new StockCell(kwbh[1]);
                        }
                    } else {
                        dso.emitError(getID(), "获取临时转入浅货位出错：" + ofs.getReturnedValue());
                    }
                    if (qb == null) {
                        return false;
                    }
                    // 借两个中转库位，拆成四条转库指令依次执行
                    int jobNo = instLsnr.generateNextJobNo();
                    // 浅货位上托盘转走指令
                    Instruction 浅库位托盘临时转走指令 = new Instruction(-jobNo - 20000);
                    浅库位托盘临时转走指令.setJobNo(jobNo);
                    浅库位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
                    浅库位托盘临时转走指令.setType("转库");
                    浅库位托盘临时转走指令.setProducer(curr.getProducer());
                    浅库位托盘临时转走指令.setFrom(转入库位);
                    浅库位托盘临时转走指令.setTo(qa);
                    浅库位托盘临时转走指令.setRemark("深货位上托盘放浅货位前，浅货位上托盘临时放到中转库位" + qa);
                    // 深货位上托盘转走指令
                    jobNo = instLsnr.generateNextJobNo();
                    Instruction 深货位托盘临时转走指令 = new Instruction(-jobNo - 20000);
                    深货位托盘临时转走指令.setJobNo(jobNo);
                    深货位托盘临时转走指令.setCarrierLoc(curr.getCarrierLoc());
                    深货位托盘临时转走指令.setType("转库");
                    深货位托盘临时转走指令.setProducer(curr.getProducer());
                    深货位托盘临时转走指令.setFrom(转出库位);
                    深货位托盘临时转走指令.setTo(qb);
                    深货位托盘临时转走指令.setRemark("深货位上托盘放浅货位前，深货位托盘临时转存到中转库位" + qb);
                    // Here curr's pallet is the deep one, so the carrier goes on the deep step.
                    深货位托盘临时转走指令.setCarrier(curr.getCarrier());
                    // 浅货位上托盘转深
                    jobNo = instLsnr.generateNextJobNo();
                    Instruction 浅库位托盘转深货位指令;
                    String[] footprint = curr.getFootprint() instanceof String[] ? (String[]) curr.getFootprint() : null;
                    if (footprint != null && footprint.length == 3) {
                        浅库位托盘转深货位指令 = new Instruction(Integer.parseInt(footprint[2]));
                        浅库位托盘转深货位指令.setFootprint(new String[]{footprint[0], footprint[1]});
                    } else {
                        浅库位托盘转深货位指令 = new Instruction(-jobNo - 20000);
                    }
                    浅库位托盘转深货位指令.setJobNo(jobNo);
                    浅库位托盘转深货位指令.setCarrierLoc(curr.getCarrierLoc());
                    浅库位托盘转深货位指令.setType("转库");
                    浅库位托盘转深货位指令.setProducer(curr.getProducer());
                    浅库位托盘转深货位指令.setFrom(qa);
                    浅库位托盘转深货位指令.setTo(转出库位);
                    浅库位托盘转深货位指令.setRemark("深货位上托盘放浅货位时，浅货位 " + 转入库位 + " 托盘从中转库位 " + qa + " 转存到深货位");
                    // 深货位托盘转浅
                    Instruction 深库位托盘转浅货位指令 = curr;
                    深库位托盘转浅货位指令.setFrom(qb);
                    深库位托盘转浅货位指令.setTo(转入库位);
                    深库位托盘转浅货位指令.setRemark("深货位上托盘放浅货位时，深货位 " + 转出库位 + " 上托盘从中转库位" + qb + "转存到浅货位");

                    浅库位托盘临时转走指令.priority = -5;
                    深货位托盘临时转走指令.priority = -4;
                    浅库位托盘转深货位指令.priority = -3;
                    深库位托盘转浅货位指令.priority = -2;

                    synchronized (this) {
                        instQueue.insertBeforeFirst(深库位托盘转浅货位指令);
                        instQueue.insertBeforeFirst(浅库位托盘转深货位指令);
                        instQueue.insertBeforeFirst(深货位托盘临时转走指令);
                        currInst = 浅库位托盘临时转走指令;
                        List<Instruction> 指令容器 = analyzer.getInstsContainer(curr.getProducer());
                        指令容器.add(浅库位托盘临时转走指令);
                        指令容器.add(浅库位托盘转深货位指令);
                        指令容器.add(深货位托盘临时转走指令);
                        确定执行任务(浅库位托盘临时转走指令, true);
                    }
                    return true;
                }
            }
        }
        if (目标库位的浅货位库位 != 目标库位 && !库位状态检测接口.检测是否空库位(目标库位的浅货位库位)) {
            // Defers curr while its priority is positive and it was first tried less than 300000
            // ms (5 minutes) ago. Each deferral lowers priority by one. Once either limit is hit,
            // the shallow pallet is moved instead.
            if (curr.priority > 0 && (curr.getStartToExecuteTime() == 0 || System.currentTimeMillis() - curr.getStartToExecuteTime() < 300000)) {
                if (curr.getStartToExecuteTime() == 0) {
                    curr.setStartToExecuteTime(System.currentTimeMillis());
                }
                // 先改为执行队列中一条只涉及浅货位库位的指令
                Instruction 下一个可执行的任务 = instQueue.size() > 0 ? 从任务队列中取一条可执行的指令(true) : null;
                if (下一个可执行的任务 != null) {
                    if (curr.priority > 0) {
                        curr.priority--;
                    }
                    // curr goes back to the front so it is retried right after the substitute
                    // instruction.
                    instQueue.insertBeforeFirst(curr);
                    currInst = 下一个可执行的任务;
                    boolean ok = 尝试执行任务(下一个可执行的任务, true);
                    if (debug > 1) {
                        debug("因指令 " + curr + " 的执行会导致浅货位托盘转库，先执行下一指令 " + 下一个可执行的任务 + "？" + ok);
                    }
                    return ok;
                }
            }
            StockCell 浅货位上托盘临时转入库位 = 尝试临时转走浅货位上托盘(curr, 目标库位, 目标库位的浅货位库位, 操作原因);
            if (浅货位上托盘临时转入库位 == null) {
                return false;
            }
            if (debug > 2) {
                debug("尝试执行指令 " + curr + " 前，检测到目标库位的浅货位上有货，尝试将浅货位 " + 目标库位的浅货位库位 + " 上托盘转入临时库位 " + 浅货位上托盘临时转入库位);
            }
            // Runs currInst, not curr, because currInst may have been replaced by the move-out
            // call above.
            return 尝试执行任务(currInst, true);
        }
        return null;
    }

    /**
     * 向设备下发取货、放货、取货准备或火情探测电报。
     */
    void 确定执行任务(Instruction curr, boolean 取货任务) {
        byte jobType;
        if (取货任务) {
            jobType = "火情探测".equals(curr.getType()) ? (byte) 60 : (byte) 49;
        } else {
            jobType = 50;
        }
        int jobNo = curr.getJobNo();
        StockCell addr = null;
        if (60 != jobType) {
            if (取货任务) {
                addr = 获取取货地址(curr);
                Stacker d = device;
                int columnOffset = 0;
                int layerOffset = 0;
                if (取货前发取货准备 && jobType == 49) {  // 只有取货任务才判断距离
                    columnOffset = Math.abs(转换后的列(addr) - d.getColumn());
                    layerOffset = Math.abs(Integer.parseInt(addr.getLayer()) - d.getLayer());
                }
                // Offsets stay 0 unless preparation is enabled and this is a plain pickup, so
                // pickup is sent directly. A column offset of 3 triggers preparation.
                if (columnOffset <= 2 && layerOffset <= 2) {    // 列、层偏差都不超过2时直接下发取货
                    // This only logs; the telegram is still sent.
                    if (jobNo > 0 && jobNo == this.jobNo && curr.step <= 1) {
                        debug("下发取货任务电报时，试图改变 " + curr + " 任务号。当前任务号为 " + jobNo);
                    }
                    最近执行任务的取货地址 = addr;
                    TransDevice 取货设备 = 当前取货任务的取货设备 = 找到对接输送设备(addr);
                    最近执行任务的放货地址 = null;
                    当前放货任务的卸货设备 = null;
                    curr.step = 2;
                    if (取货设备 != null && 取货设备.palletType != null) {
                        byte pt = 取货设备.palletType.byteValue();
                        if (curr.palletType != pt) {
                            curr.palletType = pt;
                        }
                    }
                } else {
                    if (debug > 1) {
                        debug("执行指令 " + curr + " 取货前，先发取货准备。当时设备所在列 " + d.getColumn() + "，设备所在列 " + d.getLayer());
                    }
                    // 距离较远时先发取货准备
                    jobType = 54;
                    // A preparation telegram carries job number 0. The stored pickup and drop
                    // addresses are not touched.
                    jobNo = 0;
                    最近执行的取货准备任务 = null;
                    // step is only raised from 0, so repeated preparations never lower a later
                    // step. Step 2 means pickup was sent and step 3 means drop was sent.
                    if (curr.step == 0) {
                        curr.step = 1;
                    }
                }
            } else {
                addr = 最近执行任务的放货地址 = 获取放货地址(curr);
                当前放货任务的卸货设备 = 找到对接输送设备(addr);
                curr.step = 3;
            }
        } else {
            addr = 获取取货地址(curr);
        }
        if (COMMAND_BYTES == null) {
            writeMessageWithOpc(addr, jobType, jobNo);
        } else {
            // Clone so the shared static template is never modified.
            byte[] cmdBytes = COMMAND_BYTES.clone();
            write(cmdBytes, 2, jobType);
            writeJobNo(cmdBytes, 3, jobNo);
            // The branch depends on byte 1 of the template, not on the type written at byte 2.
            // When it is 50, both the drop address (offset 10) and the pickup address (offset 7)
            // are written, and both remembered addresses and devices are refreshed.
            if (cmdBytes[1] == 50) {
                addr = 最近执行任务的放货地址 = 获取放货地址(curr);
                当前放货任务的卸货设备 = 找到对接输送设备(addr);
                writeAddr(cmdBytes, addr, 10);
                addr = 最近执行任务的取货地址 = 获取取货地址(curr);
                当前取货任务的取货设备 = 找到对接输送设备(addr);
                writeAddr(cmdBytes, addr, 7);
            } else {
                writeAddr(cmdBytes, addr, 7);
            }
            发送电报(cmdBytes, 0);
            if (debug > 2) {
                debug("下发了执行 " + curr + " 的请求，任务号 " + jobNo);
            }
            if (screenID != null) {
                Screen.writeMessage(screenID, getInstructionInfo(curr));
            }
            // Reset only on the byte-telegram path, not after writeMessageWithOpc.
            提前传递到输送设备的任务号 = -1;
        }
    }

    /**
     * 按深浅货位排号对应关系求深货位对应的浅货位地址，没有对应关系时返回原地址。
     */
    private StockCell 获取浅货位地址(StockCell 深货位地址) {
        if (深货位地址 != null && 深浅货位排号对应关系 != null) {
            String 排号 = 深货位地址.getLine();
            String 浅货位排号 = 深浅货位排号对应关系.get(排号);
            if (浅货位排号 != null) {
                // Swaps the row prefix of kwbh for the mapped row. For example, row "2" mapped to
                // "1" turns kwbh "20304" into "10304". This assumes kwbh starts with its own row
                // string.
                return new StockCell(浅货位排号 + 深货位地址.getKwbh().substring(排号.length()));
            }
        }
        // Returning the argument itself, not a copy, is what the == checks in the preprocessing
        // rely on.
        return 深货位地址;
    }
}
