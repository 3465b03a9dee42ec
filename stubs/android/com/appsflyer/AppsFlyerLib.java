// Stand-in for the AppsFlyer SDK's AppsFlyerLib: keeps the settings it is given and records
// start and each in-app event to the log (tag "AppsFlyer"). start answers the request listener
// (an error when there is no dev key) and reports an organic install to the conversion listener.
package com.appsflyer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";
    private static AppsFlyerLib sInstance;

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private boolean debugLog;
    private boolean collectAndroidId;
    private String androidId;
    private String oaid;
    private String currencyCode;
    private boolean started;

    public static synchronized AppsFlyerLib getInstance() {
        if (sInstance == null) {
            sInstance = new AppsFlyerLib();
        }
        return sInstance;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public void setCollectAndroidID(boolean collect) {
        this.collectAndroidId = collect;
        debug("setCollectAndroidID " + collect);
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
        debug("setAndroidIdData " + androidId);
    }

    public void setOaidData(String oaid) {
        this.oaid = oaid;
        debug("setOaidData " + oaid);
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        debug("setCurrencyCode " + currencyCode);
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        debug("init devKey=" + devKey);
        return this;
    }

    /**
     * No request is sent: given a dev key, start marks itself started, calls onSuccess at once and
     * reports an Organic install to any conversion listener, whereas the SDK answers only after
     * contacting its servers.
     */
    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        if (!TextUtils.isEmpty(devKey)) {
            this.devKey = devKey;
        }
        if (TextUtils.isEmpty(this.devKey)) {
            Log.e(TAG, "start: no dev key");
            if (listener != null) {
                listener.onError(41, "No dev key");
            }
            return;
        }
        started = true;
        Log.i(TAG, "start package=" + context.getPackageName() + " devKey=" + this.devKey
                + " androidId=" + (collectAndroidId ? androidId : null) + " oaid=" + oaid);
        if (listener != null) {
            listener.onSuccess();
        }
        if (conversionListener != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("af_status", "Organic");
            conversionListener.onConversionDataSuccess(data);
        }
    }

    /**
     * Only writes the event to the log, sending nothing, even before start.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "logEvent " + eventName + " " + eventValues
                + " (currency=" + currencyCode + (started ? "" : ", not started") + ")");
    }

    private void debug(String msg) {
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }
}
