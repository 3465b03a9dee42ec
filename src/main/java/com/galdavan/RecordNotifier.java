package com.galdavan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;

/**
 * 录屏服务的前台通知：开始、计时、结束。
 */
public class RecordNotifier {

    private static final String CHANNEL_ID = "screen_record";
    private static final int NOTIFICATION_ID = 1800;

    private static Service service;

    static void init(Service recordService) {
        service = recordService;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager().createNotificationChannel(new NotificationChannel(CHANNEL_ID, "录屏", NotificationManager.IMPORTANCE_LOW));
        }
    }

    // 取得 MediaProjection 之前服务须已在前台（Android 10 起类型为 mediaProjection）
    static void startForeground() {
        Notification notification = build("准备录屏", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            service.startForeground(NOTIFICATION_ID, notification);
        }
    }

    public static void notifyStart() {
        manager().notify(NOTIFICATION_ID, build("正在录屏 00:00", true));
    }

    public static void notifyTime(String time) {
        manager().notify(NOTIFICATION_ID, build("正在录屏 " + time, true));
    }

    // 退出前台；有原因（空间不足、到时长）时留一条可清除的通知
    public static void notifyStop(String msg) {
        service.stopForeground(true);
        if (msg != null && !msg.isEmpty()) {
            manager().notify(NOTIFICATION_ID, build("录屏已结束：" + msg, false));
        }
    }

    private static NotificationManager manager() {
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification build(String text, boolean ongoing) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(service, CHANNEL_ID)
                : new Notification.Builder(service);
        int icon = service.getApplicationInfo().icon;
        return builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.presence_video_online)
                .setContentTitle("录屏")
                .setContentText(text)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setOnlyAlertOnce(true)
                .build();
    }
}
