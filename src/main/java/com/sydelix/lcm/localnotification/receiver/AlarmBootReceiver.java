/*
 * Restores scheduled notifications after a reboot. On the boot-completed broadcast it loads every
 * stored local notification from the database and passes each one to LCMAlarmManager to be
 * scheduled again, because alarms registered with the system do not survive a restart.
 */
package com.sydelix.lcm.localnotification.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydelix.lcm.localnotification.LCMAlarmManager;
import com.sydelix.lcm.localnotification.LNLog;
import com.sydelix.lcm.localnotification.db.DBFetcher;
import com.sydelix.lcm.localnotification.entity.LocalNotificationEntity;

import java.util.List;

/**
 * Receive boot completed broadcast
 * re add alarm to AlarmManager
 */
public class AlarmBootReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmBootReceiver.class.getSimpleName();
    private final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        LNLog.d(TAG, "AlarmBootReceiver onReceive");
        // Any other action delivered to this receiver is ignored, and a null or empty list from
        // the database means there is nothing to reschedule.
        if (ACTION_BOOT.equals(intent.getAction())) {
            LNLog.d(TAG, "Action: " + ACTION_BOOT);
            DBFetcher dbFetcher = DBFetcher.getInstance(context);
            List<LocalNotificationEntity> entities = dbFetcher.getAllNotifications();
            if (entities == null || entities.size() == 0) {
                return;
            }
            for (LocalNotificationEntity entity : entities) {
                LCMAlarmManager lcmAlarmManager = new LCMAlarmManager(context);
                lcmAlarmManager.setLocalNotification(entity);
            }
        }
    }
}
