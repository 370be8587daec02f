/*
 * Holds one process-wide pair of java.util.Timer objects. The general timer runs until cancelTimer
 * is called, while the control timer holds a single one-shot task that each new call replaces.
 */
package com.FenveNor.tcl.util;

import java.util.Timer;
import java.util.TimerTask;

public class TimerTaskHelper {
	private static TimerTaskHelper instance;

	private Timer timer;
	// 控制发送
	private Timer controlTimer;

	private TimerTaskHelper() {
	}

	public static synchronized TimerTaskHelper getInstance() {
		if (instance == null) {
			instance = new TimerTaskHelper();
		}
		return instance;
	}

	public void cancelTimer() {
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}
	
	public void cancelControlTimer(){
		if (controlTimer != null) {
			controlTimer.cancel();
			controlTimer = null;
		}
	}

	/**
	 * Cancels any pending control task first, so only the most recently scheduled one can run;
	 * after that the null check always passes.
	 */
	public synchronized void startControlTimer(TimerTask task, long delay) {
		cancelControlTimer();
		if (controlTimer == null) {
			controlTimer = new Timer();
			controlTimer.schedule(task, delay);
		}
		
	}

	// @param delay 延迟时间
	// @param period 执行周期，小于0时只执行一次
	public void startTimer(TimerTask task, long delay, long period) {
		// While a timer exists, a further startTimer call is ignored, so cancelTimer must come
		// first. A negative period runs the task once after delay, while a period of zero goes to
		// the repeating schedule, which rejects non-positive periods.
		if (timer == null) {
			timer = new Timer();
			if (period < 0) {
				timer.schedule(task, delay);
			} else {
				timer.schedule(task, delay, period);
			}
		}
	}

}
