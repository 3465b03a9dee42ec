package com.solbenor.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.sydelix.lcm.base.utils.LCMLog;
import com.unity3d.player.UnityPlayer;

/**
 * 电量变化（ACTION_BATTERY_CHANGED）转给游戏：OnBatteryChanged("电量百分比|是否充电")，例如 "85|1"。
 */
public class BatteryReciver extends BroadcastReceiver {

    private static final String TAG = "BatteryReciver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            LCMLog.w(TAG, "电量信息无效 level=" + level + " scale=" + scale);
            return;
        }
        int percent = level * 100 / scale;
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        UnityPlayer.UnitySendMessage("PlatformTool", "OnBatteryChanged", percent + "|" + (charging ? 1 : 0));
    }
}
