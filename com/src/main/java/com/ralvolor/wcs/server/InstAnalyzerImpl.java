/*
 * Resolves which stacker crane and which conveyor devices serve an instruction, and looks up
 * instructions, devices, pallets and cached AGV data. The constructor reads configuration once
 * into two maps: row number to column and layer counts, which checkCell uses, and row number to
 * stacker crane, which getDdjFrom and getDdjTo use. Every instruction lookup works on a snapshot
 * of the per-entrance lists rather than on the live lists. The two methods here that change the
 * grouping lock on instContainers. The task-number-to-pallet map comes from the caller and is
 * locked on itself when written.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.AgvDto;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.xml.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 指令分析器。指令按出入库口（指令的producer）分组存放在instContainers中；
 * 排号由服务端配置根元素的cells属性（排=列数*层数）给出，各排的堆垛机由客户端配置的
 * &lt;line no="排号" devices="设备号,..."/&gt;给出。
 */
class InstAnalyzerImpl implements InstAnalyzer {
	private final Map<String, DeviceFacade> devices;
	private final Map<Object, List<Instruction>> instContainers;
	private final Map<Integer, String> 任务号托盘号映射表;
	/**排号与该排的列数、层数*/
	private final Map<String, int[]> 排的列数和层数 = new HashMap<String, int[]>();
	/**排号与服务该排的堆垛机*/
	private final Map<String, Ddj> 排的堆垛机 = new HashMap<String, Ddj>();
	private final Map<String, AgvDto> agv缓存 = new ConcurrentHashMap<String, AgvDto>();

	InstAnalyzerImpl(Map<String, DeviceFacade> devices, Map<Object, List<Instruction>> instContainers,
			Element serverStockRoot, Map<Integer, String> 任务号托盘号映射表, Element clientRoot) {
		this.devices = devices;
		this.instContainers = instContainers;
		this.任务号托盘号映射表 = 任务号托盘号映射表;
		String cells = serverStockRoot.getAttributeValue("cells");
		if (cells != null && cells.length() > 0)
			for (String line : XmlHelper.分隔符匹配.split(cells)) {
				String[] x = line.split("[=*]");
				排的列数和层数.put(x[0], new int[] {Integer.parseInt(x[1]), Integer.parseInt(x[2])});
			}
		// Only ids whose device is a Ddj are kept, and each later one overwrites the earlier, so a
		// row that lists several cranes keeps the last Ddj listed.
		for (Iterator<Element> it = clientRoot.getChildren("line"); it.hasNext();) {
			Element line = it.next();
			String ids = line.getAttributeValue("devices");
			if (ids != null)
				for (String id : XmlHelper.分隔符匹配.split(ids))
					if (devices.get(id) instanceof Ddj)
						排的堆垛机.put(line.getAttributeValue("no"), (Ddj) devices.get(id));
		}
	}

	private Ddj 堆垛机(StockCell cell) {
		return cell == null ? null : 排的堆垛机.get(cell.getLine());
	}

	public Ddj getDdjFrom(Instruction i) {
		return 堆垛机(i.getFrom());
	}

	public Ddj getDdjTo(Instruction i) {
		return 堆垛机(i.getTo());
	}

	/**
	 * 托盘从库外来（无起始库位）时为出入库口设备，否则为起始库位堆垛机的对接输送设备
	 */
	public TransDevice getSsjFrom(Instruction i) {
		return i.getFrom() == null ? 出入库口设备(i) : 对接输送设备(getDdjFrom(i), 出入库口设备(i));
	}

	/**
	 * 托盘到库外去（无目标库位）时为出入库口设备，否则为目标库位堆垛机的对接输送设备
	 */
	public TransDevice getSsjTo(Instruction i) {
		return i.getTo() == null ? 出入库口设备(i) : 对接输送设备(getDdjTo(i), 出入库口设备(i));
	}

	private TransDevice 出入库口设备(Instruction i) {
		DeviceFacade x = findDeviceByID(i.getProducer());
		return x instanceof TransDevice ? (TransDevice) x : null;
	}

	/**
	 * 堆垛机对接（linkedDevices）的输送设备中，优先取出入库口本身，其次取与出入库口同一输送系统的
	 */
	private TransDevice 对接输送设备(Ddj ddj, TransDevice 出入库口) {
		// When the crane is unknown, has no linked devices, or is linked directly to the entrance,
		// the entrance itself is returned, which may be null.
		DeviceFacade[] a = ddj == null ? null : ddj.linkedDevices;
		if (a == null || a.length == 0 || 出入库口 != null && Arrays.asList(a).contains(出入库口))
			return 出入库口;
		TransDevice first = null;
		for (DeviceFacade x : a) {
			if (!(x instanceof TransDevice))
				continue;
			TransDevice t = (TransDevice) x;
			// A linked conveyor matches when there is no entrance, when it is the entrance's
			// parent, or when its own parent is the entrance or the entrance's parent; the first
			// match in linkedDevices order wins.
			if (出入库口 == null || t == 出入库口.getParent()
					|| t.getParent() != null && (t.getParent() == 出入库口 || t.getParent() == 出入库口.getParent()))
				return t;
			if (first == null)
				first = t;
		}
		// With no match, the first linked conveyor is used, and the entrance only when none of the
		// crane's links is a conveyor.
		return first != null ? first : 出入库口;
	}

	public boolean isOutward(Instruction instruction) {
		// An instruction with neither a source nor a target cell is neither outward, inward nor a
		// transfer.
		return instruction.getFrom() != null && instruction.getTo() == null;
	}

	public String getEntrance(Instruction instruction) {
		return instruction.getProducer();
	}

	public boolean isInward(Instruction instruction) {
		return instruction.getFrom() == null && instruction.getTo() != null;
	}

	public boolean isTransfer(Instruction instruction) {
		return instruction.getFrom() != null && instruction.getTo() != null;
	}

	/**
	 * 所有（entrance不为null时该出入库口的）指令的快照
	 */
	private List<Instruction> 指令(String entrance) {
		List<Instruction> all = new ArrayList<Instruction>();
		// Copying each list through toArray lets callers loop while other threads add or remove
		// instructions; null lists and null elements are skipped.
		Object[] lists = entrance == null ? instContainers.values().toArray() : new Object[] {instContainers.get(entrance)};
		for (Object x : lists)
			if (x != null)
				for (Object one : ((List<?>) x).toArray())
					if (one != null)
						all.add((Instruction) one);
		return all;
	}

	/**
	 * @param jobNo 任务号
	 */
	public Instruction findBy(String entrance, int jobNo) {
		for (Instruction x : 指令(entrance))
			if (x.getJobNo() == jobNo)
				return x;
		return null;
	}

	public DeviceFacade findDeviceByID(Object id) {
		return id == null ? null : devices.get(id);
	}

	public int 未完成任务数(String deviceId, String... states) {
		int cnt = 0;
		// An instruction counts only if its status is non-null; a null deviceId matches any
		// carrier location, and an empty states array matches any status.
		for (Instruction x : 指令(null))
			if (x.getStatus() != null && (deviceId == null || deviceId.equals(x.getCarrierLoc()))
					&& (states.length == 0 || Arrays.asList(states).contains(x.getStatus())))
				cnt++;
		return cnt;
	}

	public List<Instruction> getInstsContainer(String group) {
		synchronized (instContainers) {
			List<Instruction> x = instContainers.get(group);
			// A missing group gets a new Vector, so callers always receive a list they can add to,
			// and the lock keeps two threads from creating two lists for one group.
			if (x == null)
				instContainers.put(group, x = new Vector<Instruction>());
			return x;
		}
	}

	public void changeEntrance(Instruction inst, String entrance) {
		synchronized (instContainers) {
			// Removal uses the old producer's group before the producer changes; an instruction
			// that was not queued only gets its new producer and is not added to any group. The
			// nested lock is re-entrant.
			boolean 在队列中 = getInstsContainer(inst.getProducer()).remove(inst);
			inst.setProducer(entrance);
			if (在队列中)
				getInstsContainer(entrance).add(inst);
		}
	}

	/**
	 * 一个托盘只对应一个任务号；任务号为0时只解除托盘的绑定
	 */
	public void put任务号和托盘号(int taskNo, String palletNo) {
		synchronized (任务号托盘号映射表) {
			// Removing the pallet from the values first drops the older task bound to it, so
			// binding pallet P to task 5 and then task 7 leaves only 7 to P.
			任务号托盘号映射表.values().remove(palletNo);
			if (taskNo != 0 && palletNo != null)
				任务号托盘号映射表.put(taskNo, palletNo);
		}
	}

	public String get托盘号(int taskNo) {
		return 任务号托盘号映射表.get(taskNo);
	}

	public DeviceFacade findDeviceOwnedPallet(String palletNo) {
		// palletNo must be non-null because equals is called on it; the first device in map
		// iteration order holding the pallet is returned.
		for (DeviceFacade x : devices.values())
			if (palletNo.equals(x.palletNo))
				return x;
		return null;
	}

	public Instruction findInstructionByPalletNo(String palletNo) {
		for (Instruction x : 指令(null))
			if (x.getStatus() != null && palletNo.equals(x.getCarrier()))
				return x;
		return null;
	}

	public DeviceFacade findDeviceByAgvAddress(String address) {
		// Addresses are compared as decimal strings, so address 12 matches "12" but not "012".
		for (DeviceFacade x : devices.values())
			if (x instanceof TransDevice && Integer.toString(((TransDevice) x).address).equals(address))
				return x;
		return null;
	}

	/**
	 * 输送设备的接驳位，或cells中所配排内列、层范围内的库位
	 */
	public void checkCell(StockCell cellTo) throws IllegalAccessException {
		// A conveyor's preAddr or preAddr2 is accepted before any row range check.
		for (DeviceFacade x : devices.values())
			if (x instanceof TransDevice
					&& (cellTo.equals(((TransDevice) x).preAddr) || cellTo.equals(((TransDevice) x).preAddr2)))
				return;
		// With row 3 configured as 10*5, column 10 layer 5 passes while column 11 or layer 0
		// fails; an unknown row or a non-numeric column or layer also falls through to the
		// exception below.
		try {
			int[] size = 排的列数和层数.get(cellTo.getLine());
			int column = Integer.parseInt(cellTo.getColumn()), layer = Integer.parseInt(cellTo.getLayer());
			if (size != null && column >= 1 && column <= size[0] && layer >= 1 && layer <= size[1])
				return;
		} catch (RuntimeException ex) {
		}
		throw new IllegalAccessException("错误的库位号 " + cellTo);
	}

	public DeviceFacade findDeviceByName(String name) {
		return findDeviceByID(name);
	}

	public List<Instruction> findInstructionByMesNo(String mesNo) {
		List<Instruction> found = new ArrayList<Instruction>();
		for (Instruction x : 指令(null))
			if (x.getStatus() != null && mesNo != null && mesNo.equals(x.getMesNO()))
				found.add(x);
		return found;
	}

	public Instruction findInstructionByMesNoOne(String mesNo) {
		List<Instruction> found = findInstructionByMesNo(mesNo);
		// More than one unfinished instruction with the MES number is treated as an error; a null
		// mesNo yields an empty list and therefore null.
		if (found.size() > 1)
			throw new IllegalStateException("MES编号 " + mesNo + " 对应多条未完结的指令");
		return found.isEmpty() ? null : found.get(0);
	}

	public String findDeviceIDByAddress(String address) {
		DeviceFacade x = findDeviceByAgvAddress(address);
		return x == null ? null : x.getID();
	}

	public Instruction findInstructionByDevice(String device) {
		for (Instruction x : 指令(null))
			if (x.getStatus() != null && device.equals(x.getAgvDevice()))
				return x;
		return null;
	}

	public Map<String, AgvDto> findAllAgvFromCache() {
		// The live concurrent map is returned, not a copy, so callers see later updates.
		return agv缓存;
	}

	public AgvDto findAllAgvFromCache(String id) {
		return agv缓存.get(id);
	}

	public void updateAgvFromCache(AgvDto agv) {
		// Entries are keyed by agv.name, so an update for the same name replaces the earlier one.
		agv缓存.put(agv.name, agv);
	}
}
