package com.sydelix.lcm.base.store.callback;

import com.sydelix.lcm.base.store.utils.DStoreError;

/**
 * Result of a login plug-in's logout.
 */
public interface LogoutCallBack {
    void onSuccess(String msg);

    void onError(DStoreError error);
}
