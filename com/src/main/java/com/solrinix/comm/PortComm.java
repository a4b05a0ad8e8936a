/*
 * Declares the operations of a byte-message port connection: configuring it by string, registering
 * MessageHandler objects, opening, sending, closing, timing settings and logging.
 */
package com.solrinix.comm;

import com.solrinix.log.LogWriter;

import java.io.IOException;

public interface PortComm  {
	
	/**
	 * Callers must handle an IOException when the connection target changes.
	 */
	public void changeConnectionString(String connectionString) throws IOException;
	
	/**
	 * Rejected setting strings are signalled by the unchecked IllegalArgumentException.
	 */
	public void setParameter(String settingString) throws IllegalArgumentException; // 設定串口參數

	public void addMessageHandler(MessageHandler handler);
	public void removeMessageHandler(MessageHandler handler);
	/**
	 * No return value or checked exception reports a failed send.
	 */
	public void sendMessage(byte msg[]);
	
	boolean isOpened();
	
	public void open();
	public void close();	
	
	public void setCheckRcvStopDelay(int checkRcvStopDelay);
	public void setWriteInterval(int writeInterval);

	/**
	 * 設置log等級
	 * @param debug
	 */
	public void setDebug(int debug) ;
	
	/**
	 * 獲取debug的值
	 * @return debug的值
	 */
	public int getDebug() ;
	
	/**
	 * 設置日誌寫入類對象
	 * @param logWriter 日誌寫入類對象
	 * @see LogWriter
	 */
	public void setLogWriter(LogWriter logWriter) ;
	
}
