package com.sydelix.lcm.localnotification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Log of the local notification part. Debug and info lines are written only while logging is
 * on: on until init, then on for a debuggable app. Warnings and errors are always written.
 */
public class LNLog {

    private static final String PREFIX = "LocalNotification.";
    private static boolean sEnabled = true;

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        sEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void d(String tag, String msg) {
        if (sEnabled) {
            Log.d(PREFIX + tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sEnabled) {
            Log.i(PREFIX + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }
}
