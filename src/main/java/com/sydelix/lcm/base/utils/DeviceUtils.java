/*
 * Reads screen size, density and orientation from the context's resources; orientation comes from
 * DenaStoreUtils, and the landscape and portrait checks compare against it.
 */
package com.sydelix.lcm.base.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.sydelix.lcm.base.store.utils.DenaStoreUtils;

/**
 * Screen size and orientation of the given context's display.
 */
public class DeviceUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, int dip) {
        // Adding 0.5 before truncating rounds to nearest: 3 dip at density 1.5 is 4.5, plus 0.5
        // gives 5 px.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public static int getDeviceOrientation(Context context) {
        return DenaStoreUtils.getDeviceOrientation(context);
    }

    public static boolean isLandscape(Context context) {
        return getDeviceOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Neither check is true for an orientation that is neither value.
     */
    public static boolean isPortrait(Context context) {
        return getDeviceOrientation(context) == Configuration.ORIENTATION_PORTRAIT;
    }
}
