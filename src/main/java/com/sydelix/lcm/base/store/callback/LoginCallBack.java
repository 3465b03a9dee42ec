package com.sydelix.lcm.base.store.callback;

import com.sydelix.lcm.base.store.utils.DStoreError;

/**
 * Result of a store login step: a login plug-in's credential, or the login API's answer.
 */
public interface LoginCallBack {
    /**
     * @param result for a plug-in the credential JSON {"loginMethod", "credential"}; for the login
     *               API its response body
     */
    void onSuccess(String loginMethod, String result);

    void onError(DStoreError error);

    void onCancel();
}
