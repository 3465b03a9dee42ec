package com.solbenor.plugins;

import android.content.Context;

import com.sydelix.lcm.sdk.SDKApplication;

/**
 * 应用的 Application：SDK 的初始化在父类中完成，这里保存应用 Context 供插件使用。
 */
public class GameApplication extends SDKApplication {

    private static Context appContext;

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        super.onCreate();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
