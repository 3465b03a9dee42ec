package com.sydelix.lcm.permission.utils;

import android.content.Context;

import com.sydelix.lcm.base.utils.OsUtils;

/**
 * Small helpers for the permission screens.
 */
public class PermissionUtilities {

    /**
     * The app's label as the launcher shows it.
     */
    public static String getAppName(Context context) {
        return OsUtils.getAppName(context);
    }
}
