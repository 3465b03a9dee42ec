/*
 * Defines the string identifiers of the sign-in methods as interface constants; for example,
 * account-and-password login is "pwd".
 */
package com.sydelix.lcm.base.store.utils;

public interface LoginMethod {
    String PHONE = "phone";
    String TAP_TAP = "taptap";
    String QQ = "qq";
    String MOBILE = "mobile";
    String ACCOUNT = "pwd";
    String NUMBER = "number";
    String WECHET = "wechat";
    String HUAWEI = "huawei";
    String ONE_CLICK = "oneClick";
    String FACEBOOK = "facebook";
    String SSO = "sso";
    String GOOGLE = "google";
}
