package com.sydelix.lcm.common;

import android.content.Context;

/**
 * Network state of the device.
 */
public class NetworkUtils {

    private static NetworkUtils mInstance;
    private final Context mContext;

    private NetworkUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized NetworkUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NetworkUtils(context);
        }
        return mInstance;
    }

    /**
     * True when there is an active, connected network.
     */
    public boolean isOnline() {
        return com.sydelix.lcm.base.utils.NetworkUtils.isOnline(mContext);
    }
}
