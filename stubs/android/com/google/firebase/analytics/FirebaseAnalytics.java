// Stand-in for Firebase Analytics' FirebaseAnalytics: records each logged event with its
// parameters to the log (tag "FirebaseAnalytics").
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * logEvent only writes each event to logcat here; the real one checks names and parameters and
 * uploads events to Firebase.
 */
public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    public static class Event {
        public static final String LOGIN = "login";
        public static final String SIGN_UP = "sign_up";
        public static final String PURCHASE = "purchase";
        public static final String LEVEL_UP = "level_up";
    }

    public static class Param {
        public static final String METHOD = "method";
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String LEVEL = "level";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder("logEvent ").append(name).append(" {");
        if (params != null) {
            String sep = "";
            for (String key : params.keySet()) {
                sb.append(sep).append(key).append('=').append(params.get(key));
                sep = ", ";
            }
        }
        Log.i(TAG, sb.append('}').toString());
    }
}
