/*
 * Reads the current Facebook access token and, when it is valid, builds a FacebookUser from it,
 * adding name and picture from the cached profile only when that profile has the same user id; the
 * user, or null, goes straight to the callback on the calling thread.
 */
package com.sydelix.lcm.store.dena.auth.login.facebook;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.sydelix.lcm.base.utils.LCMLog;

/**
 * 读取当前 Facebook 登录的资料（访问令牌与公开资料）。
 */
public class FacebookUtils {

    private static final String TAG = "FacebookUtils";
    private static final int PICTURE_SIZE = 200;

    public interface IGetUserResponse {
        void onCompleted(FacebookUser facebookUser);
    }

    /**
     * 未登录或令牌已过期时回调 null。
     */
    public static void requestUserInfo(IGetUserResponse response) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired token counts as no login, so callers get null rather than a stale token.
        if (accessToken == null || accessToken.isExpired()) {
            LCMLog.i(TAG, "facebook 未登录或令牌已过期");
            response.onCompleted(null);
            return;
        }
        FacebookUser user = new FacebookUser();
        user.id = accessToken.getUserId();
        user.token = accessToken.getToken();
        Profile profile = Profile.getCurrentProfile();
        // 资料须属于同一用户
        if (profile != null && user.id.equals(profile.getId())) {
            user.name = profile.getName();
            user.picture = profile.getProfilePictureUri(PICTURE_SIZE, PICTURE_SIZE).toString();
        }
        response.onCompleted(user);
    }
}
