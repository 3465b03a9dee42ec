package com.sydelix.lcm.pushmessageprovider.fcm;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sydelix.lcm.base.utils.LCMLog;

/**
 * Push through Firebase Cloud Messaging. Loaded by name through PushMessageProviderClassMap and
 * driven by PushMessageProvider through reflection.
 */
public class FcmProvider {

    private static final String TAG = FcmProvider.class.getSimpleName();

    /**
     * The callback PushMessageProvider bridges to its PushMessageListener.
     */
    public interface PushMessageListener {
        void onDeviceTokenRefresh(String deviceToken);
    }

    private PushMessageListener mListener;

    public FcmProvider(Activity activity) {
        LCMLog.init(activity);
        FirebaseApp.initializeApp(activity);
        LCMLog.i(TAG, "Instantiate " + TAG + ".");
    }

    /**
     * Asks FCM for this device's token and hands it to the listener.
     */
    public void initPushNotification(Activity activity, PushMessageListener listener) {
        mListener = listener;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                LCMLog.e(TAG, "Fetching FCM device token failed", task.getException());
                return;
            }
            String token = task.getResult();
            LCMLog.d(TAG, "FCM device token: " + token);
            // Nothing is reported once the work has been stopped.
            if (mListener != null) {
                mListener.onDeviceTokenRefresh(token);
            }
        });
    }

    public void onCreate(Activity activity) {
        LCMLog.d(TAG, "onCreate");
    }

    public void onResume(Activity activity) {
        LCMLog.d(TAG, "onResume");
    }

    public void onDestroy(Activity activity) {
        LCMLog.d(TAG, "onDestroy");
        mListener = null;
    }

    public void stopWork(Context context) {
        LCMLog.d(TAG, "stopWork");
        mListener = null;
    }
}
