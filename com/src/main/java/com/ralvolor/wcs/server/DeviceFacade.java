/*
 * Abstract base for device controllers. It holds one device's current instruction and a queue of
 * waiting instructions, and its synchronized methods add, reorder, look up and drop them.
 * getCurrentInst and fetchNext repair currInst by pulling the next queued instruction whose status
 * is non-null and whose carrier location equals this device's ID, so dead or moved instructions
 * are dropped. OPC group changes arrive in dataChanged and are passed item by item to adviseData.
 * Byte helpers read and write PLC memory, including fixed four-character job numbers. State is
 * saved and restored as an ordered object stream, pallet scans are validated, and MES JSON replies
 * are reduced to true or false.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.mcs.server.InstructionListener;
import com.ralvolor.mcs.server.MotorRuntimeRecorder;
import com.ralvolor.mcs.server.TCPOutputStream;
import com.ralvolor.wcs.data.HttpClientUtil;
import com.solrinix.comm.Queue;
import com.solrinix.log.LogWriter;
import com.solrinix.opc.CallbackEvent;
import com.solrinix.opc.CallbackListener;
import com.solrinix.opc.Item;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Device;
import com.solrinix.stock.DeviceStatusObserver;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Generic over the device type so getDevice returns the concrete device; the facade registers
 * itself as listener of its ItemGroup through setItemGroup.
 */
public abstract class DeviceFacade<T extends Device> implements CallbackListener 
{
	/**
	 * Copied into debug by each new instance's field initializer, so changing it affects only
	 * facades created afterwards; the code logs more as debug passes the thresholds 0, 1, 2, 3 and
	 * 5.
	 */
	public static int defaultDebug;
	protected int debug = defaultDebug;
	protected T device;

    /**
     * Stays null until the first queued instruction or a restore creates it, and reset sets it
     * back to null, so every reader checks for null first.
     */
    protected Queue<Instruction> instQueue;
    protected Instruction currInst;
    /**
     * Must be assigned before insertBeforeAll, getInstructionInfo, 保存状态到文件 or manual pallet scans
     * run, since each of them dereferences it to confirm an instruction still exists, classify it
     * or find a pallet's owner.
     */
    protected InstAnalyzer analyzer;
    /**
     * Used only by convertToSendBackType, to refill store data of the converted instruction.
     */
    protected InstructionListener instLsnr;
    /**
     * Receives the error text when recvMesMessage hits an exception.
     */
    protected DeviceStatusObserver dso;
    MotorRuntimeRecorder runtimeLogger;
    /**
     * 当前作业状态，48或50为待机，其它为正执行任务
     */
    volatile short jobType;
    /**
     * 上报的当前作业指令号
     */
    protected int jobNo = -1;
    /**
     * Shown in the status table only when it is non-negative and differs from jobNo.
     */
    protected int lastJobNo = -1;

    /**
     * 监视PLC、MCGS等控制系统的参数集合对象
     */
    protected ItemGroup itemGroup;

    /**
     * 与本设备有冲突的其它设备
     */
    protected DeviceFacade[] linkedDevices;

    /**
     * Written and read back by the save and restore pair and returned by
     * getLastestFinishedInstruction.
     */
    protected volatile Instruction lastFinishedInstruction;

    /**
     * 最近传过的指令
     */
    protected volatile Instruction lastPassedInstruction;

    protected String screenID;

    boolean traceJob = true;
	/**
	 * 上次扫到的托盘号
	 */
	String lastPalletNo;
	/**
	 * 当前扫到的托盘号
	 */
	volatile String palletNo;
	/**
	 * 有效的托盘号的定义规范
	 */
	Pattern 有效托盘号规则;
    /**
     * When null, debug and error write straight to standard output and standard error instead.
     */
    LogWriter logger;
    /**
     * 是否有扫托盘号的扫码器
     */
    boolean 安装有托盘扫码器 = false;

    /**
     * 当前托盘的材料类型
     */
    protected volatile String materialType;
    /**
     * 设备通讯断开时的警告信息
     */
    public static final String warn_通讯断开 = "通讯断开";
    
    /**
     * 无法自动执行任务的原因
     */
    volatile String 未自动执行原因;
    volatile String 未自动生成任务原因;
    /**
     * 检查闲置状态时，附加要判定的其它设备
     */
    public DeviceFacade[] 自动补盘闲置检查设备;
    /**
     * 日志标记时间用
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("M-d H:mm:ss");
    boolean 是否有货 = false;

    /**
     * Only the device is set here; the queue, analyzer, listener and item group start out null.
     */
    protected DeviceFacade(T device) {
        this.device = device;
    }
    
    /**
     * The base ignores hasStoreJob and accepts an outbound pallet exactly when the idle check for
     * x passes.
     */
    public boolean 检测是否可以承接出库托盘(boolean hasStoreJob, Instruction x) {
	    return 检测是否闲置(x);
    }

    /**
     * 调整指令插队执行，将指令插到队列最前面或直接作为当前指令
     * @param inst
     */
    public synchronized void insertBeforeAll(Instruction inst) {
        // With no current instruction, inst becomes current only if the analyzer still maps its
        // producer and job number to this same object and it is not canceled.
        Instruction current = getCurrentInst();
        if (current == null) {
            if (inst != analyzer.findBy(inst.getProducer(), inst.getJobNo()) || isCanceled(inst))
                throw new RuntimeException("不能让 " + this + " 执行不在本设备上的指令");
            current = inst;
            currInst = inst;
        }
        // Drains the queue from the front until an entry with inst's number is found, dropping
        // canceled entries; entries after the match stay queued.
        Instruction queued = null, local = null;
        List<Instruction> dequeued = new ArrayList(instQueue.size());
        while ((queued = instQueue.get()) != null) {
            if (isCanceled(queued))
                continue;
            dequeued.add(queued);
            if (queued.getNo() == inst.getNo()) {
                local = queued;
                break;
            }
        }
        // Puts the drained entries back in reverse order with insertBeforeFirst, which restores
        // their order minus the match. Example: queue A,B,X,C with inst X drains A,B,X, then
        // inserts B and then A, giving A,B,C.
        for (int i=dequeued.size()-1; i>=0; i--) {
            queued = dequeued.get(i);
            if (queued != local)
                instQueue.insertBeforeFirst(queued);
        }
        // Not found in the queue, for example because inst is already current, so the analyzer
        // check is repeated before inst is used directly.
        if (local == null) {
            if (inst != analyzer.findBy(inst.getProducer(), inst.getJobNo()) || isCanceled(inst))
        		throw new IllegalStateException("队列中未发现该任务");
            local = inst;
	 	}
        // A priority above -1 is lowered to -1, -1 stays as it is, and anything below -1 is
        // refused.
        if (local.priority > -1)
            local.priority = -1;
        else if (local.priority < -1)
            throw new RuntimeException("内部设定的优先顺序不能改变");
        
        // Compared by instruction number, not by identity.
        if (current.getNo() == inst.getNo())
    		throw new IllegalStateException("已经是最前面的任务了");
    	// If the device is idle for inst and the reported jobNo differs from the current
    	// instruction's job number, the two are swapped: current returns to the queue head and
    	// inst runs now. Otherwise inst waits at the head and runs next.
    	if (检测是否闲置(inst) && this.jobNo != current.getJobNo()) {
            instQueue.insertBeforeFirst(current);
            currInst = local;
	 	} else {
            instQueue.insertBeforeFirst(local); //优先执行，直接插在最前面，等当前动作完成时，会自动按队列第一个的任务执行
            if (debug > 0)
                debug("因当前设备未待机或当前指令已经执行，稍后优先执行指令 " + local.getNo());
	 	}
        if (debug > 5)
            debug("调整执行顺序后，队列中指令，" + toString(instQueue) + ", 当前指令 " + currInst.getNo());
    }

    /**
     * 收到新开始的指令
     * @param inst 收到的新指令
     */
    public synchronized void 接收任务(Instruction inst) {
        // Canceled or already held instructions are dropped. Others are tagged with this device as
        // carrier location, become current if none is live, or else join the queue tail.
        if (ignoreInvalid(inst))
            return;
        if (debug > 2)
            debug("收到指令" + inst);
	    recordLocation(inst);
        // This call may itself promote a queued instruction, so a new one is queued behind it.
        Instruction curr = getCurrentInst();
        if (curr == null)
            currInst = inst;
        else {
            if (instQueue == null)
                instQueue = new Queue();
            instQueue.put(inst);
            if (debug > 3)
                debug("\t新指令入列，当前指令" + currInst + "，队列中指令数：" + instQueue.size());
        }
    }

    /**
     * 收到新开始的指令
     * @param inst 收到的新指令
     */
    public synchronized void 接收任务1(Instruction inst) {
        if (ignoreInvalid(inst))
            return;
        if (debug > 2)
            debug("收到指令" + inst);
	    recordLocation(inst);
        Instruction curr = getCurrentInst();
        if (curr == null)
            currInst = inst;
        else {
            if (instQueue == null)
                instQueue = new Queue();
            // Unlike 接收任务, when a pallet scanner is fitted and the scanned pallet equals the new
            // instruction's carrier, the new instruction takes over at once and the current one
            // moves to the queue head.
            if (安装有托盘扫码器 && palletNo != null && palletNo.equals(inst.getCarrier())) {
                if (debug > 0)
                    debug("接收的新指令 " + inst + " 匹配当前托盘号，将当前指令 " + curr + " 插到指令队列最前面");
                instQueue.insertBeforeFirst(curr);
                currInst = inst;
            }
            else {
                instQueue.put(inst);
                if (debug > 3)
                    debug("\t新指令入列，当前指令" + currInst + "，队列中指令数：" + instQueue.size());
            }
        }
    }

    /**
     * 接收指令时，判断是否能忽略的，子类可以先检测
     * @param nw 新接收的指令
     * @return 若接收的指令要忽略，返回true，否则false
     */
    protected boolean ignoreInvalid(Instruction nw) {
        // An instruction counts as a duplicate when it is the very currInst object or the queue
        // reports it as present; a null queue cannot hold duplicates.
        if (isCanceled(nw))
            return true;
        if ((nw != currInst && (instQueue == null || !instQueue.exists(nw))))
            return false;
       else {
            if (debug > 1)
                debug("收到重复指令，系统已将其丢弃");
            return true;
            }
       }

    /**
     * 记录下物件所在设备
     * @param an 需记录存储位置的作业指令
     */
    protected void recordLocation(Instruction an) {
        // getCurrentInst, fetchNext and fetchInstruction skip any instruction whose carrier
        // location is not this device's ID, so this tag is what keeps it here.
        an.setCarrierLoc(getID());
    }

    /**
     * 获取对应错误号的说明
     *
     * @param errors    错误提示数组
     * @param errorCode 错误号
     * @return
     */
    public static String getError(String[] errors, int errorCode) {
        // Clamps the code into the array bounds: with 4 entries, code 7 reads index 3 and code -2
        // reads index 0. An empty array yields index -1 and throws.
        return errors[Math.min(Math.max(errorCode, 0), errors.length - 1)];
    }
    
    public T getDevice() {
        return device;
    }  
   
    protected boolean isCanceled(Instruction an) {
        // A null status counts as canceled, the same test the queue scans use.
        return an == null || an.getStatus() == null;
    }
    
    /**
     * 获取设备是否在线
     * @return 在线返回true，离线返回false
     */
    public boolean isOnline() {
        // Base answer is always false.
        return false;
    }

    /**
     * 获取设备是否空闲
     * @return 闲置返回true，否则返回false
     */
    public boolean 检测是否闲置(Instruction forTarget) {
		// Base answer is always false, so insertBeforeAll, checkOffloadable and
		// linkedDevicesOnIdle treat a plain facade as busy.
		return false;
	}

    /**
     * 获取设备是否正在执行动作
     * @return 执行中返回true，否则返回false
     */
    public boolean isRunning() {
        return false;
	 }

    /**
     * 检测设备上是否无货
     * @return 无货返回true，否则返回false
     */
    public boolean isEmpty() {
        return false;
    }
    
    /**
     * 复位设备，清除当前指令和指令队列
     *
     * @param argument 复位参数
     */
    public void reset(Object argument) {
        // Drops the current instruction and the whole queue without notifying anyone; the argument
        // is not used here, and the next 接收任务 builds a fresh queue.
        if (currInst != null) {
            debug("系统复位时，强行删除当前指令" + currInst);
            currInst = null;
        }
        if (instQueue != null) {
            debug("系统复位时，强行清除指令队列，入列的指令个数为：" + instQueue.size());
            instQueue = null;
        }
    }   
    
    /**
     * 立刻停止当前设备所有运行动作
     */
    public void stop() {
        // Throws UnsupportedOperationException here; the same holds for clearWarning, pause and
        // switchOnline.
        throw new UnsupportedOperationException("暂未实现");
    }

    /**
	 * 取消警报
	 */
	public void clearWarning() {
		throw new UnsupportedOperationException("暂未实现");
	}

    /**
     * 暂停或恢复当前设备队列的指令调度发送
     *
     * @param type 暂停或恢复的类型
     */
    protected Byte pause(Byte type) {
        throw new UnsupportedOperationException("暂未实现");
    }

    /**
     * 自动获取当前指令的下一个作业指令
     * @param curr 当前指令对象
     * @return 若存在下一个指令对象，则返回之，否则返回null
     */
    protected synchronized Instruction fetchNext(Instruction curr) {
        // Advances only while curr is still the current instruction, so a caller holding an old
        // reference cannot skip a newer one. The queue is read until a live instruction on this
        // device appears; if none does, currInst becomes null.
        if (curr == currInst) {
            Instruction an = null;
            if (instQueue != null)
                while ((an = instQueue.get()) != null && (an.getStatus() == null || !device.getID().equals(an.getCarrierLoc())));
            currInst = an;
        }
        return currInst;
    }

    /**
     * 记录异常信息
     *
     * @param ex  异常对象
     * @param msg 异常提示说明
     */
    public void error(Throwable ex, String msg) {
        // With a logger, the entry is logged at level 1 and echoed to System.err only when
        // TCPOutputStream.initialSystemOut is set and differs from the present System.out. A stack
        // trace is printed only for exceptions without a message.
        String logMessage = toString().concat(" ").concat(msg);
        if (logger != null) {
            logger.log(ex, logMessage, 1);
            if (TCPOutputStream.initialSystemOut != null) {
                if (TCPOutputStream.initialSystemOut != System.out) {
                    System.err.println(logMessage);
                    if (ex.getMessage() == null)
                        ex.printStackTrace();
                }
            }
        }
        else {
            System.err.println(logMessage);
            if (ex.getMessage() == null)
                ex.printStackTrace();
        }
    }

    /**
     * 记录调试信息
     *
     * @param msg 调试信息
     */
    public void debug(String msg) {
        // Same routing as error, but at log level 2 and echoed to System.out.
        String logMessage = toString().concat(" ").concat(msg);
        if (logger != null) {
            logger.log(logMessage, 2);
            if (TCPOutputStream.initialSystemOut != null) {
                if (TCPOutputStream.initialSystemOut != System.out)
                    System.out.println(logMessage);
            }
        }
        else
            System.out.println(logMessage);
    }

    public String toString() {
        // The device ID prefixes every debug and error line.
        return String.valueOf(device.getID());
    }

    public String getID() {
        return device.getID();
    }

    /**
     * 获取当前设备的调试开关
     *
     * @return
     */
    public int getDebug() {
        return debug;
    }

    /**
     * 设置当前设备是否在系统控制运行中输出调试信息
     *
     * @param debug
     */
    public void setDebug(int debug) {
        this.debug = debug;
    }

    public ItemGroup getItemGroup() {
        return itemGroup;
    }

    public void setItemGroup(ItemGroup itemGroup) {
        // The old group is detached before the new one is attached so that only one group calls
        // back; passing null just detaches.
        ItemGroup old = this.itemGroup;
        if (old != null)
            old.removeCallbackListener(this);
        this.itemGroup = itemGroup;
        if (itemGroup != null)
            itemGroup.addCallbackListener(this);
    }

    public void dataChanged(CallbackEvent e) {
        // The group's cached items and old values are paired by index for the first getCntItems
        // entries; an exception for one item is logged and the remaining items are still
        // delivered.
        ItemGroup target = (ItemGroup) e.getSource();
        Item[] items = target.getCachedActiveItems();
        Variant[] oldValues = target.getCachedOldValues();
        for (int i = 0, n = e.getCntItems(); i < n; i++) {
            Item item = items[i];
            if (item != null) {
                try {
                    adviseData(item.getAlias(), oldValues[i], item.getValue());
                } catch (Exception ex) {
                    error(ex, ".dataChanged " + item.getAlias());
                }
            }
        }
    }


    /**
     * 监视变量或标志位的值是否有变化
     *
     * @param oldValue 变量或标志位的原值
     * @param newValue 变量或标志位的现值
     */
    protected void adviseData(String aliasOfItem, Variant oldValue, Variant newValue) {

    }

    /**
     * 监视指令执行中流程值的实时变化
     *
     * @param itemID   数据项ID
     * @param aliasOfItem 需变更的流程名
     * @param oldValue    变更前流程的值
     * @param newValue    变更后流程的值
     */
    protected void adviseData(String itemID, String aliasOfItem, Variant oldValue, Variant newValue) {
        // The item ID is dropped and the call goes to the three-argument form.
        adviseData(aliasOfItem, oldValue, newValue);
    }

    /**
     * 将一个字节写入PLC内存空间中
     *
     * @param container 数据容器对象
     * @param index     PLC内存的索引
     * @param cmdByte   准备写入到PLC的命令
     */
    protected void write(byte[] container, int index, int cmdByte) {
        // Only the low 8 bits of cmdByte are stored.
        container[index] = (byte) cmdByte;
    }

    protected void write(byte[] container, byte[] cmdBytes) {
        // Copies to the start of container, which must be at least as long as cmdBytes.
        for (int i = 0; i < cmdBytes.length; i++)
            container[i] = cmdBytes[i];
    }

    /**
     * 获取当前指令的作业号
     *
     * @param index 数据索引号
     * @return 当前指令号
     */
    public static int getJobNo(byte[] container, int index) {
        // Reads four ASCII characters as a decimal number: "0123" becomes "123" and then 123, and
        // four zeros or non-digits give "0" and then 0.
        return Integer.parseInt(readNoString(container, index, 4), 10);
    }

    protected int writeJobNo(byte[] container, int index, int no) {
        int noStringLength = 4;
        // Right-aligns the digits in four bytes without clearing the unused leading ones: 57
        // writes '5','7' at index+2 and index+3, and 123456 keeps only "3456".
        writeNoString(container, index, Integer.toString(no, 10), noStringLength);
        return noStringLength;
    }

    protected static void writeNoString(byte[] container, int index, String no, int noLength) {
        // Writes from the last byte backwards until either the field or the string runs out.
        for (int i = index + noLength - 1, j = no.length() - 1; i >= index && j >= 0; i--)
            container[i] = (byte) no.charAt(j--);
    }

    /**
     * 在PLC内存中读一个字节的字节码
     *
     * @param index 数据索引号
     * @return 字节码
     */
    protected short read(byte[] msgBytes, int index) {
        // Masks to an unsigned value from 0 to 255.
        return (short) (msgBytes[index] & 0xff);

    }

    protected int readInt(byte[] container, int index) {
        // Big-endian: bytes 00 00 01 2C give 300.
        int n = (container[index] << 24) & 0xff000000;
        n |= (container[index + 1] << 16) & 0xff0000;
        n |= (container[index + 2] << 8) & 0xff00;
        n |= (container[index + 3]) & 0xff;
        return n;
    }

    /**
     * 在PLC内存中读一个字符
     *
     * @param msgBytes
     * @param index    数据索引号
     * @return 字符
     */
    protected static char readChar(byte[] msgBytes, int index) {
        // Bytes from 0x80 upward are sign-extended, giving chars from 0xFF80.
        return (char) msgBytes[index];
    }

    /**
     * 从指令流中解析出数字字符串
     *
     * @param msgBytes
     * @param index
     * @param length
     * @return
     */
    protected static String readNoString(byte[] msgBytes, int index, int length) {
        // Characters before the first digit 1 to 9 are skipped, including '0' and spaces. After
        // that, digits are kept and anything else becomes '0'. Example: space,'1',space,'2' gives
        // "102", and a field with no nonzero digit gives "0".
        StringBuffer sb = null;
        char c;
        boolean firstZero = true;
        for (int i = 0; i < length; i++) {
            c = (char) msgBytes[index + i];
            if (c > '0' && c <= '9') {
                if (firstZero) {
                    firstZero = false;
                }
            } else if (firstZero) {
                continue;
            } else {
                c = '0';//未匹配上则置为'0'
            }
            if (sb == null) {
                sb = new StringBuffer(length - i);
            }
            sb.append(c);
        }
        return firstZero ? "0" : sb.toString();
    }

    public void 设备上报信号发生变化(byte[] messageBytes, int start, int length, String messageInfo) {

    }

    /**
     * If currInst is canceled or sits on another device, it is replaced by the first live queued
     * instruction located here, and dead entries on the way are discarded. With an empty or null
     * queue it becomes null.
     */
    public synchronized Instruction getCurrentInst() {
        Instruction curr = currInst;
        if (isCanceled(curr) || !device.getID().equals(curr.getCarrierLoc())) {
            if (curr != null && debug > 5) {
                debug("获取当前指令时，currInst(" + curr + ")正执行设备是 " + curr.getCarrierLoc() + ", 状态是 " + curr.getStatus());
                Thread.dumpStack();
            }
            if (instQueue != null) {
                int size = instQueue.size();
                if (size > 0) {
                	while ((curr = instQueue.get()) != null && (curr.getStatus() == null || !device.getID().equals(curr.getCarrierLoc())));
                    // The size drops by more than one exactly when the loop discarded dead
                    // entries.
                    if (size - 1 != instQueue.size() && debug > 5) {
                        debug("出现错误：提取队列中下一个任务时，队列中任务个数递减不止1个，为 " + (size - instQueue.size()));
                        Thread.dumpStack();
                    }
                    if (debug > 5)
                    	debug("警告：获取当前指令方法返回了队列中指令 " + curr);
                    currInst = curr;
                } else
                    curr = currInst = null;
            } else
                curr = currInst = null;
        }
        return curr;
    }
    
    /**
     * Covers bytes from start up to but not including end, each preceded by a space. Bytes up to
     * 32, which includes every negative byte, are shown in hex: {0x41,0x0D} gives " A d".
     */
    public String toString(byte[] bytes, int start, int end){
    	 StringBuffer sb = new StringBuffer();
         if (bytes == null)
             return null;
         for (int i = start; i < end; i++) {
             sb.append(' ');
             if (bytes[i] <= 32)
                 sb.append(Integer.toHexString(bytes[i] & 0xff));
             else
                 sb.append((char) bytes[i]);
         }
         return sb.toString();
    }
    
    protected String getInstructionInfo(Instruction inst) {
    	return getInstructionInfo(inst, false);
    }
    
    /**
     * A non-empty remark replaces the whole text. Otherwise the analyzer's classification picks
     * the cells: outward shows the source, transfer shows source and target, and the rest shows
     * the target if set. Example: an outward 整盘出库 from cell K1 with pallet P1 and job 12 gives
     * "K1出库  托盘号P1,任务号 12".
     */
    protected String getInstructionInfo(Instruction inst, boolean jobFinished) {
    	StringBuffer info = new StringBuffer();
        String remark = inst.getRemark();
        if (remark != null && remark.length() > 0)
        	info.append(remark);
        else {
	        if (analyzer.isOutward(inst)) {//出库或拣选
	        	StockCell sc = inst.getFrom();
	        	info.append(sc.getKwbh()).append(("整盘出库".equals(inst.getType()) ? "出库" : "拣选"));
	        } else if (analyzer.isTransfer(inst)) {
	        	StockCell sc = inst.getFrom();
	        	info.append(sc.getKwbh()).append("转");
	        	info.append(inst.getTo().getKwbh());
	        } else {
                StockCell sc = inst.getTo();
                if (sc != null)
                    info.append(sc.getKwbh());
                info.append("入库".equals(inst.getType()) ? "入库" : "回库");
	        }
	        if (jobFinished)
	        	info.append("完成");
	        String tph = inst.getCarrier();
	        if (tph != null && tph.length() > 0)
	        	info.append("  托盘号").append(tph);
	        info.append(",任务号 ").append(inst.getJobNo());
        }
        return info.toString();
    }

    /**
     * 将拣选出库指令转换为拣选回库指令
     * @param pickOutInstruction
     */
    protected void convertToSendBackType(Instruction pickOutInstruction) {
        // Changes the instruction object itself: its type, READY status and a job number raised by
        // 5001. refillStoreInfo runs while the source cell is still set, and only then does the
        // source become the target and the source is cleared.
        if (isCanceled(pickOutInstruction))
            return;
        pickOutInstruction.setType("拣选回库");
        pickOutInstruction.setStatus(Instruction.READY);
        pickOutInstruction.setJobNo(pickOutInstruction.getJobNo() + 5001);
        instLsnr.refillStoreInfo(pickOutInstruction);
        pickOutInstruction.setTo(pickOutInstruction.getFrom());
        pickOutInstruction.setFrom(null);
    }
    
    /**
     * 切换设备的在线状态
     * @param online 要切的目标在线状态，false为离线，true为在线
     */
    public void switchOnline(boolean online) {
        throw new UnsupportedOperationException("暂未实现");
    }
    
    /**
     * 重新执行指令
     * @param target
     */
    public synchronized void 再次执行任务(Instruction target) {
        throw new UnsupportedOperationException(this + " 不支持重新执行指令");
    }
    
    /**
     * 获取自动线设备的详细状态信息
     * <p> 编写HTML
     * @return
     */
    public String 获取详细状态信息() {
    	// Builds an HTML table: the job state row appears only when jobType is at least 48, and
    	// the reported job number only when it is non-negative.
    	StringBuffer sb = new StringBuffer("<table border=1>");
    	sb.append("<caption>").append(getID());
    	sb.append("<tr bgcolor=gray><th>监视项<th>当前值");
    	if (jobType >= 48) {
    		sb.append("<tr><td>当前作业状态<td>").append(jobType == 48 || jobType == 50  ? "待机" : "正执行任务");
    	}
    	if (jobNo >= 0) {
    		sb.append("<tr><td>上报的任务号<td>").append(jobNo);
    		if (jobNo != lastJobNo && lastJobNo >= 0)
    			sb.append("(上次为").append(lastJobNo).append(")");
    	}
    	Instruction curr = getCurrentInst();
    	String tph = null;
    	if (curr != null) {
    		sb.append("<tr><td>当前作业指令<td>").append(curr.getJobNo());
    		Queue q = instQueue;
            if (q != null && q.size() > 0) {
                sb.append("<tr><td>队列中指令<td>");
                Enumeration<Instruction> insts = q.elements();
                // Lists live job numbers; on the seventh one it adds ",...共 N" and stops, where N
                // is the raw queue size including canceled entries. Eight live entries show
                // "1,2,3,4,5,6,...共 8".
                for (int max = 5, cnt = 0; insts.hasMoreElements();) {
                    Instruction inst = insts.nextElement();
                    if (!isCanceled(inst)) {
                    	if (cnt > 0)
                            sb.append(',');
                    	if (cnt > max) {
                    		sb.append("...共 ").append(q.size());
                    		break;
                    	}
                        sb.append(inst.getJobNo());
                        cnt++;
                    }
                }
            }
    		// tph is always null here, so the pallet row shows the current instruction's carrier.
    		if (tph == null)
    			tph = curr.getCarrier();
    	}
		if (tph != null && tph.length() > 0)
			sb.append("<tr><td>托盘号<td>").append(tph);
    	return sb.toString();
    }

    public void setLinkedDevices(DeviceFacade[] devices) {
        this.linkedDevices = devices;
    }

     /**
     * 检查与本设备有冲突的其它设备是否闲置，可决定本设备是否能执行本次指令
     * @return 其它有冲突的设备都闲置时返回true，否则false
     */
    protected boolean linkedDevicesOnIdle() {
        // A null array counts as idle; otherwise each linked device is asked with a null target,
        // and the first busy one yields false.
        DeviceFacade[] devices = linkedDevices;
        if (devices != null) {
            for (int i = 0; i < devices.length; i++)
                if (!devices[i].检测是否闲置(null))
                    return false;
            return true;
        }
        return true;
    }
    
	/**
	 * 以字符串输出任务号列表
	 * @param q 任务队列
	 * @return 任务号 列表
	 */
	static String toString(Queue q) {
	    // Lists instruction numbers from getNo, not job numbers, and includes canceled entries.
	    StringBuffer sb = new StringBuffer();
	    Enumeration insts = q.elements();
	    while (insts.hasMoreElements()) {
	        if (sb.length() > 0)
	            sb.append(',');
	        sb.append(((Instruction) insts.nextElement()).getNo());
	    }
	    return sb.toString();
	}

	/**
	 * 在StringBuffer后面追加数组所有数
	 * @param sb
	 * @param array
	 * @return
	 */
	public static StringBuffer appendArray(StringBuffer sb, int[] array) {
		// Comma-separated with no trailing comma; an empty array leaves sb unchanged.
		boolean first = true;
		for (int x : array) {
			if (first) {
				sb.append(x);
				first = false;
			}
			else
				sb.append(',').append(x);
		}
		return sb;
	}
	
	/**
	 * 在队列中查询任务号对应的指令，并将其设为当前指令
	 * @param jobNo
	 * @return
	 */
	protected synchronized Instruction fetchInstruction(int jobNo) {
		// Only job numbers 1 to 49999 are looked up; any other value returns null without touching
		// the queue.
		if (jobNo > 0 && jobNo < 50000) {
	        Instruction an = currInst;
	        if (isCanceled(an) || !device.getID().equals(an.getCarrierLoc()))
	        	an = currInst = null;
	        // A live current instruction with this job number is kept. Otherwise the queue is
	        // rotated: dead entries are dropped and each live non-match moves to the tail, until
	        // the match is found or the first moved entry comes round again. Example: queue
	        // A(3),B(7),C(9) for job 7 moves A to the tail and stops at B, leaving C,A.
	        if (an == null || an.getJobNo() != jobNo) {
		        Queue q = instQueue;
		        if (q != null && q.size() > 0) {
		        	Instruction first = null;
		        	while ((an = instQueue.get()) != null) {
		        		if (an.getStatus() != null && device.getID().equals(an.getCarrierLoc())) {
				        	if (an.getJobNo() == jobNo)
				        		break;
				        	instQueue.put(an);
				        	if (first == an) {
				        		an = null;
				        		break;
				        	} else if (first == null)
				        		first = an;
		        		}
		        	}
		        }
	        }
	        // A match found in the queue becomes current and the old current goes back to the
	        // queue head. If nothing matched and a different instruction is current, null is
	        // returned.
	        if (an != null && an != currInst) {
            	if (currInst != null)
            		instQueue.insertBeforeFirst(currInst);
	        	currInst = an;
	        } else if (currInst != null && currInst.getJobNo() != jobNo) {
        		return null;
	        }
	        return currInst;
		}
		return null;
	}
	
	/**
	 * 通知指令已手工清除了
	 * @param inst
	 */
	public void notifyInstructionRemovedManually(Instruction inst) {
		// The unsynchronized check is repeated inside the lock so that only one thread advances
		// through fetchNext.
		if (inst == currInst) {	
			if (debug > 5) debug("通知当前指令 " + inst + " 已删除");
			synchronized (this) {
				if (inst == currInst) // 同步后再次判断，只有一个线程取下一条指令
					fetchNext(inst);
			}
		}
		else if (instQueue != null && instQueue.size() > 0) {
			if (instQueue.remove(inst) && debug > 5)
				debug("通知队列中指令 " + inst + " 已删除");
		}
	}

    /**
     * 定期检查设备状态
     */
    public void checkState() {
    }

    public void 定期请求管理系统处理数据() {
    }

    /**
     * 定期向Mes系统上报库存
     */
    public void 定期上报Mes库存() {
    	
    }

    /**
     * 将自动线设备的状态保存到文件中
     * @param os 输出流
     * @throws java.io.IOException
     */
    public void 保存状态到文件(ObjectOutputStream os) throws IOException {
    	// Order of writes must match 从文件中恢复状态: placeholder, last finished, last passed, pallet
    	// number, current, then the count and queue entries only when current is non-null.
    	os.writeObject(null); // 保留位，与恢复时的读取对应
    	os.writeObject(lastFinishedInstruction);
    	os.writeObject(lastPassedInstruction);
    	os.writeObject(palletNo);
        synchronized (this) {
            Instruction x = currInst;
            if (isCanceled(x) || analyzer.findBy(x.getProducer(), x.getJobNo()) == null)
                x = null;
            os.writeObject(x);
            if (x != null) {
                Queue q = instQueue;
                int cnt = q != null ? q.size() : 0;
                os.writeInt(cnt);
                if (cnt > 0) {
                    Enumeration<Instruction> elements = q.elements();
                    while (elements.hasMoreElements()) {
                        x = elements.nextElement();
                        // Entries the analyzer no longer knows are written as null but still
                        // counted, so the reader reads cnt objects and skips the nulls.
                        if (isCanceled(x) || analyzer.findBy(x.getProducer(), x.getJobNo()) == null)
                        	x = null;
                        os.writeObject(x);
                    }
                }
            }
        }
    }

    /**
     * 从文件中恢复自动线设备的状态
     * @param is 输入流
     */
    public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
    	// Discards the placeholder written by the save.
    	is.readObject();
    	lastFinishedInstruction = (Instruction) is.readObject();
    	lastPassedInstruction = (Instruction) is.readObject();
    	palletNo = (String) is.readObject();
        Instruction curr = (Instruction) is.readObject();
        // Restored entries are appended to any existing queue rather than replacing it, and
        // currInst is left unchanged when the saved current was null.
        if (curr != null) {
        	currInst = curr;
            int cnt = is.readInt();
            if (cnt > 0) {
                Queue q = instQueue;
                if (q == null)
                    q = instQueue = new Queue();
                for (int j = 0; j < cnt; j++) {
                    Object one = is.readObject();
                    if (one != null)
                        q.put(one);
                }
            }
        }
    }
    
    /**
     * 判断指令对应的托盘是否能下货
     * @param inst
     * @return
     */
    public boolean checkOffloadable(Instruction inst) {
        // The base treats a pallet as offloadable exactly when the device is idle for it.
        return 检测是否闲置(inst);
    }

	/**
	 * 通知扫到新的条码
	 * @param 托盘号 扫到的托盘号
	 * @param 手动 是否手动提供
	 */
	public void 通知扫到条码(String 托盘号, Boolean 手动) {
		if (托盘号 != lastPalletNo) {
			if (palletNo != null && !palletNo.equals(托盘号)) // 托盘换了时，记录上一个托盘号
					lastPalletNo = palletNo;
			// Checks run only while a job number has been reported and the new non-null pallet
			// differs from the last one.
			if (jobNo >= 0 && 托盘号 != null && !托盘号.equals(lastPalletNo)) {
				String msg = null;
				// A number failing the pattern clears palletNo on automatic scans. A manual entry
				// is also checked for the same pallet on another device with a different job
				// number.
				if (有效托盘号规则 != null && !有效托盘号规则.matcher(托盘号).matches()) {
					msg = "非法托盘号 " + 托盘号;
					if (!Boolean.TRUE.equals(手动))
						palletNo = null;
				} else if (Boolean.TRUE.equals(手动)) {
		            DeviceFacade owner = analyzer.findDeviceOwnedPallet(托盘号);
		            if (owner != null && owner != this && owner.jobNo != jobNo)
		                msg = "设备 " + owner + " 上有相同托盘 " + 托盘号;
		        }
				// On a problem, manual input throws and automatic scans set the device warning; in
				// both cases palletNo is not updated.
				if (msg != null) {
					if (Boolean.TRUE.equals(手动))
						throw new IllegalArgumentException(msg);
					device.setWarningMsg(msg);
					return;
				} else
					// 没问题时，要重置材料
					materialType = null;
			}
		}
		palletNo = 托盘号;
    	if (debug > 1) 
    		debug("当前托盘号被设定为" + palletNo);
	}

	/**
	 * 通过反射设置本对象或设备对象中的字段值
	 * @param field 字段名
	 * @param value 字段值
	 */
	public void setFieldValue(String field, String value) {
		// Searches this facade's class hierarchy first, then the device's; a field found in
		// neither raises a RuntimeException.
		Field f = null;
		Object obj = null;
		try {
			obj = this;
			Class cl = obj.getClass();
			f = getDeclareField(cl, field);
		} catch (SecurityException e) {
			error(e, "");
		} catch (NoSuchFieldException e) {
			obj = device;
			Class cl = obj.getClass();
			try {
				f = getDeclareField(cl, field);
			} catch (SecurityException e1) {
				error(e, "");
			} catch (NoSuchFieldException e1) {}
		}
		if (f == null)
			throw new RuntimeException("Not declare field " + field);
		Class ft = f.getType();
		f.setAccessible(true);
		try {
			// Only int, boolean, Boolean, short, byte, long and String fields are supported; an
			// empty string sets Boolean and String fields to null. Parse failures are rethrown as
			// RuntimeException with only the original exception's text.
			if (ft.equals(int.class))
				f.setInt(obj, Integer.parseInt(value));
			else if (ft.equals(boolean.class))
				f.setBoolean(obj, Boolean.parseBoolean(value));
			else if (ft.equals(Boolean.class))
				f.set(obj, "".equals(value) ? null : Boolean.valueOf(value));
			else if (ft.equals(short.class))
				f.set(obj, Short.parseShort(value));
			else if (ft.equals(byte.class))
				f.set(obj, Byte.parseByte(value));
			else if (ft.equals(long.class))
				f.set(obj, Long.parseLong(value));
			else if (ft.equals(String.class))
				f.set(obj, "".equals(value) ? null : value);
			else
				throw new RuntimeException("Not support field type " + ft);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
	
    /**
     * Walks superclasses up to Object, so private fields declared at any level are found.
     */
    private static Field getDeclareField(Class cl, String field) throws NoSuchFieldException {
       if (cl.equals(Object.class))
           throw new NoSuchFieldException(field);
       try {
           return cl.getDeclaredField(field); // 在本级类中查找
       } catch (NoSuchFieldException e1) {
           return getDeclareField(cl.getSuperclass(), field); // 找父类
       }
   }
	
	/**
	 * Formats epoch milliseconds with the shared month-day hour:minute:second pattern, which has
	 * no year.
	 */
	public String formatTime(long t) {
		String s;
		synchronized (dateFormat) { // SimpleDateFormat is not thread-safe
			s = dateFormat.format(new Date(t));
		}
		return s;
	}

	/**
	 * 获取最近完成的指令
	 * @return
	 */
	public Instruction getLastestFinishedInstruction() {
		return lastFinishedInstruction;
	}

    /**
     * 下发Mes工单任务
     * @param an 指令
     */
	public void 下发MES工单任务(Instruction an) {
	
	}

    /**
     * 下发开机动作
     * @param isopen 是否开机
     */
	public void 下发开机动作(String isopen) {
		// The one-argument form uses "设备开关" as the type.
		下发开机动作(isopen, "设备开关");
    }

	public void 下发开机动作(String isopen, String type) {
	}

	public void 订单完成() {
    }
	/**
	 * 处理Mes服务返回的结果
	 * @param result Mes服务返回的内容
	 * @param message 请求的说明
	 * @return 请求成功返回true，否则false
	 */
	public boolean recvMesMessage(String result, String message, String type) {
		System.out.println(result);
		Device d = this.device;
		try {
			JSONObject jo;
			// An empty, null or "{}" reply counts as a failed call. Otherwise a "result" object
			// with codetype "1" means success, any other codetype fails, and with no "result"
			// object the "desc" text is logged and false is returned.
			if(("").equals(result) || result == null || ("{}").equals(result)){
				System.out.println(d.getID() + "：" + message + "请求调用mes服务失败");
				debug(d.getID() + "：" + message + "请求调用mes服务失败");
				return false;
			}else{
				jo = JSON.parseObject(result);
				JSONObject resultObj = jo.getJSONObject("result");
				if (resultObj != null){
					String codetype = resultObj.getString("codetype");
					JSONArray ja = resultObj.getJSONArray("resultinst");
					String ss = JSON.toJSONString(ja);
					if("1".equals(codetype)) { 
						debug(d.getID()+message+"请求成功");
						return true;
					}else{
						return false;
					}
				}else{
					if(jo.getString("desc") != null){
						System.out.println(jo.getString("desc"));
						debug(d.getID() + message + "请求失败：" + jo.getString("desc"));
					}
					return false;
				}
			}		
		} catch (Exception e) {
			// Any parse or access error is reported through dso and the method returns false.
			e.printStackTrace();
			dso.emitError(d.getID(), "处理" + message + "请求时出现错误：" + e.getMessage());
			return false;
		}
	}
	/**
	 * 向Mes反馈设备状态变化
	 * @param deviceid 设备编号
	 * @param aliasid 变化项的别名
	 * @param newvalue 新值
	 * @param remarkstr 备注
	 */
	public void dataChangedToMes(String deviceid, String aliasid, String newvalue, String remarkstr) {
		// Sends service 1 a five-element array: device ID, alias, new value, a yyyy-MM-dd HH:mm:ss
		// timestamp and the remark. The reply is only logged, and JSON parse errors propagate to
		// the caller.
		Date nowTime = new Date(System.currentTimeMillis());
		SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String retStrFormatNowDate = sdFormatter.format(nowTime);
		String result = "";
		Object para[] = new Object[5];
		
		para[0] = deviceid;
		para[1] = aliasid;
		para[2] = newvalue;
		para[3] = retStrFormatNowDate;
		para[4] = remarkstr;
		result = HttpClientUtil.callMesService(1, para);
		debug("反馈设备状态:" + result);
		JSONObject jo;
		if(("").equals(result) || result == null || ("{}").equals(result)){
			System.out.println(deviceid + "：反馈设备状态调用mes服务失败");
			debug(deviceid + "：反馈设备状态调用mes服务失败");
		}else{
			jo = JSON.parseObject(result);
			JSONObject resultObj = jo.getJSONObject("result");
			if (resultObj != null){
				String codetype = resultObj.getString("codetype");
				if("1".equals(codetype)) {
					System.out.println("反馈设备状态成功");
					debug(deviceid + "反馈设备状态成功");
				}else{
					System.out.println(resultObj.getString("desc"));
					debug(deviceid + "反馈设备状态失败：" + resultObj.getString("desc"));
				}
			}else{
				if(jo.getString("desc") != null){
					System.out.println(jo.getString("desc"));
					debug(deviceid + "反馈设备状态失败：" + jo.getString("desc"));
				}
			}	
		}
	}
}
