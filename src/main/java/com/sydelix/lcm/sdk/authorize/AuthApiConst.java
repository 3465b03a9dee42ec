/*
 * Builds the URLs of the account, session, link and user endpoints by appending a fixed path to
 * the SDK base API. Every getter goes through api, which reads the current base from LCMBaseApi on
 * each call and throws LCMException while that base is null or empty. No URL is cached.
 */
package com.sydelix.lcm.sdk.authorize;

import android.text.TextUtils;

import com.sydelix.lcm.base.utils.LCMBaseApi;
import com.sydelix.lcm.exception.LCMException;

/**
 * Addresses of the SDK's account and session endpoints, on the SDK base API.
 */
public class AuthApiConst {

    /**
     * The path is joined by plain concatenation. Paths start with "/", so base B gives
     * B/auth/link, and a base that already ends in "/" yields a doubled slash.
     */
    private static String api(String path) throws LCMException {
        String base = LCMBaseApi.getInstance().getSdkBaseApi();
        // Both null and "" land here, so neither reaches the concatenation below.
        if (TextUtils.isEmpty(base)) {
            throw new LCMException("sdk base api is not init");
        }
        return base + path;
    }

    public static String getPreAgreementApi() throws LCMException {
        return api("/auth/agreement/pre");
    }

    public static String getGetStoreTypeApi() throws LCMException {
        return api("/auth/store_type");
    }

    public static String getCreateSessionApi() throws LCMException {
        return api("/auth/session/create");
    }

    public static String getUpdateSessionApi() throws LCMException {
        return api("/auth/session/update");
    }

    public static String getGetLinkInfoApi() throws LCMException {
        return api("/auth/link/info");
    }

    public static String getLinkAccountApi() throws LCMException {
        return api("/auth/link");
    }

    public static String getUnlinkAccountApi() throws LCMException {
        return api("/auth/unlink");
    }

    public static String getLoadAccountApi() throws LCMException {
        return api("/auth/load");
    }

    public static String getLinkOrLoadAccountApi() throws LCMException {
        return api("/auth/link_or_load");
    }

    public static String getGetAllUserIdsApi() throws LCMException {
        return api("/auth/user/ids");
    }

    public static String getResetUserApi() throws LCMException {
        return api("/auth/user/reset");
    }

    public static String getSwitchUserApi() throws LCMException {
        return api("/auth/user/switch");
    }

    public static String getFriendsListApi() throws LCMException {
        return api("/auth/friends");
    }
}
