/*
 * Two outcomes of filter initialisation, each carrying a message.
 */
package com.sydelix.shieldsdk.api;

/**
 * Result of ShieldSDK.initFilter.
 */
public interface InitApiCallback {

    void onSuccess(String message);

    void onFailure(String message);
}
