/*
 * Decodes AGV frames, given as int arrays of byte values, and acts by phase. Status phases update
 * the cached AgvDto. Phases 26 and 48 close out the instructions found by the frame's flow number.
 * Other phases go to the station found by AGV address, or by linked_device. A station that answers
 * later is remembered in 站台, 站台指令 and 站台相位, and checkState gives it that instruction and phase
 * again until its flags clear. Anything not passed on is answered at once through 回复AGV.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.AgvDto;
import com.ralvolor.wcs.data.HttpClientUtil;
import com.solrinix.log.LogWriter;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.util.List;

/**
 * 单工位AGV，由SocketClientOne转来AGV上报的28字节帧：
 * [12..13]任务序列号 [16..17]相位 [18..19]站台地址(状态相位113~117时为车号) [20]车号 [26..27]流水号ikey，
 * 状态相位113~117时[26..27]为状态值：113状态 114电量 115角度 116 X 117 Y
 */
public class AgvCarOne extends DeviceFacade<Chain> {
	String linked_device;//无站台地址时联动的设备
	LogWriter lw;
	String rfidcheckstr;//RFID检测失败说明，由RFIDCheck写入
	//等待在席检测货位应答的交互
	在席检测货位 站台;
	Instruction 站台指令;
	int 站台相位;

	public AgvCarOne(String id) {
		super(new Chain(id));
	}

	public void processSocket(int[] arr) {
		// Each field is two bytes, high byte first: bytes 16 and 17 holding 0 and 26 give phase
		// 26.
		int phase=arr[16]*256+arr[17];
		int index=arr[12]*256+arr[13];
		int ikey=arr[26]*256+arr[27];
		int agvaddr=arr[18]*256+arr[19];
		lw.log(getID()+"处理agv上报,phase:"+phase+",index:"+index+",ikey:"+ikey+",address:"+agvaddr, 3);
		if(phase>=113&&phase<=117) {
			AgvDto x=analyzer.findAllAgvFromCache(getID());
			if(x==null) {
				x=new AgvDto();
				x.name=getID();
			}
			if(phase==113) x.state=ikey;
			else if(phase==114) x.energyLevel=ikey;
			else if(phase==115) x.position.angle=ikey;
			else if(phase==116) x.position.x=ikey;
			else x.position.y=ikey;
			// A record created here for an AGV not yet cached is also handed to
			// updateAgvFromCache.
			analyzer.updateAgvFromCache(x);
			return;
		}
		JkManager jk=(JkManager)instLsnr;
		// Instructions are found by the flow number as text, and any without an agvDevice is
		// stamped with this AGV's id.
		List<Instruction> insts=analyzer.findInstructionByMesNo(Integer.toString(ikey));
		for(Instruction ins:insts) {
			if(ins.agvDevice==null)
				ins.agvDevice=getID();
		}
		if(phase==26||phase==48) {
			//26任务完成，48任务异常
			for(Instruction ins:insts)
				ins.setStatus(phase==26?Instruction.FINISHED:Instruction.AGVERR);
			// Status goes out only when the first instruction carries a footprint.
			if(insts.size()>0&&insts.get(0).getFootprint()!=null)
				jk.notifyInstuctionsStatus(insts);
			if(phase==26) {
				for(Instruction ins:insts)
					jk.finish(ins);
			}
			// A completion is answered with phase 26 itself, and an abnormal end with 143.
			回复AGV(phase==26?phase:143, index, 0);
			return;
		}
		DeviceFacade df=agvaddr>0?analyzer.findDeviceByAgvAddress(Integer.toString(agvaddr)):null;
		if(df==null&&linked_device!=null)
			df=analyzer.findDeviceByID(linked_device);
		// Phase 255, no matching instruction, or a station that does not take the phase each get
		// an immediate reply with 0.
		if(phase==255||insts.isEmpty()||!交给站台(df, phase, index, insts.get(0)))
			回复AGV(phase, index, 0);
	}

	/**
	 * 把交互相位交给站台；由站台的checkState应答AGV时返回true
	 */
	boolean 交给站台(DeviceFacade df, int phase, int index, Instruction inst) {
		// Only these phase and device pairs are handed over: 13/15 to 在席检测货位, 4/6/14/16 to 丰田机台, 8
		// to RFIDCheck, 101 to 称重仪, and 19/23 to Ssj.
		if(df instanceof 在席检测货位&&(phase==13||phase==15)) {
			在席检测货位 x=(在席检测货位)df;
			x.agv_index=index;
			if(phase==13)
				x.放货就绪=true;
			else
				x.放货完成=true;
			站台=x;
			站台指令=inst;
			站台相位=phase;
			// Calling checkState at once gives the station the instruction and phase before its
			// next check.
			checkState();
		}else if(df instanceof 丰田机台&&(phase==4||phase==6||phase==14||phase==16)) {
			丰田机台 x=(丰田机台)df;
			x.agv正在执行的指令=inst;
			x.agv_index=index;
			x.agv_phase=phase;
			if(phase==4||phase==14)
				x.agv请求打开通气装置=true;
			else
				x.agv请求关闭通气装置=true;
		}else if(df instanceof RFIDCheck&&phase==8) {
			RFIDCheck x=(RFIDCheck)df;
			x.agv正在执行的指令=inst;
			x.agv_index=index;
			x.agv_phase=phase;
		}else if(df instanceof 称重仪&&phase==101) {
			称重仪 x=(称重仪)df;
			x.agv正在执行的指令=inst;
			x.agv放好料箱=true;
		}else if(df instanceof Ssj&&(phase==19||phase==23)) {
			Ssj x=(Ssj)df;
			x.agv正在执行的指令=inst;
			x.agv_phase=phase;
			x.双工位空料位agv就绪=true;
			return false;//Ssj只通知PLC，不应答AGV
		}else
			return false;
		lw.log(getID()+"相位"+phase+"交给"+df.getID()+"应答", 3);
		return true;
	}

	void 回复AGV(int phase, int index, int retval) {
		((JkManager)instLsnr).下发AGV单工动作指令(phase, index, retval);
	}

	/**
	 * 在席检测货位每次检测后清掉指令和相位，应答前每次重新给它
	 */
	@Override
	public void checkState() {
		在席检测货位 x=站台;
		if(x==null)
			return;
		// While either flag is still set, the station gets the instruction and phase again; once
		// both are clear, it is forgotten.
		if(x.放货就绪||x.放货完成) {
			x.agv正在执行的指令=站台指令;
			x.agv_phase=站台相位;
		}else
			站台=null;
	}

	@Override
	public void 定期上报Mes库存() {
		AgvDto x=analyzer.findAllAgvFromCache(getID());
		// Nothing is reported for an AGV with no cached record.
		if(x!=null)
			HttpClientUtil.callMesService(5, new Object[]{x.name, x.state, x.energyLevel, x.position.angle, x.position.x, x.position.y});
	}
}
