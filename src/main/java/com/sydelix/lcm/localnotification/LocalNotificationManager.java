package com.sydelix.lcm.localnotification;

import android.content.Context;

import com.sydelix.lcm.localnotification.db.DBFetcher;
import com.sydelix.lcm.localnotification.entity.LocalNotificationEntity;

import java.util.Calendar;

/**
 * Public entry point: builds an entity, validates it, stores it and schedules it.
 */
public class LocalNotificationManager {

    public static final String TAG = "MobageLocalNotification";

    /**
     * These values equal Calendar.DAY_OF_WEEK, which LCMAlarmManager compares against.
     */
    public static final int EVERY_SUNDAY = 1;   //日
    public static final int EVERY_MONDAY = 2;   //一
    public static final int EVERY_TUESDAY = 3;  //二
    public static final int EVERY_WEDNESDAY = 4;//三
    public static final int EVERY_THURSDAY = 5; //四
    public static final int EVERY_FRIDAY = 6;   //五
    public static final int EVERY_SATURDAY = 7; //六
    /**
     * Must equal EVERY_DAY in LCMAlarmManager; it marks daily rather than weekly repeats.
     */
    private static final int EVERY_DAY = 5236;

    /**
     * Set a one time alarm 设置一次性通知
     * If notification effect at requestCode exist, it will be replaced by this alarm
     * 如果requeseCode已经存在，原通知将被替换
     *
     * @param context     context
     * @param requestCode Notification ordinal 通知序号，也即唯一标记
     * @param notification Alarm notification 通知
     * @return Return true if notification has been set at local, otherwise return false.
     * 通知是否已设置
     */
    public static boolean setOnce(final Context context, int requestCode, final LocalNotification notification) {
        // The repeat time and the zero delay are set only for consistency; a one-time alarm uses
        // neither.
        LocalNotificationEntity entity = new LocalNotificationEntity();
        entity.setRepeat(false);
        // EVERY_DAY here keeps a one-time entry from being read as a week day.
        entity.setRepeatTime(EVERY_DAY);
        entity.setRequestCode(requestCode);
        entity.setDelay(0);
        entity.setHour(notification.getHour());
        entity.setMinute(notification.getMinute());
        entity.setTitle(notification.getTitle());
        entity.setText(notification.getText());
        entity.setIconResourceId(notification.getIconResourceId());

        return commit(context,entity);
    }

    /**
     * Set an each day demand alarm.每日重复推送
     * If notification effect at requestCode exist, it will be replaced by this alarm.
     * 如果requeseCode已经存在，原通知将被替换
     *
     * @param context     context
     * @param requestCode Notification ordinal 通知序号，也即唯一标记
     * @param notification Alarm notification 通知
     * @return Return ture if notification has been set at local, otherwise return flase.
     * 通知是否已设置
     */
    public static boolean setRepeatingEveryDay(final Context context, int requestCode, final LocalNotification notification) {
        LocalNotificationEntity entity = new LocalNotificationEntity();
        entity.setRepeat(true);
        entity.setRepeatTime(EVERY_DAY);
        entity.setRequestCode(requestCode);
        // Zero delay means the first firing is at the next hour:minute slot, with no start date
        // involved.
        entity.setDelay(0);
        entity.setHour(notification.getHour());
        entity.setMinute(notification.getMinute());
        entity.setTitle(notification.getTitle());
        entity.setText(notification.getText());
        entity.setIconResourceId(notification.getIconResourceId());

        return commit(context, entity);

    }

    /**
     * Set an each day demand alarm.每日重复推送
     * If notification effect at requestCode exist, it will be replaced by this alarm.
     * 如果requeseCode已经存在，原通知将被替换
     *
     * @param context     context
     * @param requestCode Notification ordinal 通知序号，也即唯一标记
     * @param notification Alarm notification 通知
     * @param delayDay    Delay repeat Day        延迟重复的时间
     * @return Return ture if notification has been set at local, otherwise return false.
     * 通知是否已设置
     */
    public static boolean setRepeatingEveryDay(final Context context, int requestCode, final LocalNotification notification, int delayDay) {
        // Today's date is the start date the delay is counted from. Month is stored 1-based.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DBFetcher mFetcher = DBFetcher.getInstance(context);
        LocalNotificationEntity mEntity = mFetcher.getNotificationByRequestCode(requestCode);

        // An existing start date is kept. Calling again with the same request code then does not
        // push the first firing further out.
        if (mEntity == null || mEntity.getYear() == 0 || mEntity.getMonth() == 0 || mEntity.getDay() == 0) {
            //如果推送没有设置过，或则设置延迟推送
        } else {
            //否则第一次通知时间不变
            year = mEntity.getYear();
            month = mEntity.getMonth();
            day = mEntity.getDay();
        }

        final LocalNotificationEntity entity = new LocalNotificationEntity();
        entity.setRepeat(true);
        entity.setRepeatTime(EVERY_DAY);
        entity.setRequestCode(requestCode);
        entity.setDelay(delayDay);
        entity.setHour(notification.getHour());
        entity.setMinute(notification.getMinute());
        entity.setTitle(notification.getTitle());
        entity.setText(notification.getText());
        entity.setIconResourceId(notification.getIconResourceId());
        entity.setYear(year);
        entity.setMonth(month);
        entity.setDay(day);

        return commit(context, entity);
    }

    /**
     * Set weekly demand alarm 按周推送
     * If notification effect at requestCode exist, it will be replaced by this alarm
     * 如果requeseCode已经存在，原通知将被替换
     *
     * @param context       context
     * @param requestCode   Notification ordinal 通知序号，也即唯一标记
     * @param repeatDayOfWeek  Day of week                 周几
     * @param notification         Alarm notification 通知
     * @return Return ture if notification has been set at local, otherwise return false
     * 通知是否已设置
     */
    public static boolean setRepeatingDayOfWeek(final Context context, int requestCode, int repeatDayOfWeek, final LocalNotification notification) {
        LocalNotificationEntity entity = new LocalNotificationEntity();
        entity.setRepeat(true);
        // Expected to be one of EVERY_SUNDAY to EVERY_SATURDAY.
        entity.setRepeatTime(repeatDayOfWeek);
        entity.setRequestCode(requestCode);
        entity.setDelay(0);
        entity.setHour(notification.getHour());
        entity.setMinute(notification.getMinute());
        entity.setTitle(notification.getTitle());
        entity.setText(notification.getText());
        entity.setIconResourceId(notification.getIconResourceId());

        return commit(context, entity);
    }

    /*保存数据和开启通知*/
    private static boolean commit(final Context context, final LocalNotificationEntity localEntity) {
        // Checks run in order: title, text, then time. The first failure is logged and returns
        // false, with nothing stored or scheduled.
        LNLog.init(context);
        if (localEntity.getTitle() == null || localEntity.getTitle().equals("")) {
            //通知的标题没有设置
           LNLog.e(TAG, "\u901a\u77e5\u7684\u6807\u9898\u6ca1\u6709\u8bbe\u7f6e");
           return false;
        } else if (localEntity.getText() == null || localEntity.getText().equals("")) {
            //通知的内容没有设置
            LNLog.e(TAG,"\u901a\u77e5\u7684\u5185\u5bb9\u6ca1\u6709\u8bbe\u7f6e");
            return false;
        } else if (localEntity.getHour() < 0 || localEntity.getMinute() < 0) {
            //开始时间设置错误
            LNLog.e(TAG,"\u5f00\u59cb\u65f6\u95f4\u8bbe\u7f6e\u9519\u8bef");
            return false;
        } else {
            //数据正确，进入通知创建阶段
            DBFetcher fetcher=DBFetcher.getInstance(context);
            // The entity is stored before scheduling, so removeAllNotification can find it. The
            // result is true even when a one-time time has already passed and no alarm was set.
            fetcher.saveNotificationEntity(localEntity);
            LCMAlarmManager lcmAlarmManager = new LCMAlarmManager(context);
            lcmAlarmManager.setLocalNotification(localEntity);
            return true;
        }
    }

    //取消一个通知
    public static boolean removeLocalNotification(Context context, int requestCode){
        // Returns true only if a stored entry for requestCode existed and was deleted.
        LCMAlarmManager lcmAlarmManager = new LCMAlarmManager(context);
        return lcmAlarmManager.cancelLocalNotification(requestCode);
    }

    //取消所有通知
    public static int removeAllNotification(Context context) {
        LCMAlarmManager lcmAlarmManager = new LCMAlarmManager(context);
        return lcmAlarmManager.removeAllNotification();
    }
}
