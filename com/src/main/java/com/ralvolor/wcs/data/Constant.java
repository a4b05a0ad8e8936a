/*
 * Integer operation codes and a few string keys shared across the program, gathered into separate
 * numeric ranges so a single int can say which request or event is meant. The 1000-range codes
 * start actions and MES orders or instructions, the 2000-range codes report device status,
 * inventory and instructions back, 0–65 form one dense sequence of control and query operations,
 * and 80–86 cover connection events. Two catalog values, 99 and 100, sit outside the operation
 * ranges. Implementing classes and callers read the fields directly, because interface fields are
 * implicitly public static final.
 */
package com.ralvolor.wcs.data;

public interface Constant {   
	/**
	 * The execute codes are numbered from 1000 and the report-back codes from 2000, so neither
	 * range can collide with the small sequential codes below.
	 */
	int OPR_EXEC_ACTION=1000;
	int OPR_EXEC_MES_ORDER=1001;
	int OPR_EXEC_MES_INSTRUCTION =1002;
	
	int OPR_BACK_DEVICE_STATUS=2001;
	int OPR_BACK_DEVICE_INVENTORY=2002;
	int OPR_BACK_INSTRUCTION=2003;
	
	/**
	 * Declared apart from the 0–65 sequence below, yet it takes that sequence's next value, so a
	 * code added there must not reuse 66.
	 */
	int OPR_DELETE_INSTRUCTION_QZ=66;
	
	 /**
	  * Connection-event codes 80–86 come in plain, server and agv flavours of connect, close and
	  * send, and they lie clear of both 0–66 and 99–100.
	  */
	 int OPR_connect =80;
	 int OPR_closed =81;
	 int OPR_send =82;
	 int OPR_connect_server =83;
	 int OPR_closed_server =84;
	 int OPR_send_server =85;
     int OPR_send_agv =86;
     
	
	/**
	 * From here the values climb by one with no gaps, from 0 to 65, so a new code in this sequence
	 * takes the next free number.
	 */
	int INITIALIZE =0;
	int OPR_GET_DEVICES_INFO=1;
	int OPR_GET_INST_ON_DEVICE=2;
	int OPR_RESET_DEVICE=3;
	int OPR_GET_INSTRUCTIONS=4;
	int OPR_EXEC_INSTRUCTION=5;
	int OPR_STOP_DEVICE=6;
	int OPR_CHANGE_DEBUG_LEVEL=7;
	int OPR_GET_DEBUG_OUTPUT=8;
	int OPR_FINISH_INSTRUCTION=9;
	int OPR_DELETE_INSTRUCTION=10;
	int OPR_MT_INST_LOG=11;
	int OPR_MT_MACHINE_LOG=12;
	int OPR_READ_RUNNTIME_OF_MOTOR=13;
	int OPR_CONFIG_PORT=14;
	int OPR_SWITCH_ONLINE=15;
	int OPR_REXECUTE_INSTRUTION=16;
	int OPR_REDIRECT_SYSTEM_OUT=17;
	/**
	 * These two strings are keys, not operation codes, and they sit between codes 17 and 18
	 * without shifting the numbering.
	 */
	String LINK_DEVICES ="linkDevices";
	String AVAILABLE_PORTS ="availablePorts";
	int OPR_CHECK_PASSWORD=18;
	int OPR_CHANGE_PASSWORD=19;
	int OPR_CLEAR_WARNING=20;
	int INSERT_INSTRUCTION_BEFORE_QUEUE=21;
	int FETCH_DEVICE_DETAIL_MESSAGE=22;
	int OPR_GET_STOCK_CONTENT=23;
	int OPR_GET_CELLS=24;
	int OPR_GET_CELL_CONTENT=25;
	int OPR_UPDATE_CELL_CONTENT=26;
	int OPR_QUERY_INVENTORY=27;
	int OPR_PAUSE_DEVICE=28;
	int OPR_CHK_SSJ_HDTPTZ=29;
	int OPR_CHK_AUTOPAUSED=30;
	int OPR_GET_SIGNAL_VALUE=31;
	int OPR_托盘寻位=32;
	int OPEN_OR_CLOSE_CONNECTION_TO_DEVICE=33;
	int OPR_REMOVE_LOG_OF_INST_LOG=34;
	int OPR_REMOVE_LOG_OF_MACHINE_ERROR=35;
	int OPR_REMOVE_RUNNTIME_LOG_OF_MOTOR=36;
	int OPR_READ_DEVICE_JOB_TYPE=37;
	int OPR_READ_DEVICE_INSTRUCTION=38;
	int OPR_DELETE_INSTRUCTION_BY_NO=39;
	int OPR_FINISH_INSTRUCTION_BY_NO=40;
	int OPR_SET_PREPARED_EMPTY_SALVERS=41;
	int OPR_STORE_EMPTY_SALVERS=42;
	int OPR_出库堵塞预防=43;
	int OPR_Finished_DEVICE=44;
	int OPR_SHOW_MESSAGE_ON_SCREEN=45;
	int OPR_监控和管理库位比对=46;
	int OPR_批量更改库位状态=47; 
	int OPR_手工设定重量   =48;
	int OPR_手工设定托盘号 =49;
	int OPR_JKGL_FETCH_FIELDS_MAP=50; 
	int OPR_JKGL_FETCH_INSTRUCTIONS=51; 
	int OPR_JKGL_SEND_INSTRUCTION=52;
	int OPR_JKGL_NOTIFY_INSTRUCITON_STATUS=53;
	int OPR_JKGL_DEL_INSTRUCTION=54;
	int OPR_JKGL_FINISH_INSTRUCTION=55;
	int OPR_JKGL_MT_ROUTE_INFO=56;
	int OPR_READ_ENTRANCE_STATUS=57;
    int OPR_FIRE_ALARM_PROCESS=58 ;
    int OPR_发送托盘数据=59 ;
	int OPR_CHANGE_ENTRANCE=60 ;
	int OPR_读取待通知指令信息=61 ;
	int OPR_重启通知线程=62 ;
	int OPR_获取设备库位详细状态=63;
	int OPR_READ_RUN_LOG =64;
	int OPR_VIEW_THREADS_STATUS =65;
	
	
	
	/**
	 * The catalog values 99 and 100 fall in the gap above 86, outside every operation range
	 * declared here.
	 */
	int CATALOG_CONTROL=99;
	int CATALOG_INTERFACE=100;
	
	//材料编码：空托盘
	String MATERIAL_EMPTY_SALVER="空托盘";

}
