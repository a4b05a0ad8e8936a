package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.AgvDto;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.util.List;
import java.util.Map;

/**
 * Lookup contract for instructions, devices, pallets and cached AGV data; it extends
 * MessageConstant, so anything typed as InstAnalyzer also sees those members.
 * findInstructionByMesNo may return several instructions, while findInstructionByMesNoOne requires
 * exactly one.
 */
public interface InstAnalyzer extends MessageConstant {

	/**
	 * 输出位
	 */
	Ddj getDdjFrom(Instruction i);

	/**
	 * 输入位
	 */
	Ddj getDdjTo(Instruction i);

	/**
	 * return 远端输送机
	 */
	TransDevice getSsjFrom(Instruction i);

	/**
	 * return 近端输送机
	 */
	TransDevice getSsjTo(Instruction i);

	/**
	 * 指令是否是出库
	 */
	boolean isOutward(Instruction instruction);

	/**
	 * return 根据地址判断指令进出口
	 */
	String getEntrance(Instruction instruction);

	/**
	 * 指令是否是从入口 进来的
	 */
	boolean isInward(Instruction instruction);

	/**
	 * 判断是否是转移指令
	 */
	boolean isTransfer(Instruction instruction);

	/**
	 * 根据指令标识找指令
	 */
	Instruction findBy(String entrance, int jobNo);

	/**
	 * return 根据id取设备
	 */
	DeviceFacade findDeviceByID(Object id);


	/**
	 * return 未完成的任务数
	 */
	int 未完成任务数(String deviceId, String... states);

	/**
	 * return 获取指定分组的指令容器
	 */
	List<Instruction> getInstsContainer(String group);

	/**
	 * 改变入口
	 */
	void changeEntrance(Instruction inst, String entrance);

	/**
	 * 新增任务号和托盘号
	 */
	void put任务号和托盘号(int taskNo, String palletNo);

	/**
	 * return 托盘号
	 */
	String get托盘号(int taskNo);

	/**
	 * return 找到托盘于设备
	 */
	DeviceFacade findDeviceOwnedPallet(String palletNo);

	/**
	 * return 根据托盘号找指令
	 */
	Instruction findInstructionByPalletNo(String palletNo);

	/**
	 * return 根据agv地址找设备
	 */
	DeviceFacade findDeviceByAgvAddress(String address);

	/**
	 * 校验料格信息
	 */
	void checkCell(StockCell cellTo) throws IllegalAccessException;

	/**
	 * return 根据设备名称找设备
	 */
	public DeviceFacade findDeviceByName(String name);

	/**
	 * 根据MesNo（电柜组盘的子表ID）找出电柜未完结的所有指令
	 */
	List<Instruction> findInstructionByMesNo(String mesNo);

	/**
	 * 根据MesNo（电柜组盘的子表ID）找出电柜未完结的指令(要求唯一)
	 */
	Instruction findInstructionByMesNoOne(String mesNo);

	/**
	 * return 根据设备地址找设备ID
	 */
	public String findDeviceIDByAddress(String address);

	/**
	 * return AGV目前正在执行的指令，
	 */
	public Instruction findInstructionByDevice(String device);

	/**
	 * The no-argument form returns a map of all cached AGVs keyed by String.
	 */
	public Map<String, AgvDto> findAllAgvFromCache();

	/**
	 * Returns the cached AgvDto with the given id.
	 */
	public AgvDto findAllAgvFromCache(String id);

	/**
	 * Puts the AgvDto into the cache under its name.
	 */
	public void updateAgvFromCache(AgvDto agv);

}
