package com.sydelix.lcm.base.store.callback;

/**
 * Whether a login plug-in still holds a valid third-party token.
 */
public interface CheckTokenCallBack {
    void onChecked(boolean isDataValid);
}
