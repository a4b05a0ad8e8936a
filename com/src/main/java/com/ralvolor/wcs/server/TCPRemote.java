/*
 * Exchanges fixed binary frames with a remote I/O module over TCP, using one connection per call.
 * TCPRemoteConnectRead sends a 12-byte request chosen by module type, reads until the peer closes,
 * and unpacks one or two status bytes into 0/1 entries through get. TCPRemoteConnectWrite builds a
 * frame from a write type and only sends it. Both methods are static synchronized and share the
 * static socket, stream and requestb fields, so calls are serialized on the class lock. main polls
 * the read until the first input is non-zero.
 */
package com.ralvolor.wcs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCPRemote {
		
	  /**
	   * Shared by both methods and reassigned on each call; the finally blocks close whatever
	   * these fields hold at that moment.
	   */
	  private static Socket socket = null;
	  private static OutputStream socketOut = null;
	  private static InputStream socketIn = null;
	  /**
	   * Holds the last frame built by either method; positions not set explicitly stay 0 from
	   * array allocation.
	   */
	  static byte[] requestb = null;
	  /**
	   * Returns input bits as 0/1 values. An unknown typestr sends nothing and returns all zeros.
	   */
	  public static synchronized int[] TCPRemoteConnectRead(String ipstr,int port,String typestr){
		  // Default result of 16 zeros, returned unchanged for an unknown type, any I/O error or
		  // an unrecognised reply; a one-byte reply replaces it with an 8-element array.
		  int[] ret = new int[16];
		  int[] ret1 = new int[8];
		  int[] ret2 = new int[8];
		  
	      StringBuilder sb = null;

	      int len;
	      int type1 = 0;
	      int type2 = 0;
			try{
				// The 8208 and 8216 requests differ only in byte 11; every other set byte is the
				// same.
				if("8208".equals(typestr)){
					byte[] b = new byte[12];
					b[5] = 0x06;
					b[6] = 0x64;
					b[7] = 0x02;
					b[11] = 0x08;
					requestb = b;
				}else if ("8216".equals(typestr)){
					byte[] b = new byte[12];
					b[5] = 0x06;
					b[6] = 0x64;
					b[7] = 0x02;
					b[11] = 0x10;
					requestb = b;
				}else{
					System.out.println("设备remote模块类型不匹配");
					return ret;
				}
				
			    socket = new Socket(ipstr,port);
			    // If the peer sends nothing or does not close within 1000 ms, read throws
			    // SocketTimeoutException, which is caught below as IOException, and the zero
			    // result is returned.
			    socket.setSoTimeout(1000);
			    socketOut = socket.getOutputStream();
			    socketOut.write(requestb);
			    socketOut.flush();
			    
		        try {
		          Thread.sleep(100L);
		        }
		        catch (InterruptedException e) {
		          e.printStackTrace();
		        }
		        
		        // Half-closing the output marks the end of the request for the peer while the
		        // input side stays open for the reply.
		        socket.shutdownOutput();
		        socketIn = socket.getInputStream();
		        byte[] bytes = new byte[1024];
		      
		        sb = new StringBuilder();
		        while ((len = socketIn.read(bytes)) != -1) {
		          sb.append(new String(bytes, 0, len));
		        }
		        // 流结束后按最后收到的报文解析输入状态位
	        	  if(bytes[8] == 0x01){
	            	  System.out.println(bytes[9]);
	            	  // The byte is sign-extended to int, but get only tests bits 0 to 7, so
	            	  // (byte)0x85 gives 1,0,1,0,0,0,0,1.
	            	  type1 = bytes[9];
	            	  for(int c=0;c<8;c++){
	            		  System.out.print(get(type1,c)+"\t");
		            	  ret1[c] = get(type1,c);
	            	  }
	            	   // The result becomes the 8-element array, so the caller sees length 8
	            	   // rather than 16.
	            	   ret = ret1;
	        	  }else if(bytes[8] == 0x02){
	            	  System.out.println(bytes[9]);
	            	  System.out.println(bytes[10]);
	            	  type1 = bytes[9];
	            	  type2 = bytes[10];
	            	  for(int c=0;c<8;c++){
	            		  System.out.print(get(type1,c)+"\t");
		            	  ret1[c] = get(type1,c);
	            	  }
	            	  for(int cc=0;cc<8;cc++){
	            		  System.out.print(get(type2,cc)+"\t");
		            	  ret2[cc] = get(type2,cc);
	            	  }
	            	  // The first status byte fills entries 0 to 7 and the second fills 8 to 15,
	            	  // least significant bit first in each.
	            	  System.arraycopy(ret1, 0, ret,0, 8);
	            	  System.arraycopy(ret2, 0, ret,8, 8);
	        	  }else{
	        		  System.out.println("remote服务端反馈有误");
	        	  }
	        	  for(int d=0;d<ret.length;d++){
	        	  }

		      } catch (UnknownHostException e)
		      {
		        e.printStackTrace();
		      } catch (ConnectException e)
		      {
		        e.printStackTrace();
		      } catch (IOException e)
		      {
		        e.printStackTrace();
		      } finally
		      {
		        // Re-enters the class lock this synchronized method already holds; it closes
		        // output, input and socket in that order, printing close errors without
		        // propagating them.
		        synchronized (TCPRemote.class)
		        {
		          if (socketOut != null)
		            try
		            {
		              socketOut.close();
		            } catch (IOException e)
		            {
		              e.printStackTrace();
		            }
		          if (socketIn != null)
		            try
		            {
		              socketIn.close();
		            } catch (IOException e)
		            {
		              e.printStackTrace();
		            }
		          if (socket != null)
		            try
		            {
		              socket.close();
		            } catch (IOException e)
		            {
		              e.printStackTrace();
		            }
		        }
		      }
		      return ret;
	      
	    }
	  
	  /**
	   * True once the frame is written and flushed; no reply is read. Any typestr other than
	   * "8208" sends nothing and returns false.
	   */
	  public static synchronized boolean TCPRemoteConnectWrite(String ipstr,int port,String typestr,String writetype){
		  
		  // Stays false unless the frame is written and flushed without an I/O exception.
		  boolean ret = false;
		  
		  try {
			if("8208".equals(typestr)){
				// For writetypes 0 to 7, only byte 13 differs; 3 and 6 send identical frames.
				if("1".equals(writetype)){
					byte[] b = new byte[14];
					// 写启用
				    b[5] = 0x08;
					b[6] = 0x64;
					b[7] = 0x0F;
					b[11] = 0x08;
					b[12] = 0x01;
					b[13] = 0x15;
				    requestb = b;
					
				}else if("0".equals(writetype)){
					byte[] b = new byte[14];
					// 写禁用
				    b[5] = 0x08;
					b[6] = 0x64;
					b[7] = 0x0F;
					b[11] = 0x08;
					b[12] = 0x01;
					b[13] = 0x2A;
				    requestb = b;
				}else if("2".equals(writetype)){
					byte[] b = new byte[14];
					// 写急停
				    b[5] = 0x08;
					b[6] = 0x64;
					b[7] = 0x0F;
					b[11] = 0x08;
					b[12] = 0x01;
					b[13] = 0x05;
				    requestb = b;
					
				}else if("3".equals(writetype)){
					byte[] b = new byte[14];
					// 写复位
				    b[5] = 0x08;
					b[6] = 0x64;
					b[7] = 0x0F;
					b[11] = 0x08;
					b[12] = 0x01;
					b[13] = 0x02;
				    requestb = b;
				}else if("4".equals(writetype)){
					byte[] b = new byte[14];
					// 写供电上电
				    b[5] = 0x08;
					b[6] = 0x64;
					b[7] = 0x0F;
					b[11] = 0x08;
					b[12] = 0x01;
					b[13] = 0x00;
				    requestb = b;
				}else if("5".equals(writetype)){
					byte[] b = new byte[14];
					// 写供电断点
				    b[5] = 0x08;
					b[6] = 0x64;
					b[7] = 0x0F;
					b[11] = 0x08;
					b[12] = 0x01;
					b[13] = 0x01;
				    requestb = b;
				}else if("6".equals(writetype)){
					byte[] b = new byte[14];
					// 写报警复位
				    b[5] = 0x08;
					b[6] = 0x64;
					b[7] = 0x0F;
					b[11] = 0x08;
					b[12] = 0x01;
					b[13] = 0x02;
				    requestb = b;
				}else if("7".equals(writetype)){
					byte[] b = new byte[14];
					// 写左预报
				    b[5] = 0x08;
					b[6] = 0x64;
					b[7] = 0x0F;
					b[11] = 0x08;
					b[12] = 0x01;
					b[13] = 0x28;
				    requestb = b;
				}else if("8".equals(writetype)){
					// Writetypes 8 to 15 use 12-byte frames that differ only in byte 9 and in byte
					// 10, which is either 0xFF or left 0. The pairs 8/9, 12/14 and 15/13 share
					// byte 9 and differ only in byte 10.
					byte[] b = new byte[12];
					// 把供电状态设置为左对接（0 无，1 右对接， 2 左对接）
				    b[5] = 0x06;
					b[6] = 0x64;
					b[7] = 0x05;
					b[9] = 0x02;
					b[10] = (byte) 0xFF;
				    requestb = b;
				}else if("9".equals(writetype)){
					byte[] b = new byte[12];
					// 取消供电状态
				    b[5] = 0x06;
					b[6] = 0x64;
					b[7] = 0x05;
					b[9] = 0x02;
				    requestb = b;
				}else if("10".equals(writetype)){
					byte[] b = new byte[12];
					// 单线圈 4 置位
				    b[5] = 0x06;
					b[6] = 0x64;
					b[7] = 0x05;
					b[9] = 0x04;
					b[10] = (byte) 0xFF;
				    requestb = b;
				}else if("11".equals(writetype)){
					byte[] b = new byte[12];
					// 单线圈 5 置位
				    b[5] = 0x06;
					b[6] = 0x64;
					b[7] = 0x05;
					b[9] = 0x05;
					b[10] = (byte) 0xFF;
				    requestb = b;
				}else if("12".equals(writetype)){
					byte[] b = new byte[12];
					// 单线圈 0 置位
				    b[5] = 0x06;
					b[6] = 0x64;
					b[7] = 0x05;
					b[10] = (byte) 0xFF;
				    requestb = b;
				}else if("13".equals(writetype)){
					byte[] b = new byte[12];
					// 单线圈 1 复位
				    b[5] = 0x06;
					b[6] = 0x64;
					b[7] = 0x05;
					b[9] = 0x01;
				    requestb = b;
				}else if("14".equals(writetype)){
					byte[] b = new byte[12];
					// 单线圈 0 复位
				    b[5] = 0x06;
					b[6] = 0x64;
					b[7] = 0x05;
				    requestb = b;
				}else if("15".equals(writetype)){
					byte[] b = new byte[12];
					// 单线圈 1 置位
				    b[5] = 0x06;
					b[6] = 0x64;
					b[7] = 0x05;
					b[9] = 0x01;
					b[10] = (byte) 0xFF;
				    requestb = b;
				}
			}else{
				System.out.println("设备remote模块类型不匹配");
				return false;
			}
			    
			    // No timeout is set and no reply is read; the socket is closed in finally right
			    // after the write.
			    socket = new Socket(ipstr,port);
			    socketOut = socket.getOutputStream();
			    socketOut.write(requestb);
			    socketOut.flush();
			    ret = true;

		      } catch (UnknownHostException e)
		      {
		        e.printStackTrace();
		        ret = false;
		      } catch (ConnectException e)
		      {
		        e.printStackTrace();
		        ret = false;
		      } catch (IOException e)
		      {
		        e.printStackTrace();
		        ret = false;
		      } finally
		      {
		        synchronized (TCPRemote.class)
		        {
		          if (socketOut != null)
		            try
		            {
		              socketOut.close();
		            } catch (IOException e)
		            {
		              e.printStackTrace();
		            }
		          if (socketIn != null)
		            try
		            {
		              socketIn.close();
		            } catch (IOException e)
		            {
		              e.printStackTrace();
		            }
		          if (socket != null)
		            try
		            {
		              socket.close();
		            } catch (IOException e)
		            {
		              e.printStackTrace();
		            }
		        }
		      }
		      return ret;
	  }
	  
	  /**
	   * Returns bit index of num as 0 or 1, since the shift binds tighter than &. For num=5, index
	   * 0 gives 1, index 1 gives 0 and index 2 gives 1. This holds for index 0 to 30.
	   */
	  public static int get(int num, int index)
	  {
	    return ((num & 1 << index) >> index);
	  }
		public static void main(String[] args){
		
			    // Host comes from the first argument or a default; port and module type are fixed.
			    String ipstr = args.length > 0 ? args[0] : "192.168.2.102";
		    	int port = 502;
		    	String typestr = "8208";
		    	int[] data_array;
		    	
		    	// Polls with no pause beyond the 100 ms inside each read and stops once the first
		    	// entry is non-zero; failed calls return zeros, so the loop keeps going while
		    	// every call fails.
		    	while(true){
		    		data_array = TCPRemoteConnectRead(ipstr,port,typestr);
	
			    	System.out.println("ffff");
			    	for(int i=0;i<data_array.length;i++){
			    		System.out.println(data_array[i]+"p");
			    	}
			    	if(data_array[0]!=0){
			    		break;
			    	}
		    	}
		    }

}
