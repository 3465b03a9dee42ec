/*
 * Forwards app tracking events to the Facebook SDK's AppEventsLogger. The constructor only sets up
 * logging. init resolves an app ID, first from the manifest meta-data key and otherwise from the
 * server JSON, and then facebookInit starts the SDK and creates mLogger. trackEvent dispatches by
 * event name to private handlers, which log only once mLogger exists, so events sent before init
 * are dropped without notice. Unknown event names are ignored.
 */
package com.sydelix.lcm.advertisementprovider.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONObject;

public class FacebookAdProvider {

    private static final String TAG = FacebookAdProvider.class.getSimpleName();
    /**
     * Null until facebookInit runs; each handler that reports an event checks it before logging.
     */
    private AppEventsLogger mLogger;

    private static final String FACEBOOK_APP_ID = "com.facebook.sdk.ApplicationId";

    private static final String STORE_TYPE_GOOGLE = "GOOGLE";

    /**
     * isSandbox is only written to the log; it does not change any behaviour.
     */
    public FacebookAdProvider(Activity activity, boolean isSandbox) {
        LCMLog.init(activity);
        LCMLog.i(TAG, "Instantiate " +  TAG + ". sandbox=" + isSandbox);
    }

    public void init(final Activity activity, JSONObject json) {
        if (activity == null || json == null) {
            throw new IllegalArgumentException("activity & json can not be null");
        }
        LCMLog.i(TAG, "init(). json=" + json.toString());

        // Get appId from manifest meta-data first, if failed, use appId return by server instead.
        String appId = LCMAppInfoUtils.getMetaDataString(activity, FACEBOOK_APP_ID);
        // optString returns an empty string when "appid" is absent, so appId can end up null (no
        // advParams) or empty; facebookInit treats both the same way.
        if (appId == null) {
            LCMLog.w(TAG, "Get facebook appId from meta-data failed, use appId return by server instead.");
            JSONObject advParams = json.optJSONObject("advParams");
            if (advParams != null) {
                appId = advParams.optString("appid");
            }
        }
        facebookInit(activity, appId);
        LCMLog.i(TAG, "FacebookAdProvider initiate done.");
    }

    public void onResume(Activity activity) {
        LCMLog.i(TAG, "onResume");
    }

    public void onPause(Activity activity) {
        LCMLog.i(TAG, "onPause");
    }

    public void trackEvent(Activity activity, String event, JSONObject json) {
        LCMLog.i(TAG, "trackEvent event=" + event + "  json=" + json + "");
        if ("trackLogin".equals(event)) {
            trackingLogin(activity, json);
        } else if ("trackRegister".equals(event)) {
            trackingRegister(activity, json);
        } else if ("trackPurchase".equals(event)) {
            trackingPurchase(activity, json);
        }
    }

    /**
     * Login events reach this handler, but nothing is sent to Facebook.
     */
    private void trackingLogin(Activity activity, JSONObject json) {}

    private void trackingRegister(Activity activity, JSONObject json) {
        if (mLogger != null) {
            mLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
        }
    }

    private void trackingPurchase(Activity activity, JSONObject jsonObject) {
        LCMLog.i(TAG, "Facebook log track purchase");

        // Purchases are reported only when the store type is not GOOGLE (compared ignoring case),
        // and only after init has created mLogger.
        boolean isGoogleStore = STORE_TYPE_GOOGLE.equalsIgnoreCase(LCMAppInfoUtils.getStoreType(activity));

        if (jsonObject != null) {
            if (mLogger != null && !isGoogleStore){
                String revenue = jsonObject.optString("revenue");
                // Missing revenue becomes 0.0; otherwise the string is parsed, e.g. "4.99" gives
                // 4.99, and a non-numeric value throws NumberFormatException out of trackEvent.
                double totalPrice = "".equals(revenue)?0.0:Double.parseDouble(revenue);
                String currency = jsonObject.optString("currency");
                String orderId = jsonObject.optString("orderId");

                Bundle params = new Bundle();
                params.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID, orderId);
                // The currency string must be an ISO 4217 code such as "USD", because
                // Currency.getInstance throws IllegalArgumentException for anything else.
                mLogger.logPurchase(new BigDecimal(totalPrice), Currency.getInstance(currency), params);
            }
        }
    }

    /**
     * 初始化facebook
     */
    private void facebookInit(Activity activity, String appid) {
        LCMLog.d(TAG, "facebookInit(). appId=" + appid);
        // sdkInitialize runs at most once per process, but fullyInitialize is still called on
        // every init.
        if(!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
        }
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        // With a non-empty appId, both activation and the logger are bound to that ID; otherwise
        // the SDK's default application ID is used.
        if ((appid != null) && (!appid.isEmpty())) {
            AppEventsLogger.activateApp(activity.getApplication(), appid);
            mLogger = AppEventsLogger.newLogger(activity.getApplication(), appid);
        } else {
            AppEventsLogger.activateApp(activity.getApplication());
            mLogger = AppEventsLogger.newLogger(activity.getApplication());
        }
    }
}
