// Stand-in for Play Billing's BillingClient (connection part): connects to the stand-in billing
// service and tells the listener on the main thread, as the real client does. Purchases made
// through this stand-in are never paid.
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BillingClient {

    private static final String TAG = "BillingClient";

    public @interface BillingResponseCode {
        int OK = 0;
    }

    private volatile boolean ready;

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            Log.i(TAG, "billing service connected");
            if (listener != null) {
                listener.onBillingSetupFinished(BillingResult.newBuilder()
                        .setResponseCode(BillingResponseCode.OK).setDebugMessage("").build());
            }
        });
    }
}
