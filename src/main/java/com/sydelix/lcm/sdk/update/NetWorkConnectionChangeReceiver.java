/*
 * Forwards connectivity-change broadcasts to one registered listener, but only when the active
 * network is connected and is either Wi-Fi or mobile data. The listener is held in a static field,
 * so every receiver instance reports to whichever listener was set last through
 * setOnGetNetworkState. The listener gets only the network type constant.
 */
package com.sydelix.lcm.sdk.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sydelix.lcm.base.utils.LCMLog;

public class NetWorkConnectionChangeReceiver  extends BroadcastReceiver {

    public static final String TAG = NetWorkConnectionChangeReceiver.class.getSimpleName();
    /**
     * Static and shared by all instances; passing null to the setter stops callbacks without
     * unregistering the receiver.
     */
    private static OnGetNetworkState mOnGetNetworkState;

    @Override
    public void onReceive(Context context, Intent intent) {
        LCMLog.d(TAG, "NetWorkConnectionChangeReceiver, onReceive.");

        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            LCMLog.d(TAG, "NetWork has changed.");
            ConnectivityManager connectionManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectionManager.getActiveNetworkInfo();
            // Nothing is reported when there is no active network, when it is still connecting, or
            // when its type is anything other than Wi-Fi or mobile.
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI
                        || info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    LCMLog.d(TAG, "Run DownLoad Service." + mOnGetNetworkState);
                    // A broadcast that arrives before a listener is set is dropped, not queued.
                    if(mOnGetNetworkState != null) {
                        mOnGetNetworkState.onGetState(info.getType());
                    }
                }
            }
        }
    }

    public static void setOnGetNetworkState(OnGetNetworkState onGetNetworkState) {
        mOnGetNetworkState = onGetNetworkState;
    }

    public static OnGetNetworkState getOnGetNetworkState() {
        return mOnGetNetworkState;
    }


}
