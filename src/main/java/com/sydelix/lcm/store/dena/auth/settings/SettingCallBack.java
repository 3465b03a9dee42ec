/*
 * The callback for settings requests. Failures arrive as a DStoreError instead of JSON.
 */
package com.sydelix.lcm.store.dena.auth.settings;

import com.sydelix.lcm.base.store.utils.DStoreError;

/**
 * 设置类请求的回调：onSuccess 收到服务器返回的原始 JSON。
 */
public interface SettingCallBack {

    void onSuccess(String result);

    void onError(DStoreError dError);
}
