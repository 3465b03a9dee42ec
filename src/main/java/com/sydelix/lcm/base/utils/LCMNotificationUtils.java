/*
 * Posts a notification, titled with the app name, that opens the app's launcher activity when
 * tapped. sendNotification collects the app name, icons and accent color. It uses a channel on API
 * 26 and above, or legacy priority and sound settings below that, attaches a one-shot
 * PendingIntent, and posts under the caller's notificationId. Icons and color are looked up by
 * resource name in the app package, with fallbacks when they are absent.
 */
package com.sydelix.lcm.base.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

public class LCMNotificationUtils {

    private static final String TAG = LCMNotificationUtils.class.getSimpleName();

    /**
     * Returns channelID unchanged so the caller can pass it straight to the builder. Below API 26
     * no channel is created.
     */
    private static String createNotificationChannel(NotificationManager notificationManager, String channelID, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        return channelID;
    }

    /**
     * A missing lcm_notification_accent_color resource gives Color.WHITE, which sendNotification
     * treats as no color. As a result, a resource defined as pure white is skipped too.
     */
    private static int getColor(Context context, Resources resources, String packageName) {
        @SuppressLint("DiscouragedApi") int colorId = resources.getIdentifier("lcm_notification_accent_color", "color", packageName);
        if (colorId == 0) {
            return Color.WHITE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(colorId, context.getTheme());
        } else {
            @SuppressWarnings("deprecation")
            int oldColor = resources.getColor(colorId);
            return oldColor;
        }
    }

    @SuppressLint("DiscouragedApi")
    private static int getSmallIcon(Resources resources, String packageName, int applicationInfoIcon) {
        // Falls back to the application icon, with a warning, when the package has no
        // lcm_dena_small_icon drawable.
        int smallIconId = resources.getIdentifier("lcm_dena_small_icon", "drawable", packageName);
        if (smallIconId == 0) {
            smallIconId = applicationInfoIcon;
            LCMLog.w(TAG, "'lcm_dena_small_icon' not exists.");
        }
        return smallIconId;
    }

    /**
     * Returns null when the application declares no icon (id 0), which leaves the large icon
     * unset.
     */
    private static Bitmap getLargeIcon(Resources resources, int applicationInfoIcon) {
        return applicationInfoIcon == 0 ? null : BitmapFactory.decodeResource(resources, applicationInfoIcon);
    }

    /**
     * The intent names this package with MAIN plus both categories, so the target activity's
     * filter must list LAUNCHER and the custom category. notificationId travels as an extra and as
     * the request code; extras are ignored when PendingIntents are matched, so the request code
     * keeps intents for different ids apart.
     */
    private static PendingIntent getNotificationIntent(Context context, String packageName, int notificationId) {
        Intent notificationIntent = new Intent();
        notificationIntent.setPackage(packageName);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addCategory("com.sydelix.lcm.category.LAUNCHER");
        // NEW_TASK is required because the activity may be started from a non-activity context.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        bundle.putInt("notificationId", notificationId);
        notificationIntent.putExtras(bundle);

        PendingIntent contentIntent;
        // FLAG_ONE_SHOT lets the intent fire only once. FLAG_IMMUTABLE exists only from API 23,
        // hence the version split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent
                    , PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent
                    , PendingIntent.FLAG_ONE_SHOT);
        }
        return contentIntent;
    }

    @SuppressWarnings({"deprecation"})
    public static void sendNotification(Context context, int notificationId, String content) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        String appName = OsUtils.getAppName(context);
        int applicationInfoIcon = context.getApplicationInfo().icon;
        long when = System.currentTimeMillis();

        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;

        // From API 26, sound and priority come from the IMPORTANCE_HIGH channel; older releases
        // set them on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = createNotificationChannel(notificationManager, packageName, appName);
            builder = new Notification.Builder(context, channelID);
        } else {
            builder = new Notification.Builder(context);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int color = getColor(context, resources, packageName);
            if (color != Color.WHITE) {
                builder.setColor(color);
            }
        }

        int smallIcon = getSmallIcon(resources, packageName, applicationInfoIcon);
        Bitmap largeIcon = getLargeIcon(resources, applicationInfoIcon);

        builder.setSmallIcon(smallIcon);
        builder.setLargeIcon(largeIcon);
        builder.setTicker(appName);
        builder.setAutoCancel(true);
        builder.setWhen(when);
        builder.setContentIntent(getNotificationIntent(context, packageName, notificationId));
        builder.setContentTitle(appName);
        builder.setContentText(content);

        // Posting again with the same notificationId replaces the notification already shown under
        // it.
        notificationManager.notify(notificationId, builder.build());
    }

}
