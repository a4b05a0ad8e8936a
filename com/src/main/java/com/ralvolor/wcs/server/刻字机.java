/*
 * Mirrors one engraving line's PLC signals into fields and turns an order-complete pulse into a
 * task hand-over. dataChanged walks each changed OPC item. Items owned by another DeviceFacade go
 * to that owner's adviseData, and the rest are decoded into flags (bit 0) or counters (raw value).
 * A rising 订单完成 signal calls 订单完成, which finishes the BUSY 刻字 task through instLsnr and passes the
 * first READY one to 下发MES工单任务. That method writes the order values through writeMessageWithOpc
 * and marks the task BUSY only after a successful write. The periodic methods record why nothing
 * ran, gated by 5 s and 30 s intervals.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.Item;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Device;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class 刻字机 extends TransDevice<Chain> {
    /**
     * dataChanged copies the current reading into last_上次订单实时数量 before storing the new one, so the
     * pair holds the latest and the previous 订单实时 values.
     */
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

    int 当前数量;
    int 当前重量;
    boolean 双工位满料位agv就绪 = false, 双工位满料位agv取货完成 = false, 双工位空料位agv就绪 = false, 双工位空料位agv放货完成 = false,
            双工位倒料位agv就绪 = false, 双工位倒料位agv倒料完成 = false;
    boolean 空料位运行 = false;

    Instruction last_agv正在执行的指令;

    Instruction agv正在执行的指令;
    Position p_full;
    Position p_empty;
    Position p_pull;

    int agv_phase = 0;
    boolean requestwms = false;
    private AgvClient agvclient;

    static final String[] ERROR = { null, "水平运行超时", "升降超时", "水平运行变频器报警", "升降变频器报警", "左超限", "右超限", "超高", "超高2", "超高3",
            "未停准", "前超限", "后超限", "光电开关异常", "超重", "方向错误", "拔塞钉失败", "上升极限", "下降极限", null, "急停", "未知" };

    boolean 刻字机运行状态 = false;
    // 刻字机空箱请求
    boolean 空箱请求 = false;
    // 刻字机满箱请求
    boolean 满箱请求 = false;
    // 满箱完成
    boolean 满箱完成 = false;
    // 刻字机准备中
    boolean 刻字机准备中 = false;
    // 刻字机就绪
    boolean 刻字机就绪 = false;
    // 线体就绪
    boolean 线体就绪 = false;
    // 所有设备就绪
    boolean 所有设备就绪 = false;
    // 订单实时
    int 订单实时;
    // 每框实时
    int 每框实时;
    // 出料口满框数量
    int 出料口满框数量;
    // 开机准备时间
    int 开机准备时间;
    // 设备运转时间
    int 设备运转时间;
    // 待机时间
    int 待机时间;
    // 刻字机工单号
    int 工单号;
    /**
     * Read by 定期请求管理系统处理数据 to keep MES requests at least 30 s apart; while it is still 0 the
     * elapsed time is the whole epoch time, so that gate passes.
     */
    protected volatile long 最近向MES请求任务时间;

    /**
     * The id is wrapped in a new Chain that becomes this.device, and the device starts with an
     * empty instruction queue.
     */
    public 刻字机(String id) {
        super(new Chain(id));
        instQueue = new Queue();
    }

    @Override
    protected void adviseData(String aliasOfItem, Variant oldValue, Variant newValue) {

    }

    /**
     * Synchronized so one callback batch is applied at a time. The cached items and old values are
     * parallel arrays, and e.getCntItems() tells how many entries belong to this event.
     */
    public synchronized void dataChanged(CallbackEvent e) {
        ItemGroup target = (ItemGroup) e.getSource();
        Item[] items = target.getCachedActiveItems();
        Variant[] oldValues = target.getCachedOldValues();
        Chain d = this.device;
        for (int i = 0, n = e.getCntItems(); i < n; i++) {
            Item item = items[i];
            String alias = item.getAlias();
            Variant itemValue = item.getValue();
            int nwVal = itemValue.iValue;
            // Heartbeat is left out of the level-4 trace.
            if (debug >= 4 && "Heartbeat" != alias) {
                debug(new StringBuilder(".").append(alias).append(".value=").append(nwVal).toString());
            }
            // The item group can hold items owned by other facades; those are forwarded with the
            // old value at the same index, and only this object's own items reach the alias chain
            // below.
            DeviceFacade owner = (DeviceFacade) item.getOwner();
            if (owner != this && (owner instanceof DeviceFacade)) {
                owner.adviseData(alias, oldValues[i], itemValue);
            } else {
                System.out.println(new StringBuilder(".").append(alias).append(".value=").append(nwVal).toString());
                System.out.println(oldValues[i].iValue);
                System.out.println(nwVal);
                // Heartbeat carries no state here; continue skips the alias chain after the
                // console output.
                if ("Heartbeat" == alias)
                    continue;
                if ("线体状态" == alias) {
                    boolean old = d.isXtstarted();
                    // Only bit 0 counts: nwVal 3 gives true, nwVal 2 gives false.
                    boolean nw = ((nwVal & 0x1) == 1);
                    if (old != nw)
                        d.setXtstarted(((nwVal & 0x1) == 1));
                    // A fall from true to false, for example old 1 then nwVal 0, is logged as the
                    // switch from automatic to manual.
                    if (old && !nw) {
                        debug(".自动切换到手动处理");
                    }
                } else if ("线体开机状态" == alias) {
                    boolean old = d.isOnline();
                    boolean nw = ((nwVal & 0x1) == 1);
                    if (old != nw)
                        d.setOnline(((nwVal & 0x1) == 1));
                    if (old && !nw) {
                        debug(".线体开机启动切换到未启动");
                    }
                } else if ("刻字机运行状态" == alias) {
                    刻字机运行状态 =((nwVal & 0x1) == 1);
                } else if ("空箱请求" == alias) {
                    空箱请求 =((nwVal & 0x1) == 1);
                } else if ("满箱请求" == alias) {
                    满箱请求 =((nwVal & 0x1) == 1);
                } else if ("刻字机准备中" == alias) {
                    刻字机准备中 =((nwVal & 0x1) == 1);
                } else if ("刻字机就绪" == alias) {
                    刻字机就绪 =((nwVal & 0x1) == 1);
                } else if ("线体就绪" == alias) {
                    线体就绪 =((nwVal & 0x1) == 1);
                } else if ("所有设备就绪" == alias) {
                    所有设备就绪 =((nwVal & 0x1) == 1);
                } else if ("专机故障" == alias) {

                } else if ("订单实时" == alias) {
                    // Readings 40 then 45 leave last_上次订单实时数量 at 40 and 订单实时数量 at 45.
                    last_上次订单实时数量 = 订单实时数量;
                    订单实时数量 = nwVal;
                } else if ("error" == alias) {

                } else if ("订单完成" == alias) {
                    // 只在值发生变化且变为1时才算订单完成
                    if(oldValues[i].iValue!=nwVal)
                    if(nwVal==1){
                        // Trace: old 0 and new 1 calls 订单完成; a change to 0 does nothing, so one
                        // pulse hands over one task.
                        订单完成();
                    }
                } else if ("每框实时" == alias) {

                    每框实时 = nwVal;
                } else if ("jobNo" == alias) {
                    jobNo = nwVal;
                } else if ("出料口满框数量" == alias) {
                    出料口满框数量 = nwVal;
                } else if ("开机准备时间" == alias) {
                    开机准备时间 = nwVal;
                } else if ("设备运转时间" == alias) {
                    设备运转时间 = nwVal;
                } else if ("待机时间" == alias) {
                    待机时间 = nwVal;
                } else if ("刻字机工单号" == alias) {
                    工单号 = nwVal;
                }
            }
        }
    }

    /**
     * 完成正在执行的刻字任务，并下发第一条就绪的刻字任务。
     */
    public void 订单完成() {
        // Tasks are scanned in list order. finish ends as the last BUSY 刻字 task seen, exe as the
        // first READY one, and the loop stops at the first READY task met after a BUSY one.
        List<Instruction> 本地任务列表 = analyzer.getInstsContainer(this.getID());
        Instruction finish = null, exe = null;
        for (int i = 0; i < 本地任务列表.size(); i++) {
            Instruction an = 本地任务列表.get(i);
            if (!("刻字".equals(an.getType())))
                continue;
            if (Instruction.BUSY.equals(an.getStatus())) {
                finish = an;
            } else if (Instruction.READY.equals(an.getStatus())) {
                if (exe == null) {
                    exe = an;
                }
                // For [READY B, BUSY A, READY C], exe is B, finish is A and the loop breaks at C;
                // for [BUSY A, BUSY D, READY B], finish is D.
                if (finish != null) {
                    break;
                }
            }
        }
        if (finish != null) {
            // Each step runs on its own: with no BUSY task a READY one is still dispatched, and
            // with no READY task only the finish happens.
            instLsnr.finish(finish);
        }
        if (exe != null) {
            下发MES工单任务(exe);
        }
    }

    public String 获取详细状态信息() {
        // Builds an HTML table with one monitor row per flag or counter; rows and cells rely on
        // HTML's implied end tags.
        StringBuffer sb = new StringBuffer("<table border=1>");
        sb.append("<caption>").append(getID());
        sb.append("<tr><th>监视项<th>当前值");
        sb.append("<tr><td>刻字机运行状态<td>").append(刻字机运行状态);
        sb.append("<tr><td>空箱请求<td>").append(空箱请求);
        sb.append("<tr><td>满箱请求<td>").append(满箱请求);
        sb.append("<tr><td>满箱完成<td>").append(满箱完成);
        sb.append("<tr><td>刻字机准备中<td>").append(刻字机准备中);
        sb.append("<tr><td>刻字机就绪<td>").append(刻字机就绪);
        sb.append("<tr><td>线体就绪<td>").append(线体就绪);
        sb.append("<tr><td>所有设备就绪<td>").append(所有设备就绪);
        // This row shows 订单实时数量, the field dataChanged updates for the 订单实时 alias.
        sb.append("<tr><td>订单实时<td>").append(订单实时数量);
        sb.append("<tr><td>每框实时<td>").append(每框实时);
        sb.append("<tr><td>任务号<td>").append(jobNo);
        sb.append("<tr><td>出料口满框数量<td>").append(出料口满框数量);
        sb.append("<tr><td>开机准备时间<td>").append(开机准备时间);
        sb.append("<tr><td>设备运转时间<td>").append(设备运转时间);
        sb.append("<tr><td>待机时间<td>").append(待机时间);
        sb.append("<tr><td>工单号<td>").append(工单号);
        return sb.toString();
    }

    /**
     * 检查设备状态，记录未能自动执行的原因。
     */
    public void checkState() {
        Chain d = this.device;
        String warn = d.getWarningMsg();
        String err = d.getErrorMsg();
        // An alarm returns before the timing test, so 有报警 wins when both apply.
        if (err != null) {
            未自动执行原因 = "有报警";
            return;
        }
        long 间隔时间 = System.currentTimeMillis() - 最近发送电报时间;
        // Only a gap from 0 to 4999 ms blocks: sent 3000 ms ago blocks, 6000 ms ago passes, and a
        // negative gap from a clock set back does not block.
        if (间隔时间 < 5 * 1000 && 间隔时间 >= 0) {
            未自动执行原因 = "离最近发送电报时间间隔不足5秒";
            return;
        }

    }

    /**
     * 定期检查刻字机的满箱和空箱请求，刻字机就绪时清除请求标记。
     */
    public void 定期请求管理系统处理数据() {
        // Cleared first, so a call that passes every gate leaves no stale reason.
        未自动生成任务原因 = null;
        Chain d = this.device;

        String err = d.getErrorMsg();
        if (err != null) {
            未自动生成任务原因 = "有报警";
            return;
        }
        long 间隔时间 = System.currentTimeMillis() - 最近发送电报时间;
        if (间隔时间 < 5 * 1000 && 间隔时间 >= 0) {
            未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
            return;
        }
        long MES请求间隔时间 = System.currentTimeMillis() - 最近向MES请求任务时间;
        // Same pattern with 30000 ms: a request 20 s ago blocks, one 40 s ago passes.
        if (MES请求间隔时间 < 30 * 1000 && MES请求间隔时间 >= 0) {
            未自动生成任务原因 = "离最近向MES请求任务间隔不足30秒";
            return;
        }


        // Each request flag is reset, with palletNo, once 刻字机就绪 is also true; both blocks can run
        // in the same call.
        if (满箱请求 && 刻字机就绪) {
            System.out.println(d.getID() + "刻字机有货请求，后续不再请求,满料框数量" + 满料框数量);
            debug(d.getID() + "刻字机有货请求，后续不再请求,满料框数量" + 满料框数量);
            palletNo = null;
            满箱请求 = false;
        }
        if (空箱请求 && 刻字机就绪) {
            System.out.println(d.getID() + "刻字机空箱请求，后续不再请求");
            debug(d.getID() + "刻字机空箱请求，后续不再请求");
            palletNo = null;
            空箱请求 = false;
        }

    }

    /*
     * 处理MES对满料请求的返回结果
     */
    protected boolean recvMesMessage(String result) {
        System.out.println(result);
        Device d = this.device;
        try {
            // "".equals(null) is false, so a null result still reaches the null test without
            // throwing; empty, null and {} all count as a failed MES call.
            if ("".equals(result) || result == null || "{}".equals(result)) {
                System.out.println(d.getID() + "：满料请求调用mes服务失败");
                debug(d.getID() + "：满料请求调用mes服务失败");
                return false;
            }
            JSONObject jo = JSON.parseObject(result);
            JSONObject resultObj = jo.getJSONObject("result");
            // A reply without a result object is a failure, and its desc text is logged when
            // present.
            if (resultObj == null) {
                if (jo.getString("desc") != null) {
                    System.out.println(jo.getString("desc"));
                    debug(d.getID() + "满料请求失败：" + jo.getString("desc"));
                }
                return false;
            }
            String codetype = resultObj.getString("codetype");
            JSONArray ja = resultObj.getJSONArray("resultinst");
            String instStr = JSON.toJSONString(ja);
            // Only the string "1" means success; a missing codetype is null and gives false.
            if (!"1".equals(codetype)) {
                return false;
            } else {
                debug(d.getID() + "满料请求成功");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            dso.emitError(d.getID(), "处理满料请求时出现错误：" + e.getMessage());
            return false;
        }

    }

    public void 保存状态到文件(ObjectOutputStream os) throws IOException {
        // Superclass state goes first, then height, the AGV instruction, a version number and the
        // versioned fields; 从文件中恢复状态 must read in exactly this order.
        super.保存状态到文件(os);
        os.writeInt(this.height);
        os.writeObject(this.agv正在执行的指令);
        os.writeInt(3);// 版本号
        os.writeObject(this.materialType);
        os.writeInt(this.待入托盘数);
        os.writeInt(this.可入托盘数);
    }

    public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
        super.从文件中恢复状态(is);
        this.height = is.readInt();
        this.agv正在执行的指令 = (Instruction) is.readObject();
        // The version gates optional fields: 1 restores only materialType, 2 adds 待入托盘数, 3 adds
        // 可入托盘数, and fields a lower version lacks keep their current values.
        int version = is.readInt();
        if (version > 0) {
            this.materialType = (String) is.readObject();
            if (version > 1) {
                this.待入托盘数 = is.readInt();
                if (version > 2) {
                    this.可入托盘数 = is.readInt();
                }
            }
        }
    }

    public void 下发MES工单任务(Instruction an) {
        // Values pair with names by position. Writing 1 to 当前产量清零 goes together with the order
        // total and the per-box quantity.
        // The task is marked BUSY and announced only when the write succeeded; otherwise it stays
        // as it was.
        if (!writeMessageWithOpc(new int[] { 1, an.getQty(), an.mlkqty },
                new String[] { "当前产量清零", "订单生产总量", "每箱接料数量" }))
            return;
        // 订单完成 later looks for this BUSY status when it picks the task to finish, and the listener
        // is told after the status changes.
        an.setStatus(Instruction.BUSY);
        instLsnr.notifyInstuctionStatus(an);
    }

    public void 下发开机动作(String isopen) {
        // parseInt runs before the write and outside its try block, so a null or non-numeric
        // isopen throws NumberFormatException to the caller.
        writeMessageWithOpc(new int[] {Integer.parseInt(isopen)}, new String[] {"设备开关"});

    }


    /**
     * itemValues[k] is written to alias_arr[k], so both arrays need the same length and order.
     * Exceptions are logged and not rethrown; the result tells whether the write succeeded.
     */
    private boolean writeMessageWithOpc(int[] itemValues, String[] alias_arr) {
        ItemGroup ig = getItemGroup();
        try {
            // getIndex maps the alias names to item indexes; an exception from it or from
            // syncWrite leads to false.
            int[] indexItems = ig.getIndex(alias_arr);
            ig.syncWrite(indexItems, indexItems.length, itemValues);
            if (debug > 1) {
                debug("给PLC下发电报  下发MES工单任务");
            }
            return true;
        } catch (Exception ex) {
            debug(ex + " when write command 下发MES工单任务");
            return false;
        }

    }
}
