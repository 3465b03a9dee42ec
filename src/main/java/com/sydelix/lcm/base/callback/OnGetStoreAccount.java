package com.sydelix.lcm.base.callback;

/**
 * Result of asking the store for its account: open id, store user id and advertising id (any may
 * be null).
 */
public interface OnGetStoreAccount {
    void onSuccess(String openId, String storeUserId, String advertisingId);

    void onError(int errorCode, String errorMessage);
}
