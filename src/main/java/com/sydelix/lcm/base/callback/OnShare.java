/*
 * Callback pair for a share: target info on success, or an error code and message.
 */
package com.sydelix.lcm.base.callback;

import org.json.JSONObject;

/**
 * Result of a share.
 */
public interface OnShare {
    void onSuccess(JSONObject targetInfo);

    void onError(int errorCode, String errorMessage);
}
