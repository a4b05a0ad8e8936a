/*
 * Keeps one PortComm per port id, created on first request either as SerialComm or through a class
 * named at runtime. The connection string comes from the config entry for that id, or else the
 * given default. Later calls change connection strings, open or close all ports, and pass a log
 * writer or debug level to each port. SerialComm reads its port on its own thread and hands each
 * burst of bytes, ended by a read that returns nothing, to every handler; a null message tells
 * handlers the port was lost.
 */
package com.ralvolor.mcs.server;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;
import com.solrinix.log.LogWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 管理设备通讯端口。每个commPort按id只建一个实例：指定了implementClass时用该类的(String 连接串)构造方法创建，
 * 否则是以连接串为端口名（如COM1、/dev/ttyS0）的串口。
 */
public class PortConfigure {
	/**端口id与端口*/
	private final Map<String,PortComm> ports=new Hashtable<String,PortComm>();
	/**端口id与连接串*/
	private final Properties config=new Properties();
	private LogWriter logWriter;

	public PortComm portInstanceLinkTo(String portId, String defaultConnectionString, String implementClass) throws Exception {
		// Lookup and creation share one lock, so two callers asking for the same id get the same
		// instance.
		synchronized(ports) {
			PortComm port=ports.get(portId);
			if(port!=null)
				return port;
			// A connection string already in config wins over the default, and the one used is
			// stored back for configurePort to compare with.
			String connectionString=config.getProperty(portId,defaultConnectionString);
			if(implementClass==null||implementClass.length()==0)
				port=new SerialComm(connectionString);
			else
				port=(PortComm)Class.forName(implementClass).getConstructor(String.class).newInstance(connectionString);
			if(logWriter!=null)
				port.setLogWriter(logWriter);
			ports.put(portId,port);
			config.setProperty(portId,connectionString);
			return port;
		}
	}

	/**
	 * 更改端口的连接串(端口id=连接串)。p为null时返回当前配置。
	 */
	public Hashtable configurePort(Properties p) throws IOException {
		if(p!=null) {
			for(String portId:p.stringPropertyNames()) {
				// Ids of ports not yet created are ignored.
				PortComm port=ports.get(portId);
				if(port==null)
					continue;
				String cs=p.getProperty(portId);
				// Only a changed string calls changeConnectionString, which closes and reopens a
				// port that was open.
				if(!cs.equals(config.getProperty(portId))) {
					port.changeConnectionString(cs);
					config.setProperty(portId,cs);
				}
			}
		}
		// Returns the live Properties, not a copy.
		return config;
	}

	/**已配置的端口id*/
	public Object getDevices() {
		return new Vector<String>(ports.keySet());
	}

	/**本机的串口*/
	public Object getAvailablePorts() {
		Vector<String> names=new Vector<String>();
		for(SerialPort sp:SerialPort.getCommPorts())
			names.add(sp.getSystemPortName());
		return names;
	}

	public void getDebugStatus(Vector rows) {
		for(Map.Entry<String,PortComm> e:ports.entrySet()) {
			Vector row=new Vector(2);
			row.add(e.getKey());
			row.add(Integer.valueOf(e.getValue().getDebug()));
			rows.add(row);
		}
	}

	public void setDebugStatus(String portId, int level) {
		PortComm port=ports.get(portId);
		if(port!=null)
			port.setDebug(level);
	}

	public boolean isPortOpend() {
		if(ports.isEmpty())
			return false;
		for(PortComm port:ports.values())
			if(!port.isOpened())
				return false;
		return true;
	}

	public void openPorts() {
		for(PortComm port:ports.values())
			if(!port.isOpened())
				port.open();
	}

	public void closeOpenedPorts() {
		for(PortComm port:ports.values())
			if(port.isOpened())
				port.close();
	}

	public void releaseResource() {
		closeOpenedPorts();
		ports.clear();
	}

	public void setLogWriter(LogWriter logWriter) {
		this.logWriter=logWriter;
		for(PortComm port:ports.values())
			port.setLogWriter(logWriter);
	}

	/**
	 * 串口。参数串为“波特率,校验(n/o/e/m/s),数据位,停止位”，如9600,n,8,1。收到的数据在停顿checkRcvStopDelay毫秒后作为一条电报交给处理者。
	 */
	static class SerialComm implements PortComm, Runnable {
		private String connectionString;
		private volatile SerialPort port;
		private int baudRate=9600, parity=SerialPort.NO_PARITY, dataBits=8, stopBits=SerialPort.ONE_STOP_BIT;
		private int checkRcvStopDelay=50, writeInterval, debug=1;
		private long lastWriteTime;
		private LogWriter logger;
		private final List<MessageHandler> handlers=new CopyOnWriteArrayList<MessageHandler>();

		SerialComm(String connectionString) {
			this.connectionString=connectionString;
		}

		public synchronized void changeConnectionString(String connectionString) throws IOException {
			boolean opened=isOpened();
			if(opened)
				close();
			this.connectionString=connectionString;
			if(opened)
				open();
		}

		/**
		 * The settings are read only by open, so a port that is already open keeps its old
		 * settings until it is reopened.
		 */
		public void setParameter(String settingString) throws IllegalArgumentException {
			String[] s=settingString.trim().split("[,\\s]+");
			try {
				baudRate=Integer.parseInt(s[0]);
				if(s.length>1) {
					// The letter's index in "noems" matches jSerialComm's parity constants, e.g.
					// 'e' gives 2, EVEN_PARITY.
					int p="noems".indexOf(Character.toLowerCase(s[1].charAt(0)));
					if(p<0)
						throw new IllegalArgumentException(settingString);
					parity=p;
				}
				if(s.length>2)
					dataBits=Integer.parseInt(s[2]);
				if(s.length>3) {
					// "1", "1.5" and "2" become 1, 2 and 3, jSerialComm's constants for one,
					// one-and-a-half and two stop bits.
					int b=java.util.Arrays.asList("1","1.5","2").indexOf(s[3]);
					if(b<0)
						throw new IllegalArgumentException(settingString);
					stopBits=b+1;
				}
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException(settingString);
			}
		}

		public void addMessageHandler(MessageHandler h) {
			handlers.add(h);
		}

		public void removeMessageHandler(MessageHandler h) {
			handlers.remove(h);
		}

		public void sendMessage(byte[] msg) {
			// Locking on handlers serializes senders, so the writeInterval gap holds across
			// threads; an interrupt cuts the wait short, but the message is still sent.
			synchronized(handlers) {
				long wait=lastWriteTime+writeInterval-System.currentTimeMillis();
				if(wait>0) {
					try {
						Thread.sleep(wait);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				SerialPort p=port;
				if(p==null||p.writeBytes(msg,msg.length)!=msg.length)
					debug("发送失败 "+new String(msg),1);
				else if(debug>3)
					debug("发送 "+new String(msg),4);
				// The time is taken after the write, failed or not, so the next send waits
				// writeInterval from now.
				lastWriteTime=System.currentTimeMillis();
			}
		}

		public boolean isOpened() {
			return port!=null;
		}

		public synchronized void open() {
			if(port!=null)
				return;
			SerialPort p=null;
			try {
				// An invalid port name throws SerialPortInvalidPortException; p then stays null
				// and is reported like a failed open.
				p=SerialPort.getCommPort(connectionString);
				p.setComPortParameters(baudRate,dataBits,stopBits,parity);
				// In semi-blocking mode a read returns 0 bytes after checkRcvStopDelay ms of
				// silence, and run uses that to mark the end of a message.
				p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING,checkRcvStopDelay,0);
			} catch (SerialPortInvalidPortException ex) {
			}
			if(p==null||!p.openPort()) {
				debug("不能打开串口 "+connectionString,1);
				return;
			}
			port=p;
			new Thread(this,"serial "+connectionString).start();
		}

		public synchronized void close() {
			SerialPort p=port;
			// Clearing port first breaks the reader thread's loop condition, so that thread stops.
			port=null;
			if(p!=null)
				p.closePort();
		}

		public void run() {
			SerialPort p=port;
			ByteArrayOutputStream received=new ByteArrayOutputStream();
			byte[] buffer=new byte[1024];
			// Loops only while port is still the instance this thread started with; a close or
			// reopen replaces it and ends the thread.
			while(port==p) {
				int n=p.readBytes(buffer,buffer.length);
				if(n<0)
					break;
				if(n>0) {
					received.write(buffer,0,n);
				}else if(received.size()>0) {
					byte[] msg=received.toByteArray();
					received.reset();
					if(debug>3)
						debug("收到 "+new String(msg),4);
					for(MessageHandler h:handlers)
						try {
							h.handleMessage(this,msg,0,msg.length);
						} catch (RuntimeException ex) { // 如电报格式不正确：丢弃这条，继续接收
							debug("处理电报出错 "+ex,1);
						}
				}
			}
			// Closes only if no close or reopen happened meanwhile, so a newer port from open
			// stays open.
			synchronized(this) {
				if(port==p) {
					port=null;
					p.closePort();
				}
			}
			debug("串口 "+connectionString+" 断开",1);
			// Handlers get the null message on every exit from the loop, including a deliberate
			// close.
			for(MessageHandler h:handlers)
				h.handleMessage(this,null,0,0);
		}

		public void setCheckRcvStopDelay(int checkRcvStopDelay) {
			this.checkRcvStopDelay=checkRcvStopDelay;
		}

		public void setWriteInterval(int writeInterval) {
			this.writeInterval=writeInterval;
		}

		public void setDebug(int debug) {
			this.debug=debug;
		}

		public int getDebug() {
			return debug;
		}

		public void setLogWriter(LogWriter logWriter) {
			logger=logWriter;
		}

		private void debug(String msg,int level) {
			LogWriter lw=logger;
			if(lw!=null)
				lw.log(connectionString+" "+msg,level);
			else
				System.out.println(connectionString+" "+msg);
		}
	}
}
