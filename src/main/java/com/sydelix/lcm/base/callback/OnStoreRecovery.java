package com.sydelix.lcm.base.callback;

import org.json.JSONObject;

/**
 * Result of looking up store purchases that still need to be delivered.
 */
public interface OnStoreRecovery {
    void onFinish(JSONObject recoveryInfo);

    void onError(int errorCode, String errorMessage);
}
