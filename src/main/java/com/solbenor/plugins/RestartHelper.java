/*
 * Restarts the app: a task is posted to the main looper, and when it runs it opens the package's
 * launch page in a fresh task, finishes the current game activity's affinity and then kills this
 * process. create fixes the log reason once, and each restart call posts its own task.
 */
package com.solbenor.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sydelix.lcm.base.utils.LCMLog;
import com.solbenor.plugins.ui.GameActivity;

/**
 * 重启应用：重新打开启动页并结束当前进程。
 */
public class RestartHelper {

    private static final String TAG = "RestartHelper";
    private final String reason;

    private RestartHelper(String reason) {
        this.reason = reason;
    }

    /**
     * @param reason 重启原因，只用于日志
     */
    public static RestartHelper create(String reason) {
        return new RestartHelper(reason);
    }

    public void restart() {
        restart(0);
    }

    /**
     * delaySec 秒后重启；应用在此期间须留在前台，否则系统不允许从后台打开页面。
     */
    public void restart(int delaySec) {
        LCMLog.i(TAG, "重启应用(" + reason + ")，延迟 " + delaySec + " 秒");
        // Posting to the main looper makes doRestart run on the UI thread from whichever thread
        // calls restart. Negative delays are clamped to 0, so restart(3) waits 3000 ms and
        // restart(-2) runs on the next loop turn.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                doRestart();
            }
        }, Math.max(delaySec, 0) * 1000L);
    }

    private void doRestart() {
        Context context = GameApplication.getAppContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            LCMLog.e(TAG, "找不到启动页，无法重启");
            return;
        }
        // NEW_TASK is needed because the start comes from an application context rather than an
        // activity. CLEAR_TASK drops the existing task, so the launch page starts alone.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(launch);
        Activity activity = GameActivity.activity();
        if (activity != null) {
            activity.finishAffinity();
        }
        // The kill comes after startActivity has been issued, so the relaunched page starts with
        // none of this process's in-memory state.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
