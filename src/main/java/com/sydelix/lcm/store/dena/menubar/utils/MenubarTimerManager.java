/*
 * Counts ticks on a java.util.Timer thread and reports each one to a Handler. After mDelay ms, and
 * then every mPeriod ms, it sends TIMER_PROGRESS with the tick number in arg1. After mTimes ticks
 * it stops itself and sends TIMER_FINISHED, while cancelTimer stops it early and sends
 * TIMER_CANCELED. startTimer, cancelTimer and every tick lock on the manager, so the counter and
 * timer fields change under one lock.
 */
package com.sydelix.lcm.store.dena.menubar.utils;

import android.os.Handler;
import android.os.Message;

import com.sydelix.lcm.base.utils.LCMLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>倒计时类，便于统计时间</p>
 * 通过外部处理回调返回的消息来展示倒计时.
 *
 */
public class MenubarTimerManager {
	/**运行中**/
	public final  static int TIMER_PROGRESS = 0;
	/**运行结束**/
	public final  static int TIMER_FINISHED = 1;
	/**运行被取消**/
	public final  static int TIMER_CANCELED = 2;
	/**
	 * Tick counter, numbered from 1 in messages; reset to 0 when the timer finishes or is
	 * cancelled.
	 */
	private int mTimerId=0;
	/**倒计时开始 ,单位:豪秒;可为0;**/
	private int mDelay;
	/**倒计时间隔，单位 :毫秒;可为0; **/
	private int mPeriod;
	/**运行次数**/
	private int mTimes;
	/**处理回调消息**/

	private Handler mHandler;
	private Timer timer = null;
	private TimerTask timerTask = null;

	private MenubarTimerManager(int delay, int period ){
		// -1 would mean no tick limit, but the public constructor always replaces it with a times
		// value of at least 1.
		mTimes=-1;
		mDelay=delay;
		mPeriod=period;
	}
	private MenubarTimerManager(Handler   mHandler,int delay, int period ){
		this(  delay,  period);
		this.mHandler=mHandler;

	}

	public MenubarTimerManager(Handler mHandler, int delay, int period, int times) {
		this(mHandler,delay, period);
		if(times<1)
		{
			throw new IllegalArgumentException("times can not smaller than 1");
		}
		mTimes=times;
	}


	/**
	 * 开始计时，计时的结果通过构造方法的参数：Handler回调mHandler返回给逻辑处理.
	 */
	public synchronized void startTimer() {
		/**初始“准定时器”（timerTask）**/
		LCMLog.d("=====开始倒计时===Start");
		// A second start while the timer runs is ignored; after a cancel or finish timerTask is
		// null again, so a new Timer is made.
		if (timerTask==null)
		{
			timerTask = new TimerTask(){
				public void run() {
					synchronized (MenubarTimerManager.this) {
					// A task that was cancelled or replaced returns here, so a tick that was
					// waiting for the lock during cancelTimer sends nothing.
					if (timerTask != this) {
						return;
					}
					/**定时任务每次运行都创建消息给外部处理，开始默认为TIMER_PROGRESS,结束时发送TIMER_FINISHED消息**/
					Message msg = new Message();
					msg.what = TIMER_PROGRESS;
					msg.arg1 = ++mTimerId;
					if(mHandler!=null){
						mHandler.sendMessage(msg);
					}

					// E.g. times=3: ticks send arg1 values 1, 2 and 3, and the third tick also
					// sends TIMER_FINISHED.
					if (mTimes!=-1&&mTimerId==mTimes)
					{
						timerFinished();
					}
					}
				}
			};
			timer = new Timer();
			/**延迟mDelay毫秒后，每隔mPeriod毫秒执行一次任务**/
			timer.schedule(timerTask, mDelay,mPeriod);
		}
	}
	public synchronized void cancelTimer() {
		if(timer !=null){
			timer.cancel();
			timer = null;
		}

		if (timerTask!=null)
		{
			timerTask=null;
		}
		// The count restarts at 0, so a later start numbers its ticks from 1 again.
		mTimerId=0;
		if(mHandler!=null){
			mHandler.sendEmptyMessage(TIMER_CANCELED);
		}
	}


	/** 计时结束**/
	private void timerFinished() {
		/**结束时取消并销毁定时器（timerTask）**/
		if(timer !=null){
			timer.cancel();
			timer = null;
		}

		if (timerTask!=null)
		{
			timerTask=null;
		}
		mTimerId=0;
		if(mHandler!=null){
			mHandler.sendEmptyMessage(TIMER_FINISHED);
		}
	}



	/**
	 * 设置发送定时消息的Handler.
	 *
	 * @param mHandler
	 *            the mHandler to set
	 */
	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}


}
