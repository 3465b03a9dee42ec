/*
 * Gates all logging behind one static switch: the init overloads set sEnabled, and each d/i/w/e
 * overload checks it before forwarding to android.util.Log, so calls made before init are dropped.
 * The one-argument overloads use the fixed tag.
 */
package com.sydelix.lcm.base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * android.util.Log wrapper with one switch. init(Context) takes the switch from the boolean
 * manifest meta-data "debugLog" (absent means off); init(boolean) sets it directly.
 */
public class LCMLog {

    private static final String TAG = "LCMLog";
    private static final String META_DEBUG_LOG = "debugLog";

    /**
     * Volatile so a value set by init on one thread is seen by loggers on other threads.
     */
    private static volatile boolean sEnabled = false;

    public static void init(Context context) {
        boolean enabled = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                enabled = info.metaData.getBoolean(META_DEBUG_LOG, false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // This goes straight to Log, bypassing the switch, so a failed meta-data read is
            // reported even though logging stays off.
            Log.e(TAG, "read meta-data " + META_DEBUG_LOG + " failed", e);
        }
        // A failed or missing read writes false, turning off any value set earlier.
        sEnabled = enabled;
    }

    public static void init(boolean enabled) {
        sEnabled = enabled;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null msg into the text "null" before it reaches Log.
        if (sEnabled) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (sEnabled) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (sEnabled) Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sEnabled) Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (sEnabled) Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sEnabled) Log.e(tag, String.valueOf(msg), tr);
    }
}
