/*
 * Reads the display cutout of the game activity. setWindowLayoutParams must run first: it records
 * the activity and, on API 28 and later, lets the window draw into the cutout. getCutoutInfo later
 * reads that activity's root insets and returns one rectangle covering every cutout.
 */
package com.solbenor.plugins.cutout;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.sydelix.lcm.base.utils.LCMLog;

import java.lang.ref.WeakReference;

public class CutoutUtils {

    private static final String TAG = "CutoutUtils";
    /**
     * Held weakly so this helper does not keep a destroyed activity alive; once it is collected,
     * getCutoutInfo returns the all-zero info.
     */
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);

    /**
     * 让游戏画面延伸到刘海区域（API 28 起），并记下该 Activity 供 getCutoutInfo 读取。
     */
    public static void setWindowLayoutParams(Activity activity) {
        activityRef = new WeakReference<>(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * 读取当前窗口的刘海区域（多个刘海时取其并集）；窗口未显示或无刘海时 status 为 0。
     */
    public static CutoutInfo getCutoutInfo() {
        CutoutInfo info = new CutoutInfo();
        Activity activity = activityRef.get();
        // The DisplayCutout API exists only from API 28, so older devices get the empty info.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return info;
        }
        View decorView = activity.getWindow().getDecorView();
        // Root insets are null until the decor view is attached to a window, which covers the
        // "window not shown" case.
        WindowInsets insets = decorView.getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout == null || cutout.getBoundingRects().isEmpty()) {
            return info;
        }
        // An empty Rect takes the first rect whole, so the union is exact. For example, rects
        // (0,0,100,80) and (900,0,1000,80) give (0,0,1000,80).
        Rect union = new Rect();
        for (Rect r : cutout.getBoundingRects()) {
            union.union(r);
        }
        info.status = 1;
        info.left = union.left;
        info.top = union.top;
        info.right = union.right;
        info.bottom = union.bottom;
        LCMLog.i(TAG, "cutout: " + union.toShortString());
        return info;
    }
}
