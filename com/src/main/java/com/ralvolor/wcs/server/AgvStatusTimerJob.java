package com.ralvolor.wcs.server;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时任务，每2秒执行一次
 */
public class AgvStatusTimerJob {

	private final Timer jobTimer;
	private TimerTask agvStatusTimer;

	AgvStatusTimerJob(Timer jobTimer) {
		this.jobTimer = jobTimer;
	}

	/**
	 * The period is fixed at 2000 ms whatever newInterval is, and newInterval is returned
	 * unchanged. Each call replaces the task that the previous call put on jobTimer.
	 */
	public Double setAutoDownloadInterval(Double newInterval) {
		long period = 0;
		Double seconds = 2.0;
		period = (long) (seconds * 1000);
		if (period == 0) {
			return newInterval;
		} else {
			if (agvStatusTimer != null)
				agvStatusTimer.cancel();
			jobTimer.schedule(agvStatusTimer = new AgvStatusTimer(), period,
					period);
			return newInterval;
		}

	}

	class AgvStatusTimer extends TimerTask {

		@Override
		public void run() {
			try {
				System.out.println("11111111111");
			} catch (Exception e) {
			}
		}

	}
}
