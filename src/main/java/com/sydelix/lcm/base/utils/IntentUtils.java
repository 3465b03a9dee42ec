package com.sydelix.lcm.base.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class IntentUtils {

    private static final String TAG = IntentUtils.class.getSimpleName();

    /**
     * Starts the activity that answers the implicit action, with the extras when given. False when
     * no activity answers it.
     */
    public static boolean startActivity(Context context, String action, Bundle extras) {
        if (context == null || TextUtils.isEmpty(action)) {
            return false;
        }
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            LCMLog.w(TAG, "no activity for action " + action);
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LCMLog.e(TAG, "start " + action + " failed", e);
            return false;
        }
    }

    /**
     * Appends query ("k=v") to url with '?' or '&' as the url needs. An empty url is returned as
     * it is.
     */
    public static String concatUrl(String url, String query) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(query)) {
            return url;
        }
        if (!url.contains("?")) {
            return url + "?" + query;
        }
        if (url.endsWith("?") || url.endsWith("&")) {
            return url + query;
        }
        return url + "&" + query;
    }
}
