package com.sydelix.shieldsdk.api;

/**
 * Result of a filter call: code 1 words replaced, -1 nothing replaced, 0 filter off.
 */
public interface FilterApiCallback {

    void onFinish(int code, String message);
}
