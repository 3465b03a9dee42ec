/*
 * Checks whether the WeChat or QQ app is present by asking the package manager for its package.
 */
package com.sydelix.lcm.base.store.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the third-party apps some login and share ways need are installed.
 */
public class ApkUtils {

    private static final String PACKAGE_WECHAT = "com.tencent.mm";
    private static final String PACKAGE_QQ = "com.tencent.mobileqq";

    public static boolean isWechatInstalled(Context context) {
        return isInstalled(context, PACKAGE_WECHAT);
    }

    public static boolean isQQInstalled(Context context) {
        return isInstalled(context, PACKAGE_QQ);
    }

    /**
     * Presence is judged by getPackageInfo succeeding; NameNotFoundException, thrown for an absent
     * package, means false.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
