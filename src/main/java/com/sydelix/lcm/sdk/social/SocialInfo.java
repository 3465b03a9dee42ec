/*
 * Holds one third-party social platform's type, authorized app ID, account and extra info, filled
 * from JSON by Gson or through the setters.
 */
package com.sydelix.lcm.sdk.social;

import com.sydelix.lcm.base.utils.LCMLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * 单个第三方平台信息封装类
 *
 */
public class SocialInfo {
    private static final String TAG = SocialInfo.class.getSimpleName();

    private String socialType;
    private String socialAppId;  // 授权应用ID
    private String socialAccount;
    private String socialInfo;

    /**
     * Gson fills fields whose names match the JSON keys exactly, so a key spelled differently
     * leaves its field null. Null or empty input returns null, and malformed JSON throws
     * JsonSyntaxException.
     */
    public static SocialInfo parseFromJson(String json) {
        LCMLog.d(TAG, "parseFromJson json=" + json);
        GsonBuilder gsonb = new GsonBuilder();
        gsonb.setDateFormat("yyyy-MM-dd'T'hh:mm:ss");
        Gson gson = gsonb.create();
        return gson.fromJson(json, SocialInfo.class);
    }

    public String getSocialType() {
        return socialType;
    }

    public void setSocialType(String socialType) {
        this.socialType = socialType;
    }

    public String getSocialAppId() {
        return socialAppId;
    }

    public void setSocialAppId(String socialAppId) {
        this.socialAppId = socialAppId;
    }

    public String getSocialAccount() {
        return socialAccount;
    }

    public void setSocialAccount(String socialAccount) {
        this.socialAccount = socialAccount;
    }

    public String getSocialInfo() {
        return socialInfo;
    }

    public void setSocialInfo(String socialInfo) {
        this.socialInfo = socialInfo;
    }

    @Override
    public String toString() {
        // A null field prints as "null", since %s formats null that way, so toString never fails
        // on missing data.
        String infoFormat = "{socialType:%s, socialAppId:%s, socialAccount:%s, socialInfo:%s}";
        return String.format(infoFormat, socialType, socialAppId, socialAccount, socialInfo);
    }

}
