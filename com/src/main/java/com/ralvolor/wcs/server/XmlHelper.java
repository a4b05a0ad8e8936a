/*
 * Turns an XML configuration tree into the running device model. configByXml walks the root's
 * children once to create stackers, vehicles, transport systems with their sub-devices, screens
 * and scanners, and stores each device under its id in the caller's map. A second pass resolves
 * neighbour and linked-device id lists against that map. A final step builds OPC item groups on
 * the fieldBusSystem connector and binds their items to devices. setPortManager and
 * setScannerManager must be called first, because port and scanner elements are handed to those
 * collaborators.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.DeviceNotFoundException;
import com.ralvolor.mcs.server.PortConfigure;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.PortComm;
import com.solrinix.opc.DuplicatedException;
import com.solrinix.opc.Item;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.OpcConnector;
import com.solrinix.opc.Variant;
import com.solrinix.stock.StockCell;
import com.solrinix.util.StringKit;
import com.solrinix.xml.Element;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Carries the two injected collaborators used while parsing. It also keeps the OPC connector that
 * configFieldBusSystem builds from a fieldBusSystem element in the fieldBusSystem field.
 */
class XmlHelper
{
	/**
	 * Used by createCommPort for every commPort element, so it must be set before configByXml
	 * meets a stacker, agv, transSystem or scanner tag. Otherwise the lookup fails inside
	 * createCommPort's try block and the port comes back null.
	 */
	private PortConfigure portConfig;

	void setPortManager(PortConfigure portConfig)
	{
		this.portConfig = portConfig;
	}

	/**
	 * Receives scanners and mark mappings from scanner tags. Unlike the port lookup, these calls
	 * are not inside a try block, so this must be set before a tree with a scanner tag is
	 * configured.
	 */
	private ScanInputManager scannerManager;

	void setScannerManager(ScanInputManager scannerManager)
	{
		this.scannerManager = scannerManager;
	}

	/**
	 * Runs three phases, and their order matters. The loop creates devices keyed by id into
	 * devices. The linking pass then resolves nextDevice, preDevice and linkedDevices ids against
	 * that map. The field-bus items are bound last, so every owner id can be found. Inside the
	 * first loop, lookups such as 空盘抵达设备 and scanner owners only see devices created by earlier
	 * siblings.
	 */
	void configByXml(Element root, Map<String, DeviceFacade> devices) throws DeviceNotFoundException,
			DuplicatedException, UnknownHostException
	{
		Iterator children = root.getChildren();
		List transSystemFacades = new ArrayList(2);
		while (children.hasNext())
		{
			Element child = (Element) children.next();
			String deviceType = child.getTagName();
			DeviceFacade df = null;
			// A stacker may list several commPort children, and their document order is kept in
			// the ports array passed to Ddj.
			if (deviceType.equals("stacker"))
			{
				List portStore = new ArrayList(2);
				child.storeChildren("commPort", portStore);
				PortComm[] ports = new PortComm[portStore.size()];
				for (int i = 0; i < ports.length; i++)
				{
					ports[i] = createCommPort((Element) portStore.get(i));
				}
				// Ids are interned here, as elsewhere in this class, before use as map keys.
				Ddj ddj = new Ddj(child.getAttributeValue("id").intern(), ports);
				// Numeric attributes go through Integer.parseInt, so non-numeric text aborts
				// configByXml with NumberFormatException. Absent attributes leave the Ddj
				// defaults.
				String cntServeLinesStr = child.getAttributeValue("cntServeLines");
				if (cntServeLinesStr != null)
				{
					ddj.cntServeLines = Integer.parseInt(cntServeLinesStr);
				}
				String screenID = child.getAttributeValue("screenID");
				if (screenID != null)
				{
					ddj.screenID = screenID;
				}
				// Flags are set only when the attribute is present. They become true only for the
				// exact text "true", so "TRUE" or "1" yields false.
				String attr = child.getAttributeValue("允许缩叉到换速点时就传递出库任务");
				if (attr != null)
				{
					ddj.允许缩叉到换速点时就传递出库任务 = "true".equals(attr);
				}
				attr = child.getAttributeValue("双伸货叉");
				if (attr != null)
				{
					ddj.双伸货叉 = "true".equals(attr);
				}
				attr = child.getAttributeValue("自动从管理系统下载任务");
				if (attr != null)
				{
					ddj.自动从管理系统下载任务 = "true".equals(attr);
				}
				attr = child.getAttributeValue("反馈放货完成状态");
				if (attr != null)
				{
					ddj.反馈放货完成状态 = "true".equals(attr);
				}
				attr = child.getAttributeValue("取货前发取货准备");
				if (attr != null)
				{
					ddj.取货前发取货准备 = "true".equals(attr);
				}
				// Pairs are split by 分隔符匹配 and then on '=', with both sides trimmed. For "1=2,
				// 3=4" the map holds 1→2 and 3→4. Each pair needs an '=', otherwise kv[1] does not
				// exist.
				attr = child.getAttributeValue("深浅货位排号对应关系");
				if (attr != null && attr.length() > 0)
				{
					ddj.深浅货位排号对应关系 = new Hashtable<String, String>(2);
					String[] 配对s = 分隔符匹配.split(attr);
					for (String pair : 配对s)
					{
						String[] kv = pair.split("=");
						ddj.深浅货位排号对应关系.put(kv[0].trim(), kv[1].trim());
					}
				}
				// Each 入库转出库 child maps its 库位 to its 出库口. Both attributes are needed, because
				// Hashtable rejects null keys and null values.
				int cnt = child.getChildrenCount("入库转出库");
				if (cnt > 0)
				{
					Iterator<Element> children2 = child.getChildren("入库转出库");
					ddj.入库转出库的库位 = new Hashtable<String, String>(cnt);
					while (children2.hasNext())
					{
						Element subChild = children2.next();
						String cell = subChild.getAttributeValue("库位");
						String 出库口 = subChild.getAttributeValue("出库口");
						ddj.入库转出库的库位.put(cell, 出库口);
					}
				}
				// From here on, empty strings are skipped. For the earlier flags, an empty value
				// is instead taken as false.
				attr = child.getAttributeValue("灭火水箱库位");
				if (attr != null && attr.length() > 0)
				{
					ddj.灭火水箱库位 = new StockCell(attr);
				}
				attr = child.getAttributeValue("入深货位时浅货位托盘直接转走");
				if (attr != null && attr.length() > 0)
				{
					ddj.入深货位时浅货位托盘直接转走 = "true".equals(attr);
				}
				attr = child.getAttributeValue("紧急卸货地址");
				if (attr != null && attr.length() > 0)
				{
					ddj.紧急卸货地址 = new StockCell(attr);
				}
				// The tokens are kept in document order as a fixed-size list from Arrays.asList,
				// so "a, b;c" gives [a, b, c].
				attr = child.getAttributeValue("执行任务顺序");
				if (attr != null && attr.length() > 0)
				{
					ddj.执行任务顺序 = Arrays.asList(分隔符匹配.split(attr));
				}
				df = ddj;
				cacheDevice(ddj, devices);
			}
			else if (deviceType.equals("agv"))
			{
				// Ports are built the same way as for stackers. An agv takes no further attributes
				// here.
				List portStore = new ArrayList(2);
				child.storeChildren("commPort", portStore);
				PortComm[] ports = new PortComm[portStore.size()];
				for (int i = 0; i < ports.length; i++)
				{
					ports[i] = createCommPort((Element) portStore.get(i));
				}
				AgvCar agvCar = new AgvCar(child.getAttributeValue("id").intern(), ports);
				df = agvCar;
				cacheDevice(agvCar, devices);
			}

			else if (deviceType.equals("agvone"))
			{
				// agvone needs no port. linked_device is stored as a raw id string and is not
				// resolved against the map.
				AgvCarOne agvCarOne = new AgvCarOne(child.getAttributeValue("id").intern());
				String attr = child.getAttributeValue("linked_device");
				if (attr != null && attr.length() > 0)
				{
					agvCarOne.linked_device = attr;
				}
				df = agvCarOne;
				cacheDevice(agvCarOne, devices);
			}

			else if (deviceType.equals("stackerCommand"))
			{
				// COMMAND_BYTES is static, so it is shared by every Ddj and a later stackerCommand
				// tag overwrites an earlier one. Without a bytes attribute it becomes null.
				Ddj.COMMAND_BYTES = fetchBytesArray(child);
			}

			else if (deviceType.equals("transSystem"))
			{
				// A transport system has one commPort and one commCommand byte string. A missing
				// child gives a null port or null bytes rather than an error.
				SsXt trans = new SsXt(child.getAttributeValue("id").intern(), createCommPort(child
						.getChild("commPort")), fetchBytesArray(child.getChild("commCommand")));
				setDebugLevel(trans, child);
				List transDevices = new ArrayList();
				// Sub-devices go into the global map and into the system itself. The system is
				// cached after them, so a sub-device sharing its id is replaced, with only the
				// printed message to show it.
				addSubDevicesOnTransSystem(child, transDevices);
				for (int i = 0; i < transDevices.size(); i++)
				{
					df = (DeviceFacade) transDevices.get(i);
					cacheDevice(df, devices);
					trans.addSubDevice((TransDevice) df);
				}
				cacheDevice(trans, devices);
				transSystemFacades.add(trans);
				// The dispatcher resolves owners only among this system's sub-devices, which is
				// why it is built after addSubDevice has filled them.
				trans.msgDispather = createReceiveMessageFormat(child.getChild("message"), trans.getSubDevices());
				trans.自动出空盘筛选条件 = child.getAttributeValue("自动出空盘筛选条件");
				String 设备ID = child.getAttributeValue("空盘抵达设备");
				if (设备ID != null && 设备ID.length() > 0)
				{
					// Looked up in the global map at this point, so the id must name a sub-device
					// of this or an earlier transSystem, or a device declared earlier. An unknown
					// id leaves null, and a device that is not a TransDevice throws
					// ClassCastException.
					trans.空盘抵达设备 = (TransDevice) devices.get(设备ID);
				}
				// Both counts are optional integers. An empty string is treated like an absent
				// attribute.
				String 个数 = child.getAttributeValue("单次自动入空盘个数");
				if (个数 != null && 个数.length() > 0)
				{
					trans.单次自动入空盘个数 = Integer.parseInt(个数);
				}
				个数 = child.getAttributeValue("单次出空盘个数最大值");
				if (个数 != null && 个数.length() > 0)
				{
					trans.单次出空盘个数最大值 = Integer.parseInt(个数);
				}
				String attr = null;
				attr = child.getAttributeValue("ip");
				if (attr != null && !"".equals(attr))
				{
					trans.ip = attr;
				}
				attr = child.getAttributeValue("port");
				if (attr != null && !"".equals(attr))
				{
					trans.port_remote = Integer.parseInt(attr);
				}
				attr = child.getAttributeValue("remotetype");
				if (attr != null)
				{
					trans.remotetype = attr;
				}

			}
			else if (deviceType.equals("screen"))
			{
				// clearPeriod defaults to 0 when absent. The screen is registered statically
				// first, because writeMessage addresses it by id right after registration.
				int clearPeriod = 0;
				String attr = child.getAttributeValue("clearPeriod");
				if (attr != null)
				{
					clearPeriod = Integer.parseInt(attr);
				}
				String screenID = child.getAttributeValue("id");
				String serialNo = child.getAttributeValue("serialPort");
				Screen.addInstance(screenID, child.getAttributeValue("address"), child.getAttributeValue("parameter"),
						clearPeriod, serialNo, child.getAttributeValue("clearMessage"), child
								.getAttributeValue("defaultMessage"));
				attr = child.getAttributeValue("defaultMessage");
				if (attr != null)
				{
					Screen.writeMessage(screenID, attr);
				}
			}
			else if (deviceType.equals("scanner"))
			{
				// The owning device must come from an earlier sibling. Otherwise the scanner is
				// skipped with a message and its port is never created.
				String owner = child.getAttributeValue("owner");
				DeviceFacade 安装扫码器的设备 = devices.get(owner);
				if (安装扫码器的设备 == null)
				{
					System.err.println("扫码器配置指定了未定义的设备" + owner);
					continue;
				}
				scannerManager.addScanner(createCommPort(child.getChild("commPort")), 安装扫码器的设备);
				// child is reassigned to each scannerMap element. Nothing after this block reads
				// it, and the outer loop takes a fresh child on its next pass.
				if (child.existsChild("scannerMap"))
				{
					for (Iterator<Element> it = child.getChildren("scannerMap"); it.hasNext();)
					{
						child = it.next();
						owner = child.getAttributeValue("owner");
						安装扫码器的设备 = devices.get(owner);
						if (安装扫码器的设备 == null)
						{
							System.err.println("扫码器配置指定了未定义的设备" + owner);
							continue;
						}
						scannerManager.mapScannerIdAndDevice(child.getAttributeValue("mark"), 安装扫码器的设备);
					}
				}
			}
		} // while

		// Linking pass for transSystem children, now that all ids exist. The system's own
		// linkedDevices is set here, because storeDeviceSibling only visits the children.
		for (Iterator transSystem = root.getChildren("transSystem"); transSystem.hasNext();)
		{
			Element transNode = (Element) transSystem.next();
			storeDeviceSibling(transNode.getChildren(), devices);
			String linkedDevicesStr = transNode.getAttributeValue("linkedDevices");
			if (linkedDevicesStr != null)
			{
				DeviceFacade me = devices.get(transNode.getAttributeValue("id"));
				me.setLinkedDevices(多台设备(devices, linkedDevicesStr));
			}
		}
		// Only these three top-level tags and the transSystem children get neighbour linking. Tags
		// such as agv or screen do not.
		storeDeviceSibling(root.getChildren("stacker"), devices);
		storeDeviceSibling(root.getChildren("电池检测仪控制PC"), devices);
		storeDeviceSibling(root.getChildren("机械手"), devices);
		Element child;
		// The field bus is configured last, so item owner ids resolve against the complete map.
		if ((child = root.getChild("fieldBusSystem")) != null)
		{
			configFieldBusSystem(child, devices);
		}
	}

	/**
	 * Leaves the device's level unchanged when debug is absent. Non-numeric text propagates
	 * NumberFormatException to the caller.
	 */
	private void setDebugLevel(DeviceFacade df, Element xmlElement) throws NumberFormatException
	{
		String debug = xmlElement.getAttributeValue("debug");
		if (debug != null)
		{
			df.setDebug(Integer.parseInt(debug));
		}
	}

	/**
	 * A later definition with the same id replaces the earlier one in the map, and the printed
	 * line is the only sign of it. References already handed out, for example through
	 * addSubDevice, still point to the old object.
	 */
	private void cacheDevice(DeviceFacade df, Map<String, DeviceFacade> cachePlace)
	{
		if (cachePlace.containsKey(df.getID()))
		{
			System.err.println("replace " + df.getID());
		}
		cachePlace.put(df.getID(), df);
	}

	/**
	 * Returns null for a missing element. Any exception from the lookup or from setParameter is
	 * printed and swallowed. If only setParameter fails, the port is returned without its
	 * parameter.
	 */
	private PortComm createCommPort(Element portElement)
	{
		if (portElement == null)
		{
			return null;
		}
		String defaultConnectionString = portElement.getAttributeValue("defaultConnectionString");
		PortComm spc = null;
		try
		{
			spc = portConfig
					.portInstanceLinkTo(portElement.getAttributeValue("id"), defaultConnectionString, portElement
							.getAttributeValue("implementClass"));
			String param = portElement.getAttributeValue("parameter");
			if (param != null)
			{
				spc.setParameter(param);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return spc;
	}

	/**
	 * Creates one TransDevice per child element of a transSystem and appends it to instances in
	 * document order. A className without a dot is resolved in this class's package. It must name
	 * the tag's class or a subclass, because the result is cast to that class below. A className
	 * containing a dot is ignored. If reflection fails, the tag's own class is used instead. Tags
	 * not listed below become com.ralvolor.wcs.server.<tag> when they carry an id.
	 */
	private void addSubDevicesOnTransSystem(Element transNode, List instances)
	{
		Iterator children = transNode.getChildren();
		while (children.hasNext())
		{
			Element child = (Element) children.next();
			String deviceType = child.getTagName();
			// A child without an id still reaches the tag branches below. Only the generic
			// fallback requires an id.
			String deviceId = child.getAttributeValue("id");
			if (deviceId != null)
			{
				deviceId = deviceId.intern();
			}
			TransDevice df = null;
			String clazz = child.getAttributeValue("className");
			// For className="Xyz" the class loaded is com.ralvolor.wcs.server.Xyz, built through
			// its one-String constructor with the interned id.
			if (clazz != null && clazz.indexOf('.') < 0)
			{
				String cn = this.getClass().getName();
				clazz = cn.substring(0, cn.lastIndexOf('.') + 1) + clazz;
				try
				{
					df = (TransDevice) Class.forName(clazz).getConstructor(String.class).newInstance(deviceId);
					System.out.println(deviceId + ".clazz = " + clazz);
				}
				catch (Exception e)
				{
					System.out.println("New device " + deviceId + " with class " + clazz + " throwed exception " + e);
				}
			}
			if (deviceType.equals("chain"))
			{
				Ssj ssj;
				if (df != null)
				{
					ssj = (Ssj) df;
				}
				else
				{
					ssj = new Ssj(deviceId);
					df = ssj;
				}
				String attr = child.getAttributeValue("autoConfirm");
				if (attr != null)
				{
					ssj.autoConfirm = "true".equals(attr);
				}
				attr = child.getAttributeValue("未找到任务时自动托盘退回");
				if (attr != null)
				{
					ssj.未找到任务时自动托盘退回 = "true".equals(attr);
				}
				attr = child.getAttributeValue("入库口");
				if (attr != null)
				{
					ssj.入库口 = "true".equals(attr);
				}
				attr = child.getAttributeValue("扫码后发取货准备");
				if (attr != null)
				{
					ssj.扫码后发取货准备 = "true".equals(attr);
				}
				attr = child.getAttributeValue("未扫码自动退出");
				if (attr != null)
				{
					ssj.未扫码自动退出 = "true".equals(attr);
				}
				// A position is three comma-separated integers x,y,angle, so "120,45,90" gives
				// x=120, y=45, angle=90. Fewer than three parts throws
				// ArrayIndexOutOfBoundsException. In this branch only a missing attribute is
				// skipped, so an empty one reaches parseInt.
				attr = child.getAttributeValue("full_Position");
				if (attr != null)
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					ssj.p_full = position;
				}
				attr = child.getAttributeValue("empty_Position");
				if (attr != null)
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					ssj.p_empty = position;
				}
				attr = child.getAttributeValue("pull_Position");
				if (attr != null)
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					ssj.p_pull = position;
				}

			}
			else if (deviceType.equals("highcheck"))
			{
				// Uses the same flags and positions as chain, but empty position strings are
				// skipped. The device also takes ip, port, remotetype and ishighcheck. 扫码后发取货准备
				// comes only from the common block after the branches.
				高度检测货位 highcheck;
				if (df != null)
				{
					highcheck = (高度检测货位) df;
				}
				else
				{
					highcheck = new 高度检测货位(deviceId);
					df = highcheck;
				}
				String attr = child.getAttributeValue("autoConfirm");
				if (attr != null)
				{
					highcheck.autoConfirm = "true".equals(attr);
				}
				attr = child.getAttributeValue("未找到任务时自动托盘退回");
				if (attr != null)
				{
					highcheck.未找到任务时自动托盘退回 = "true".equals(attr);
				}
				attr = child.getAttributeValue("入库口");
				if (attr != null)
				{
					highcheck.入库口 = "true".equals(attr);
				}
				attr = child.getAttributeValue("未扫码自动退出");
				if (attr != null)
				{
					highcheck.未扫码自动退出 = "true".equals(attr);
				}
				attr = child.getAttributeValue("full_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					highcheck.p_full = position;
				}
				attr = child.getAttributeValue("empty_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					highcheck.p_empty = position;
				}
				attr = child.getAttributeValue("pull_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					highcheck.p_pull = position;
				}
				attr = child.getAttributeValue("ip");
				if (attr != null && !"".equals(attr))
				{
					highcheck.ip = attr;
				}
				attr = child.getAttributeValue("port");
				if (attr != null && !"".equals(attr))
				{
					highcheck.port = Integer.parseInt(attr);
				}
				attr = child.getAttributeValue("remotetype");
				if (attr != null)
				{
					highcheck.remotetype = attr;
				}
				attr = child.getAttributeValue("ishighcheck");
				if (attr != null)
				{
					highcheck.ishighcheck = attr;
				}

			}
			else if (deviceType.equals("highcheckframe"))
			{
				// Mirrors highcheck and adds linked_device, kept as an unresolved id string.
				高度检测框架 highcheckframe;
				if (df != null)
				{
					highcheckframe = (高度检测框架) df;
				}
				else
				{
					highcheckframe = new 高度检测框架(deviceId);
					df = highcheckframe;
				}
				String attr = child.getAttributeValue("autoConfirm");
				if (attr != null)
				{
					highcheckframe.autoConfirm = "true".equals(attr);
				}
				attr = child.getAttributeValue("未找到任务时自动托盘退回");
				if (attr != null)
				{
					highcheckframe.未找到任务时自动托盘退回 = "true".equals(attr);
				}
				attr = child.getAttributeValue("入库口");
				if (attr != null)
				{
					highcheckframe.入库口 = "true".equals(attr);
				}
				attr = child.getAttributeValue("未扫码自动退出");
				if (attr != null)
				{
					highcheckframe.未扫码自动退出 = "true".equals(attr);
				}
				attr = child.getAttributeValue("full_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					highcheckframe.p_full = position;
				}
				attr = child.getAttributeValue("empty_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					highcheckframe.p_empty = position;
				}
				attr = child.getAttributeValue("pull_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					highcheckframe.p_pull = position;
				}
				attr = child.getAttributeValue("ip");
				if (attr != null && !"".equals(attr))
				{
					highcheckframe.ip = attr;
				}
				attr = child.getAttributeValue("port");
				if (attr != null && !"".equals(attr))
				{
					highcheckframe.port = Integer.parseInt(attr);
				}
				attr = child.getAttributeValue("remotetype");
				if (attr != null)
				{
					highcheckframe.remotetype = attr;
				}
				attr = child.getAttributeValue("ishighcheck");
				if (attr != null)
				{
					highcheckframe.ishighcheck = attr;
				}
				attr = child.getAttributeValue("linked_device");
				if (attr != null && !"".equals(attr))
				{
					highcheckframe.linked_device = attr;
				}
			}
			else if (deviceType.equals("autodoor"))
			{
				// Takes the same fields as highcheck except ishighcheck. isstart is stored as the
				// raw attribute text, not as a boolean.
				电控门 autodoor;
				if (df != null)
				{
					autodoor = (电控门) df;
				}
				else
				{
					autodoor = new 电控门(deviceId);
					df = autodoor;
				}
				String attr = child.getAttributeValue("autoConfirm");
				if (attr != null)
				{
					autodoor.autoConfirm = "true".equals(attr);
				}
				attr = child.getAttributeValue("未找到任务时自动托盘退回");
				if (attr != null)
				{
					autodoor.未找到任务时自动托盘退回 = "true".equals(attr);
				}
				attr = child.getAttributeValue("入库口");
				if (attr != null)
				{
					autodoor.入库口 = "true".equals(attr);
				}
				attr = child.getAttributeValue("未扫码自动退出");
				if (attr != null)
				{
					autodoor.未扫码自动退出 = "true".equals(attr);
				}
				attr = child.getAttributeValue("full_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					autodoor.p_full = position;
				}
				attr = child.getAttributeValue("empty_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					autodoor.p_empty = position;
				}
				attr = child.getAttributeValue("pull_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					autodoor.p_pull = position;
				}
				attr = child.getAttributeValue("ip");
				if (attr != null && !"".equals(attr))
				{
					autodoor.ip = attr;
				}
				attr = child.getAttributeValue("port");
				if (attr != null && !"".equals(attr))
				{
					autodoor.port = Integer.parseInt(attr);
				}
				attr = child.getAttributeValue("remotetype");
				if (attr != null)
				{
					autodoor.remotetype = attr;
				}
				attr = child.getAttributeValue("isstart");
				if (attr != null)
				{
					autodoor.isstart = attr;
				}
			}
			else if (deviceType.equals("matcheck"))
			{
				// Besides the shared fields, points is parsed as a number, while linked_device and
				// fire_device stay as id strings.
				在席检测货位 matcheck;
				if (df != null)
				{
					matcheck = (在席检测货位) df;
				}
				else
				{
					matcheck = new 在席检测货位(deviceId);
					df = matcheck;
				}
				String attr = child.getAttributeValue("autoConfirm");
				if (attr != null)
				{
					matcheck.autoConfirm = "true".equals(attr);
				}
				attr = child.getAttributeValue("未找到任务时自动托盘退回");
				if (attr != null)
				{
					matcheck.未找到任务时自动托盘退回 = "true".equals(attr);
				}
				attr = child.getAttributeValue("入库口");
				if (attr != null)
				{
					matcheck.入库口 = "true".equals(attr);
				}
				attr = child.getAttributeValue("未扫码自动退出");
				if (attr != null)
				{
					matcheck.未扫码自动退出 = "true".equals(attr);
				}
				attr = child.getAttributeValue("full_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					matcheck.p_full = position;
				}
				attr = child.getAttributeValue("empty_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					matcheck.p_empty = position;
				}
				attr = child.getAttributeValue("pull_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					matcheck.p_pull = position;
				}
				attr = child.getAttributeValue("ip");
				if (attr != null && !"".equals(attr))
				{
					matcheck.ip = attr;
				}
				attr = child.getAttributeValue("port");
				if (attr != null && !"".equals(attr))
				{
					matcheck.port = Integer.parseInt(attr);
				}
				attr = child.getAttributeValue("remotetype");
				if (attr != null)
				{
					matcheck.remotetype = attr;
				}
				attr = child.getAttributeValue("points");
				if (attr != null && !"".equals(attr))
				{
					matcheck.points = Integer.parseInt(attr);
				}
				attr = child.getAttributeValue("linked_device");
				if (attr != null && !"".equals(attr))
				{
					matcheck.linked_device = attr;
				}
				attr = child.getAttributeValue("fire_device");
				if (attr != null && !"".equals(attr))
				{
					matcheck.fire_device = attr;
				}
				// isremote changes only for the exact value "true". Any other value, including
				// "false", keeps the existing default.
				attr = child.getAttributeValue("isremote");
				if (attr != null && "true".equals(attr))
				{
					matcheck.isremote = "true".equals(attr);
				}
			}

			else if (deviceType.equals("lkshelf"))
			{
				// Has no tag-specific attributes, so only the common block below applies.
				立库货位 lkshelf;
				if (df != null)
				{
					lkshelf = (立库货位) df;
				}
				else
				{
					lkshelf = new 立库货位(deviceId);
					df = lkshelf;
				}
			}

			else if (deviceType.equals("autodevice"))
			{
				// Reads only positions and linked_device. It takes no autoConfirm or connection
				// attributes.
				丰田机台 autodevice;
				if (df != null)
				{
					autodevice = (丰田机台) df;
				}
				else
				{
					autodevice = new 丰田机台(deviceId);
					df = autodevice;
				}
				String attr = child.getAttributeValue("full_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					autodevice.p_full = position;
				}
				attr = child.getAttributeValue("empty_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					autodevice.p_empty = position;
				}
				attr = child.getAttributeValue("pull_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					autodevice.p_pull = position;
				}
				attr = child.getAttributeValue("linked_device");
				if (attr != null && !"".equals(attr))
				{
					autodevice.linked_device = attr;
				}
				attr = child.getAttributeValue("fire_device");
			}
			else if (deviceType.equals("rfidcheck"))
			{
				// Takes positions, linked_device, ip, port and rfidtype. It reads no autoConfirm
				// or remotetype.
				RFIDCheck rfidcheck;
				if (df != null)
				{
					rfidcheck = (RFIDCheck) df;
				}
				else
				{
					rfidcheck = new RFIDCheck(deviceId);
					df = rfidcheck;
				}
				String attr = child.getAttributeValue("full_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					rfidcheck.p_full = position;
				}
				attr = child.getAttributeValue("empty_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					rfidcheck.p_empty = position;
				}
				attr = child.getAttributeValue("pull_Position");
				if (attr != null && !"".equals(attr))
				{
					String[] str_position = attr.split(",");
					Position position = new Position();
					position.x = Integer.parseInt(str_position[0]);
					position.y = Integer.parseInt(str_position[1]);
					position.angle = Integer.parseInt(str_position[2]);
					rfidcheck.p_pull = position;
				}
				attr = child.getAttributeValue("linked_device");
				if (attr != null && !"".equals(attr))
				{
					rfidcheck.linked_device = attr;
				}
				attr = child.getAttributeValue("ip");
				if (attr != null && !"".equals(attr))
				{
					rfidcheck.ip = attr;
				}
				attr = child.getAttributeValue("port");
				if (attr != null && !"".equals(attr))
				{
					rfidcheck.port = Integer.parseInt(attr);
				}
				attr = child.getAttributeValue("rfidtype");
				if (attr != null && !"".equals(attr))
				{
					rfidcheck.rfidtype = attr;
				}
			}
			else if (deviceType.equals("pastecode"))
			{
				// The ip and port attributes are stored in tmjip and tmjport.
				贴码机 pastecode;
				if (df != null)
				{
					pastecode = (贴码机) df;
				}
				else
				{
					pastecode = new 贴码机(deviceId);
					df = pastecode;
				}
				String attr = child.getAttributeValue("autoConfirm");
				if (attr != null)
				{
					pastecode.autoConfirm = "true".equals(attr);
				}
				attr = child.getAttributeValue("ip");
				if (attr != null && !"".equals(attr))
				{
					pastecode.tmjip = attr;
				}
				attr = child.getAttributeValue("port");
				if (attr != null && !"".equals(attr))
				{
					pastecode.tmjport = Integer.parseInt(attr);
				}
			}
			else if (deviceType.equals("elevator"))
			{
				Sjt sjt;
				if (df != null)
				{
					sjt = (Sjt) df;
				}
				else
				{
					sjt = new Sjt(deviceId);
					df = sjt;
				}
				String attr = child.getAttributeValue("入库口设备");
				if (attr != null)
				{
					sjt.入库口设备 = "true".equals(attr);
				}
				attr = child.getAttributeValue("入库货物有不同高度");
				if (attr != null)
				{
					sjt.入库货物有不同高度 = "true".equals(attr);
				}
				attr = child.getAttributeValue("需称重方可入库");
				if (attr != null)
				{
					sjt.需称重方可入库 = "true".equals(attr);
				}
				// Parsed as a short, so values outside -32768..32767 throw NumberFormatException.
				attr = child.getAttributeValue("自动出空盘个数");
				if (attr != null)
				{
					sjt.自动出空盘个数 = Short.parseShort(attr);
				}
				attr = child.getAttributeValue("出库转入库");
				if (attr != null)
				{
					sjt.出库转入库 = "true".equals(attr);
				}
				attr = child.getAttributeValue("允许高位未停准传任务");
				if (attr != null)
				{
					sjt.允许高位未停准传任务 = "true".equals(attr);
				}
				attr = child.getAttributeValue("共用一台设备");
				if (attr != null)
				{
					sjt.共用一台设备 = "true".equals(attr);
				}
				attr = child.getAttributeValue("不需要请求管理系统");
				if (attr != null)
				{
					sjt.不需要请求管理系统 = "true".equals(attr);
				}
				attr = child.getAttributeValue("仅入空盘");
				if (attr != null)
				{
					sjt.仅入空盘 = "true".equals(attr);
				}
				// Split on commas only, not with 分隔符匹配, so "A, B" yields "A" and " B" with the
				// space kept.
				attr = child.getAttributeValue("入库任务分配规则");
				if (attr != null)
				{
					sjt.入库任务分配规则 = attr.split(",");
				}
				attr = child.getAttributeValue("接到任务就完成");
				if (attr != null)
				{
					sjt.接到任务就完成 = "true".equals(attr);
				}
			}
			else if (deviceType.equals("allocator"))
			{
				Fpc fpc;
				if (df != null)
				{
					fpc = (Fpc) df;
				}
				else
				{
					fpc = new Fpc(deviceId);
					df = fpc;
				}
				String attr = child.getAttributeValue("所属线号");
				if (attr != null)
				{
					fpc.所属线号 = Integer.parseInt(attr);
				}
				attr = child.getAttributeValue("同轨道小车最佳间距");
				if (attr != null)
				{
					fpc.同轨道小车最佳间距 = Integer.parseInt(attr);
				}

				// Builds the same 库位→出库口 table as for stackers, separately for each allocator.
				int cnt = child.getChildrenCount("入库转出库");
				if (cnt > 0)
				{
					Iterator<Element> children2 = child.getChildren("入库转出库");
					fpc.入库转出库的库位 = new Hashtable<String, String>(cnt);
					while (children2.hasNext())
					{
						Element subChild = children2.next();
						String cell = subChild.getAttributeValue("库位");
						String 出库口 = subChild.getAttributeValue("出库口");
						fpc.入库转出库的库位.put(cell, 出库口);
					}
				}
			}
			else if (deviceType.equals("station"))
			{
				// station and NG站 always build their own class, replacing any instance reflected
				// from className.
				Gdht station = new Gdht(deviceId);
				df = station;
				String attr = child.getAttributeValue("安装有探货开关");
				if (attr != null)
				{
					station.安装有探货开关 = "true".equals(attr);
				}
				attr = child.getAttributeValue("缺省设定有货");
				if (attr != null)
				{
					// This value is applied to the inner device through getDevice().setAvailable,
					// not to a field of the station.
					station.getDevice().setAvailable("true".equals(attr));
				}
			}
			else if (deviceType.equals("NG站"))
			{
				df = new NG站(deviceId.intern());
				((NG站) df).deviceType = child.getAttributeValue("deviceType");
			}
			else if (deviceId != null)
			{
				// If Class.forName or the constructor fails, the error is printed and df stays
				// null. The device is then left out of instances and is never cached.
				String className = "com.ralvolor.wcs.server." + deviceType;
				try
				{
					Class cls = Class.forName(className);
					Constructor ctor = cls.getConstructor(String.class);
					df = (TransDevice) ctor.newInstance(deviceId.intern());
				}
				catch (Exception e)
				{
					System.err.println("自动实例化设备 " + deviceId + " 失败：" + e);
				}
			}
			// Attributes common to every TransDevice are applied after the type-specific ones. A
			// null df adds nothing for this child.
			if (df != null)
			{
				String attr = child.getAttributeValue("screenID");
				if (attr != null)
				{
					df.screenID = attr;
				}
				attr = child.getAttributeValue("traceJob");
				if (attr != null)
				{
					// traceJob is true unless the text is exactly "false", so "yes" enables it.
					// This is the reverse of the flags that need "true".
					df.traceJob = !"false".equals(attr);
				}
				attr = child.getAttributeValue("defaultJobType");
				if (attr != null)
				{
					// defaultJobType and address are shorts and defaultJobNo is an int.
					// Out-of-range or non-numeric text aborts parsing.
					df.jobType = Short.parseShort(attr);
				}
				attr = child.getAttributeValue("defaultJobNo");
				if (attr != null)
				{
					df.jobNo = Integer.parseInt(attr);
				}
				attr = child.getAttributeValue("preAddr");
				if (attr != null)
				{
					df.preAddr = new StockCell(attr);
				}
				attr = child.getAttributeValue("preAddr2");
				if (attr != null)
				{
					df.preAddr2 = new StockCell(attr);
				}
				attr = child.getAttributeValue("address");
				if (attr != null)
				{
					df.address = Short.parseShort(attr);
				}
				attr = child.getAttributeValue("需要按入库确认才能入库");
				if (attr != null)
				{
					df.需要按入库确认才能入库 = "true".equals(attr);
				}
				attr = child.getAttributeValue("可分配的自动出库区");
				if (attr != null)
				{
					df.可分配的自动出库区 = attr;
				}
				attr = child.getAttributeValue("可入库货位排号");
				// Both lane rules are regular expressions compiled once here. An empty value
				// leaves the field untouched, and invalid syntax throws PatternSyntaxException.
				if (attr != null && attr.length() > 0)
				{
					df.可入库货位排号 = Pattern.compile(attr);
				}
				attr = child.getAttributeValue("可出库货位排号");
				if (attr != null && attr.length() > 0)
				{
					df.可出库货位排号 = Pattern.compile(attr);
				}
				attr = child.getAttributeValue("托盘注册点");
				if (attr != null)
				{
					df.托盘注册点 = "true".equals(attr);
				}
				attr = child.getAttributeValue("默认入空盘");
				if (attr != null)
				{
					df.默认入空盘 = "true".equals(attr);
				}
				attr = child.getAttributeValue("扫码后自动入库确认");
				if (attr != null)
				{
					df.扫码后自动入库确认 = "true".equals(attr);
				}
				attr = child.getAttributeValue("扫码后发取货准备");
				if (attr != null)
				{
					df.扫码后发取货准备 = "true".equals(attr);
				}
				attr = child.getAttributeValue("空盘自动补给");
				if (attr != null)
				{
					df.空盘自动补给 = "true".equals(attr);
				}
				attr = child.getAttributeValue("巷道号");
				if (attr != null)
				{
					df.巷道号 = attr;
				}
				attr = child.getAttributeValue("可入托盘数");
				if (attr != null)
				{
					df.可入托盘数 = Integer.parseInt(attr);
				}
				setDebugLevel(df, child);
				// Devices are appended in document order, and configByXml caches them and attaches
				// them to the system in that order.
				instances.add(df);
			}
		}
	}

	/**
	 * Wires neighbours for elements that carry an id, and skips elements without one. Only
	 * TransDevice instances get nextDevices and previous. Any known device gets linkedDevices,
	 * 自动补盘闲置检查设备 and 有效托盘号规则. An id missing from the map is reported and skipped.
	 */
	private void storeDeviceSibling(Iterator children, Map<String, DeviceFacade> devices)
			throws DeviceNotFoundException
	{
		while (children.hasNext())
		{
			Element child = (Element) children.next();
			DeviceFacade me = null;
			String id = child.getAttributeValue("id");
			if (id == null)
			{
				continue;
			}
			me = devices.get(id.intern());
			if (me instanceof TransDevice)
			{
				TransDevice sdf = (TransDevice) me;
				String next = child.getAttributeValue("nextDevice");
				if (next != null)
				{
					// An empty attribute gives null rather than an empty array, as 多台设备 returns
					// null for empty text.
					sdf.nextDevices = 多台设备(devices, next);
				}
				String previous = child.getAttributeValue("preDevice");
				if (previous != null)
				{
					sdf.previous = 多台设备(devices, previous);
				}
			}
			else if (me == null)
			{
				System.err.println("storeDeviceSibling() id=" + id + " 还未创建!");
				continue;
			}
			String linkedDevicesStr = child.getAttributeValue("linkedDevices");
			if (linkedDevicesStr != null)
			{
				me.setLinkedDevices(多台设备(devices, linkedDevicesStr));
			}
			linkedDevicesStr = child.getAttributeValue("自动补盘闲置检查设备");
			if (linkedDevicesStr != null)
			{
				me.自动补盘闲置检查设备 = 多台设备(devices, linkedDevicesStr);
			}
			String p = child.getAttributeValue("有效托盘号规则");
			// The pallet-number rule is compiled as a regular expression. Empty text leaves the
			// previous value.
			if (p != null && p.length() > 0)
			{
				me.有效托盘号规则 = Pattern.compile(p);
			}
		}
	}

	/**
	 * Splits on any run of commas, semicolons or whitespace, so "A, B;;C" gives A, B and C. It is
	 * public, static and non-final, and it is shared by every list parse in this class.
	 */
	public static Pattern 分隔符匹配 = Pattern.compile("[,;\\s]+");

	/**
	 * Returns null for an empty string. Otherwise each token is looked up, and unknown ids are
	 * reported but kept as null entries, so array positions match text positions: "A,X" with X
	 * undefined gives [A, null]. A leading separator yields an empty first token, which adds a
	 * null without a message.
	 */
	private DeviceFacade[] 多台设备(Map<String, DeviceFacade> devices, String 设备ID列表)
			throws DeviceNotFoundException
	{
		if (设备ID列表.length() == 0)
		{
			return null;
		}
		String[] idsArray = 分隔符匹配.split(设备ID列表);
		List<DeviceFacade> ret = new ArrayList<DeviceFacade>(idsArray.length);
		for (int i = 0; i < idsArray.length; i++)
		{
			String id = idsArray[i].intern();
			DeviceFacade d = devices.get(id);
			if (d == null && id.length() > 0)
			{
				System.err.println(id + " 设备未定义。出现在调用方法“多台设备(...)”时。索引：" + i);
			}
			ret.add(d);
		}
		return ret.toArray(new DeviceFacade[ret.size()]);
	}

	private static byte[] fetchBytesArray(Element elementContainsBytes)
	{
		String bytesString;
		if (elementContainsBytes != null && (bytesString = elementContainsBytes.getAttributeValue("bytes")) != null)
		{
			StringTokenizer st = new StringTokenizer(bytesString);
			// Sized for one byte per whitespace token. The array is regrown when a token holds
			// several pairs.
			byte array[] = new byte[st.countTokens()];
			int index = 0;
			while (st.hasMoreTokens())
			{
				String byteString = st.nextToken();
				// A token longer than two characters is read as consecutive hex pairs. For "01
				// 0203 04" the array starts with 3 slots, grows to 3+2-1=4 on "0203", and ends as
				// 01 02 03 04.
				if (byteString.length() > 2)
				{
					byte[] oldArray = array;
					int byteCnt = byteString.length() / 2;
					array = new byte[oldArray.length + byteCnt - 1];
					System.arraycopy(oldArray, 0, array, 0, index);
					int i = 0;
					do
					{
						// Byte.parseByte with radix 16 accepts only -80..7F, so pairs from 80 to
						// FF throw NumberFormatException.
						array[index++] = Byte.parseByte(byteString.substring(i, i + 2), 16);
						i += 2;
					}
					while (i < byteString.length());
				}
				else
				{
					array[index++] = Byte.parseByte(byteString, 16);
				}
			}
			return array;
		}
		// A missing element or a missing bytes attribute yields null.
		return null;
	}

	/**
	 * Builds one Part per byte child, in document order, and appends each to a new
	 * MessageDispatcher. Returns null when the system has no message element.
	 */
	private MessageDispatcher createReceiveMessageFormat(Element messageNode, Map deviceFacadeStore)
	{
		if (messageNode == null)
		{
			return null;
		}
		Iterator children = messageNode.getChildren("byte");
		MessageDispatcher dispather = new MessageDispatcher();
		while (children.hasNext())
		{
			Element child = (Element) children.next();
			Part p = new Part();
			// The field attribute is required, because intern is called on it.
			p.field = child.getAttributeValue("field").intern();
			String attribValue = child.getAttributeValue("owner");
			// A direct owner takes precedence. Only without one are value-map children read, each
			// mapping a hex value to a device, so value="1A" maps 26 to its owner.
			if (attribValue != null)
			{
				// An owner id that is not one of this system's sub-devices gives null here, with
				// no message.
				p.owner = (DeviceFacade) deviceFacadeStore.get(attribValue.intern());
			}
			else
			{
				Iterator valuesMap = child.getChildren("value-map");
				if (valuesMap != null)
				{
					while (valuesMap.hasNext())
					{
						Element oneMap = (Element) valuesMap.next();
						p.putValueMap(Integer.valueOf(oneMap.getAttributeValue("value"), 16), (DeviceFacade) deviceFacadeStore
								.get(oneMap.getAttributeValue("owner").intern()));
					}
				}
			}
			attribValue = child.getAttributeValue("step");
			if (attribValue != null)
			{
				p.step = Integer.parseInt(attribValue);
			}
			dispather.appendPart(p);
		}
		return dispather;
	}

	OpcConnector fieldBusSystem;

	private void configFieldBusSystem(Element fieldBusSystemElement, Map<String, DeviceFacade> cachedDevices)
			throws DuplicatedException, UnknownHostException
	{
		OpcConnector fieldBus;
		// portReceive selects getInstance(int). Without it, the no-argument instance is used. Any
		// failure is printed and rethrown as IllegalArgumentException, which ends configuration.
		String attr = fieldBusSystemElement.getAttributeValue("portReceive");
		try
		{
			if (attr != null)
			{
				fieldBus = OpcConnector.getInstance(Integer.parseInt(attr));
			}
			else
			{
				fieldBus = OpcConnector.getInstance();
			}
			fieldBusSystem = fieldBus;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new IllegalArgumentException(ex.getMessage());
		}
		attr = fieldBusSystemElement.getAttributeValue("portRequest");
		if (attr != null)
		{
			fieldBus.setPortRequest(Integer.parseInt(attr));
		}
		attr = fieldBusSystemElement.getAttributeValue("hostRequest");
		if (attr != null)
		{
			// The host is resolved by InetAddress.getByName, so a name that cannot be resolved
			// propagates UnknownHostException.
			fieldBus.setHostRequest(InetAddress.getByName(attr));
		}
		// The protocol is passed on even when the attribute is absent.
		fieldBus.setProtocol(fieldBusSystemElement.getAttributeValue("protocol"));
		Element element;
		DeviceFacade owner;
		for (Iterator groups = fieldBusSystemElement.getChildren("group"); groups.hasNext();)
		{
			element = (Element) groups.next();
			String name = element.getAttributeValue("name");
			// The group's debug flag only controls the listing printed after its items are built.
			boolean debug = "true".equals(element.getAttributeValue("debug"));
			ItemGroup oneGroup = new ItemGroup(name);
			String ownerStr = element.getAttributeValue("owner");
			owner = cachedDevices.get(ownerStr);
			// A group whose owner id is unknown is skipped whole and is never added to the
			// connector.
			if (owner == null)
			{
				System.err.println("ItemGroup " + name + ".owner=" + ownerStr + " 无效");
				continue;
			}
			owner.setItemGroup(oneGroup);
			String updateRate = element.getAttributeValue("updateRate");
			if (updateRate != null)
			{
				oneGroup.setUpdateRate(Integer.parseInt(updateRate));
			}
			String active = element.getAttributeValue("active");
			if (active != null)
			{
				oneGroup.setActive("true".equals(active));
			}

			attr = element.getAttributeValue("topic");
			oneGroup.setTopic(attr);
			attr = element.getAttributeValue("intervalBetweenContinousWrite");
			if (attr != null && attr.length() > 0)
			{
				oneGroup.intervalBetweenContinousWrite = Long.parseLong(attr);
			}

			// Copies the items of an already added group with that name. Groups reach the
			// connector only at the end of each pass, so only groups declared earlier can be
			// copied.
			attr = element.getAttributeValue("复制变量定义");
			if (attr != null)
			{
				oneGroup.addItems(fieldBus.getGroup(attr));
			}

			Item oneItem;
			DeviceFacade df = null;
			// 上一个item, index and nextAddr carry over from one item element to the next within a
			// group, and reset for each group. addOneOpcItem uses them to infer block names,
			// activity and addresses.
			Item 上一个item = null;
			int index = -1;
			int nextAddr = -1;
			for (Iterator items = element.getChildren("item"); items.hasNext();)
			{
				element = (Element) items.next();
				// An explicit index takes over and leaves nextAddr as it is. Without one, index
				// resets to -1. startAddr, if present, then sets explicit addressing; otherwise
				// nextAddr resets too, so the address is inferred.
				String indexString = element.getAttributeValue("index");
				if (indexString != null)
				{
					index = Integer.parseInt(indexString);
				}
				else
				{
					if (index >= 0)
					{
						index = -1;
					}
					String startAddr = element.getAttributeValue("startAddr");
					if (startAddr != null)
					{
						nextAddr = Integer.parseInt(startAddr);
					}
					else if (nextAddr >= 0)
					{
						nextAddr = -1;
					}
				}
				String ownerName = element.getAttributeValue("owner");
				if (ownerName != null)
				{
					// A direct id match is handled by the single call below. Otherwise ownerName
					// is treated as a list of ids or ranges, each getting its own block. The
					// element then continues without the group-owner fallback.
					df = cachedDevices.get(ownerName);
					if (df == null)
					{
						// owner lists several devices or a range such as "XX01-XX08"
						for (String oneDevice : 分隔符匹配.split(ownerName))
						{
							if (oneDevice.length() == 0)
							{
								continue;
							}
							ownerName = oneDevice;
							int indexSep = ownerName.indexOf('-');
							String prefix;
							int end;
							int current;
							// A range needs a '-' after at least three characters. The first two
							// characters form the prefix, the digits up to the '-' give the start,
							// and the digits after the second prefix give the end. For
							// "XX01-XX08": start 1, end 8, width 4-2=2.
							if (indexSep > 2)
							{
								String ownerRange = ownerName;
								prefix = ownerRange.substring(0, 2);
								try
								{
									int start = Integer.parseInt(ownerRange.substring(2, indexSep));
									end = Integer.parseInt(ownerRange.substring(indexSep + 1 + 2));
									current = start;
								}
								catch (Exception e)
								{
									System.err.println("Item owner " + ownerName + " 设定的设备范围解析失败：" + e.toString());
									continue;
								}
								while (current <= end)
								{
									// Each number is padded with '0' to the width of the start
									// digits, so with width 2 the loop yields XX01 through XX08.
									ownerName = prefix
											+ StringKit
													.paddingChar(Integer.toString(current), indexSep - 2, '0', true);
									df = cachedDevices.get(ownerName);
									if (df != null)
									{
										上一个item = addOneOpcItem(element, df, ownerName, oneGroup, 上一个item, index,
												nextAddr);
									}
									else
									{
										System.err.println(ownerRange + "中存在未定义设备 " + ownerName);
									}
									// Each expanded device advances a positive index by one and a
									// non-negative nextAddr by 8. This matches the (index-1)*8
									// spacing in addOneOpcItem, so consecutive devices get
									// adjacent blocks. An index of 0 is not advanced.
									if (index > 0)
									{
										index++;
									}
									if (nextAddr >= 0)
									{
										nextAddr += 8;
									}
									current++;
								}
								ownerName = ownerRange.substring(indexSep + 1);
								df = cachedDevices.get(ownerName);
							}
							else
							{
								df = cachedDevices.get(ownerName);
								if (df != null)
								{
									上一个item = addOneOpcItem(element, df, ownerName, oneGroup, 上一个item, index,
											nextAddr);
								}
								else
								{
									System.err.println("Item 配置中发现未定义设备 " + ownerName);
								}
								if (index > 0)
								{
									index++;
								}
								if (nextAddr >= 0)
								{
									nextAddr += 8;
								}
							}
						}
						continue;
					}
				}
				else if (df != null)
				{
					// With no owner attribute the item is unowned here. A named item then takes
					// the group's owner below, while a generated block is not created, because it
					// needs a device.
					df = null;
				}
				上一个item = addOneOpcItem(element, df, ownerName, oneGroup, 上一个item, index, nextAddr);
				// Only an item left without an owner gets the group owner. When nothing new was
				// created, this check sees the previous item.
				if (上一个item != null && 上一个item.getOwner() == null)
				{
					上一个item.setOwner(owner);
				}
			}

			if (debug)
			{
				for (int i = 0, n = oneGroup.getItemCount(); i < n; i++)
				{
					oneItem = oneGroup.getItem(i);
					System.out.println("[" + oneGroup.getName() + "]:" + oneItem + "\t.别名 = " + oneItem.getAlias()
							+ "\t.设备 = " + oneItem.getOwner());
				}
			}
			// The group joins the connector only after all its items, which makes it available to
			// later groups' 复制变量定义.
			fieldBus.addGroup(oneGroup);
		}
	}

	/**
	 * Adds either one named item, plus optional numbered copies, or, without a name, a generated
	 * block for device df. Returns the last item added, so the next call can continue its block
	 * name, activity and address. When nothing is generated, 上一个item is returned unchanged.
	 */
	private Item addOneOpcItem(Element element, DeviceFacade df, String ownerID, ItemGroup oneGroup,
			final Item 上一个item, int index, int nextAddress)
	{
		Item oneItem = null;
		String active = element.getAttributeValue("active");
		String name = element.getAttributeValue("name");
		if (name == null)
		{
			if (df == null)
			{
				// No block is built without a device. A non-empty owner id is reported with a
				// stack dump, while a null or empty one returns silently.
				if (ownerID != null && ownerID.length() > 0)
				{
					System.err.println(ownerID + " 设备还未定义！");
					Thread.dumpStack();
				}
				return 上一个item;
			}
			boolean bActive;
			String prefix = element.getAttributeValue("prefix");
			// With no active attribute, the previous item's state is inherited; otherwise any
			// value but "false" means active. The previous item is the last one of the prior
			// block: jobNo after an active block, the inactive 任务号 after an inactive one.
			bActive = (active == null && 上一个item != null) ? 上一个item.isActive() : (!"false".equals(active));
			// Without a prefix, the block continues the previous item's block name, e.g. "DB200,"
			// from "DB200,D34". The first block falls back to "DB200," when active and "DB201,"
			// when inactive.
			if (prefix == null)
			{
				if (上一个item != null)
				{
					prefix = getBlockName(上一个item);
				}
				else
				{
					prefix = bActive ? "DB200," : "DB201,";
				}
			}
			// Worked cases: index 3 gives a base of (3-1)*8+2 = 18. With no positive index and no
			// startAddr, the digits after the owner id's first two characters are used, so "SS05"
			// gives (5-1)*8+2 = 34. If that parse fails, the base follows the previous item
			// through getNextAddress, or is 2 for the first item.
			if (index > 0)
			{
				nextAddress = ((index - 1) << 3) + 2;
			}
			else
				if (nextAddress < 0)
				{
					try
					{
						nextAddress = ((Integer.parseInt(ownerID.substring(2)) - 1) << 3) + 2;
					}
					catch (Exception e)
					{
						nextAddress = (上一个item != null) ? getNextAddress(上一个item) : 2;
					}
				}
			// An active block at base a reads B a, bits in X a+1, B a+3 and D a+4. At a=18 with
			// prefix "DB200," the first and last items are DB200,B18 and DB200,D22. Ssj and Sjt
			// add extra bits in bytes a+1 and a+2.
			if (bActive)
			{
				oneItem = new Item(prefix + 'B' + Integer.toString(nextAddress), new Variant());
				oneItem.setAlias("jobType");
				oneItem.setOwner(df);
				oneGroup.addItem(oneItem);

				oneItem = new Item(prefix + 'X' + Integer.toString(nextAddress + 1) + ".0", new Variant((short) 11));
				oneItem.setAlias("前有货");
				oneItem.setOwner(df);
				oneGroup.addItem(oneItem);
				if (df instanceof Ssj)
				{
					oneItem = new Item(prefix + 'X' + Integer.toString(nextAddress + 1) + ".3", new Variant((short) 11));
					oneItem.setAlias("后有货");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);
					oneItem = new Item(prefix + 'X' + Integer.toString(nextAddress + 2) + ".0", new Variant((short) 11));
					oneItem.setAlias("正转");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);
					oneItem = new Item(prefix + 'X' + Integer.toString(nextAddress + 2) + ".1", new Variant((short) 11));
					oneItem.setAlias("反转");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);
				}

				else if (df instanceof Sjt)
				{
					oneItem = new Item(prefix + 'X' + Integer.toString(nextAddress + 1) + ".4", new Variant((short) 11));
					oneItem.setAlias("低位");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);
					oneItem = new Item(prefix + 'X' + Integer.toString(nextAddress + 1) + ".5", new Variant((short) 11));
					oneItem.setAlias("高位");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);

					oneItem = new Item(prefix + 'X' + Integer.toString(nextAddress + 2) + ".0", new Variant((short) 11));
					oneItem.setAlias("水平正转");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);
					oneItem = new Item(prefix + 'X' + Integer.toString(nextAddress + 2) + ".1", new Variant((short) 11));
					oneItem.setAlias("水平反转");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);
					oneItem = new Item(prefix + 'X' + Integer.toString(nextAddress + 2) + ".2", new Variant((short) 11));
					oneItem.setAlias("上升");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);
					oneItem = new Item(prefix + 'X' + Integer.toString(nextAddress + 2) + ".3", new Variant((short) 11));
					oneItem.setAlias("下降");
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);
				}

				oneItem = new Item(prefix + 'B' + Integer.toString(nextAddress + 3), new Variant());
				oneItem.setAlias("error");
				oneItem.setOwner(df);
				oneGroup.addItem(oneItem);

				oneItem = new Item(prefix + 'D' + Integer.toString(nextAddress + 4), new Variant((short) 3));
				oneItem.setAlias("jobNo");
				oneItem.setOwner(df);
				oneGroup.addItem(oneItem);
			}
			else
			{
				// An inactive block writes W a, W a+2 and D a+4, and each item is marked inactive.
				oneItem = new Item(prefix + 'W' + Integer.toString(nextAddress), new Variant((short) 18));
				oneItem.setAlias("执行任务");
				oneItem.setOwner(df);
				oneItem.setActive(false);
				oneGroup.addItem(oneItem);
				oneItem = new Item(prefix + 'W' + Integer.toString(nextAddress + 2), new Variant((short) 18));
				oneItem.setAlias("目标站");
				oneItem.setActive(false);
				oneItem.setOwner(df);
				oneGroup.addItem(oneItem);
				oneItem = new Item(prefix + 'D' + Integer.toString(nextAddress + 4), new Variant((short) 3));
				oneItem.setAlias("任务号");
				oneItem.setActive(false);
				oneItem.setOwner(df);
				oneGroup.addItem(oneItem);
			}
		}
		else
		{
			// The type comes from vt through shortType, or, without vt, from the letter before the
			// address digits through getValueTypeByName, so "DB10,X4.2" gives 11. alias is
			// required, because intern is called on it.
			String dataTypeName = element.getAttributeValue("vt");
			String alias = element.getAttributeValue("alias");
			short dataType = (dataTypeName == null) ? getValueTypeByName(name) : shortType(dataTypeName);
			// Unlike generated blocks, a missing active attribute means active here, and only
			// "false" disables the item.
			boolean bActive = active == null || (!"false".equals(active));

			oneItem = new Item(name, new Variant(dataType));
			oneItem.setAlias(alias.intern());
			oneItem.setActive(bActive);
			oneItem.setOwner(df);
			oneGroup.addItem(oneItem);

			// numberOfValue n adds n more items, each with a name and alias number one higher than
			// the last. Name "DB10,W20", alias "v3", n=2 adds DB10,W21/v4 and DB10,W22/v5. The
			// numeric step is 1 whatever the data width.
			String numberOfValue = element.getAttributeValue("numberOfValue");
			if (numberOfValue != null)
			{
				int num = Integer.parseInt(numberOfValue);
				String namePrefix = getPrefix(name);
				String aliasPrefix = getPrefix(alias);
				int itemIndex = Integer.parseInt(name.substring(namePrefix.length()));
				int aliasIndex = Integer.parseInt(alias.substring(aliasPrefix.length()));
				for (int i = 1; i <= num; i++)
				{
					oneItem = new Item(namePrefix + Integer.toString(++itemIndex), new Variant(dataType));
					oneItem.setAlias(aliasPrefix + Integer.toString(++aliasIndex));
					oneItem.setActive(bActive);
					oneItem.setOwner(df);
					oneGroup.addItem(oneItem);
				}
			}
		}
		return oneItem;
	}

	/**
	 * Returns everything up to the last non-digit, so "DB10,W20" gives "DB10,W" and "v3" gives
	 * "v". A name made only of digits throws.
	 */
	private String getPrefix(String itemName)
	{
		for (int i = itemName.length() - 1; 0 <= i; i--)
		{
			char c = itemName.charAt(i);
			if (!Character.isDigit(c))
			{
				return itemName.substring(0, i + 1);
			}
		}
		throw new RuntimeException("非法item name " + itemName);
	}

	/**
	 * Skips trailing digits and at most one '.', then maps the next letter B, D, W or X to the
	 * codes shortType gives for I1, I4, UI2 and bool. Any other character, including a second '.',
	 * throws. An all-digit name keeps the initial 16.
	 */
	private short getValueTypeByName(String itemName)
	{
		short type;
		boolean encounterDecimalPoint = false;
		type = 16;
		for (int i = itemName.length() - 1; 0 <= i; i--)
		{
			char c = itemName.charAt(i);
			if (Character.isDigit(c))
			{
				continue;
			}
			if (c != '.' || encounterDecimalPoint)
			{
				switch (c)
				{
					case 'B':
					{
						type = 16;
					}
					break;
					case 'D':
					{
						type = 3;
					}
					break;
					case 'W':
					{
						type = 18;
					}
					break;
					case 'X':
					{
						type = 11;
					}
					break;
					default:
						throw new IllegalArgumentException("Not supported dataType mark: " + c + ". " + itemName);
				}
				break;
			}
			else
			{
				encounterDecimalPoint = true;
			}
		}
		return type;
	}

	/**
	 * Returns the address just past the item: its number plus 4 for D, 2 for W and 1 otherwise.
	 * "DB200,D22" gives 26, "DB200,X19.0" gives 20 with the bit part ignored, and "DB200,W10"
	 * gives 12.
	 */
	private int getNextAddress(Item item)
	{
		String itemName = item.getID();
		int indexDecimalPoint = itemName.length();
		for (int i = itemName.length() - 1; 0 <= i; i--)
		{
			char c = itemName.charAt(i);
			if (Character.isDigit(c))
			{
				continue;
			}
			if (c == '.')
			{
				indexDecimalPoint = i;
				continue;
			}
			int step = 1;
			switch (c)
			{
				case 'D':
				{
					step = 4;
				}
				break;
				case 'W':
				{
					step = 2;
				}
				break;
				default:
					break;
			}
			return Integer.parseInt(itemName.substring(i + 1, indexDecimalPoint)) + step;
		}
		throw new RuntimeException("非法item name " + itemName);
	}

	/**
	 * Strips the trailing number, one optional bit suffix and the type letter, so "DB200,X19.0"
	 * and "DB200,D22" both give "DB200,". Names without a non-digit character throw.
	 */
	private String getBlockName(Item item)
	{
		String itemName = item.getID();
		boolean encounterDecimalPoint = false;
		for (int i = itemName.length() - 1; 0 <= i; i--)
		{
			char c = itemName.charAt(i);
			if (Character.isDigit(c))
			{
				continue;
			}
			if (c != '.' || encounterDecimalPoint)
			{
				return itemName.substring(0, i);
			}
			else
			{
				encounterDecimalPoint = true;
			}
		}
		throw new RuntimeException("非法item name " + itemName);
	}

	/**
	 * Maps the vt names I4, UI1, UI2, I1, I2 and bool to numeric Variant type codes. The names are
	 * case-sensitive, and any other name throws IllegalArgumentException.
	 */
	private short shortType(String strType)
	{
		short value;
		if ("I4".equals(strType))
		{
			value = 3;
		}
		else if ("UI1".equals(strType))
		{
			value = 17;
		}
		else if ("UI2".equals(strType))
		{
			value = 18;
		}
		else if ("I1".equals(strType))
		{
			value = 16;
		}
		else if ("I2".equals(strType))
		{
			value = 2;
		}
		else if ("bool".equals(strType))
		{
			value = 11;
		}
		else
		{
			throw new IllegalArgumentException("Not supported dataType: " + strType);
		}
		return value;
	}
}
