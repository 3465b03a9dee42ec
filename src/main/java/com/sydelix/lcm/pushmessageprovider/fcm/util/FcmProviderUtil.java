/*
 * Static helpers: one reads the app's user-visible label from the package manager and falls back
 * to an empty string, and the other derives a bounded pseudo-random int.
 */
package com.sydelix.lcm.pushmessageprovider.fcm.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.sydelix.lcm.base.utils.LCMLog;

import java.util.Random;

public class FcmProviderUtil {

    private static final String TAG = FcmProviderUtil.class.getSimpleName();

    public static String getApplicationName(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        String packageName = context.getApplicationInfo().packageName;
        try {
            applicationInfo = packageManager.getApplicationInfo(
                    packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            LCMLog.e(TAG, "Get ApplicationInfo error. packageName: " + packageName, e);
        }
        // If the lookup above failed and left applicationInfo null, an empty string is returned
        // instead of a label.
        final String applicationName = (String) (applicationInfo != null ? packageManager
                .getApplicationLabel(applicationInfo) : "");
        return applicationName;
    }

    public static int genRandomInt(int min, int max) {
        Random random = new Random();
        // max must be positive for nextInt, and max - min + 1 must be nonzero. Example: min 1 and
        // max 10 give nextInt values 0..9, % 10 keeps 0..9, and +1 yields 1..10.
        return random.nextInt(max) % (max - min + 1) + min;
    }

}
