package com.ralvolor.mcs.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 电报重发线程：已发送的电报在收到应答(deleteItem)之前，每隔interval毫秒交给MessageResender重发，
 * 最多重发maxTimes次。
 */
public class ResendThread extends Thread {
	private static final List<ResendThread> instances=new ArrayList<ResendThread>();

	private final MessageResender resender;
	private final long interval;
	private final int maxTimes;
	/**待应答的电报，元素为{电报, 已重发次数, 最近发送时间}*/
	private final List<Object[]> items=new LinkedList<Object[]>();

	public ResendThread(String name, MessageResender resender, long interval, int maxTimes) {
		super(name);
		this.resender=resender;
		this.interval=interval;
		this.maxTimes=maxTimes;
		setDaemon(true);
		synchronized(instances) {
			instances.add(this);
		}
		start();
	}

	public void addItem(byte[] sentTelegram) {
		synchronized(items) {
			items.add(new Object[]{sentTelegram,0,System.currentTimeMillis()});
		}
	}

	public void deleteItem(byte[] sentTelegram) {
		synchronized(items) {
			for(Iterator<Object[]> it=items.iterator();it.hasNext();)
				if(it.next()[0]==sentTelegram)
					it.remove();
		}
	}

	public static void destroyAllInstance() {
		synchronized(instances) {
			for(ResendThread t:instances)
				t.interrupt();
			instances.clear();
		}
	}

	public void run() {
		while(!isInterrupted()) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				break;
			}
			List<Object[]> due=new ArrayList<Object[]>();
			long now=System.currentTimeMillis();
			synchronized(items) {
				for(Iterator<Object[]> it=items.iterator();it.hasNext();) {
					Object[] item=it.next();
					if(now-(Long)item[2]<interval)
						continue;
					int times=(Integer)item[1]+1;
					item[1]=times;
					item[2]=now;
					if(times>=maxTimes)
						it.remove();
					due.add(new Object[]{item[0],times});
				}
			}
			for(Object[] item:due)
				resender.resend((byte[])item[0],(Integer)item[1]);
		}
	}
}
