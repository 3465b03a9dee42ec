/*
 * Wraps a java.util.Timer that waits mDelay, then fires every mPeriod milliseconds and posts a
 * LOAD_PROGRESS message to an optional Handler, carrying a running tick count in arg1. With a
 * times limit, the task closes itself when the count reaches that limit. closeTimer cancels the
 * task, resets the count and posts CLOSE_PROGRESS; releaseTimer also cancels the Timer thread.
 * startTimer does nothing while a task is scheduled, so a restart needs closeTimer first.
 */
package com.sydelix.lcm.common;

import android.os.Handler;
import android.os.Message;

import com.sydelix.lcm.base.utils.LCMLog;

import java.util.Timer;
import java.util.TimerTask;

/*
 * 定时器类
 */
public class TimerManager {
	private static final String TAG = TimerManager.class.getSimpleName();
	
	public static final int LOAD_PROGRESS = 0;
	public static final int CLOSE_PROGRESS = 1;
	
	// 定时相关：
	private Timer timer = null;
	private TimerTask timerTask = null;
	/**
	 * -1 means fire until closed; the constructors that take times only accept 1 or more.
	 */
	private int mTimes = -1;
	/**
	 * Ticks since the last close; sent as arg1 and compared against mTimes.
	 */
	private int mTimerId = 0;
	private int mDelay;
	private int mPeriod;
	
	// Handler：
	private Handler mHandler;
	
	public TimerManager(int delay, int period) {
		mDelay = delay;
		mPeriod = period;
	}
	
	public TimerManager(Handler handler, int delay, int period) {
		this(delay, period);
		mHandler = handler;
	}

	public TimerManager(int delay, int period, int times) {
		this(delay, period);
		if (times < 1)
			throw new IllegalArgumentException("times can not smaller than 1");
		mTimes = times;
	}
	
	public TimerManager(Handler handler, int delay, int period, int times) {
		this(handler, delay, period);
		if (times < 1)
			throw new IllegalArgumentException("times can not smaller than 1");
		mTimes = times;
	}
	
	public void startTimer() {
		LCMLog.w(TAG, "==========> Start timer!");
		if (timerTask == null) {
			timerTask = new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = LOAD_PROGRESS;
					// Pre-increment makes the first tick carry 1, e.g. with times 3 the messages
					// carry 1, 2, 3 and then the task closes itself.
					msg.arg1 = ++mTimerId;
					if (mHandler != null) {
						mHandler.sendMessage(msg);
					}
					if (mTimes != -1) {
						if (mTimerId == mTimes) {
							// Runs on the Timer thread, so CLOSE_PROGRESS is posted from there
							// too; the Timer itself stays alive for the next startTimer.
							closeTimer();
						}
					}
				}
			};
			if (timer == null) {
				timer = new Timer();
			}
			timer.schedule(timerTask, mDelay, mPeriod);
		}
	}
	
	public void closeTimer() {
		LCMLog.w(TAG, "==========> Close timer!");
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		// Reset so a restarted timer counts from 1 again.
		mTimerId = 0;
		if (mHandler != null) {
			mHandler.sendEmptyMessage(CLOSE_PROGRESS);
		}
	}
	
	public void releaseTimer() {
		closeTimer();
		LCMLog.w(TAG, "==========> Clear timer!");
		if (timer != null) {
			// A cancelled Timer cannot schedule new tasks, so it is dropped and startTimer creates
			// a fresh one.
			timer.cancel();
			timer = null;
		}
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
}
