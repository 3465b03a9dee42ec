/*
 * Gives SocialProvider the player's Facebook account as JSON with "userId" and, when known,
 * "name". getSocialAccount answers at once from a current, unexpired access token. Otherwise it
 * keeps the callback in mPending and starts a Facebook login. The login's outcome comes back
 * through onActivityResult, the CallbackManager and the callback registered in the constructor,
 * and each outcome takes and clears mPending before answering.
 */
package com.sydelix.lcm.socialprovider.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.socialprovider.SocialProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * Facebook 社交插件（SocialProvider 按名称加载）：交出当前 Facebook 账号，
 * 未登录时先调起 Facebook 登录。
 */
public class FacebookSocialProvider {

    private static final String TAG = "FacebookSocialProvider";

    private final CallbackManager mCallbackManager;

    /** 等待 Facebook 应答的请求，同一时间只有一个。 */
    private SocialProvider.OnGetSocialAccount mPending;

    public FacebookSocialProvider(Activity activity) {
        if (!FacebookSdk.isInitialized()) {
            // Skipped when the app has already initialized the SDK; CallbackManager and
            // LoginManager below need it initialized.
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
        }
        mCallbackManager = CallbackManager.Factory.create();
        // Registered once per instance on the shared LoginManager, for results that reach
        // mCallbackManager; an outcome arriving with nothing pending is dropped.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // mPending is cleared before calling back, so a later outcome finds null and
                // cannot answer the same request twice.
                SocialProvider.OnGetSocialAccount callback = mPending;
                mPending = null;
                if (callback != null) {
                    answer(loginResult.getAccessToken(), callback);
                }
            }

            @Override
            public void onCancel() {
                SocialProvider.OnGetSocialAccount callback = mPending;
                mPending = null;
                if (callback != null) {
                    callback.onError(-1, "facebook login cancelled");
                }
            }

            @Override
            public void onError(FacebookException error) {
                SocialProvider.OnGetSocialAccount callback = mPending;
                mPending = null;
                if (callback != null) {
                    callback.onError(-1, "facebook login error: " + error.getMessage());
                }
            }
        });
    }

    public void getSocialAccount(Activity activity, String socialAppId, SocialProvider.OnGetSocialAccount callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A current token that has not expired needs no login screen, and answer builds the
        // account from it right away.
        if (accessToken != null && !accessToken.isExpired()) {
            answer(accessToken, callback);
            return;
        }
        // Stored before the login starts so the login callback finds it. Only public_profile is
        // asked for, because answer reads nothing beyond the user id and the profile name.
        mPending = callback;
        LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SocialProvider.onActivityResult reaches this through reflection. Without it the login
        // result never gets to the registered callback, and mPending keeps waiting.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void answer(AccessToken accessToken, SocialProvider.OnGetSocialAccount callback) {
        try {
            JSONObject account = new JSONObject();
            account.put("userId", accessToken.getUserId());
            Profile profile = Profile.getCurrentProfile();
            // The name is added only when the cached Profile has the same user id as the token, so
            // a profile left from another account is not reported.
            if (profile != null && accessToken.getUserId().equals(profile.getId())) {
                account.put("name", profile.getName());
            }
            LCMLog.i(TAG, "facebook account: " + account);
            callback.onSuccess(account);
        } catch (JSONException e) {
            callback.onError(-1, "build facebook account failed: " + e);
        }
    }
}
