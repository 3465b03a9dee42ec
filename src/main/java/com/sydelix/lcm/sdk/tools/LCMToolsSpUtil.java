package com.sydelix.lcm.sdk.tools;

import android.content.Context;

import com.sydelix.lcm.base.utils.LCMAppInfoUtils;

/**
 * Debug-tool settings (CONFIG_ENV, CONFIG_SANDBOX, CONFIG_APP_VERSION). They live in the same
 * preference file that LCMAppInfoUtils.loadAppInfo reads, so a saved env takes effect on the next
 * start.
 */
public class LCMToolsSpUtil {

    private final LCMAppInfoUtils.ChangeEnvSpUtils mSpUtils;

    public LCMToolsSpUtil(Context context) {
        mSpUtils = LCMAppInfoUtils.ChangeEnvSpUtils.getInstance(context.getApplicationContext());
    }

    public String getCommonString(String name) {
        return mSpUtils.getCommonString(name);
    }

    public void setCommonString(String name, String value) {
        mSpUtils.setCommonString(name, value);
    }
}
