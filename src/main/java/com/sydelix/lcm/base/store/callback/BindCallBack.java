package com.sydelix.lcm.base.store.callback;

import com.sydelix.lcm.base.store.utils.DStoreError;

import java.util.Map;

/**
 * Result of a login plug-in's authorization for binding a third-party account.
 */
public interface BindCallBack {
    /**
     * @param params the values the bind API takes for this method
     */
    void onSuccess(String loginMethod, Map<String, Object> params, String result);

    void onError(DStoreError error);
}
