package com.sydelix.lcm.base.utils;

import android.content.Context;

/**
 * The AES key and IV (16 characters each) of the server URLs in the app info, from the project's
 * string-array resource "lcm_scrt_conf": item 0 the key, item 1 the IV.
 */
public class LCMScrtConf {

    private static final String TAG = LCMScrtConf.class.getSimpleName();
    private static final String RES_NAME = "lcm_scrt_conf";

    /**
     * {key, iv}, or null when the resource is missing or incomplete.
     */
    public static String[] loadSerUrlKey(Context context) {
        String[] pair = LCMResource.getInstance(context).getStringArray(RES_NAME);
        if (pair == null || pair.length < 2) {
            LCMLog.e(TAG, "array/" + RES_NAME + " missing or incomplete");
            return null;
        }
        return new String[]{pair[0], pair[1]};
    }
}
