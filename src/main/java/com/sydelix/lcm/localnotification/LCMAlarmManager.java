/*
 * Turns a notification entity into an exact AlarmManager broadcast to AlarmReceiver, and cancels
 * such alarms along with their database rows. setLocalNotification sets the entity's hour and
 * minute in GMT+8, chooses the day by the one-shot, delay, daily or weekly rule, then converts the
 * result to an offset on the elapsed-since-boot clock. Set and cancel build Intents with the same
 * component and action and use the request code as the PendingIntent id, so a new alarm with an
 * existing code replaces the old one and cancel can find it.
 */
package com.sydelix.lcm.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.localnotification.db.DBFetcher;
import com.sydelix.lcm.localnotification.entity.LocalNotificationEntity;
import com.sydelix.lcm.localnotification.receiver.AlarmReceiver;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class LCMAlarmManager {

    private static final String TAG = LCMAlarmManager.class.getSimpleName();
    private Context context;
    private DBFetcher fetcher;

    /*每日推送使用的repeatTime标记值*/
    private static final int EVERY_DAY = 5236;

    /**
     * Shared by set and cancel; PendingIntent matching compares action and component but not
     * extras, so cancel needs no extras.
     */
    private static final String ALARM_ACTION = "com.sydelix.lcm.localnotification.alarm.ACTION";

    public LCMAlarmManager(Context context) {
        this.context = context;
        fetcher = DBFetcher.getInstance(context);
    }

    public void setLocalNotification(LocalNotificationEntity entity) {
        if (entity == null) {
            LCMLog.e(TAG, "LocalNotificationEntity is null");
            return;
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ALARM_ACTION);
        intent.putExtra("title", entity.getTitle());
        intent.putExtra("text", entity.getText());
        intent.putExtra("icon", entity.getIconResourceId());
        intent.putExtra("code", entity.getRequestCode());
        intent.putExtra("repeat", entity.getRepeat());

        // Alarms use ELAPSED_REALTIME_WAKEUP, so the wall-clock gap to the target is added to this
        // boot-relative time; a later change to the device clock does not move the alarm.
        long sysTime = SystemClock.elapsedRealtime();//开机以来的毫秒数
        long systemCurrnetTime = System.currentTimeMillis();//当前时间的毫秒值
        long duration = 0L;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The instant is kept, but the fields set below are read in GMT+8 whatever the device zone
        // is: hour 9 and minute 30 give today 09:30:00.000 in GMT+8, which is 01:30 UTC.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        calendar.set(Calendar.MINUTE, entity.getMinute());
        calendar.set(Calendar.HOUR_OF_DAY, entity.getHour());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (!entity.getRepeat()) {
            //single notification
            LCMLog.d(TAG, "not repeat notification");

            // Set the alarms start time.用户设置的时间
            long set = calendar.getTimeInMillis();
            // A one-shot whose time has already passed today schedules nothing; e.g. now 08:00
            // with target 09:30 gives a duration of 5,400,000 ms added to sysTime.
            if (set >= systemCurrnetTime) {
                LCMLog.d(TAG, "sent not repeat notification");
                duration = set - systemCurrnetTime;//和现在系统时间差
                LCMLog.d(TAG, "send notification at " + duration + " millis later");
                sysTime += duration;

                final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                int flag;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    flag=PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                }else {
                    flag=PendingIntent.FLAG_CANCEL_CURRENT;
                }
                final PendingIntent pIntent = PendingIntent.getBroadcast(this.context, entity.getRequestCode(), intent, flag);

                // setExactAndAllowWhileIdle also fires during Doze; setExact is used from KitKat
                // on because plain set may be deferred and batched from that level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, sysTime, pIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, sysTime, pIntent);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, sysTime, pIntent);
                }
            }
        } else {
            //repeat notification
            LCMLog.d(TAG, "repeat notification");
            // One day is 86,400,000 ms, which fits in int; the weekly multiply happens on the
            // long.
            long interval = 1000 * 60 * 60 * 24;
            // With a delay, the first firing is the stored start day plus delay days; each branch
            // counts the days elapsed since the start and adds the rest.
            if (entity.getDelay() != 0) {
                int currYear = calendar.get(Calendar.YEAR);
                int currMonth = calendar.get(Calendar.MONTH) + 1;
                int currDay = calendar.get(Calendar.DAY_OF_MONTH);
                //起始日期在上一年的十二月
                if (currYear - entity.getYear() == 1 &&
                        (currMonth + 12) - entity.getMonth() == 1 &&
                        (currDay - entity.getDay()) + 31 < entity.getDelay()) {
                    // Start in December of last year and now January: a start on the 28th, today
                    // the 2nd and delay 7 give 2 - 28 + 31 = 5 elapsed, so 2 days are added.
                    int less = entity.getDelay() - ((currDay - entity.getDay()) + 31);
                    calendar.add(Calendar.DAY_OF_MONTH, less);
                } else if (currYear == entity.getYear() &&
                        currMonth - entity.getMonth() == 1 &&
                        (currDay - entity.getDay()) + getTotalDay(entity.getYear(), entity.getMonth()) < entity.getDelay()) {
                    // Start in the previous month of this year, counted with that month's length:
                    // a start on 29 March, today 3 April and delay 10 give 3 - 29 + 31 = 5 elapsed
                    // and 5 more days.
                    int less = entity.getDelay() - ((currDay - entity.getDay()) + getTotalDay(entity.getYear(), entity.getMonth()));
                    calendar.add(Calendar.DAY_OF_MONTH, less);
                } else if (currYear == entity.getYear() &&
                        currMonth == entity.getMonth() &&
                        (currDay - entity.getDay()) < entity.getDelay()) {
                    // Same month: a start on the 10th, today the 12th and delay 5 add 3 days. Once
                    // a positive delay has passed, or the start is further back, the date stays
                    // today.
                    int less = entity.getDelay() - (currDay - entity.getDay());
                    calendar.add(Calendar.DAY_OF_MONTH, less);
                } else if (currYear == entity.getYear() &&
                        currMonth == entity.getMonth() &&
                        currDay == entity.getDay()) {
                    calendar.add(Calendar.DAY_OF_MONTH, entity.getDelay());
                }
            } else {
                // Any repeatTime other than the daily marker is read as a Calendar.DAY_OF_WEEK
                // value, Sunday 1 to Saturday 7.
                if (entity.getRepeatTime() != EVERY_DAY) {//每周
                    interval = interval * 7;
                    int today = calendar.get(Calendar.DAY_OF_WEEK);//今天是星期几
                    if (today < entity.getRepeatTime()) {
                        int less = entity.getRepeatTime() - today;
                        calendar.add(Calendar.DAY_OF_MONTH, less);
                    } else if (today > entity.getRepeatTime()) {
                        // A target earlier in the week wraps into next week: today Thursday (5)
                        // and target Monday (2) give 2 - 5 + 7 = 4 days ahead; the same weekday
                        // adds nothing.
                        int less = entity.getRepeatTime() - today + 7;
                        calendar.add(Calendar.DAY_OF_MONTH, less);
                    }
                }
            }
            long set = calendar.getTimeInMillis();
            // If the slot has passed, the first firing moves on by one interval: a day, or a week
            // for a weekly one (so it stays on its week day).
            if (systemCurrnetTime > set) {
                // interval divided by one day is 1 or 7; the delay case keeps the one-day
                // interval.
                calendar.add(Calendar.DAY_OF_MONTH, (int) (interval / (1000 * 60 * 60 * 24)));
                set = calendar.getTimeInMillis();
            }

            duration = set - systemCurrnetTime;
            sysTime += duration;

            // 设置一个PendingIntent对象，发送广播
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            LCMLog.d(TAG, "send notification firstly at " + duration + " millis later");
            LCMLog.d(TAG, "repeat interval: " + interval);
            int flag;
            // From API 31 every PendingIntent must declare its mutability; repeating alarms use
            // FLAG_MUTABLE, while one-shots use FLAG_IMMUTABLE from M.
            if (Build.VERSION.SDK_INT >= 31) {
                flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;
            } else {
                flag = PendingIntent.FLAG_CANCEL_CURRENT;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // An exact alarm fires once, so the period travels in the Intent as the "interval"
                // extra instead of being given to AlarmManager.
                intent.putExtra("interval", interval);
                PendingIntent pIntent = PendingIntent.getBroadcast(this.context, entity.getRequestCode(), intent, flag);
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, sysTime, pIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.putExtra("interval", interval);
                PendingIntent pIntent = PendingIntent.getBroadcast(this.context, entity.getRequestCode(), intent, flag);
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, sysTime, pIntent);
            } else {
                PendingIntent pIntent = PendingIntent.getBroadcast(this.context, entity.getRequestCode(), intent, flag);
                // Below KitKat the system itself repeats the alarm every interval ms.
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, sysTime, interval, pIntent);
            }
        }
        LCMLog.d(TAG, "send alram");
    }

    synchronized public boolean cancelLocalNotification(int requestCode) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ALARM_ACTION);
        // Cancels with the one-shot flags and again below with the repeating flags, matching both
        // ways setLocalNotification builds the PendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        int repeatFlag = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
        am.cancel(PendingIntent.getBroadcast(context, requestCode, intent, repeatFlag));
        // Returns false when no row has this request code, although the alarms above are cancelled
        // anyway; otherwise it returns the row deletion's result.
        LocalNotificationEntity alarm = fetcher.getNotificationByRequestCode(requestCode);
        if (alarm != null) {
            return fetcher.delNotification(alarm);
        }
        LCMLog.e(TAG, "have no requestCode as " + requestCode);
        return false;
    }

    synchronized public int removeAllNotification() {
        int sucessful = 0;
        List<LocalNotificationEntity> alarmEntities = fetcher.getAllNotifications();
        // A null or empty list gives 0; the count covers rows whose deletion reported success.
        if ((alarmEntities != null) && (alarmEntities.size() != 0)) {
            for (LocalNotificationEntity alarm : alarmEntities) {
                int requestCode = alarm.getRequestCode();
                // cancelLocalNotification locks the same object, and the lock is re-entrant, so
                // this nested call does not block.
                if (cancelLocalNotification(requestCode))
                    sucessful++;
            }
        }
        return sucessful;
    }

    private int getTotalDay(int year, int month) {
        // month is 1-based: February gives 29 in leap years and 28 otherwise; months 1 to 7
        // alternate 31/30 starting at January, and 8 to 12 alternate 31/30 starting at August, so
        // month 8 gives 31 and month 9 gives 30.
        if (month == 2) {
            if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
                return 29;
            } else {
                return 28;
            }
        } else if (month <= 7) {
            if (month % 2 == 0) {
                return 30;
            } else {
                return 31;
            }
        } else {
            if (month % 2 == 0) {
                return 31;
            } else {
                return 30;
            }
        }
    }
}
