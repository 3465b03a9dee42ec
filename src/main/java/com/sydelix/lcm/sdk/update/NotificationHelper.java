/*
 * Shows, updates and cancels a download-progress notification through one shared instance.
 * showNotification posts a notification and records it in a map keyed by id; updateProcess looks
 * that id up, computes a percentage and posts it again; cancel removes it from both the system and
 * the map. On Android O and above it builds the notification with a Notification.Builder and a
 * channel. Below O it uses a custom RemoteViews layout. The builder and the RemoteViews are single
 * fields, so they always belong to the notification shown most recently, whatever id is passed
 * later.
 */
package com.sydelix.lcm.sdk.update;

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
import android.os.Build;
import android.widget.RemoteViews;

import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.OsUtils;

import java.util.HashMap;
import java.util.Map;

public class NotificationHelper {

    private final static String CHANNEL_ID = "lcm_update_notification";
    private final static String TAG = NotificationHelper.class.getSimpleName();
    /**
     * Public and non-final, so callers can read or change the default id they pass in.
     */
    public static int NOTIFICATION_ID = 1;

    private static final String LAYOUT_NAME = "lcm_update_notificationbar_ui";

    /**
     * Created by the first getIntance call; the Context given then is kept, and the contexts
     * passed in later calls are ignored.
     */
    private static NotificationHelper instance;

    private Context mContext;
    private NotificationManager mNotificationManager;

    private Notification mNotification;
    private Notification.Builder mBuilder;
    private RemoteViews remoteViews;

    /**
     * Holds the ids currently shown; having an entry is what blocks a second showNotification and
     * what lets updateProcess act.
     */
    private Map<Integer, Notification> map;
    private LCMResource R;

    public static NotificationHelper getIntance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    @SuppressLint("NewApi")
    private NotificationHelper(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        map = new HashMap<Integer, Notification>();
        R = LCMResource.getInstance(mContext);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void showNotification(int notificationId) {
        // Showing an id that is already shown does nothing until cancel removes it.
        if (map.containsKey(notificationId)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int bigIconId = mContext.getApplicationInfo().icon;
            Resources resources = mContext.getResources();
            String packageName = mContext.getPackageName();
            Bitmap largeIcon = BitmapFactory.decodeResource(resources, bigIconId);
            int smallIconId = resources.getIdentifier("lcm_dena_small_icon","drawable", packageName);
            // getIdentifier returns 0 when the drawable does not exist, so the app's launcher icon
            // is used as the small icon.
            if(smallIconId == 0) {
                LCMLog.i(TAG, "not found smaller icon");
                smallIconId = bigIconId;
            }

            // 支持开发者自己的通知样式，
            int notificationColorId = resources.getIdentifier("lcm_notification_accent_color","color", packageName);
            //小图标的颜色

            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
            int intentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, launchIntent, intentFlag);
            // 创建 Notification.Builder 对象

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, mContext.getPackageName(), NotificationManager.IMPORTANCE_DEFAULT);
            // The same CHANNEL_ID is registered on every show; Android treats re-creating an
            // existing channel as an update, not as a duplicate.
            mNotificationManager.createNotificationChannel(notificationChannel);

            mBuilder = new Notification.Builder(mContext, CHANNEL_ID)
                    .setSmallIcon(smallIconId)
                    .setLargeIcon(largeIcon)
                    .setTicker(OsUtils.getAppName(mContext))
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setContentTitle(resources.getString(resources.getIdentifier("lcm_update_notification_title_content", "string", packageName)))
                    .setContentText("");
            // The accent color is applied only when the app defines that color resource.
            if (notificationColorId != 0) {
                mBuilder.setColor(resources.getColor(notificationColorId, mContext.getTheme()));
            }
            mNotification = mBuilder.build();
            mNotificationManager.notify(notificationId, mNotification);
            // The progress bar is set after posting, so the first notice shows no bar; the builder
            // keeps the 0% state for the first updateProcess rebuild.
            mBuilder.setProgress(100, 0, false);
        } else {
            mNotification = new Notification();
            mNotification.tickerText = OsUtils.getAppName(mContext);
            mNotification.when = System.currentTimeMillis();
            // 指定通知的图标
            mNotification.icon = mContext.getApplicationInfo().icon;
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
            int intentFlag;
            if (Build.VERSION.SDK_INT >= 23) {
                // FLAG_IMMUTABLE exists only from API 23, so older levels get FLAG_UPDATE_CURRENT
                // alone.
                intentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE; //FLAG_IMMUTABLE 从 Android 6.0 开始可用
            } else {
                intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            mNotification.contentIntent = PendingIntent.getActivity(mContext, 0, launchIntent, intentFlag);
            // remote view 和 notification视图是两个不同的布局,主要是指定 notification 的 contentView 应该使用The layout resource ID。
            remoteViews = new RemoteViews(mContext.getPackageName(), R.getLayoutForId(LAYOUT_NAME));
            remoteViews.setImageViewResource(R.getId("lcm_update_img"), mContext.getApplicationInfo().icon);
            mNotification.contentView = remoteViews;
            mNotificationManager.notify(notificationId, mNotification);
        }
        // The map stores the pre-O Notification object; updateProcess edits its contentView
        // directly.
        map.put(notificationId, mNotification);
    }

    @SuppressLint("NewApi")
    public void updateProcess(int notificationId, int downloaded, int total) {
        LCMLog.d(TAG, "updateProcess. notificationId=" + notificationId + ", downloaded=" + downloaded + ", total=" + total);
        Notification notification = map.get(notificationId);
        if (notification != null) {
            // Float math avoids int overflow in downloaded*100. Example: 512 of 2048 gives 25.0,
            // cast to 25. With total 0 the division yields Infinity or NaN, which the cast turns
            // into Integer.MAX_VALUE or 0.
            int r = (int) (downloaded * 100.0F / total);
            String percentStr = String.valueOf(r) + "%";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (mBuilder != null) {
                    // setOnlyAlertOnce stops each progress repost from sounding or vibrating
                    // again.
                    mNotification = mBuilder.setProgress(100, r, false).setContentText(percentStr).setOnlyAlertOnce(true).build();
                    // Each rebuild creates a new Notification object, so the map entry is replaced
                    // to keep the id pointing at the latest one.
                    map.put(notificationId, mNotification);
                    mNotificationManager.notify(notificationId, mNotification);
                }
            } else {
                // The text goes through the shared remoteViews field, while the bar uses raw
                // downloaded and total counts instead of the percentage.
                remoteViews.setTextViewText(R.getId("lcm_update_percent"), percentStr);
                notification.contentView.setProgressBar(R.getId("lcm_update_pb"), total, downloaded, false);
                mNotificationManager.notify(notificationId, notification);
            }
        }
    }

    public void cancel(int notificationId) {
        // The manager is set in the constructor, so the map entry is removed together with the
        // system notification.
        if(mNotificationManager != null) {
            mNotificationManager.cancel(notificationId);
            map.remove(notificationId);
        }
    }
}
