/*
 * Adapts the AppsFlyer SDK to the public constructor and the init, trackEvent, onResume and
 * onPause methods that AdvertisementProvider finds by reflection. init reads a devKey from the
 * advParams object of the given JSON. It then sets debug logging, the Android ID and the
 * advertising ID, registers a conversion listener that only logs, and starts the SDK. trackEvent
 * turns three known event names into AppsFlyer events built from JSON fields. The advertising ID
 * lives in a static field, so once fetched it is reused by later inits in the process.
 */
package com.sydelix.lcm.advertisementprovider.appsflyer;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.sydelix.lcm.base.utils.AdvertisingIdClient;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.OsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerAdProvider {

    private static final String TAG = AppsFlyerAdProvider.class.getSimpleName();
    /**
     * Set by init. initAppsFlyer, the background task, startTracking and trackingPurchase use it,
     * so it holds the activity from the most recent init.
     */
    private Activity mActivity;
    private static String mAdvertisingId;

    /**
     * isSandbox is accepted to match the (Activity, boolean) constructor AdvertisementProvider
     * looks up, but is not used here.
     */
    public AppsFlyerAdProvider(Activity activity, boolean isSandbox) {
        LCMLog.init(activity);
        LCMLog.i(TAG, "Instantiate " + TAG + ".");
    }

    public void init(Activity activity, JSONObject jsonObject) {

        // Thrown exceptions reach AdvertisementProvider.init wrapped by reflection and are logged
        // there.
        if (activity == null || jsonObject == null) {
            throw new IllegalArgumentException("param activity or json is null");
        }

        LCMLog.i(TAG, "init(). json=" + jsonObject.toString());
        mActivity = activity;

        String devKey = null;
        JSONObject advParams = jsonObject.optJSONObject("advParams");

        if (advParams != null) {
            // optString returns an empty string when devKey is absent, so init continues with an
            // empty key rather than failing.
            devKey = advParams.optString("devKey");
        } else {
            throw new IllegalArgumentException("advParams not found");
        }

        initAppsFlyer(activity, devKey);

        LCMLog.i(TAG, "AppsFlyerAdProvider initiate done.");
    }

    public void onResume(Activity activity) {
        LCMLog.i(TAG, "onResume");
    }

    public void onPause(Activity activity) {
        LCMLog.i(TAG, "onPause");
    }

    private void trackingLogin(Activity activity, JSONObject jsonObject) {
        String userid = jsonObject.optString("userid");

        // An absent userid becomes an empty string and is still sent.
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_customer_user_id", userid);
        AppsFlyerLib.getInstance().logEvent(activity, "af_login", eventValue);
    }

    private void trackingRegister(Activity activity, JSONObject jsonObject) {
        String userid = jsonObject.optString("userid");
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_customer_user_id", userid);
        AppsFlyerLib.getInstance().logEvent(activity, "af_complete_registration", eventValue);
    }

    /**
     * Example: {"revenue":"0.99","sku":"gem","quantity":2,"currency":"EUR"} gives af_revenue
     * "0.99", af_content_type "gem", af_quantity 2, af_currency "EUR". The remaining string fields
     * are sent as empty strings.
     */
    private void trackingPurchase(Activity activity, JSONObject jsonObject) {
        String revenue = jsonObject.optString("revenue");
        String sku = jsonObject.optString("sku");
        String orderid = jsonObject.optString("orderId");
        // optInt yields 0 when quantity is missing or not numeric.
        int quantity = jsonObject.optInt("quantity");
        String currency = jsonObject.optString("currency");
        String type = jsonObject.optString("storeType");
        String productId = jsonObject.optString("productId");
        String affcode = jsonObject.optString("affcode");
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_revenue", revenue);
        eventValue.put("af_content_type", sku);
        eventValue.put("af_content_id", orderid);
        eventValue.put("af_quantity", quantity);
        eventValue.put("af_currency", currency);
        eventValue.put("af_param_1", type);
        eventValue.put("af_param_2", productId);
        eventValue.put("af_param_3", affcode);
        // Logs through mActivity rather than the activity argument.
        AppsFlyerLib.getInstance().logEvent(mActivity, "af_purchase", eventValue);
        LCMLog.i(TAG, "AppsFlyer purchasing event tracking enabled."
                + "\nREVENUE: " + revenue
                + "\nCONTENT_TYPE: " + sku
                + "\nCONTENT_ID: " + orderid
                + "\nQUANTITY: " + quantity
                + "\nCURRENCY: " + currency
                + "\nPARAM_1(storeType): " + type
                + "\nPARAM_2(productId): " + productId
                + "\nPARAM_3(affCode): " + affcode
        );
    }

    /**
     * Names other than the three below are only logged. A null jsonObject with a known name throws
     * NullPointerException in the tracking method, which AdvertisementProvider.trackEvent catches
     * and logs.
     */
    public void trackEvent(Activity activity, String eventname, JSONObject jsonObject) {
        LCMLog.i(TAG, "trackEvent event=" + eventname + "  json=" + jsonObject);

        if ("trackPurchase".equals(eventname)) {
            trackingPurchase(activity, jsonObject);
        } else if ("trackLogin".equals(eventname)) {
            trackingLogin(activity, jsonObject);
        } else if ("trackRegister".equals(eventname)) {
            trackingRegister(activity, jsonObject);
        }

    }

    private void initAppsFlyer(final Activity activity, final String devKey) {
        // The manifest meta-data key debugLog, defaulting to false, switches on the SDK's debug
        // logging.
        boolean debug = LCMAppInfoUtils.getMetaDataBoolean(mActivity, "debugLog", false);

        LCMLog.d(TAG, "AppsFlyer init(). devKey: " + devKey + ", debugLog: " + debug);
        AppsFlyerLib.getInstance().setDebugLog(debug);
        String androidId = OsUtils.getAndroidIdStr(mActivity);
        LCMLog.d(TAG, "AndroidId: " + androidId);
        // Android ID collection is enabled even when no ID string is found. The string is handed
        // over only when non-empty.
        AppsFlyerLib.getInstance().setCollectAndroidID(true);
        if (!TextUtils.isEmpty(androidId)) {
            AppsFlyerLib.getInstance().setAndroidIdData(androidId);
        }
        // The advertising ID step is skipped entirely when AdvertisingIdClient reports it
        // unavailable.
        if (AdvertisingIdClient.isAvailable(activity)) {
            if (TextUtils.isEmpty(mAdvertisingId)) {
                // Fetches the ID off the main thread and hands it to the SDK in onPostExecute. The
                // init and start calls at the end of this method run without waiting for the task.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
                            mAdvertisingId = adInfo.getId();
                        } catch (Exception ex) {
                            LCMLog.e(TAG, ex.getMessage(), ex);
                            // Reset to null on failure so a later init tries the fetch again.
                            mAdvertisingId = null;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        LCMLog.d(TAG, "IDFA: " + mAdvertisingId);
                        if (!TextUtils.isEmpty(mAdvertisingId)) {
                            AppsFlyerLib.getInstance().setOaidData(mAdvertisingId);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Reuses the ID cached by an earlier init without a new fetch.
                AppsFlyerLib.getInstance().setOaidData(mAdvertisingId);
            }
        }
        // Every callback only logs. Attribution data is not stored or passed on.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    LCMLog.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                LCMLog.d(TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    LCMLog.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                LCMLog.d(TAG, "error onAttributionFailure : " + errorMessage);
            }
        };

        // The SDK is initialised with the key and listener first, then startTracking starts it
        // with the same key.
        AppsFlyerLib.getInstance().init(devKey, conversionListener, mActivity);
        startTracking(devKey);
    }

    private void startTracking(String devKey) {
        // The request listener only logs whether the start succeeded.
        AppsFlyerLib.getInstance().start(mActivity, devKey, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                LCMLog.d(TAG, "Appsflyer lib started successfully.");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LCMLog.d(TAG, "Failed to start Appsflyer lib: " + errorMessage);
            }
        });

        // The currency code is set after start is requested. Purchase events still carry their own
        // af_currency from the JSON.
        AppsFlyerLib.getInstance().setCurrencyCode("USD");

        LCMLog.i(TAG, "AppsFlyer initiated and installation event tracking enabled");
    }
}
