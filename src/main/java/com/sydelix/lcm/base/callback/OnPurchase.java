package com.sydelix.lcm.base.callback;

import org.json.JSONObject;

/**
 * Result of a store purchase. Error code 1002 means the player cancelled.
 */
public interface OnPurchase {
    void onSuccess(JSONObject purchaseResult);

    void onError(int errorCode, String errorMessage);
}
