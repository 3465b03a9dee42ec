package com.sydelix.lcm.base.store.utils;

import com.sydelix.lcm.http.exception.HttpError;

import org.json.JSONObject;

/**
 * An error of the store, passed to callbacks (never thrown). Built from an HTTP failure that the
 * server answered, it carries the HTTP status as its code (the error maps and the 403 "token
 * expired" check read it) and the server's message; without an answer it carries the type's code.
 */
public class DStoreError {

    /**
     * Codes stay clear of HTTP statuses so that callers can tell a server answer from a local
     * error. 3001 is left free: the login callback reads it as "show the picker again".
     */
    public enum DErrorType {
        STORE_AUTH_CANCEL(3002, "登录已取消"),
        PLUGIN_IS_NOT_FOUND(3003, "未找到该登录方式"),
        STORE_AUTH_INIT_ERROR(3004, "登录初始化失败"),
        STORE_AUTH_ERROR(3005, "登录失败"),
        STORE_AUTH_SSO_TOKEN_ERROR(3006, "登录状态已失效"),
        NETWORK_ERROR(3007, "网络连接失败"),

        SETTINGS_UNKNOWN_ERROR(4000, "未知错误"),
        SETTINGS_SET_PWD_ERROR(4001, "设置密码失败"),
        SETTINGS_BIND_MOBILE_ERROR(4002, "绑定手机失败"),
        SETTINGS_BIND_EMAIL_ERROR(4003, "绑定邮箱失败"),
        SETTINGS_BIND_METHOD_INVALID(4004, "不支持的绑定方式"),
        SETTINGS_BIND_WECHAT_ERROR(4005, "绑定微信失败"),
        SETTINGS_BIND_WECHAT_WEB_BOUND(4006, "该账号已绑定其他微信"),
        SETTINGS_BIND_WECHAT_DENAID_BOUND(4007, "该账号已绑定微信"),
        SETTINGS_BIND_WECHAT_UNIONID_BOUND(4008, "该微信已绑定其他账号"),
        SETTINGS_BIND_FACEBOOK_ERROR(4009, "绑定 Facebook 失败"),
        SETTINGS_BIND_FACEBOOK_INVALID_TOKEN(4010, "Facebook 授权无效"),
        SETTINGS_BIND_FACEBOOK_ID_EMPTY(4011, "Facebook 账号为空"),
        SETTINGS_BIND_FACEBOOK_USER_NOT_EXIST(4012, "账号不存在"),
        SETTINGS_BIND_FACEBOOK_HAS_BOUND_OTHER(4013, "该 Facebook 账号已绑定其他账号"),
        SETTING_REAL_NAME_SUBMIT_ERROR(4014, "实名认证提交失败");

        private final int errorCode;
        private final String errorMsg;

        DErrorType(int errorCode, String errorMsg) {
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private final DErrorType errorType;
    private final int errorCode;
    private final String errorMsg;

    public DStoreError(DErrorType errorType) {
        this.errorType = errorType;
        this.errorCode = errorType.errorCode;
        this.errorMsg = errorType.errorMsg;
    }

    public DStoreError(HttpError httpError, DErrorType errorType) {
        this.errorType = errorType;
        if (httpError != null && httpError.hasNetworkResponse()) {
            this.errorCode = httpError.networkCode();
            this.errorMsg = serverMessage(httpError, errorType.errorMsg);
        } else {
            this.errorCode = errorType.errorCode;
            this.errorMsg = errorType.errorMsg;
        }
    }

    /**
     * The "message" of the server's JSON answer, else the fallback.
     */
    private static String serverMessage(HttpError httpError, String fallback) {
        try {
            String message = new JSONObject(httpError.networkResponse()).optString("message");
            return message.isEmpty() ? fallback : message;
        } catch (Exception e) {
            return fallback;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public DErrorType getErrorType() {
        return errorType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "DStoreError{type=" + errorType + ", code=" + errorCode + ", msg=" + errorMsg + "}";
    }
}
