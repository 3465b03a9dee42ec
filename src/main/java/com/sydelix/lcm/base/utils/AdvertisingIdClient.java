package com.sydelix.lcm.base.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The device's advertising id, through Google Play services when they are installed.
 */
public class AdvertisingIdClient {

    private static final String TAG = AdvertisingIdClient.class.getSimpleName();
    private static final String[] GOOGLE_PACKAGES = {"com.google.android.gms", "com.android.vending"};

    public static final class AdInfo {
        private final String advertisingId;

        AdInfo(String advertisingId) {
            this.advertisingId = advertisingId;
        }

        public String getId() {
            return advertisingId;
        }
    }

    /**
     * True when a Google services package is installed.
     */
    public static boolean isAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String pkg : GOOGLE_PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // try the next one
            }
        }
        return false;
    }

    /**
     * Blocking; call it off the main thread. Throws when Google services are missing or do not
     * answer.
     */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        if (!isAvailable(context)) {
            throw new IllegalStateException("Google Play services not installed");
        }
        com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info =
                com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);
        LCMLog.d(TAG, "advertising id read");
        return new AdInfo(info.getId());
    }
}
