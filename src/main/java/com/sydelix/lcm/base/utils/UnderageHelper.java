package com.sydelix.lcm.base.utils;

import android.content.Context;

/**
 * Whether the player said to be underage: the boolean "isUnderage" of the preferences file
 * "lcm_underage"; false when nothing was stored.
 */
public class UnderageHelper {

    private static final String PREFS_NAME = "lcm_underage";
    private static final String KEY_UNDERAGE = "isUnderage";

    public static boolean isUnderage(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_UNDERAGE, false);
    }
}
