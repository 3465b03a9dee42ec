package com.sydelix.lcm.base.store.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.base.utils.LCMLog;

/**
 * Addresses of the store's endpoints (login, link, SMS, account settings, real name, screenshot
 * share). They are served on the SDK base API (the app's configured server).
 */
public class AuthApi {

    private static final String TAG = AuthApi.class.getSimpleName();

    public static void init(Activity activity) {
        LCMBaseApi.getInstance().init(activity);
    }

    private static String api(String path) {
        String base = LCMBaseApi.getInstance().getSdkBaseApi();
        if (TextUtils.isEmpty(base)) {
            LCMLog.e(TAG, "base api is not init, call AuthApi.init first");
            return "";
        }
        return base + path;
    }

    /** GET: the login types of this app. */
    public static String getInitApi() {
        return api("/store/auth/init");
    }

    public static String getLoginApi() {
        return api("/store/auth/login");
    }

    /** Links a platform account (Play Games) to the signed-in store account. */
    public static String getLinkApi() {
        return api("/store/auth/link");
    }

    public static String getSendSMSVerifyApi() {
        return api("/store/sms/send");
    }

    public static String getSendEmailVerifyApi() {
        return api("/store/email/send");
    }

    /** Sets a new password with an SMS code (forgotten password). */
    public static String getResetPasswordApi() {
        return api("/store/password/reset");
    }

    public static String getUserInfoApi() {
        return api("/store/user/info");
    }

    public static String getModifyNicknameApi() {
        return api("/store/user/nickname");
    }

    public static String getSetPwdApi() {
        return api("/store/settings/password");
    }

    public static String getBindMobileApi() {
        return api("/store/settings/mobile");
    }

    public static String getBindEmailApi() {
        return api("/store/settings/email");
    }

    public static String getBindWechatApi() {
        return api("/store/settings/wechat");
    }

    public static String getBindFacebookApi() {
        return api("/store/settings/facebook");
    }

    /** The QR code of the official account, for an account with WeChat bound. */
    public static String getBindWechatResultApi() {
        return api("/store/settings/wechat/qr");
    }

    public static String getRealNameSubmitApi() {
        return api("/store/realname/submit");
    }

    public static String getScreenShortInfoApi() {
        return api("/screenshot/share/info");
    }
}
