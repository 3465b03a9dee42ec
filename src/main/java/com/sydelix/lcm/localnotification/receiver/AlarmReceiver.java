/*
 * Handles a fired alarm. If the intent asks to repeat and carries a positive interval, it first
 * schedules the same intent again. It then builds and posts a notification from the intent's
 * title, text and icon extras, which opens the app's launch activity when tapped. For one-shot
 * alarms it finally removes the matching stored entry, looked up by the request code extra, so the
 * boot receiver will not schedule it again.
 */
package com.sydelix.lcm.localnotification.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.localnotification.db.DBFetcher;
import com.sydelix.lcm.localnotification.entity.LocalNotificationEntity;

/**
 * Receive alarm broadcast and create notification
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmReceiver.class.getSimpleName();

    /**
     * Fixed channel id, so on Android 8.0+ every notification from this receiver shares one
     * channel.
     */
    private static final String channelId = "local_notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        LCMLog.d(TAG, "AlarmReceiver onReceive");
        // The request code identifies the alarm. It is reused for the rescheduled PendingIntent,
        // for the launch PendingIntent and for the database lookup at the end. A missing extra
        // gives 0.
        int code = intent.getIntExtra("code", 0);

        // reschedule the next alarm of a repeating notification
        boolean repeat = intent.getBooleanExtra("repeat", true);
        // Repeat defaults to true when the extra is absent, so such an intent is treated as
        // repeating; rescheduling still also needs a positive interval.
        if (repeat) {
            int requestFlags;
            // From Android 12 a PendingIntent must state its mutability. FLAG_CANCEL_CURRENT drops
            // any earlier PendingIntent with the same code, so the new one carries this intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;
            }else{
                requestFlags = PendingIntent.FLAG_CANCEL_CURRENT;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                long interval = intent.getLongExtra("interval", 0);
                if (interval > 0) {
                    // The next time is measured from when this broadcast is handled, not from the
                    // planned time. With interval 60000, an alarm handled at elapsed time 500000
                    // next fires at 560000, so any delivery delay shifts every later alarm.
                    long next = SystemClock.elapsedRealtime() + interval;
                    PendingIntent operation = PendingIntent.getBroadcast(context, code, intent, requestFlags);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // The exact, idle-allowed variant lets the alarm fire during Doze. The
                    // elapsed-realtime clock keeps it unaffected by wall-clock changes.
                    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, next, operation);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                long interval = intent.getLongExtra("interval", 0);
                if (interval > 0) {
                    long next = SystemClock.elapsedRealtime() + interval;
                    PendingIntent operation = PendingIntent.getBroadcast(context, code, intent, requestFlags);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, next, operation);
                }
            }
        }

        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");

        ApplicationInfo appInfo = context.getApplicationInfo();
        int defaultIcon = appInfo.icon;
        // Falls back to the app's own icon when no icon extra is given. The same resource is
        // decoded as the large icon bitmap.
        int icon = intent.getIntExtra("icon", defaultIcon);

        Resources res = context.getResources();
        String packageName = context.getPackageName();
        Bitmap largeIcon = BitmapFactory.decodeResource(res, icon);

        // Looks the small icon up by name in the app's resources. getIdentifier returns 0 when it
        // is absent, and the large icon resource is then used instead.
        int smallIcon = res.getIdentifier("lcm_dena_small_icon", "drawable", packageName);
        if (smallIcon == 0) {
            LCMLog.i(TAG, "not found smaller icon");
            smallIcon = icon;
        }
        // 0 means no accent colour resource exists, and the colour is then left unset below.
        int colorResId = res.getIdentifier("lcm_notification_accent_color", "color", packageName);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launchable activity nothing is posted, and the method returns before the
        // one-shot database cleanup at the end.
        if (launchIntent == null) {
            return;
        }
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.setPackage(context.getPackageName());
        int launchFill;
        // Android 6.0+ marks the content intent immutable and updates any existing one with the
        // same code; older versions replace it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            launchFill = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            launchFill = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, code, launchIntent, launchFill);

        Notification notification = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists is allowed. The channel name is
            // the app's label.
            NotificationChannel channel = new NotificationChannel(channelId, appInfo.loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder =
                    new Notification.Builder(context, channelId)
                            .setSmallIcon(smallIcon)
                            .setLargeIcon(largeIcon)
                            .setTicker(title)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(pendingIntent)
                            .setContentTitle(title)
                            .setContentText(text);
            if (colorResId != 0) {
                builder.setColor(res.getColor(colorResId, context.getTheme()));
            }

            notification = builder.build();
            // The id is the current time cast to int, so successive alarms normally get different
            // ids and stack rather than replace each other.
            notificationManager.notify((int) System.currentTimeMillis(), notification);

        } else {
            // Before Android 8.0 there are no channels, so priority and sound are set on the
            // notification itself.
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(smallIcon);// 不要用ic_launcher,状态栏的小图标要白底透视图，
            builder.setLargeIcon(largeIcon);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && colorResId != 0) {
                builder.setColor(res.getColor(colorResId, context.getTheme()));
            }
            builder.setPriority(Notification.PRIORITY_MAX);
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(uri);
            builder.setTicker(title);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);//设置点击后自动消除
            builder.setContentTitle(title);// 设置内容标题
            builder.setContentText(text);// 设置内容文本
            builder.setContentIntent(pendingIntent);
            // Passing 0 turns off the default sound, vibration and lights flags, leaving only the
            // explicit sound set above.
            builder.setDefaults(0);
            notification = builder.build();

            notificationManager.notify((int) System.currentTimeMillis(), notification);
        }
        // Only one-shot alarms are cleaned up. The stored entity's own repeat flag is checked as
        // well, so an entry marked repeating in the database is kept even if the intent said
        // otherwise.
        if (!repeat) {
            DBFetcher dbFetcher = DBFetcher.getInstance(context);
            LocalNotificationEntity e = dbFetcher.getNotificationByRequestCode(code);
            if (e != null && !e.getRepeat()) {
                LCMLog.d(TAG, "del not repeat notification");
                dbFetcher.delNotification(e);
            }
        }
    }

}
