package com.sydelix.lcm.base.interfaces;

import android.app.Activity;

/**
 * Anti-fraud provider, loaded by name by AntiFraudService.
 */
public interface AntiFraudInterface {
    void getReportingData(Activity activity, GetDataCallback callback);

    /**
     * Receiver of the reporting data. Nothing in the tree calls or implements a method on it.
     */
    interface GetDataCallback {
    }
}
