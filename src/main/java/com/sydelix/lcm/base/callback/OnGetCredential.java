package com.sydelix.lcm.base.callback;

/**
 * Result of a store login: the extension and the credential, both JSON strings.
 */
public interface OnGetCredential {
    void onGetToken(String extension, String credential);

    void onError(int errorCode, String errorMessage);
}
