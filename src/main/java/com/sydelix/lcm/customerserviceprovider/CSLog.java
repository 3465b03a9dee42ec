package com.sydelix.lcm.customerserviceprovider;

import com.sydelix.lcm.base.utils.LCMLog;

/**
 * Log of the customer-service part: LCMLog (same switch) with tags prefixed "CS.".
 */
public class CSLog {

    private static final String PREFIX = "CS.";

    public static void d(String tag, String msg) {
        LCMLog.d(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        LCMLog.i(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        LCMLog.e(PREFIX + tag, msg);
    }
}
