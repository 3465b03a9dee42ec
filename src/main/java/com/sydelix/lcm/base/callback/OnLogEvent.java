package com.sydelix.lcm.base.callback;

/**
 * Result of uploading one log event.
 */
public interface OnLogEvent {
    void onSuccess();

    void onFailure(String errorMessage);
}
