/*
 * Wraps a Chain for a labelling device. Its OPC signals set the online flag from the running bit,
 * store three timing counters and the label count, and turn the error code into an alarm message;
 * other aliases go to the superclass. 获取详细状态信息 shows those four counters as an HTML table.
 * Commands go out through 发送命令电报 or as direct synchronous writes to the item group, and only
 * palletNo is persisted.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class 贴码机 extends TransDevice<Chain> {

    /**
     * Positional fault table where the index equals the error code: entries 0 and 19 are null, 急停
     * sits at 20 and 未知 at 21. Inserting or removing an element shifts every later code.
     */
    static final String ERROR[]= new String[]{
        null, "水平运行超时","升降超时",//2
        "水平运行变频器报警","升降变频器报警",//4
        "左超限","右超限","超高","超高2","超高3","未停准","前超限","后超限","光电开关异常",//13
        "超重", //14
        "方向错误", //15
        "拔塞钉失败", //16
        "上升极限","下降极限",//18
        null,
        "急停","未知"
    };
    Position p_full,p_empty,p_pull;
    boolean autoConfirm = false;
    //包装机私有属性
    int 开机准备时间,设备运转时间,待机时间,贴标数量;
    boolean 未扫码自动退出;

    String tmjip;
    int tmjport;

    public 贴码机(final String id) {
        super(new Chain(id));
        instQueue = new Queue();
    }

    public void checkState() {
    }

    public void 定期请求管理系统处理数据() {
    }

    //定期上报Mes库存信息
    public void 定期上报Mes库存() {

    }

    protected void adviseData(String itemID, String aliasOfItem,
                    Variant oldValue, Variant newValue) {
        Chain ic = device;
        int nwVal = newValue.iValue;
        System.out.println(ic.getID() + aliasOfItem);
        System.out.println(oldValue.iValue);
        System.out.println(nwVal);
        System.out.println(itemID);
        if (debug >= 3)
            debug("信号 " + aliasOfItem + " 当前值＝" + nwVal);
        if ("贴标机运行状态" == aliasOfItem) {
            boolean old = ic.isOnline();
            // Only bit 0 is read: 7 gives online and 6 gives offline. setOnline is called only
            // when the state changes.
            boolean nw = (nwVal & 0x1) == 1;
            if (old != nw) {
                ic.setOnline((nwVal & 0x1) == 1);
            }
            if (old && !nw)
                debug(".线体开机启动切换到未启动");
        } else if ("贴标机准备中" == aliasOfItem) {
        } else if ("贴标机就绪" == aliasOfItem) {
        } else if ("开机准备时间" == aliasOfItem) {
            开机准备时间 = nwVal;
        } else if ("设备运转时间" == aliasOfItem) {
            设备运转时间 = nwVal;
        }  else if ("待机时间" == aliasOfItem) {
            待机时间 = nwVal;
        } else if ("贴标数量" == aliasOfItem) {
            贴标数量 = nwVal;
        } else if ("error" == aliasOfItem) {
            String msg = getError(ERROR, nwVal);
            // The message is stored even when null; only a non-null one is emitted as an error.
            ic.setErrorMsg(msg);
            if (msg != null)
                dso.emitError(ic.getID(), msg);
        } else
            super.adviseData(aliasOfItem, oldValue, newValue);
    }

    public String 获取详细状态信息() {
        StringBuffer sb = new StringBuffer("<table border=1>");
        sb.append("<caption>").append(getID());
        sb.append("<tr><th>监视项<th>当前值");
        sb.append("<tr><td>开机准备时间<td>").append(开机准备时间);
        sb.append("<tr><td>设备运转时间<td>").append(设备运转时间);
        sb.append("<tr><td>待机时间<td>").append(待机时间);
        sb.append("<tr><td>贴标数量<td>").append(贴标数量);
        return sb.toString();
    }

    public void 保存状态到文件(final ObjectOutputStream os) throws IOException {
        // Only palletNo is written, and 从文件中恢复状态 reads exactly that one object back as a String.
        os.writeObject(palletNo);
    }
    public void 从文件中恢复状态(final ObjectInputStream is) throws IOException, ClassNotFoundException {
        palletNo = (String)is.readObject();
    }
    public boolean isOnline() {
        return device.isOnline();
    }
    public boolean isEmpty() {
        return device.isEmpty();
    }

    public boolean isRunning() {
        if (super.isRunning())
            return true;
        Chain ic = device;
        // A non-null direction on the chain counts as running even when the superclass reports
        // idle.
        if (ic.getDirection() != null) {
            return true;
        }
        return false;
    }
    //开机
    public void 下发开机动作(final String isopen) {
        // A non-numeric isopen throws NumberFormatException and nothing is sent.
        发送命令电报(Integer.parseInt(isopen), -1, "设备开关");
    }
    public void 下发MES工单任务(Instruction an) {
    }


    /**********TMJ贴标机指令***********/
    public void 下发开机动作1(final String isopen,final String singlejobtype) {
        int isopened = Integer.parseInt(isopen);
            ItemGroup ig = itemGroup;
            if (ig != null) {
                String 任务变量 = "";
                // Only job type "4" resolves to 设备开关; anything else looks up 未知, which is written
                // only if the group defines it.
                if ("4".equals(singlejobtype)) {
                    任务变量 = "设备开关";
                }else{
                    任务变量 = "未知";
                }

                int opcItem任务类型 = ig.indexOfItemByAlias(this,任务变量);
                if (opcItem任务类型 < 0) {
                    debug("组" + ig.getName() + "未给设备 "	+ this + " 定义Opc Item：" + 任务变量);
                } else {
                    // The task-number item is looked up only when jobNo >= 0; when it is found,
                    // the job number is written with the task type.
                    int opcItem任务号 = jobNo >= 0 ? ig.indexOfItemByAlias(this, "任务号") : -1;
                    if (opcItem任务号 < 0) {
                        try {
                            ig.syncWrite(opcItem任务类型, isopened);
                            if (debug > 1)
                                debug(this + "执行单一任务" + isopened + " 的请求");
                        } catch (Exception e) {
                            // Failures are logged and swallowed, so the caller cannot tell whether
                            // the device received the command.
                            error(e, this + "下发单一任务" + isopened + " 报文失败");
                        }
                    } else {
                        try {
                            // Writes both items in one call: the first array holds item indices
                            // and the third the values, paired by position.
                            ig.syncWrite(new int[] { opcItem任务号, opcItem任务类型 }, 2, new int[] { jobNo, isopened });
                            if (debug > 1)
                                debug(this + "下发执行单一任务" + isopened + " 的请求，任务号 " + jobNo);
                        } catch (Exception e) {
                            error(e, this + "下发单一任务" + isopened + " 报文失败");
                        }
                    }
                }
            }
    }




}
