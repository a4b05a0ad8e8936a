/*
 * Queries and drives a remote I/O module over UDP. A read call sends a fixed request chosen by
 * module type, waits up to one second for one reply and unpacks the low eight bits of its second
 * byte into an int array. A write call picks a fixed command by module type and command number and
 * sends it without waiting for a reply. Both calls build their request bytes from hex text with
 * toBytes. They keep the socket and packet in static fields that every call overwrites and closes
 * in its finally block, so all calls share that state.
 */
package com.ralvolor.wcs.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPRemote {

	private static byte []sendStr;
	/**
	 * Request bytes for the current call; both public calls reset this to null before choosing a
	 * request.
	 */
	private static byte []requestb;
	/**
	 * Socket of the most recent call; it is closed in the finally blocks but not cleared, so it
	 * keeps pointing at the closed socket afterwards.
	 */
	private static DatagramSocket datagramSocket;
	private static DatagramPacket datagramPacket;
	/**
	 * 通过UDP读取remote模块的8路输入状态
	 * @param ipstr 模块地址
	 * @param port 模块端口
	 * @param typestr 模块类型 8208/8216
	 * @return 各路输入状态（0/1）
	 * @throws Exception
	 */
	public static int[] UDPRemoteConnectRead(String ipstr,int port,String typestr) throws Exception
	{
		requestb=null;
		int[] ret=new int[8];
		try {
			System.out.println(ipstr);
			System.out.println(port);
			System.out.println(typestr);
			System.out.println("------------------------------------------");
			// Only "8208" and "8216" select a request; for any other type requestb stays null.
			if("8208".equals(typestr))
			{//remote控制模块8位输入  8208
				String s="454D443832307831323334353637383302";
				requestb=toBytes(s);
			}else if("8216".equals(typestr))
			{//remote控制模块16位输入 8216
				String s="454D443832313631323334353637383302";
				requestb=toBytes(s);
			}else
			{
				System.out.println("设备remote模块类型不匹配");
			}

			//创建发送方的数据报信息
			datagramSocket = new DatagramSocket();
			byte[] buf= requestb;
			InetAddress address = InetAddress.getByName(ipstr);
			datagramPacket = new DatagramPacket(buf, buf.length, address, port);
			datagramSocket.send(datagramPacket);

			//接收服务器反馈
			byte[] receBuf = new byte[1024];
			DatagramPacket recePacket = new DatagramPacket(receBuf, receBuf.length);
			// The timeout applies to the receive below: with no reply within one second, receive
			// throws SocketTimeoutException, which reaches the caller after the finally block
			// closes the socket.
			datagramSocket.setSoTimeout(1 * 1000);
			datagramSocket.receive(recePacket);
			String receStr = new String(recePacket.getData(), 0, recePacket.getLength());
			System.out.println("Client Rece Ack:" + receStr);
			System.out.println(recePacket.getPort());

			byte[] receBuf1 = new byte[1024];
			// getData returns the array the reply was received into, so receBuf1 ends up as
			// receBuf itself.
			receBuf1=recePacket.getData();
			System.out.println(receBuf1.length);
			int type1=0;
			// A reply whose first byte is 2 is accepted and its second byte is read as an 8-bit
			// mask, e.g. 0x05 gives 1,0,1,0,0,0,0,0; any other first byte leaves all eight entries
			// 0. A negative byte still yields the right bits, since sign extension only sets bits
			// above 7.
			if(receBuf1[0]==2)
			{
				System.out.println(receBuf1[1]);
				type1=receBuf1[1];
				for(int i=0;i<8;i++)
				{
					System.out.print(get(type1,i)+"\t");
					ret[i]=get(type1,i);
				}
			}else{
				System.out.println("remote服务端反馈有误");
			}

			for(int i=0;i<ret.length;i++)
			{
				System.out.println(ret[i]);
			}	

		} finally {
			System.out.println("ffffff");
			if (datagramSocket != null) {
				datagramSocket.close();
			}
		}
		return ret;
	}




	/**
	 * 通过UDP向remote模块发送输出指令
	 * @param ipstr 模块地址
	 * @param port 模块端口
	 * @param typestr 模块类型 8208/8216
	 * @param writetype 指令编号
	 * @return 发送完成返回true，模块类型或指令编号不匹配时返回false
	 * @throws Exception
	 */
	public static boolean UDPRemoteConnectWrite(String ipstr,int port,String typestr,String writetype) throws Exception
	{
		// Resetting here keeps a request left by an earlier call from being sent when nothing
		// matches in this one.
		requestb=null;
		boolean ret=false;
		try {
			if("8208".equals(typestr))//8位输出 8208
			{
				// s stays empty when writetype matches none of the listed numbers, so toBytes
				// returns an empty array and the guard below returns false before any socket is
				// opened.
				String s="";
				if("1".equals(writetype))//发送给设备远程 1
				{
					s="454D44383230783132333435363738320200";
				}else if("2".equals(writetype))//发送给设备远程 2
				{
					s="454D44383230783132333435363738320007";
				}else if("3".equals(writetype))//发送给设备远程 3
				{
					s="454D44383230783132333435363738320000";
				}else if("4".equals(writetype))//发送给设备远程 4
				{
					s="454D4438323078313233343536373838000001";
				}else if("5".equals(writetype))//发送给设备远程 5
				{
					s="454D4438323078313233343536373838000000";
				}else if("6".equals(writetype))//发送给设备远程 6
				{
					s="454D4438323078313233343536373838000101";
				}else if("7".equals(writetype))//发送给设备远程 7
				{
					s="454D4438323078313233343536373838000100";
				}else if("8".equals(writetype))//发送给设备远程 8
				{
					s="454D4438323078313233343536373838000201";
				}else if("9".equals(writetype))//发送给设备远程 9
				{
					s="454D4438323078313233343536373838000200";
				}

				requestb=toBytes(s);

			}else if("8216".equals(typestr))//16位输出 8216
			{
				String s="";
				if("1".equals(writetype))//发送给设备远程 1
				{
					s="454D44383231363132333435363738320200";
				}else if("2".equals(writetype))//发送给设备远程 2
				{
					s="454D44383231363132333435363738320007";
				}else if("3".equals(writetype))//发送给设备远程 3
				{
					s="454D44383231363132333435363738320000";
				}else if("4".equals(writetype))//发送给设备远程 4
				{
					s="454D44383231363132333435363738320001";
				}
				requestb=toBytes(s);
			}else
			{
				System.out.println("设备remote模块类型不匹配");
				ret=false;
			}

			// Null covers an unknown module type and an empty array covers an unknown command
			// number; the finally block still runs on this return.
			if(requestb==null||requestb.length==0)//模块类型或指令编号不匹配，不发送
				return false;
			datagramSocket = new DatagramSocket();
			byte[] buf= requestb;
			InetAddress address = InetAddress.getByName(ipstr);
			datagramPacket = new DatagramPacket(buf, buf.length, address, port);
			datagramSocket.send(datagramPacket);

			// True means only that the datagram was handed to the socket; no acknowledgement is
			// read.
			ret=true;

		} finally {
			if (datagramSocket != null) {
				datagramSocket.close();
			}
		}
		return ret;
	}

	
	
	
	//判断数字某一位的值
	public static int get(int num, int index) {  
		// Shifts a one-bit mask to index, isolates that bit and shifts it back, giving 0 or 1,
		// e.g. get(6, 1): 6 & 2 = 2, then 2 >> 1 = 1. Java masks int shift counts to five bits, so
		// index is meaningful in 0 to 31.
		return (num & (1 << index)) >> index;  
	}  


	/**
	 * 将字符串转换为十六进制字符串
	 * @param str
	 * @return
	 */
	public static String str2HexStr(String str){  

		// Each byte becomes two uppercase hex digits, high nibble first; masking with 0x0f0 before
		// the shift keeps negative bytes from sign-extending, e.g. byte 0x9A gives 9 then A.
		// getBytes uses the platform default charset.
		char[] chars = "0123456789ABCDEF".toCharArray();   
		StringBuilder sb = new StringBuilder("");  
		byte[] bs = str.getBytes();   
		int bit;   

		for (int i = 0; i < bs.length; i++){   
			bit = (bs[i] & 0x0f0) >> 4;   
			sb.append(chars[bit]);   
			bit = bs[i] & 0x0f;   
			sb.append(chars[bit]);   
		}   
		return sb.toString().trim();      
	} 




	/**
	 * Parses hex text two characters at a time into bytes. Null or blank input gives an empty
	 * array, an odd length drops the last character, and a non-hex pair throws
	 * NumberFormatException. The cast wraps values above 0x7F to negative bytes, e.g. "FF" gives
	 * -1.
	 */
	public static byte[] toBytes(String str){  

		if (str == null || str.trim().equals("")) {  
			return new byte[0];  
		}  
		byte[] bytes = new byte[str.length() / 2];  
		for (int i = 0; i < str.length() / 2; i++) {  
			String subStr = str.substring(i * 2, i * 2 + 2);  
			bytes[i] = (byte) Integer.parseInt(subStr, 16);  
		}  
		return bytes;  

	}  
	
	/**
	 * Reads a 16-input module on port 6936 at the address given as the first argument, or at a
	 * built-in address, and prints the eight states.
	 */
	public static void main(String[] args) throws Exception {

		int [] status= UDPRemoteConnectRead(args.length > 0 ? args[0] : "192.168.2.110", 6936, "8216");
		for(int i=0;i<status.length;i++)
		{
			System.out.println(status[i]);
		}
	}

}
