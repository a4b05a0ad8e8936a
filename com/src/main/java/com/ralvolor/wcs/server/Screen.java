/*
 * Drives LED display screens: each instance ties an entrance key and a display address to an LED
 * device object, and every instance made goes into one static array. Messages are not sent at once
 * but queued in one shared list, which a single daemon thread drains every WRITE_INTERVAL ms by
 * calling showString on each entry's device. When a clear period is given, the instance itself is
 * scheduled on a shared daemon Timer and shows its clear message once no message has arrived for
 * that long. addInstance must run before messages are written, and release stops the thread and
 * timer, closes every port and forgets all screens.
 */
package com.ralvolor.wcs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 显示屏数据线程
 */
public class Screen extends TimerTask {

	/** 最后一次收到消息的时间，用于在一定时间没有更新内容后清空屏幕。-1为已清空屏幕 */
	private long lastestReceivedTime = 0;
	/** 清空周期,单位毫秒，如果是0,不清空 */
	private long clearPeriod = 0;
	private final Object entrance;
	private final String address;
	private String clearMessage = ",", initialMessage = null;
	/**
	 * Shared by all screens: writeMessage appends at the tail and WriteTask removes from the head,
	 * so entries are shown in the order they were queued.
	 */
	private static List<ScreenData> dataToWrite = Collections.synchronizedList(new LinkedList<ScreenData>());
	private static Thread writeTask;// 线程:本轮给显示屏写入
	public static final int WRITE_INTERVAL = 1000;// 对显示屏的写入间隔，毫秒
	private static Timer timerClearScreen;
	private static Screen[] instances;
	/**
	 * One entry per device opened by addInstance; a screen added with both serialNo and
	 * otherParameters null reuses the last entry, so the first call must supply them.
	 */
	static List<LedBX4K> leds = new ArrayList<LedBX4K>();
	private final LedBX4K led;

	private Screen(LedBX4K led, Object entrance, String address) {
		this.led = led;
		this.entrance = entrance;
		this.address = address;
	}

	/**
	 * otherParameters is "baudrate[,width[,totalHeight[,maxRows]]]", e.g. "9600,128,32,2" gives
	 * baud 9600, width 128, totalHeight 32, maxRows 2, while "9600" sets only the baud rate;
	 * clearPeriod is in minutes.
	 */
	public static Screen addInstance(Object entrance, String address, String otherParameters,
			int clearPeriod, String serialNo, String clearMessage, String defaultMessage) {
		// The array grows by one slot per call and the new screen is always placed last.
		if (null == instances)
			instances = new Screen[1];
		else {
			Screen[] old = instances;
			instances = new Screen[old.length + 1];
			System.arraycopy(old, 0, instances, 0, old.length);
		}

		LedBX4K led;
		if (serialNo == null && otherParameters == null)
			// 共用上一个对象
			led = leds.get(leds.size() - 1);
		else {
			int indexSep = otherParameters.indexOf(',');
			if (indexSep < 0)
				indexSep = otherParameters.length();
			int baudrate = Integer.parseInt(otherParameters.substring(0, indexSep));
			led = new LedBX4K(serialNo, baudrate);
			leds.add(led);
			if (indexSep < otherParameters.length()) {
				int indexSep2 = otherParameters.indexOf(',', indexSep + 1);
				if (indexSep2 < 0)
					indexSep2 = otherParameters.length();
				led.width = Integer.parseInt(otherParameters.substring(indexSep + 1, indexSep2));
				if (indexSep2 < otherParameters.length()) {
					indexSep = indexSep2;
					indexSep2 = otherParameters.indexOf(',', indexSep + 1);
					if (indexSep2 < 0)
						indexSep2 = otherParameters.length();
					led.totalHeight = Integer.parseInt(otherParameters.substring(indexSep + 1, indexSep2));
					if (indexSep2 < otherParameters.length()) {
						indexSep = indexSep2;
						indexSep2 = otherParameters.indexOf(',', indexSep + 1);
						if (indexSep2 < 0)
							indexSep2 = otherParameters.length();
						led.maxRows = Integer.parseInt(otherParameters.substring(indexSep + 1, indexSep2));
					}
				}
			}
		}

		Screen an = instances[instances.length - 1] = new Screen(led, entrance, address);
		// Minutes to milliseconds: a clearPeriod of 5 becomes 300000.
		an.clearPeriod = clearPeriod > 0 ? clearPeriod * 60 * 1000 : 0;
		if (clearMessage != null)
			an.clearMessage = clearMessage;
		if (defaultMessage != null)
			an.initialMessage = defaultMessage;
		if (clearPeriod > 0) {
			if (null == timerClearScreen) {
				timerClearScreen = new Timer(true);
			}
			// The Screen is itself the TimerTask, so its first run comes one period after it is
			// added, then once per period.
			timerClearScreen.schedule(an, an.clearPeriod, an.clearPeriod);
		}
		return an;
	}

	public static boolean hasAnyScreen() {
	    return (instances != null && instances.length > 0);
	}
	
	@Override
	public synchronized void run() {
		// With clearPeriod 300000 and a message at time t, a tick at t+300000 or later shows
		// clearMessage and sets -1; while -1 stays, each later tick shows it again until
		// writeMessage stores a new time.
		if (lastestReceivedTime == -1 || System.currentTimeMillis() - lastestReceivedTime >= clearPeriod) {
			led.showString(address, this.clearMessage);
			if (lastestReceivedTime != -1)
				lastestReceivedTime = -1;
		}
	}

	/**
	 * Matches by equals on entrance; a null id or no screens gives null, but an id that matches no
	 * screen throws.
	 */
	public static Screen getScreenInstance(String screenID) {
		if (screenID == null || instances == null)
			return null;
		for (int i = 0; i < Screen.instances.length; i++) {
			Screen an = Screen.instances[i];
			if (screenID.equals(an.entrance))
				return an;
		}
		throw new RuntimeException("未识别的显示屏名称 " + screenID);
	}

	/**
	 * A null screenId sends the message to every screen; otherwise only the first screen with that
	 * entrance gets it. The writer thread is started on the first call.
	 */
	public static void writeMessage(Object screenId, String message) {
		if (instances == null)
			return;
		for (int i = 0; i < instances.length; i++) {
			Screen an = instances[i];
			if (screenId == null || screenId.equals(an.entrance)) {
				// Locked on the screen because run() reads and resets this timestamp on the timer
				// thread.
				synchronized (an) {
					an.lastestReceivedTime = System.currentTimeMillis();
				}
				an.writeMessage(message);
				if (screenId != null)
					break;
			}
		}

		if (writeTask == null) {
			writeTask = new Thread(new WriteTask(), "Screen");
			writeTask.setDaemon(true);
			writeTask.start();
		}
	}

	private void writeMessage(String message) {
		writeMessage(address, message);// 再调用另外一个writeMessage
	}

	/**
	 * A null message queues clearMessage instead, so it blanks the screen rather than sending
	 * null.
	 */
	private void writeMessage(String address, String contentToShow) {
		if (contentToShow == null)
			contentToShow = clearMessage;
		ScreenData newLineInfo = new ScreenData(led, address, contentToShow);
		dataToWrite.add(newLineInfo);
	}

	public void showInitialMessage() {
		if (initialMessage != null)
			writeMessage(initialMessage);
	}

	public static void restartAll() {
		if (Screen.instances != null) {
			for (Screen x : instances)
				x.restart();
		}
	}

	public void restart() {
		if (led == null || !led.isPortOpened())
			return;
		int screenID = getScreenID();
		led.shutdown(screenID);
		led.open(screenID);
	}

	public void 关机() {
		if (led != null)
			led.shutdown(getScreenID());
	}

	public void 删节目() {
		if (led != null)
			led.removeAllProgramFiles(getScreenID());
	}

	/**
	 * Takes the number before the first comma of the address, e.g. "3,0,0" gives 3 and "3" gives
	 * 3.
	 */
	private int getScreenID() {
		int indexSep = address.indexOf(",");
		int screenID;
		if (indexSep > 0)
			screenID = Integer.parseInt(this.address.substring(0, indexSep).trim());
		else
			screenID = Integer.parseInt(this.address);
		return screenID;
	}

	public void 开机() {
		if (led != null)
			led.open(getScreenID());
	}

	public static void showInitialMessages() {
		if (Screen.instances != null) {
			for (Screen x : instances)
				x.showInitialMessage();
		}
	}

	public static void 全部关机() {
		if (Screen.instances != null) {
			for (Screen x : instances)
				x.关机();
		}
	}

	public static void 全部开机() {
		if (Screen.instances != null) {
			for (Screen x : instances)
				x.开机();
		}
	}

	/**
	 * Any exception here is swallowed; afterwards instances is null, so hasAnyScreen returns false
	 * until addInstance runs again.
	 */
	public static void release() {
		try {
			dataToWrite.clear();
			if (null != writeTask) {
				writeTask.interrupt();
				writeTask = null;
			}
			if (timerClearScreen != null) {
				timerClearScreen.cancel();
				timerClearScreen = null;
			}
			for (int i = leds.size() - 1; i >= 0; i--) {
				LedBX4K led = leds.get(i);
				led.closePort();
				leds.remove(led);
			}
			instances = null;
		} catch (Exception e) {
		}
	}

	static class WriteTask implements Runnable {
		@Override
		public void run() {
			// The loop ends when release sets writeTask to null or interrupts the sleep.
			while (writeTask != null) {
				try {
					Thread.sleep(WRITE_INTERVAL);
				} catch (InterruptedException e1) {
					break;
				}
				try {
					if (dataToWrite.size() > 0)
						writeSceenOnce(dataToWrite);
				} catch (Exception ex) {
					if (ex instanceof NullPointerException)
						ex.printStackTrace();
					else
						System.err.println(Screen.class.getName() + "::" + ex);
					// After any failure the rest of the queue is dropped, not retried.
					dataToWrite.clear();
				}
			}
		}

		private void writeSceenOnce(List<ScreenData> allData) throws IOException {
			while (allData.size() > 0) {
				// Removing from the head one entry at a time means entries queued during this pass
				// are also shown in it.
				ScreenData line = allData.remove(0);
				if (line != null)
					line.led.showString(line.address, line.contentToShow);
			}
		}
	}

	class ScreenData {
		LedBX4K led;
		String address, contentToShow;

		ScreenData(LedBX4K led, String addr, String content) {
			this.led = led;
			this.address = addr;
			this.contentToShow = content;
		}
	}
}
