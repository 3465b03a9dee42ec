package com.galdavan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.galdavan.config.ScreenConfig;
import com.sydelix.lcm.base.utils.LCMLog;
import com.unity3d.player.UnityPlayer;

/**
 * 连接 GameActivity 与 ScreenRecordService：申请录屏授权，授权结果交给服务并开始录制，停止录制。
 */
public class ScreenRecordManager {

    private static final String TAG = "ScreenRecordManager";

    private static ScreenRecordService service;

    public static void setService(ScreenRecordService recordService) {
        service = recordService;
        RecordNotifier.init(recordService);
    }

    // 每次录制都重新申请授权，结果经 onActivityResult(requestCode) 回到 setProjectionResult
    public static void startRecord(Activity activity, int requestCode) {
        if (service == null) {
            LCMLog.e(TAG, "录屏服务未连接");
            UnityPlayer.UnitySendMessage("PlatformTool", "OnScreenRecordStop", "2");
            return;
        }
        if (service.isRecording()) {
            LCMLog.i(TAG, "正在录屏");
            return;
        }
        // 按当前方向取屏幕尺寸
        ScreenConfig.init(activity);
        MediaProjectionManager projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), requestCode);
    }

    public static void setProjectionResult(int resultCode, Intent data) {
        if (service == null) {
            LCMLog.e(TAG, "录屏服务未连接");
            return;
        }
        try {
            RecordNotifier.startForeground();
            service.setProjectionResult(resultCode, data);
            service.startRecording();
        } catch (Exception e) {
            LCMLog.e(TAG, "录屏启动失败: " + e.getMessage());
            RecordNotifier.notifyStop("录屏启动失败");
            UnityPlayer.UnitySendMessage("PlatformTool", "OnScreenRecordStop", "2");
        }
    }

    public static void stopRecord(Activity activity) {
        if (service != null) {
            service.stopRecording("");
        }
    }
}
