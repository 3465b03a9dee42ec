/*
 * Gates Android Log output behind one static switch. Each of the five levels (v, d, i, w, e), in
 * both its plain and Throwable form, forwards to the matching android.util.Log call only while the
 * switch is on. The switch is shared process-wide and is set by init, either directly or from the
 * app's debuggable flag.
 */
package com.sydelix.shieldsdk.http.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class HttpLog {
    
    /**
     * Starts true, so every call logs until an init overload runs. Both overloads overwrite the
     * same field, so the last call wins.
     */
    private static boolean debug = true;
    
    public static void init(boolean debugFlag) {
        debug = debugFlag;
    }

    /**
     * Logs only in a debuggable build.
     */
    public static void init(Context context) {
        // FLAG_DEBUGGABLE is one bit of the flags mask. ANDing isolates it, so any non-zero result
        // means the app is marked debuggable.
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
    

    public static void v(String tag, String msg) {
        if(debug) Log.v(tag, msg);
    }
    
    public static void v(String tag, String msg, Throwable err) {
        if(debug) Log.v(tag, msg, err);
    }
    
    public static void d(String tag, String msg) {
        if(debug) Log.d(tag, msg);
    }
    
    
    public static void d(String tag, String msg, Throwable err) {
        if(debug) Log.d(tag, msg, err);
    }
    
    public static void i(String tag, String msg) {
        if(debug) Log.i(tag, msg);
    }
    
    public static void i(String tag, String msg, Throwable err) {
        if(debug) Log.i(tag, msg, err);
    }
    
    public static void w(String tag, String msg) {
        if(debug) Log.w(tag, msg);
    }
    
    public static void w(String tag, String msg, Throwable err) {
        if(debug) Log.w(tag, msg, err);
    }
    
    public static void e(String tag, String msg) {
        if(debug) Log.e(tag, msg);
    }
    
    public static void e(String tag, String msg, Throwable err) {
        if(debug) Log.e(tag, msg, err);
    }
}
