package com.sydelix.lcm.base.callback;

import org.json.JSONObject;

/**
 * Result of consuming (acknowledging) a store purchase.
 */
public interface OnConsume {
    void onSuccess(JSONObject result);

    void onError(int errorCode, String errorMessage);
}
