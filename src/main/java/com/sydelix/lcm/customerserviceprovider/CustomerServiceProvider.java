/*
 * Lazily creates one process-wide provider whose only behaviour is a listener that logs through
 * CSLog when the chat screen's activity resumes or pauses. Callers get the listener from
 * getLifeCycleListener and call it from their own activity callbacks.
 */
package com.sydelix.lcm.customerserviceprovider;

import android.app.Activity;
import android.content.Context;

/**
 * Customer-service provider: follows the chat screen's resume and pause.
 */
public class CustomerServiceProvider {

    private static final String TAG = "CustomerServiceProvider";

    private static CustomerServiceProvider sInstance;

    /**
     * One listener per provider, so every caller gets the same object.
     */
    private final LifeCycleListener mLifeCycleListener = new LifeCycleListener() {
        @Override
        public void onResume(Activity activity) {
            CSLog.i(TAG, "chat shown in " + activity);
        }

        @Override
        public void onPause(Activity activity) {
            CSLog.i(TAG, "chat hidden in " + activity);
        }
    };

    private CustomerServiceProvider() {
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the context argument
     * is not used.
     */
    public static synchronized CustomerServiceProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CustomerServiceProvider();
        }
        return sInstance;
    }

    public LifeCycleListener getLifeCycleListener() {
        return mLifeCycleListener;
    }

    public interface LifeCycleListener {
        void onResume(Activity activity);

        void onPause(Activity activity);
    }
}
