/*
 * Reports login, sign-up, purchase and level-up events to Firebase Analytics. init obtains the
 * FirebaseAnalytics instance, and trackEvent maps each event name to a private handler that builds
 * a Bundle of standard parameters and calls logEvent. The handlers use mFirebaseAnalytics without
 * a null check, so init must run before any trackEvent call. Unknown event names are ignored.
 */
package com.sydelix.lcm.advertisementprovider.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.sydelix.lcm.base.utils.LCMLog;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

public class FirebaseAnalyticsProvider {
    private static final String TAG = FirebaseAnalyticsProvider.class.getSimpleName();
    /**
     * Set by init; every tracking handler dereferences it.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAnalyticsProvider(Activity activity, boolean isSandbox) {
        LCMLog.init(activity);
        LCMLog.i(TAG, "FirebaseAnalyticsProvider create");
    }

    public void init(final Activity activity, JSONObject jsonparams) {
        LCMLog.i(TAG, "init/json=" + jsonparams);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

    }

    public void onResume(Activity activity) {
        LCMLog.i(TAG, "onResume");

    }


    private void trackingLogin(Activity activity, JSONObject json) {
        Bundle bundle = new Bundle();
        // The login method parameter is always sent as an empty string, and the JSON argument is
        // not read.
        bundle.putString(FirebaseAnalytics.Param.METHOD, "");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    private void trackingRegister(Activity activity, JSONObject json) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, "");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }

    private void trackingPurchase(Activity activity, JSONObject jsonObject) {
        LCMLog.i(TAG, "firebase analytics track purchase");

        if (jsonObject != null) {

            String amount = jsonObject.optString("revenue");
            // Missing revenue gives 0.0; otherwise the string is parsed, e.g. "1.5" gives 1.5, and
            // a non-numeric value throws NumberFormatException.
            double totalPrice = "".equals(amount)?0.0:Double.parseDouble(amount);
            String currency = jsonObject.optString("currency");
            String orderId = jsonObject.optString("orderId");
            Bundle extrasBundle = new Bundle();
            // VALUE, CURRENCY and TRANSACTION_ID are the standard purchase parameters; missing
            // currency or orderId keys are sent as empty strings, because optString returns that
            // for absent keys.
            extrasBundle.putDouble(FirebaseAnalytics.Param.VALUE, totalPrice);
            extrasBundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            extrasBundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, extrasBundle);
        }
    }

    private void trackingLevel(Activity activity, JSONObject jsonObject) {
        // optLong yields 0 when roleLevel is missing or not numeric; this handler requires a
        // non-null jsonObject.
        long level = jsonObject.optLong("roleLevel");
        Bundle bundle = new Bundle();
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
    }

    public void trackEvent(Activity activity, String event, JSONObject json) {
        LCMLog.i(TAG, "trackEvent/event=" + event + "  json=" + json);
        if ("trackLogin".equals(event)) {
            trackingLogin(activity, json);

        } else if ("trackRegister".equals(event)) {
            trackingRegister(activity, json);

        } else if ("trackPurchase".equals(event)) {
            trackingPurchase(activity, json);

        } else if ("trackLevel".equals(event)) {
            trackingLevel(activity, json);
        }
    }

}
