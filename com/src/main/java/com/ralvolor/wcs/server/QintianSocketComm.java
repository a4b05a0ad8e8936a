/*
 * Keeps one TCP connection to a remote device PC, sends fixed-layout frames and passes received
 * frames to registered MessageHandlers. open starts a read thread and, when writeInterval is above
 * zero, a write thread; both get the same Socket from the synchronized openSocket. close
 * interrupts both threads, closes the socket and empties the send queue. The write thread writes
 * the head of messagePacketsToWrite and records a packet that expects a reply in 待设备PC应答的包,
 * resending it until the read thread sees a matching reply and removes it under ackLock. The read
 * thread answers device-initiated frames by pushing an acknowledgement to the queue head, and the
 * write thread queues a heartbeat when nothing has been received for a while.
 */
package com.ralvolor.wcs.server;

import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.log.LogWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Each instance takes an index from a static counter so that several read threads starting
 * together spread out their first connect. Host, port and identifiers come from
 * changeConnectionString and setParameter; thread names and the log file are built in open, so
 * values set after open reach them only at the next open.
 */
public final class QintianSocketComm implements PortComm {

    /**默认端口号*/
    private int remotePcPort = 7000;

    private String host;
    private Socket socketConnectPc;
    /**
     * Read by both worker threads and by handleMessage. close clears it after interrupting the
     * threads and emptying the queue, and sendMessage refuses new packets while it is false.
     */
    volatile boolean opened;
    private Thread readThread;
    private Thread writeThread;

    /**收到信息包缓冲区大小*/
    private final int rcvBufferSize = 8092;

    /**
     * Milliseconds each thread waits per loop: the write thread waits this long on the queue
     * monitor, and the read thread waits this long on readLock when no reply is awaited; 0 makes
     * open start no write thread.
     */
    private int writeInterval = 1000;

    /**无收发数据超过此时长则发送心跳包*/
    private final int heartbeatInterval = 15 * 1000;

    private int checkRcvStopDelay = 20 * 1000;// 读超时参数 SO_TIMEOUT

    /**
     * Handlers are called in reverse order of registration; adding more than one only logs a note.
     */
    private final List<MessageHandler> handlers = new ArrayList<MessageHandler>(1);

    private int debugLevel = 1;

    /**
     * Send queue and also the monitor that sendMessage and the read thread notify. The write
     * thread always writes the element at index 0, so acknowledgements inserted there go out
     * before older requests. A packet awaiting a reply stays in the queue until it is acknowledged
     * or dropped.
     */
    private final List<MessageBytes> messagePacketsToWrite = Collections.synchronizedList(new LinkedList<MessageBytes>());

    /**
     * Raised by every constructor and lowered by finalize only when the finalized instance holds
     * the highest index.
     */
    private static int cntInstances = 0;
    private final int instanceIndex;

    private LogWriter logger;

    /**已发送、等待设备PC应答的包*/
    MessageBytes 待设备PC应答的包 = null;

    /**
     * Used in thread names and in the log file name. When set through setParameter it also becomes
     * the identifier in the heartbeat and the template. It follows the host only while it is still
     * the same object as the previous host.
     */
    private String pcName;

    /**报文模板*/
    private static final byte[] FIXED = new byte[]{0x02, 0x57, 0x41, 0x4c, 0x3f, 0x3f, 0x3f, 0x3f, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x03};
    /**
     * Copy of FIXED with this instance's identifier filled in; the instance createCommandBytes
     * starts every outgoing frame from it, so changeConnectionString or a pcName parameter must
     * have built it before that method runs.
     */
    private byte[] template;
    /**
     * Queued by the write thread when the queue is empty, no reply is awaited and nothing has
     * arrived for heartbeatInterval. The same object is reused, so its send count is reset each
     * time it is queued.
     */
    private MessageBytes heartbeatPacket;
    /**
     * Copied into each MessageBytes built with the one-argument constructor; with the default of 3
     * a request is written three times before it is dropped.
     */
    private int resendTimes = 3;

    /**最近一次收发数据时间*/
    private transient long 最近收发数据时间 = 0;

    /**
     * Monitor on which the write thread waits for a reply and on which the read thread clears the
     * awaited packet and calls notifyAll.
     */
    private final Object ackLock = new Object();
    /**
     * Monitor the write thread notifies after a packet's first write, which cuts short the read
     * thread's writeInterval wait.
     */
    private final Object readLock = new Object();

    /**
     * Set by the logDir parameter; when present, each open replaces the logger with a new
     * LogWriter writing there.
     */
    private File logFileDir;

    /**
     * Only IOException is caught here, so an unparsable port number still propagates out of the
     * constructor as NumberFormatException.
     */
    public QintianSocketComm(String hostAndPort){
        try {
            this.changeConnectionString(hostAndPort);
        } catch (IOException e) {
        }

        this.instanceIndex = ++cntInstances;
    }

    /**
     * Accepts "host:port", "host:" or "host". For example "dev1:7100" sets both, "dev1:" keeps the
     * previous port, and an empty string leaves host and port unchanged.
     */
    public void changeConnectionString(String newHostAndPort) throws IOException {
        String lastHost = this.host;
        int indexSeparator = newHostAndPort.indexOf(':');
        if (indexSeparator >= 0) {
            this.host = newHostAndPort.substring(0, indexSeparator);
            String nextToken = newHostAndPort.substring(indexSeparator + 1);
            if (nextToken.length() > 0) {
                this.remotePcPort = Integer.parseInt(nextToken);
            }
        } else if (newHostAndPort.length() > 0) {
            this.host = newHostAndPort;
        }

        // Reference comparison. On the first call both are null, so pcName becomes the host; once
        // setParameter gives pcName its own string, later host changes leave it alone.
        if (this.pcName == lastHost) {
            this.pcName = this.host;
        }

        // The heartbeat and template are rebuilt only for a host of at most four bytes, which
        // matches the four bytes writeBytes gives the identifier. A longer host keeps the previous
        // packets, and on the first call those are still null.
        byte[] hostBytes = this.host.getBytes();
        if (hostBytes.length <= 4) {
            this.heartbeatPacket = new MessageBytes(createCommandBytes(null, hostBytes, null, null));
            this.template = createCommandBytes(null, hostBytes, null, null);
        }

        // A live connection is restarted so the threads reconnect to the new address; the
        // socketConnectPc check skips the restart while no socket exists yet.
        if (this.isOpened()) {
            synchronized(this){
                if (this.socketConnectPc != null) {
                    this.close();
                    this.open();
                }
            }
        }

    }

    /**
     * Options are name=value tokens separated by commas or whitespace, for example
     * "debug=2,writeInterval=500 pcName=AB12". Unknown names are ignored. A parse failure in any
     * option except debug is logged and rethrown as IllegalArgumentException carrying the whole
     * string.
     */
    public void setParameter(String parameterStr) throws IllegalArgumentException {
        StringTokenizer st = new StringTokenizer(parameterStr, ", \r\n\t\f");

        try {
            while(st.hasMoreTokens()) {
                String nextArg = st.nextToken();
                int indexSep = nextArg.indexOf(61);
                // A token whose separator is missing or at index 0 gets an empty name and so
                // matches no option.
                String name = indexSep > 0 ? nextArg.substring(0, indexSep) : "";
                String value = indexSep > 0 ? nextArg.substring(indexSep + 1) : nextArg;
                if (name.equals("debug")) {
                    try {
                        // Values ending in "false" give 0, "true" gives 1, and anything else is
                        // parsed as a number; for example "debug=3" sets 3. An unparsable value
                        // leaves the level unchanged.
                        this.debugLevel = !value.endsWith("false") ? (!"true".equals(value) ? Integer.parseInt(value) : 1) : 0;
                    } catch (Exception e) {
                    }
                } else if (name.equals("checkRcvStopDelay")) {
                    this.setCheckRcvStopDelay(Integer.parseInt(value));
                } else if (name.equals("writeInterval")) {
                    this.setWriteInterval(Integer.parseInt(value));
                } else if (name.equals("pcName")) {
                    // Unlike changeConnectionString, this rebuilds the heartbeat and template for
                    // a value of any length; createCommandBytes cuts the identifier to its four
                    // bytes.
                    this.pcName = value;
                    byte[] valueBytes = value.getBytes();
                    this.heartbeatPacket = new MessageBytes(createCommandBytes(null, valueBytes, null, null));
                    this.template = createCommandBytes(null, valueBytes, null, null);
                } else if (name.equals(("resendTimes"))) {
                    // Affects only packets created afterwards, because MessageBytes copies the
                    // value in its constructor, so the existing heartbeat keeps its old count.
                    resendTimes = Integer.parseInt(value);
                } else if (name.equals(("logDir"))) {
                    // The directory is created if missing but is used only at the next open.
                    File dir = new File(value);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    logFileDir = dir;
                }
            }

        } catch (Exception ex) {
            this.debug("setParameter", ex);
            throw new IllegalArgumentException(parameterStr);
        }
    }

    /**
     * Both threads call this under the instance lock, so whichever comes first connects and the
     * other then receives the same connected socket. A null or empty host throws IOException with
     * no message.
     */
    private synchronized Socket openSocket(boolean async) throws IOException {
        if (this.host != null && this.host.length() != 0) {
            Socket s = this.socketConnectPc;
            // 读写线程共用一个连接，已连接则直接返回
            if (s != null && s.isConnected() && !s.isClosed()) {
                return s;
            } else {
                s = new Socket();
                s.setSoTimeout(this.checkRcvStopDelay);// 读取不是无限等待，超时抛出 SocketTimeoutException
                s.setReceiveBufferSize(rcvBufferSize);// 收到电报缓冲区大小
                s.setKeepAlive(true);
                s.setPerformancePreferences(1, 2, 0);
                s.setTrafficClass(20);
                s.setSoLinger(true, 1);// seconds
                s.setTcpNoDelay(true);
                // 连接超时不少于10秒
                int connectTimeout = this.checkRcvStopDelay;// msec
                // With the default 20000 ms the connect waits 20000 ms, while a setting of 3000 is
                // raised to 10000.
                if (connectTimeout < 10 * 1000) {
                    connectTimeout = 10 * 1000;
                }
                // Stored before connect, so a failed attempt leaves an unconnected socket here;
                // the next call replaces it because isConnected is false.
                this.socketConnectPc = s;
                s.connect(new InetSocketAddress(this.host, this.remotePcPort), connectTimeout);
                return s;
            }
        } else {
            throw new IOException();
        }
    }

    /**
     * A second open while already opened only logs, at debug level above 1. Otherwise the flag is
     * set before the threads start so their loops see it, and any previous logger is stopped and
     * replaced when logFileDir is set.
     */
    public synchronized void open() {
        if (this.opened) {
            if (this.debugLevel > 1) {
                this.debug("opened", this);
            }
        } else {
            this.opened = true;
            if (logFileDir != null) {
                if (logger != null){
                    logger.stop();
                }
                LogWriter logWriter = new LogWriter(host, logFileDir, pcName + "_{yyMMdd}.log");
                logWriter.setLogLevel(debugLevel);
                logger = logWriter;
            }
            // The read thread reconnects on its own, so open returns without waiting for the
            // connection.
            this.readThread = new QintianSocketComm.ReadThread();
            this.readThread.start();
            if (this.writeInterval > 0) {
                this.writeThread = new QintianSocketComm.WriteThread();
                this.writeThread.start();
            }
        }
    }

    public boolean isOpened() {
        return this.opened;
    }

    /**
     * Lowers the instance counter only for the most recent instance, drops the handlers and closes
     * a still-open connection; every error is swallowed.
     */
    protected void finalize() {
        try {
            if (cntInstances == this.instanceIndex) {
                --cntInstances;
            }

            this.handlers.clear();
            super.finalize();
            if (this.opened) {
                this.close();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Interrupting first sets each thread's valid flag to false. Closing the socket afterwards is
     * what ends a read blocked on the input stream, because a java.net socket read does not react
     * to interrupt; the read thread then finds valid false and stops.
     */
    public void close() {
        Thread t = this.readThread;
        if (t != null) {
            if (t.isAlive()) {
                t.interrupt();
            }

            this.readThread = null;
        }

        t = this.writeThread;
        if (t != null) {
            if (t.isAlive()) {
                t.interrupt();
            }

            this.writeThread = null;
        }

        try {
            Socket s = this.socketConnectPc;
            if (s != null) {
                s.close();
                this.socketConnectPc = null;
            }
        } catch (Exception ex) {
            this.debug("close", ex);
        }

        // Pending packets and the awaited reply are discarded, so nothing queued before close is
        // sent after a later open.
        this.messagePacketsToWrite.clear();
        this.待设备PC应答的包 = null;
        this.opened = false;
        if (logFileDir != null){
            if (logger != null){
                logger.stop();
            }
        }

        this.handleMessage(null, 0, 0);
    }

    /**
     * Handlers are not deduplicated, so adding the same one twice makes it receive every frame
     * twice.
     */
    public void addMessageHandler(MessageHandler handler) {
        if (this.handlers.size() > 0) {
            this.debug("Added message handlers more than one", null);
        }

        this.handlers.add(handler);
    }

    /**
     * Removes every entry equal to the handler, not only the first; the index advances only when
     * nothing was removed, so adjacent duplicates are all caught.
     */
    public void removeMessageHandler(MessageHandler handler) {
        int i = 0;

        while(i < this.handlers.size()) {
            if (handler.equals(this.handlers.get(i))) {
                this.handlers.remove(i);
            } else {
                ++i;
            }
        }

    }

    /**
     * Delivers both frames and status events. A frame passes the buffer, the offset after its
     * start byte and the length up to its terminal byte. A null buffer signals connection state,
     * and the read thread passes its error type in length: 1 no route, 2 connect timeout, 3 other
     * open failure, 4 read failure.
     */
    private void handleMessage(byte[] bytes, int begin, int length) {
        int n = this.handlers.size();

        for(int i = n - 1; i >= 0; --i) {
            // Checked before every handler, so a close during delivery stops the remaining calls.
            if (this.opened) {
                this.handlers.get(i).handleMessage(this, bytes, begin, length);
            }
        }

    }

    /**
     * A packet equal to one already queued is dropped. The exception is a packet equal to the one
     * currently awaiting a reply: it is queued again even though that packet is still in the
     * queue. notify wakes the write thread early from its writeInterval wait.
     */
    public void sendMessage(byte[] bytes) {
        if (this.opened) {
            List<MessageBytes> messagePacketsToWrite = this.messagePacketsToWrite;
            MessageBytes awaited = this.待设备PC应答的包;
            if (awaited == null || !Arrays.equals(awaited.bytes, bytes)) {
                synchronized(messagePacketsToWrite) {
                    for(int i = 0; i < messagePacketsToWrite.size(); ++i) {
                        if (Arrays.equals(messagePacketsToWrite.get(i).bytes, bytes)) {
                            if (this.debugLevel > 1) {
                                this.debug("待发送队列中存在相同电报 " + new String(bytes), null, "接收待发送数据");
                            }
                            return;
                        }
                    }
                }
            } else if (this.debugLevel > 1) {
                this.debug("待应答电报等同于新电报 " + new String(bytes), null, "接收待发送数据");
            }

            synchronized(messagePacketsToWrite) {
                messagePacketsToWrite.add(new MessageBytes(bytes));
                messagePacketsToWrite.notify();
                return;
            }
        } else {
            this.debug("通讯未建立，不能往待发送队列中加入待发送数据 " + new String(bytes, 0, bytes.length), null);
        }
    }

    /**
     * Builds a frame from the instance template with command, location and, when given, the
     * argument padded or cut to length; for example argument "7" with length 3 becomes 7, space,
     * space.
     */
    public void sendMessage(byte[] location, String command, CharSequence commandArgument, int length) {
        this.sendMessage(createCommandBytes(command, location, commandArgument != null ? paddingSpace(commandArgument, length) : null));
    }

    /**
     * Each char is cast to a byte, keeping its low eight bits. Longer input is cut and shorter
     * input is padded with spaces: ("AB", 4) gives A, B, space, space, and a null raw gives all
     * spaces.
     */
    public static byte[] paddingSpace(CharSequence raw, int length) {
        byte[] all = new byte[length];
        int rawLen = raw != null ? raw.length() : 0;

        for(int i = 0; i < length; ++i) {
            all[i] = (byte)(i < rawLen ? raw.charAt(i) : ' ');
        }

        return all;
    }

    /**
     * Appends newStr uncut, then fillChar until the appended text reaches length characters. For
     * example ("AB", 5, '0') appends AB followed by 000, and a newStr longer than length gets no
     * fill.
     */
    public static void append(StringBuffer container, CharSequence newStr, int length, char fillChar) {
        int rawLen = newStr != null ? newStr.length() : 0;
        int newLen = rawLen + length;
        if (newLen > container.capacity()) {
            container.setLength(newLen);
        }

        if (rawLen > 0) {
            container.append(newStr);
        }

        while(rawLen < length) {
            container.append(fillChar);
            ++rawLen;
        }

    }

    /**
     * Same as the four-argument append, with a space as the fill character.
     */
    public static void append(StringBuffer container, CharSequence newStr, int length) {
        int rawLen = newStr != null ? newStr.length() : 0;
        int newLen = rawLen + length;
        if (newLen > container.capacity()) {
            container.setLength(newLen);
        }

        if (rawLen > 0) {
            container.append(newStr);
        }

        while(rawLen < length) {
            container.append(' ');
            ++rawLen;
        }

    }

    /**
     * Loops until valid is false. Each pass connects if needed, waits briefly for the write thread
     * and reads into a growing buffer. Once the bytes end with the terminal byte, it splits them
     * into frames, matches replies to the awaited packet and acknowledges device-initiated frames.
     */
    class ReadThread extends Thread{
        boolean valid = true;
        /**
         * Last status reported to handlers. Each error type is reported only once until a
         * successful read resets it to 0, so a repeating failure does not flood handlers.
         */
        int lastErrorType = 0;

        ReadThread() {
            super("QintianSocketComm.read @" + QintianSocketComm.this.pcName);
            this.setDaemon(true);
        }

        /**
         * Clearing valid first lets the loop exit even when the interrupt arrives while the thread
         * is not waiting or sleeping.
         */
        public void interrupt() {
            this.valid = false;
            super.interrupt();
        }

        public void run() {
            try {
                // Instance 1 starts at once and later instances wait 100 ms per index: instance 4
                // waits 400 ms, instance 10 waits 1000 ms, and any instance after 10 waits 2000
                // ms.
                if (QintianSocketComm.this.instanceIndex > 1) {
                    Thread.sleep(QintianSocketComm.this.instanceIndex <= 10 ? QintianSocketComm.this.instanceIndex * 100 : 2000);
                }
            } catch (InterruptedException e) {
                return;
            }

            int lengthPerBatch = 8092;// 初始缓冲区长度
            byte[] buffer = new byte[lengthPerBatch];
            int cntReaded = 0;// 当前批次此次已读取字节数
            int start = 0;// 当前批次已有字节数
            Socket s = null;
            InputStream is = null;
            int readErrorTimes = 0;
            // A batch is parsed only once its last byte is the terminal byte.
            byte firstByte = 2;
            byte terminalByte = 3;

            while(this.valid) {
                int debugLevel = QintianSocketComm.this.debugLevel;

                try {
                    // Runs on the first pass and after any path that set s to null. start is reset
                    // on a new connection, so a partial frame from the old one is discarded.
                    if (s == null || !s.isConnected()) {
                        try {
                            is = null;
                            s = QintianSocketComm.this.openSocket(true);
                            is = s.getInputStream();
                            start = 0;
                        } catch (NoRouteToHostException e) {
                            if (debugLevel > 0) {
                                if (debugLevel > 1) {
                                    QintianSocketComm.this.debug("connect 1", e, this);
                                } else {
                                    QintianSocketComm.this.debug("connect 1 " + e.toString(), this);
                                }
                            }

                            if (this.lastErrorType != 1) {
                                this.lastErrorType = 1;
                                QintianSocketComm.this.handleMessage(null, 0, this.lastErrorType);
                            }

                            // With no route the thread sleeps five read timeouts but at least 10
                            // seconds; with the default 20000 ms that is 100000 ms before
                            // retrying.
                            Thread.sleep(Math.max(5 * QintianSocketComm.this.checkRcvStopDelay, 10 * 1000));
                            continue;
                        } catch (SocketTimeoutException e) {
                            if (debugLevel > 0) {
                                if (debugLevel > 1) {
                                    QintianSocketComm.this.debug("connect 2", e, this);
                                } else {
                                    QintianSocketComm.this.debug("connect 2 " + e.toString(), this);
                                }
                            }

                            if (this.lastErrorType != 2) {
                                this.lastErrorType = 2;
                                QintianSocketComm.this.handleMessage(null, 0, this.lastErrorType);
                            }
                            // A connect timeout is retried at once, since the connect itself
                            // already waited connectTimeout.
                            continue;
                        } catch (Exception ex) {
                            // A failure after the thread was stopped ends it without reporting;
                            // otherwise the open is retried after 500 ms.
                            if (!this.valid) {
                                return;
                            }

                            QintianSocketComm.this.debug("open 3", ex, this);
                            if (this.lastErrorType != 3) {
                                this.lastErrorType = 3;

                                try {
                                    QintianSocketComm.this.handleMessage(null, 0, this.lastErrorType);
                                } catch (Exception e) {
                                }
                            }

                            if (this.valid) {
                                Thread.sleep(500);
                            }
                            continue;
                        }
                    }

                    // With no reply awaited, waits up to writeInterval. The write thread notifies
                    // readLock after a packet's first transmission, so reading then starts
                    // promptly. With writeInterval 0 there is no write thread, so it reads at once.
                    if (QintianSocketComm.this.待设备PC应答的包 == null && QintianSocketComm.this.writeInterval > 0) {// 无待应答电报时，先等待写线程发送
                        synchronized(QintianSocketComm.this.readLock) {
                            try {
                                QintianSocketComm.this.readLock.wait(QintianSocketComm.this.writeInterval);
                            } catch (Exception e) {
                                QintianSocketComm.this.debug("readLock.wait", e);
                                if (!this.valid) {
                                    return;
                                }
                            }

                        }
                    }

                    if (is == null) {
                        is = s.getInputStream();
                        if (debugLevel > 2) {
                            QintianSocketComm.this.debug("重新获取输入流，此时start=" + start, this);
                        }
                    }

                    cntReaded = 0;
                    int cnt = buffer.length;
                    // Kept bytes are preserved and the read goes after them. If they fill the
                    // buffer it doubles, for example from 8092 to 16184. If 10485760 bytes are
                    // already held, the kept bytes are dropped and reading restarts at 0.
                    if (start > 0) {
                        if (cnt <= start) {
                            if (start < 10485760) {
                                byte[] newBuffer = new byte[cnt << 1];
                                System.arraycopy(buffer, 0, newBuffer, 0, start);
                                buffer = newBuffer;
                            } else {
                                QintianSocketComm.this.debug("Buffer is full", null, s);
                                start = 0;
                            }
                        }

                        cnt -= start;
                    }

                    // Blocks for at most SO_TIMEOUT; a timeout raises SocketTimeoutException,
                    // which the IOException branch below handles.
                    cntReaded = is.read(buffer, start, cnt);
                    if (cntReaded > 0) {
                        QintianSocketComm.this.最近收发数据时间 = System.currentTimeMillis();
                        // Any received data clears the error count and the last status, so the
                        // next failure is reported to handlers again.
                        if (readErrorTimes > 0 || this.lastErrorType != 0) {
                            readErrorTimes = 0;
                            this.lastErrorType = 0;
                        }
                    } else {
                        if (debugLevel > 2) {
                            QintianSocketComm.this.debug("cntReaded=" + cntReaded, this);
                        }

                        // -1 means the peer closed the stream, and dropping s makes the next pass
                        // reconnect; a read of 0 just loops.
                        if (cntReaded < 0) {
                            if (debugLevel > 2) {
                                QintianSocketComm.this.debug("cntReaded < 0", this);
                            }

                            try {
                                s.close();
                            } catch (Exception e) {
                            }

                            s = null;
                        }
                        continue;
                    }
                } catch (IOException ex) {
                    // Read timeouts also land here. The socket is kept through four consecutive
                    // errors while it is open and checkRcvStopDelay is at most 60000 ms, and
                    // closed on the fifth; with 20000 ms that is about 100 seconds without data. A
                    // larger timeout reconnects after every error.
                    if (this.valid) {
                        ++readErrorTimes;
                        if (this.lastErrorType != 4) {
                            this.lastErrorType = 4;
                            try {
                                QintianSocketComm.this.handleMessage(null, 0, this.lastErrorType);
                            } catch (Exception e) {
                            }
                        }
                        if (debugLevel > 0) {
                            QintianSocketComm.this.debug("Read 4", ex, this);
                        }
                        if (readErrorTimes < 5 && !s.isClosed() && QintianSocketComm.this.checkRcvStopDelay <= 60 * 1000) {
                            continue;
                        }
                        if (readErrorTimes > 5) {
                            QintianSocketComm.this.debug("重连后，连续" + readErrorTimes + "次读取异常", this);
                        }
                        readErrorTimes = 0;

                        try {
                            s.close();
                        } catch (Exception e) {
                        }

                        s = null;
                        continue;
                    }
                    break;
                } catch (InterruptedException ex) {
                    if (this.valid) {
                        QintianSocketComm.this.debug("read 7", ex, this);
                    }

                    this.lastErrorType = 7;
                    break;
                } catch (Throwable ex) {
                    if (!this.valid) {
                        return;
                    }

                    if (debugLevel > 0) {
                        QintianSocketComm.this.debug("read 8", ex, this);
                    }

                    this.lastErrorType = 8;
                    continue;
                }

                // Counts all bytes held: the kept bytes plus this read. For example 10 kept bytes
                // and a 12-byte read give 22.
                int 实际读取字节数 = start == 0 ? cntReaded : cntReaded + start;
                // A batch shorter than one bare frame, FIXED.length or 18 bytes, cannot be
                // complete, so it is kept and the next read appends to it.
                if (实际读取字节数 < QintianSocketComm.FIXED.length) {
                    start = 实际读取字节数;
                    continue;
                }
                // Only the batch's last byte is checked, so several frames that arrive together
                // are parsed in one pass once the final one is complete.
                if (terminalByte != buffer[start + cntReaded - 1]) {
                    start += cntReaded;
                    continue;
                }
                if (start > 0) {
                    start = 0;
                }

                try {
                    int begin = 0;
                    int i = 0;
                    int cnt = 0;
                    MessageBytes 待应答的包 = QintianSocketComm.this.待设备PC应答的包;

                    byte x;
                    // begin marks the byte after the latest start byte. A frame is taken at each
                    // terminal byte that follows it with at least one byte between, and begin
                    // moves past every terminal byte.
                    for(i = 0; i < 实际读取字节数; ++i) {
                        x = buffer[i];
                        if (x == firstByte) {
                            begin = i + 1;
                        } else if (x == terminalByte) {
                            if (i > begin && begin > 0) {
                                // begin points at the frame's first command byte, so these are its
                                // second and third command bytes, which sit at indexes 2 and 3 of
                                // an outgoing packet.
                                char type2 = (char)buffer[begin + 1];
                                char type3 = (char)buffer[begin + 2];
                                // A reply is matched by those two bytes alone. Removing the packet
                                // from the queue and clearing the awaited marker stops its
                                // resends, and notifyAll ends the write thread's reply wait at
                                // once.
                                if (待应答的包 != null && 待应答的包.bytes[2] == type2 && 待应答的包.bytes[3] == type3) {
                                    if (debugLevel > 1 && (debugLevel > 2 || type2 != 'A')) {
                                        QintianSocketComm.this.debug(QintianSocketComm.this.最近收发数据时间 - 待应答的包.发送时间 + " 毫秒内收到应答 " + new String(buffer, begin, i - begin), null);
                                    }

                                    synchronized(QintianSocketComm.this.ackLock) {
                                        // The marker is cleared only when the packet was still
                                        // queued; the write thread is woken either way.
                                        if (QintianSocketComm.this.messagePacketsToWrite.remove(待应答的包)) {
                                            QintianSocketComm.this.待设备PC应答的包 = null;
                                            待应答的包 = null;
                                        }

                                        QintianSocketComm.this.ackLock.notifyAll();
                                    }
                                } else if (debugLevel > 1) {
                                    QintianSocketComm.this.debug("接收 " + new String(buffer, begin, i - begin), this);
                                }

                                if (this.valid) {
                                    // These frames arrive unprompted and are acknowledged after
                                    // the handlers run; the acknowledgement's flag byte records
                                    // whether handling threw.
                                    boolean 设备主动上报电报 = type2 == 'D' || type2 == 'O' || type2 == 'R' || type3 == 'F';
                                    boolean handleOk = true;

                                    try {
                                        QintianSocketComm.this.handleMessage(buffer, begin, i - begin);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        handleOk = false;
                                    }

                                    // 设备主动上报的电报需回复应答，应答放在待发送队列最前
                                    if (设备主动上报电报) {
                                        // The acknowledgement is one byte longer than FIXED. Byte
                                        // 0 and the last byte come from FIXED, and byte 1 is a
                                        // fixed value. Bytes 2 to 16 copy 15 bytes of the received
                                        // frame starting at its second command byte, and byte 17
                                        // holds the result flag.
                                        byte[] ackBytes = new byte[QintianSocketComm.FIXED.length + 1];
                                        ackBytes[0] = QintianSocketComm.FIXED[0];
                                        ackBytes[1] = 87;
                                        System.arraycopy(buffer, begin + 1, ackBytes, 2, ackBytes.length - 4);
                                        ackBytes[ackBytes.length - 2] = (byte)(handleOk ? 49 : 48);
                                        ackBytes[ackBytes.length - 1] = QintianSocketComm.FIXED[QintianSocketComm.FIXED.length - 1];
                                        synchronized(QintianSocketComm.this.messagePacketsToWrite) {
                                            // Built with resendTimes 0, so the write thread sends
                                            // it once without awaiting a reply; index 0 puts it
                                            // ahead of any pending request.
                                            QintianSocketComm.this.messagePacketsToWrite.add(0, new MessageBytes(ackBytes, 0));
                                            QintianSocketComm.this.messagePacketsToWrite.notify();
                                        }

                                        // The awaited marker is cleared without removing its
                                        // packet from the queue. The write thread stops waiting,
                                        // sends the acknowledgement first, and then writes the
                                        // pending packet again with its send count kept.
                                        if (待应答的包 != null) {
                                            synchronized(QintianSocketComm.this.ackLock) {
                                                QintianSocketComm.this.待设备PC应答的包 = null;
                                                待应答的包 = null;
                                                QintianSocketComm.this.ackLock.notifyAll();
                                            }
                                        }
                                    }
                                }

                                ++cnt;
                            }

                            begin = i + 1;
                        }
                    }

                    if (begin < 实际读取字节数) {
                        begin--;
                        System.arraycopy(buffer, begin, buffer, 0, 实际读取字节数 - begin);
                        start = 实际读取字节数 - begin;
                        if (debugLevel > 1) {
                            QintianSocketComm.this.debug("Read.second。下一批字节附加到" + start + "，此次读取字节" + new String(buffer, 0, 实际读取字节数) + "，其中处理批数 " + cnt, null, s);
                        }
                    } else if (cnt > 1 && debugLevel > 1) {
                        QintianSocketComm.this.debug("一次处理的报文个数 " + cnt, s);
                    }
                } catch (Throwable ex) {
                    QintianSocketComm.this.debug("call handleMessage", ex, this);
                }
            }
        }
    }

    /**
     * Each pass waits on the queue for up to writeInterval, makes sure it holds a connected
     * socket, waits for any outstanding reply, then writes the queue head. The thread ends once
     * valid turns false.
     */
    class WriteThread extends Thread{
        volatile boolean valid = true;

        WriteThread() {
            super("QintianSocketComm.write@" + QintianSocketComm.this.pcName);
            this.setDaemon(true);
        }

        public void interrupt() {
            this.valid = false;
            super.interrupt();
        }

        public void run() {
            QintianSocketComm.MessageBytes messagePackage = null;
            OutputStream os = null;
            Socket s = null;

            while(true) {
                while(this.valid) {
                    synchronized(QintianSocketComm.this.messagePacketsToWrite) {
                        try {
                            // A notify from sendMessage or the read thread ends this wait early;
                            // otherwise every pass costs writeInterval, which also paces resends
                            // and the heartbeat check.
                            QintianSocketComm.this.messagePacketsToWrite.wait(QintianSocketComm.this.writeInterval);
                        } catch (Exception e) {
                            QintianSocketComm.this.debug("等待新发送报文终止", null, this);
                            if (!this.valid) {
                                return;
                            }
                        }
                    }

                    // On the first pass s is null, so the else path opens the socket and the next
                    // pass writes; the first packet therefore goes out one wait after start.
                    if (s != null && s.isConnected() && !s.isClosed()) {
                        if (os == null) {
                            try {
                                os = s.getOutputStream();
                            } catch (Exception e) {
                                if (QintianSocketComm.this.debugLevel > 0) {
                                    QintianSocketComm.this.debug("Get OutputStream ", e);
                                }
                                continue;
                            }
                        }

                        // While a reply is awaited, this wait and the queue wait add up to about
                        // 15000 ms between attempts. With writeInterval 1000 this waits 14000 ms
                        // unless the read thread notifies earlier.
                        if (QintianSocketComm.this.待设备PC应答的包 != null) {
                            synchronized(QintianSocketComm.this.ackLock) {
                                try {
                                    if (QintianSocketComm.this.debugLevel > 2) {
                                        QintianSocketComm.this.debug("等待应答，等待时长 " + (15000 - QintianSocketComm.this.writeInterval), null, this);
                                    }

                                    QintianSocketComm.this.ackLock.wait(15000 - QintianSocketComm.this.writeInterval);
                                } catch (Exception e) {
                                    QintianSocketComm.this.debug("等待应答终止", null, this);
                                    if (!this.valid) {
                                        return;
                                    }
                                }
                            }
                        }

                        // With nothing to send or await, the heartbeat is queued only after
                        // heartbeatInterval without received data, because only the read thread
                        // updates 最近收发数据时间.
                        if (QintianSocketComm.this.待设备PC应答的包 == null && QintianSocketComm.this.messagePacketsToWrite.isEmpty()) {
                            if (QintianSocketComm.this.heartbeatPacket == null || System.currentTimeMillis() - QintianSocketComm.this.最近收发数据时间 < QintianSocketComm.this.heartbeatInterval) {
                                continue;
                            }

                            QintianSocketComm.this.heartbeatPacket.发送次数 = 1;
                            QintianSocketComm.this.messagePacketsToWrite.add(QintianSocketComm.this.heartbeatPacket);
                        }

                        try {
                            messagePackage = QintianSocketComm.this.messagePacketsToWrite.get(0);
                            int 次数 = messagePackage.发送次数;
                            // A packet past its send limit is dropped and the awaited marker
                            // cleared. A packet with resendTimes 0, such as an acknowledgement,
                            // has count 1 here and is removed before its only write.
                            if (次数 > messagePackage.resendTimes) {
                                if (messagePackage.resendTimes > 0) {
                                    if (QintianSocketComm.this.debugLevel > 0) {
                                        QintianSocketComm.this.debug("发送 " + 次数 + " 次后 " + (System.currentTimeMillis() - messagePackage.发送时间) + " 毫秒内未应答，直接丢弃 " + messagePackage, null);
                                    }

                                    synchronized(QintianSocketComm.this.ackLock) {
                                        QintianSocketComm.this.messagePacketsToWrite.remove(messagePackage);
                                        QintianSocketComm.this.待设备PC应答的包 = null;
                                        continue;
                                    }
                                }

                                QintianSocketComm.this.messagePacketsToWrite.remove(messagePackage);
                            }

                            if (QintianSocketComm.this.debugLevel > 1 && (messagePackage != QintianSocketComm.this.heartbeatPacket || QintianSocketComm.this.debugLevel > 2)) {
                                if (次数 > 1) {
                                    QintianSocketComm.this.debug(messagePackage.发送次数 + "次发送 " + messagePackage, null, null);
                                } else {
                                    QintianSocketComm.this.debug("发送 " + messagePackage, null, null);
                                }
                            }

                            // Only packets that expect a reply count their sends and become the
                            // awaited packet. They stay queued, so the next pass writes the same
                            // packet again unless its reply removed it. With resendTimes 3 it is
                            // written at counts 1, 2 and 3 and dropped when count 4 comes up.
                            if (messagePackage.resendTimes > 0) {
                                ++messagePackage.发送次数;
                                QintianSocketComm.this.待设备PC应答的包 = messagePackage;
                            }

                            os.write(messagePackage.bytes);
                            os.flush();
                            // The send time is recorded and the read thread woken only on the
                            // first write, so logged reply times are measured from it.
                            if (次数 == 1) {
                                messagePackage.发送时间 = System.currentTimeMillis();
                                synchronized(QintianSocketComm.this.readLock) {
                                    QintianSocketComm.this.readLock.notifyAll();
                                }
                            }
                            continue;
                        } catch (IOException ex) {
                            if (QintianSocketComm.this.opened) {
                                QintianSocketComm.this.debug("发送 " + messagePackage, ex);

                                try {
                                    s.close();
                                } catch (Exception e) {
                                }

                                s = null;
                            }
                            continue;
                        } catch (RuntimeException ex) {
                            QintianSocketComm.this.debug("发送 " + messagePackage, ex);
                            continue;
                        }
                    }

                    // Reached when the socket is missing or closed; the stream is reset so the
                    // next write takes it from the new socket.
                    os = null;

                    try {
                        // When opening fails after the thread was stopped, the loop condition ends
                        // the thread.
                        s = QintianSocketComm.this.openSocket(true);
                    } catch (IOException e) {
                        if (this.valid) {
                            if (QintianSocketComm.this.debugLevel > 0) {
                                QintianSocketComm.this.debug("Open Socket", e, this);
                            }
                            continue;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * One queued frame plus its resend state. The write thread raises 发送次数 and sets 发送时间 on the
     * first write, and the reader compares bytes[2] and bytes[3] with incoming replies.
     */
    class MessageBytes {
        final byte[] bytes;
        /**
         * Number of writes allowed before the packet is dropped; 0 marks a packet that is written
         * once and never awaited.
         */
        private final int resendTimes;

        int 发送次数 = 1;
        long 发送时间;

        MessageBytes(byte[] bytes){
            this.bytes = bytes;
            resendTimes = QintianSocketComm.this.resendTimes;
        }

        MessageBytes(byte[] bytes, int resendTimes){
            this.bytes = bytes;
            this.resendTimes = resendTimes;
        }

        /**
         * Leaves out a frame's start byte and terminal byte for log text.
         */
        public String toString(){
            return new String(bytes, 1, bytes.length-2);
        }
    }

    /**
     * Without an argument the result is a template copy of the same length. With one, the template
     * minus its terminal byte is copied, the argument fills from index 17 and the terminal byte
     * moves to the new end; a 5-byte argument gives a 23-byte frame ending at index 22.
     */
    public byte[] createCommandBytes(String command, byte[] location, byte[] argumentBytes) {
        byte[] s;
        if (argumentBytes != null) {
            s = new byte[this.template.length + argumentBytes.length];
            System.arraycopy(this.template, 0, s, 0, this.template.length - 1);
        } else {
            s = this.template.clone();
        }

        if (command != null) {
            writeBytes(s, 1, 3, command.getBytes());
        }

        if (location != null) {
            // Fills indexes 8 to 16 with the location, cut or padded to nine bytes, after the
            // command took indexes 1 to 3.
            writeBytes(s, 8, 9, location);
        }

        if (argumentBytes != null) {
            writeBytes(s, 17, argumentBytes.length, argumentBytes);
            s[s.length - 1] = 3;
        }

        return s;
    }

    /**
     * Same layout as the instance version but built from FIXED, with PC_ID cut or padded into
     * indexes 4 to 7. PC_ID must not be null, because writeBytes reads its length.
     */
    public static byte[] createCommandBytes(String command, byte[] PC_ID, byte[] location, byte[] argumentBytes) {
        byte[] s;
        if (argumentBytes != null) {
            s = new byte[FIXED.length + argumentBytes.length];
            System.arraycopy(FIXED, 0, s, 0, FIXED.length - 1);
        } else {
            s = FIXED.clone();
        }

        if (command != null) {
            writeBytes(s, 1, 3, command.getBytes());
        }

        writeBytes(s, 4, 4, PC_ID);
        if (location != null) {
            writeBytes(s, 8, 9, location);
        }

        if (argumentBytes != null) {
            writeBytes(s, 17, argumentBytes.length, argumentBytes);
            s[s.length - 1] = 3;
        }

        return s;
    }

    /**
     * Writes exactly length bytes from index, cutting longer input and padding shorter input
     * with byte 32. source must not be null.
     */
    public static void writeBytes(byte[] container, int index, int length, byte[] source) {
        int n = source.length;
        if (n > length) {
            n = length;
        }

        int max = index + length;
        int j = 0;

        for(int i = index; i < max; ++i) {
            container[i] = j < n ? source[j++] : 32;
        }

    }

    /**
     * The message becomes "s-msg" when both are present and goes to the logger at level 2, or to
     * standard output when no logger is set.
     */
    void debug(String msg, Object s) {
        LogWriter logger = this.logger;
        String msg2 = s != null ? s.toString() : null;
        if (msg != null) {
            if (msg2 != null) {
                msg2 = msg2 + "-" + msg;
            } else {
                msg2 = msg;
            }
        }

        if (logger == null) {
            System.out.println(msg2);
        } else {
            logger.log(msg2, 2);
        }

    }

    /**
     * With an exception, the text is the thread name, then s unless s is the current thread, then
     * method and exception message. IOExceptions are logged without their stack trace, and without
     * a logger the trace is printed only when the message is null. Without an exception it logs
     * "s-method" at level 2.
     */
    void debug(String method, Throwable ex, Object s) {
        LogWriter logger = this.logger;
        if (ex != null) {
            String msg = Thread.currentThread().getName();
            if (Thread.currentThread() != s && s != null) {
                msg = msg + "-" + s;
            }

            msg = msg + "-" + method + " " + ex.getMessage();
            if (logger == null) {
                System.err.println(msg);
                if (ex.getMessage() == null) {
                    ex.printStackTrace(System.err);
                }
            } else if (!(ex instanceof IOException)) {
                logger.log(ex, msg, 1);
            } else {
                logger.log((Throwable)null, msg, 1);
            }
        } else {
            String msg = "";
            if (s != null) {
                msg = msg + s;
            }

            if (method != null) {
                msg = msg + "-" + method;
            }

            if (logger == null) {
                System.out.println(msg);
            } else {
                logger.log(msg, 2);
            }
        }

    }

    /**
     * Only sockets created afterwards get the new SO_TIMEOUT, but the read thread's no-route sleep
     * and reconnect rule use the new value at once; 0 makes socket reads wait without limit.
     */
    public void setCheckRcvStopDelay(int interval) {
        if (interval < 0) {
            throw new IllegalArgumentException();
        } else {
            this.checkRcvStopDelay = interval;
        }
    }

    /**
     * Wait lengths change at once, but whether a write thread exists is decided only at open.
     */
    public void setWriteInterval(int interval) {
        if (interval < 0) {
            throw new IllegalArgumentException();
        } else {
            this.writeInterval = interval;
        }
    }

    /**
     * Also updates a current logger; a level set before open reaches a new LogWriter through open.
     */
    public void setDebug(int level) {
        this.debugLevel = level;
        if (this.logger != null) {
            this.logger.setLogLevel(level);
        }

    }

    public int getDebug() {
        return this.debugLevel;
    }

    /**
     * Also used as the prefix of debug messages that pass this instance.
     */
    public String toString() {
        return this.host + ":" + this.remotePcPort;
    }

    /**
     * A logger set here is replaced at the next open when logFileDir is set.
     */
    public void setLogWriter(LogWriter lw) {
        this.logger = lw;
    }
}
