// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: hands out this install's device
// token, made once at random and kept in the app's SharedPreferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

/**
 * getToken here makes a random token on the device and never fails; the real one gets the token
 * from FCM's servers, and its task can fail, for example offline.
 */
public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging sInstance;
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        }
        return sInstance;
    }

    public Task<String> getToken() {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString(KEY_TOKEN, null);
        if (token == null) {
            // Shaped like an FCM registration token: <instance id>:APA91b<random>
            token = random(16) + ":APA91b" + random(100);
            sp.edit().putString(KEY_TOKEN, token).apply();
            Log.i(TAG, "new device token: " + token);
        }
        return Tasks.forResult(token);
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
