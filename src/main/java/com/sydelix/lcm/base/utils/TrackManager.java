package com.sydelix.lcm.base.utils;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Set;

/**
 * Turns order-flow events into track records and hands them to TrackTask, which posts them to
 * {sdk base}/bank/order/track and keeps failed ones under getPreferencesKey() for storeTrack.
 */
public class TrackManager {

    private static final String TAG = TrackManager.class.getSimpleName();
    private static final String PREFERENCES_KEY = "lcm_order_error_tracks";

    public static String getPreferencesKey() {
        return PREFERENCES_KEY;
    }

    /**
     * One record: {trackType, transactionId, errorMsg (only when given), info, productId,
     * storeType, timestamp (ms)}.
     */
    public static void track(Context context, String trackType, String errorMsg, String transactionId, JSONObject info) {
        JSONObject record = new JSONObject();
        try {
            record.put("trackType", trackType);
            record.put("transactionId", transactionId == null ? "" : transactionId);
            if (errorMsg != null) {
                record.put("errorMsg", errorMsg);
            }
            record.put("info", info == null ? new JSONObject() : info);
            record.put("productId", LCMAppInfoUtils.getProductId(context));
            record.put("storeType", LCMAppInfoUtils.getStoreType(context));
            record.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            LCMLog.e(TAG, "build track failed", e);
            return;
        }
        LCMLog.d(TAG, "track " + trackType + ": " + record);
        task(context).track(false, Collections.singleton(record.toString()));
    }

    /**
     * Sends again the tracks that failed before.
     */
    public static void storeTrack(Activity activity) {
        Set<String> stored = PreferencesUtils.getStringSet(activity, PREFERENCES_KEY);
        if (stored == null || stored.isEmpty()) {
            LCMLog.d(TAG, "no stored tracks");
            return;
        }
        task(activity).track(true, stored);
    }

    private static TrackTask task(Context context) {
        LCMBaseApi.getInstance().init(context.getApplicationContext());
        return TrackTask.getInstance(context.getApplicationContext(), LCMBaseApi.getInstance().getSdkBaseApi());
    }
}
