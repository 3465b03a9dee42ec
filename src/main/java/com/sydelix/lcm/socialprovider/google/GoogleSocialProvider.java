/*
 * Gives SocialProvider the player's Google account as JSON with "userId", "email" and
 * "displayName". An account that is already signed in answers at once. Otherwise the callback
 * waits in mPending while the Google sign-in activity runs, and onActivityResult, matched by
 * RC_SIGN_IN, finishes the request.
 */
package com.sydelix.lcm.socialprovider.google;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.socialprovider.SocialProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google 社交插件（SocialProvider 按名称加载）：交出已登录的 Google 账号，
 * 没有时先调起 Google 登录。
 */
public class GoogleSocialProvider {

    private static final String TAG = "GoogleSocialProvider";

    /** Google 登录的请求码，与商店登录（89012）、Play 游戏（9900）的不同 */
    private static final int RC_SIGN_IN = 89013;

    /**
     * Asks for the email as well, which answer puts in the JSON.
     */
    private final GoogleSignInOptions mOptions = new GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build();

    /** 等待 Google 应答的请求，同一时间只有一个。 */
    private SocialProvider.OnGetSocialAccount mPending;

    public GoogleSocialProvider(Activity activity) {
    }

    public void getSocialAccount(Activity activity, String socialAppId, SocialProvider.OnGetSocialAccount callback) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            answer(account, callback);
            return;
        }
        mPending = callback;
        // The result comes back to the host activity, which has to pass it on through
        // SocialProvider.onActivityResult for this request to finish.
        activity.startActivityForResult(GoogleSignIn.getClient(activity, mOptions).getSignInIntent(), RC_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SocialProvider.OnGetSocialAccount callback = mPending;
        // Results with other request codes, or with no request waiting, are ignored, and mPending
        // is kept in that case.
        if (requestCode != RC_SIGN_IN || callback == null) {
            return;
        }
        mPending = null;
        try {
            answer(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class), callback);
        } catch (ApiException e) {
            // A failed sign-in reports the ApiException status code as the error code instead of
            // -1.
            callback.onError(e.getStatusCode(), "google sign-in failed: " + e.getMessage());
        }
    }

    private void answer(GoogleSignInAccount account, SocialProvider.OnGetSocialAccount callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("userId", account.getId());
            // org.json drops a key whose value is null, so an account without an email or display
            // name gives JSON without those keys.
            json.put("email", account.getEmail());
            json.put("displayName", account.getDisplayName());
            LCMLog.i(TAG, "google account: " + json);
            callback.onSuccess(json);
        } catch (JSONException e) {
            callback.onError(-1, "build google account failed: " + e);
        }
    }
}
