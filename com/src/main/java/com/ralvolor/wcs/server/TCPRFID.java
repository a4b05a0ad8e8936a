/*
 * Sends one text request to a TCP reader and returns its single reply, opening and closing a fresh
 * socket on each call. The connection objects live in shared static fields, which close() closes
 * again after a call. main polls a local server 150 times in sequence.
 */
package com.ralvolor.wcs.server;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCPRFID {
	
	  static Socket s = null;
	  static InputStream is = null;
	  static OutputStream os = null;
	  static BufferedWriter bw = null;
	  
	  public static String TCPRFIDConnectRead(String ipstr,int port,String mes) throws IOException{
		  String back = null;
		  try{
			   s = new Socket(ipstr, port);
			   is = s.getInputStream();
			   os = s.getOutputStream();
			   // Reads wait at most 5000 ms; a timeout surfaces as an IOException, is printed, and
			   // leaves back as null.
			   s.setSoTimeout(5000);
			   
			   bw = new BufferedWriter(new OutputStreamWriter(os));
			   bw.write(mes);
			   bw.flush();
			   byte[] buf = new byte[1024];
			   
			   // A single read of up to 1024 bytes; only the bytes read are decoded.
			   int n = is.read(buf);
			   // A read result of -1 (stream already ended) is clamped to 0 and yields an empty
			   // string.
			   back = new String(buf,0,Math.max(n,0),"gb2312");
		       System.out.println("服务器："+back);
		   }catch(UnknownHostException ue){
			   ue.printStackTrace();
		   }catch(IOException ie){ 
			   ie.printStackTrace();
		   }finally{	  	
			  // Failures while closing propagate as IOException, whereas errors during the request
			  // itself are only printed.
			  if (s != null) s.close();
			  if (is != null) is.close();
			  if (os != null) os.close();
			  if (bw != null) bw.close();
			  System.out.println("close");
		   }
		   return back;
	    }
		public static void close() throws IOException{
			s.close();
			is.close();
			os.close();
			bw.close();
		}
	  
		public static void main(String[] args) throws Exception{
			
		    String ipstr = "127.0.0.1";
	    	int port = args.length > 0 ? Integer.parseInt(args[0]) : 60001;
	    	for(int i=0;i<150;i++){
	    		System.out.println("i:"+i);
	    		TCPRFIDConnectRead(ipstr,port,"1");
	    	}
	    }

}
