package com.sydelix.lcm.base.store.callback;

import android.os.Bundle;

/**
 * Answer of a login plug-in's extra action. Bundle keys: "status" (0 ok, -1 error, -2 no plug-in),
 * then the action's values, or "errorCode" and "errorMessage".
 */
public interface OnExtrasCallBack {
    void onCallBack(String loginMethod, String tag, Bundle bundle);
}
