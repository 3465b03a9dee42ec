// Stand-in for the Facebook SDK's AppEventsLogger: records app activation and each logged
// event (with its app id and parameters) to the log (tag "AppEvents").
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    private static final String TAG = "AppEvents";

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static void activateApp(Application application) {
        activateApp(application, null);
    }

    public static void activateApp(Application application, String applicationId) {
        new AppEventsLogger(appIdOrDefault(applicationId)).log("fb_mobile_activate_app", null, null);
    }

    public static AppEventsLogger newLogger(Context context) {
        return newLogger(context, null);
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(appIdOrDefault(applicationId));
    }

    public void logEvent(String eventName) {
        log(eventName, null, null);
    }

    /**
     * A null amount or currency throws NullPointerException here; the real logger reports the
     * error and drops the purchase.
     */
    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle params = parameters == null ? new Bundle() : new Bundle(parameters);
        params.putString("fb_currency", currency.getCurrencyCode());
        log("fb_mobile_purchase", purchaseAmount.doubleValue(), params);
    }

    private void log(String eventName, Double valueToSum, Bundle params) {
        checkInitialized();
        StringBuilder sb = new StringBuilder("logEvent ").append(eventName)
                .append(" appId=").append(applicationId);
        if (valueToSum != null) {
            sb.append(" _valueToSum=").append(valueToSum);
        }
        if (params != null) {
            for (String key : params.keySet()) {
                sb.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        // Only writes the event to Android's log; the real logger queues events and sends them to
        // Facebook's servers.
        Log.i(TAG, sb.toString());
    }

    private static String appIdOrDefault(String applicationId) {
        checkInitialized();
        return applicationId != null ? applicationId : FacebookSdk.getApplicationId();
    }

    private static void checkInitialized() {
        if (!FacebookSdk.isInitialized()) {
            throw new IllegalStateException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
    }
}
