/*
 * Serves a client applet's control and interface requests by delegating them to two managers, and
 * keeps their state across restarts. init parses the client and server XML, builds the interface
 * manager when the server XML has a jkb child, builds the main manager, wires the two to each
 * other, restores saved state from status.dat and starts a thread that rewrites that file every
 * minute. getObject2Applet routes by catalog: control requests read logs, return the client
 * configuration root with an access flag, or go to the main manager after connecting devices on
 * demand, while interface requests go to the interface manager. destroy stops the writer thread,
 * saves state, shuts everything down and saves again.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.LogHandler;
import com.ralvolor.wcs.data.Constant;
import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.data.NotifyObject;
import com.solrinix.log.LogWriter;
import com.solrinix.stock.Instruction;
import com.solrinix.xml.Element;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 供Applet访问的多入口控制Servlet
 */

@SuppressWarnings("unchecked")
public class WMCSServer extends com.solrinix.servlet.ZCSecureServlet {
    private static final String WMCS_USER = "";
    /**
     * Main manager; created once in init, nulled at the end of destroy, and used as the lock for
     * on-demand device connection.
     */
    private JkManager mngr;
    /**
     * Interface manager; stays null when the server XML has no jkb element.
     */
    private JkglManager mngrJkgl;

    /**
     * Client addresses separated by whitespace, commas or semicolons; when null, every client gets
     * hasRight TRUE.
     */
    private String validClients;
    private String fileStockXml;
    private String fileStockXmlServer;
    /**
     * getStockRoot looks up a rotation suffix here before loading the client XML from file.
     */
    private final Map<String, Object> stockRoot = new HashMap<String, Object>(1);
    private Element serverXmlRoot;
    /**
     * Null when devices are not connected at startup, FALSE while or after a failed startup
     * connection, TRUE once connected; only FALSE triggers a connect on the next control
     * operation.
     */
    private Boolean deviceConnected = null;

    /**
     * Called when initialed.
     */
    @Override
    public void init(ServletConfig config) throws javax.servlet.ServletException {
        super.init(config);

        cacheRequestInThreadLocal = true;

        String strProcess = getInitParameter("initialProcess");
        if (strProcess != null && strProcess.length() > 0) {
            try {
                String dir = getInitParameter("initialProcessDir");
                // Starts the configured external command, in initialProcessDir when that is given;
                // an IOException is only printed, so init carries on.
                Runtime.getRuntime().exec(strProcess, null, dir == null ? null : new File(dir));
            } catch (java.io.IOException ex) {
                System.err.println(this.getClass() + "::init::" + ex);
            }
        }

        fileStockXml = getInitParameter("fileStockXml.client");
        if (fileStockXml == null)
            throw new javax.servlet.UnavailableException("Not specify intial parameter \"fileStockXml.client\"");

        fileStockXmlServer = getInitParameter("fileStockXml.server");
        if (fileStockXmlServer == null)
            throw new javax.servlet.UnavailableException("Not specify intial parameter \"fileStockXml.server\"");
        try {
            // The server XML is parsed first because both managers are built from it; any failure
            // here aborts init as a ServletException.
            serverXmlRoot = com.solrinix.xml.RootElementGenerator.fromXml(new File(fileStockXmlServer));

            Element jkb = serverXmlRoot.getChild("jkb");
            if (jkb != null)
                mngrJkgl = new JkglManager(this.db, jkb);
        } catch (Exception ex) {
            throw new javax.servlet.ServletException(ex);
        }
        validClients = config.getInitParameter("validClients");
        try {
            // A missing or non-numeric debug parameter makes parseInt throw, leaving the existing
            // defaultDebug and log level; DEBUG is true for level 1 or above.
            DeviceFacade.defaultDebug = Integer.parseInt(config.getInitParameter("debug"));
            logger.setLogLevel(DeviceFacade.defaultDebug);
        } catch (NumberFormatException ex) {
        }
        DEBUG = DeviceFacade.defaultDebug >= 1;

        com.solrinix.client.RemoteAccesser.setUser(WMCS_USER);
        String s = config.getInitParameter("wms.serverName");
        if (s != null)
            com.solrinix.client.RemoteAccesser.setRootServlet(s);
        com.solrinix.client.RemoteAccesser.setConnectTimeout(0, 10000);
        com.solrinix.client.RemoteAccesser.setReadTimeout(0, 30000);
        s = config.getInitParameter("MesService");
        if (s != null) {
            HttpClientUtil.setServiceURL(s);
        }

        // 日志路径
        String filePathname = getInitParameter("log.path");
        // Without log.path, logs go under the web application's real root path.
        if (filePathname == null)
            filePathname = getServletContext().getRealPath(".");

        try {
            // The null check keeps a repeated init from rebuilding the manager and restoring state
            // twice.
            if (mngr == null) {

                s = getInitParameter("inventoryDataStoreDir");
                mngr = new JkManager(serverXmlRoot, s != null ? new File(s) : null, new File(filePathname), com.solrinix.xml.RootElementGenerator
                        .fromXml(new File(fileStockXml)));

                // Devices live in a static map on JkManager, so this servlet's logger is pushed
                // into each device after the manager is built.
                Map<String, DeviceFacade> devices = JkManager.devices;
                LogWriter logger = this.logger;
                for (DeviceFacade d : devices.values()) {
                    d.logger = logger;
                }
                mngr.portConfig.setLogWriter(logger);

                loadLatestStatusFromFile();

                // mngrJkgl is registered as the instruction status receiver of mngr, and mngr as
                // the instruction receiver of mngrJkgl.
                if (mngrJkgl != null) {
                    mngr.setInstructionStatusReceiver(mngrJkgl);
                    mngrJkgl.setInstructionReceiver(mngr);
                }

                if ("true".equals(config.getInitParameter("connect_device_on_startup"))) {
                    try {
                        // FALSE is set before connecting, so a failed connect leaves FALSE behind
                        // and the first control operation retries it; the failure itself is only
                        // logged.
                        this.deviceConnected = Boolean.FALSE;
                        mngr.connectDevice();
                        this.deviceConnected = Boolean.TRUE;
                    } catch (Exception ex) {
                        log("connectDevice", ex);
                    }
                }

                // Started only once; destroy interrupts it and clears this field.
                if (writeStatuFileThread == null) {
                    writeStatuFileThread = new WriteThread();
                    writeStatuFileThread.start();
                }
            }
        } catch (IllegalStateException ex) {
            throw new javax.servlet.UnavailableException(ex.toString());
        } catch (Exception ex) {
            log("init", ex);
            throw new javax.servlet.UnavailableException(ex.toString());
        }
    }

    protected void initialize() {
    }

    /**
     * Accepts every user and address, so the INITIALIZE branch never throws here unless a subclass
     * overrides this.
     */
    protected boolean exceptUser(String user, String ip) {
        return true;
    }

    protected Object getObject2Applet(int catalog, int opr, Object param, String user, String ip, HttpServletResponse res) throws Exception {
        if (catalog == Constant.CATALOG_CONTROL) {
            if (opr == Constant.OPR_READ_RUN_LOG) {
                // params[1] must be a Calendar that selects the log file, params[2] the search
                // text and the optional params[3] a line limit; 0 is passed when that is absent.
                Object[] params = (Object[]) param;
                java.util.Calendar time = (java.util.Calendar) params[1];
                String searchString = (String) params[2];
                int limit = 0;
                if (params.length > 3)
                    limit = (Integer) params[3];

                File f = logger.getLogFile(time);
                String lineSeparator = System.getProperty("line.separator");
                return LogHandler.readLog(f, searchString, lineSeparator, limit);
            } else if (opr == Constant.INITIALIZE) {
                Boolean hasRight = Boolean.TRUE;
                if (!exceptUser(user, ip)) {
                    throw new IllegalAccessException(user + " from " + ip);
                }

                // With a list configured, an address not in it still receives the configuration
                // but with hasRight FALSE; e.g. a list written "A, B;C" splits into A, B and C.
                if (validClients != null && !Arrays.asList(validClients.split("[\\s,;]+")).contains(ip)) {
                    if (!Arrays.asList(validClients.split("[\\s,;]+")).contains(ip)) {
                        hasRight = Boolean.FALSE;
                    }
                }

                // Returns a two-element array: the client configuration root for the rotation
                // passed as param, and the access flag.
                return new Object[]{getStockRoot((String) param), hasRight};
            } else {
                // Checked again under the mngr lock so concurrent requests connect once; if
                // connectDevice throws, the flag stays FALSE and the exception reaches the caller,
                // so the next request tries again.
                if (deviceConnected == Boolean.FALSE) {
                    synchronized (mngr) {
                        if (deviceConnected == Boolean.FALSE) {
                            mngr.connectDevice();
                            deviceConnected = Boolean.TRUE;
                        }
                    }
                }
                try {
                    // An IllegalStateException from the manager is returned as the result instead
                    // of thrown, so the client receives it as data.
                    return mngr.manageOperation(opr, param, null);
                } catch (IllegalStateException ex) {
                    return ex;
                }
            }
        } else if (catalog == Constant.CATALOG_INTERFACE) {
            return mngrJkgl.manageOperation(opr, param, null);
        } else
            throw new RuntimeException("invalid catalog");
    }

    /**
     * 重载
     */
    protected Object login(HttpServletRequest req, int opr, Object param, String user, String ip) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds the client configuration root for a rotation suffix. The suffix goes before the last
     * dot of the client XML path, e.g. stock.xml with rotation B becomes stockB.xml, or is
     * appended when there is no dot. The rotated file is used only if it exists and lies inside
     * the base file's folder; otherwise the base file is loaded. hasScreens is added when the
     * server XML has any screen element.
     */
    Element getStockRoot(String rotation) throws Exception {
        Object temp = stockRoot.get(rotation);
        Element root = temp instanceof Element ? (Element) temp : null;
        if (root == null) {
            String configFile = this.fileStockXml;
            File configFileObject;

            if (rotation != null && rotation.length() > 0) {
                int indexSeparator = configFile.lastIndexOf('.');
                String rotatedFile = indexSeparator >= 0 ? configFile.substring(0, indexSeparator) + rotation + configFile.substring(indexSeparator) : configFile
                        + rotation;
                File rotatedFileObject = new File(rotatedFile);
                // The folder check keeps a rotation holding path segments such as .. from
                // selecting a file outside the configuration folder.
                if (isInsideFolderOf(new File(configFile), rotatedFileObject) && rotatedFileObject.exists())
                    configFileObject = rotatedFileObject;
                else
                    configFileObject = new File(configFile);
            } else
                configFileObject = new File(configFile);

            root = com.solrinix.xml.RootElementGenerator.fromXml(configFileObject);
            if (serverXmlRoot.getChildrenCount("screen") > 0) {
                root.addAttibute(new com.solrinix.xml.Attribute("hasScreens", "true"));
            }
        }
        return root;
    }

    /**
     * Compares canonical paths so .. segments and symbolic links are resolved first; the trailing
     * separator stops a sibling folder whose name extends the base name, e.g. conf2 against conf,
     * from matching.
     */
    private static boolean isInsideFolderOf(File baseFile, File candidate) throws java.io.IOException {
        File baseDir = baseFile.getAbsoluteFile().getParentFile();
        if (baseDir == null)
            return false;
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return candidate.getCanonicalPath().startsWith(basePath);
    }

    private Thread writeStatuFileThread;

    /**
     * Called when exit
     */
    @Override
    public void destroy() {
        // The writer thread is interrupted and joined for at most two seconds before the state is
        // written here.
        if (writeStatuFileThread != null) {
            writeStatuFileThread.interrupt();
            try {
                writeStatuFileThread.join(2000);
            } catch (InterruptedException ex) {
            }
            writeStatuFileThread = null;
        }

        writeLatestStatusToFile();

        if (mngrJkgl != null) {
            try {
                mngrJkgl.exit();
            } catch (Exception e) {
                this.log("mngrJkgl.exit()", e);
            }
        }

        if (mngr != null) {
            try {
                mngr.exit();
            } catch (Exception e) {
                this.log("mngr.exit()", e);
            }
        }

        try {
            Screen.release();
        } catch (Exception e) {
            this.log("Screen.release()", e);
        }
        // This second write records state after both managers and Screen have been shut down.
        writeLatestStatusToFile();

        // Cleared only after the last write, which reads mngr.
        mngr = null;

        super.destroy();
    }

    /**
     * Writes, in the order loadLatestStatusFromFile reads back: version 3, mngr.任务号托盘号映射表, the
     * container count, each entrance name with its instruction list, a device count as a short,
     * each device ID followed by that device's own state, and last mngr.待通知状态指令. Opening without
     * append replaces the file each time, and any failure is only logged.
     */
    private void writeLatestStatusToFile() {
        File storeFile = getStatusStoredFile();

        List<Instruction> all = new ArrayList<Instruction>();
        Map<Object, List<Instruction>> instContainers = mngr.instContainers;
        try (java.io.ObjectOutputStream os = new java.io.ObjectOutputStream(new java.io.BufferedOutputStream(new java.io.FileOutputStream(storeFile, false)))) {
            os.writeInt(3);// version
            os.writeObject(mngr.任务号托盘号映射表);
            int size = instContainers.size();
            os.writeInt(size);
            for (Iterator<?> it = instContainers.keySet().iterator(); it.hasNext(); ) {
                Object entranceName = it.next();
                os.writeObject(entranceName);

                List<Instruction> x = instContainers.get(entranceName);
                all.addAll(x);
                os.writeObject(x);
            }
            Map<String, DeviceFacade> devices = JkManager.devices;
            int deviceCount = devices.size();
            // Devices with a debug level below -1 are skipped, and the count is reduced first so
            // the written count matches the entries that follow.
            for (DeviceFacade d : devices.values()) {
                if (d.getDebug() < -1)
                    --deviceCount;
            }
            os.writeShort(deviceCount);
            for (DeviceFacade d : devices.values()) {
                if (d.getDebug() >= -1) {
                    os.writeUTF(d.getID());
                    d.保存状态到文件(os);
                }
            }

            os.writeObject(mngr.待通知状态指令);

            os.flush();
            os.close();
        } catch (Exception e) {
            this.log("writeLatestStatusToFile", e);
        }
    }

    /**
     * Reads the layout written by writeLatestStatusToFile; version 1 files lack the task map, and
     * versions below 3 lack the pending notification list.
     */
    private void loadLatestStatusFromFile() {
        File storeFile = getStatusStoredFile();
        if (!storeFile.exists())
            return;

        java.io.ObjectInputStream is = null;
        Map<Object, List<Instruction>> containers = mngr.instContainers;
        Map<String, DeviceFacade> devices = JkManager.devices;
        try {
            is = new java.io.ObjectInputStream(new java.io.FileInputStream(storeFile));
            int version = is.readInt();
            if (version >= 2)
                mngr.任务号托盘号映射表.putAll((Map) is.readObject());

            int size = is.readInt();
            for (int i = 0; i < size; ++i) {
                Object entranceName = is.readObject();
                List<Instruction> all = (List<Instruction>) is.readObject();
                containers.put(entranceName, all);
            }
            // Masking with 0xFFFF reads the short as unsigned, so counts up to 65535 come back
            // intact.
            int deviceCount = is.readShort() & 0xFFFF;
            for (int i = 0; i < deviceCount; ++i) {
                String deviceID = is.readUTF();
                DeviceFacade d = devices.get(deviceID);
                if (d != null)
                    d.从文件中恢复状态(is);
                else {
                    System.out.println("Not found device " + deviceID);
                    // Reading stops at an unknown device ID because each device's state follows
                    // its ID with no length to skip over.
                    break;
                }
            }

            if (version >= 3) {
                LinkedList<NotifyObject> x = (LinkedList<NotifyObject>) is.readObject();
                // A null list leaves the manager's existing pending list in place.
                if (x != null)
                    mngr.待通知状态指令 = x;
            }

            is.close();
            is = null;
        } catch (Exception e) {
            if (is != null) {
                try {
                    is.close();
                } catch (java.io.IOException ex) {
                }
            }
            this.log("loadLatestStatusFromFile", e);
        } finally {
            try {
                // Runs whether or not loading succeeded; each step's own failure is swallowed so
                // the other still runs.
                restoreNotInqueueInstructions(containers, devices);
            } catch (Exception e) {

            }
            try {
                processOldStatusFile(storeFile);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Hands each restored instruction again to the device whose ID equals its carrier location,
     * unless that device ignores it; a failure is logged and the loop moves on.
     */
    private void restoreNotInqueueInstructions(Map<Object, List<Instruction>> containers, Map<String, DeviceFacade> devices) {
        for (List<Instruction> all : containers.values()) {
            for (Instruction x : all) {
                Object loc = x.getCarrierLoc();
                DeviceFacade owner = devices.get(loc);
                if (owner != null && !owner.ignoreInvalid(x)) {
                    try {
                        this.log("补丢失的指令" + x);
                        owner.接收任务(x);
                    } catch (Exception e2) {
                        this.log("loadLatestStatusFromFile", e2);
                    }
                }
            }
        }
    }

    /**
     * Backs up status.dat as _status.dat. When _status.dat already holds identical content,
     * nothing is renamed and status.dat stays; when it differs, it is first moved to __status.dat,
     * replacing any earlier one.
     */
    private void processOldStatusFile(File storeFile) {
        String name = '_' + storeFile.getName();
        File newFile = new File(storeFile.getParentFile(), name);
        if (newFile.exists()) {
            if (!isFilesDiff(newFile, storeFile))
                return;
            File newFile2 = new File(storeFile.getParentFile(), '_' + name);
            if (newFile2.exists())
                newFile2.delete();
            newFile.renameTo(newFile2);
        }
        boolean ok = storeFile.renameTo(newFile);
        this.log("Rename 《" + newFile + "》 ok?" + ok);
    }

    /**
     * 比较两个文件内容是否有区别
     *
     * @param fileA
     * @param fileB
     * @return false-相同 true-有区别
     */
    private static boolean isFilesDiff(File fileA, File fileB) {
        // Different lengths settle the answer without reading either file.
        if (fileA.length() != fileB.length())
            return true;

        boolean diff = false;
        InputStream fa = null;
        InputStream fb = null;
        try {
            fa = new java.io.BufferedInputStream(new java.io.FileInputStream(fileA));
            fb = new java.io.BufferedInputStream(new java.io.FileInputStream(fileB));

            byte[] bufferA = new byte[4096];
            byte[] bufferB = new byte[bufferA.length];
            int readCntA = fa.read(bufferA);
            int readCntB = fb.read(bufferB);

            while (readCntA > 0) {
                // Reads returning different counts are counted as a difference rather than
                // realigned.
                if (readCntA != readCntB) {
                    diff = true;
                    break;
                } else if (!Arrays.equals(bufferA, bufferB)) {
                    diff = true;
                    break;
                }

                readCntA = fa.read(bufferA);
                readCntB = fb.read(bufferB);
            }
            // After the loop, one stream still having data while the other ended counts as a
            // difference.
            if (!diff)
                diff = readCntB != readCntA;
        } catch (Exception ex) {
            // Any read error counts as a difference, so processOldStatusFile rotates the existing
            // backup instead of keeping status.dat in place.
            diff = true;
        } finally {
            if (fa != null) {
                try {
                    fa.close();
                } catch (Exception ex) {
                }
            }
            if (fb != null) {
                try {
                    fb.close();
                } catch (Exception ex) {
                }
            }
        }
        return diff;
    }

    /**
     * Rewrites the status file every 60 seconds until interrupted; interrupt clears valid before
     * the base interrupt, so the flag check after waking skips the write even when the sleep had
     * just ended.
     */
    class WriteThread extends Thread {
        private boolean valid = true;

        WriteThread() {
            super("writeStatusFile");
        }

        @Override
        public void interrupt() {
            valid = false;
            super.interrupt();
        }

        @Override
        public void run() {
            while (valid) {
                try {
                    Thread.sleep(60 * 1000);
                } catch (InterruptedException ex) {
                    // An interrupt during the sleep ends the thread without writing.
                    return;
                }
                if (valid)
                    writeLatestStatusToFile();
            }
        }
    }

    /**
     * Reads the same inventoryDataStoreDir parameter as init; when it is absent, the null parent
     * makes status.dat resolve against the working directory.
     */
    private File getStatusStoredFile() {
        String dir = getInitParameter("inventoryDataStoreDir");
        return new File(dir, "status.dat");
    }
}
