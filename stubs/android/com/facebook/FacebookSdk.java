// Stand-in for the Facebook SDK's FacebookSdk (app-events part): initialises from the
// application context and takes the default app id from the manifest meta-data
// "com.facebook.sdk.ApplicationId", as the real SDK does.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";
    private static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    private static volatile boolean sInitialized;
    private static volatile boolean sAutoInitEnabled;
    private static volatile String sApplicationId;

    private FacebookSdk() {
    }

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }

    public static synchronized void sdkInitialize(Context context) {
        if (sInitialized) {
            return;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                Object id = ai.metaData.get(APPLICATION_ID_PROPERTY);
                sApplicationId = id == null ? null : id.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "package not found", e);
        }
        sInitialized = true;
        Log.i(TAG, "sdkInitialize appId=" + sApplicationId);
    }

    public static void setAutoInitEnabled(boolean enabled) {
        sAutoInitEnabled = enabled;
        Log.d(TAG, "setAutoInitEnabled " + enabled);
    }

    public static void fullyInitialize() {
        Log.d(TAG, "fullyInitialize autoInit=" + sAutoInitEnabled);
    }

    /** The default app id; AppEventsLogger uses it when none is given. */
    public static String getApplicationId() {
        return sApplicationId;
    }
}
