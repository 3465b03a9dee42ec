/*
 * Connects Facebook login to the LoginProvider interface. onCreate registers a single SDK callback
 * on a CallbackManager, and onActivityResult must forward activity results to it or that callback
 * never fires. login and bind each store their waiting callback, clear the other one, and start
 * the same read-permission login. The SDK callback clears that pending state, then reports a
 * credential JSON, a cancel or an error to whichever callback was waiting. Friend lookup and token
 * checks only read the SDK's current access token.
 */
package com.sydelix.lcm.store.dena.auth.login.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.sydelix.lcm.base.callback.OnGetFriends;
import com.sydelix.lcm.base.store.callback.BindCallBack;
import com.sydelix.lcm.base.store.callback.CheckTokenCallBack;
import com.sydelix.lcm.base.store.callback.LoginCallBack;
import com.sydelix.lcm.base.store.callback.LogoutCallBack;
import com.sydelix.lcm.base.store.callback.OnExtrasCallBack;
import com.sydelix.lcm.base.store.interfaces.LoginProvider;
import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.NetworkUtils;
import com.sydelix.lcm.base.utils.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Facebook 登录插件（LoginManager 按名称加载）：登录、绑定（交出访问令牌与用户 id），
 * 以及同样使用本应用的 Facebook 好友 id 列表。
 */
public class FacebookLoginProvider implements LoginProvider {

    private static final String TAG = "FacebookLoginProvider";
    private static final String LOGIN_METHOD = "facebook";
    /**
     * Requested on every login and bind. user_friends is what allows the friends request in
     * getFriendsList to return friends.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("public_profile", "user_friends");

    /**
     * Set in onCreate. onLoginFailure uses it for its toast, so onCreate must run first.
     */
    private Activity mActivity;
    /**
     * Created in onCreate. onActivityResult dereferences it, so it is null before onCreate.
     */
    private CallbackManager mCallbackManager;

    /** 等待 Facebook 应答的登录或绑定回调，同一时间只有一个。 */
    private LoginCallBack mLoginCallBack;
    private BindCallBack mBindCallBack;

    @Override
    public boolean isInstalledApp() {
        // 未安装 Facebook 应用时 SDK 改用网页登录
        return true;
    }

    @Override
    public void onCreate(Activity activity) {
        this.mActivity = activity;
        // Initialize the SDK only once; later providers or activities reuse the existing setup.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
        }
        mCallbackManager = CallbackManager.Factory.create();
        // Registered on the shared LoginManager, so both login and bind results arrive here.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onAuthorized(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                LCMLog.i(TAG, "facebook login cancelled");
                // Copy the pending callbacks and clear them before calling out. This way a
                // callback that starts a new login or bind keeps its newly stored callback.
                LoginCallBack loginCallBack = mLoginCallBack;
                BindCallBack bindCallBack = mBindCallBack;
                clearPending();
                if (loginCallBack != null) {
                    loginCallBack.onCancel();
                } else if (bindCallBack != null) {
                    // The bind path has no cancel method, so a cancel is reported as a
                    // STORE_AUTH_CANCEL error.
                    bindCallBack.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_CANCEL));
                }
            }

            @Override
            public void onError(FacebookException error) {
                LCMLog.e(TAG, "facebook login error: " + error.getMessage());
                LoginCallBack loginCallBack = mLoginCallBack;
                BindCallBack bindCallBack = mBindCallBack;
                clearPending();
                if (loginCallBack != null) {
                    loginCallBack.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_ERROR));
                } else if (bindCallBack != null) {
                    bindCallBack.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_ERROR));
                }
            }
        });
    }

    private void clearPending() {
        mLoginCallBack = null;
        mBindCallBack = null;
    }

    /**
     * Turns a granted token into the result. For example, token "t" for user "42" gives
     * {"loginMethod":"facebook","credential":{"accessToken":"t","userId":"42"}}. Bind also
     * receives the raw params map. If nothing was pending, nothing is reported.
     */
    private void onAuthorized(AccessToken accessToken) {
        LoginCallBack loginCallBack = mLoginCallBack;
        BindCallBack bindCallBack = mBindCallBack;
        // Cleared before building the JSON. If a JSONException occurs, no callback is called and
        // the request is simply dropped.
        clearPending();
        LCMLog.i(TAG, "facebook authorized, userId=" + accessToken.getUserId());
        Map<String, Object> params = new HashMap<>();
        params.put("accessToken", accessToken.getToken());
        params.put("userId", accessToken.getUserId());
        try {
            JSONObject result = new JSONObject();
            result.put("loginMethod", LOGIN_METHOD);
            result.put("credential", new JSONObject(params));
            if (loginCallBack != null) {
                loginCallBack.onSuccess(LOGIN_METHOD, result.toString());
            } else if (bindCallBack != null) {
                bindCallBack.onSuccess(LOGIN_METHOD, params, result.toString());
            }
        } catch (JSONException e) {
            LCMLog.e(TAG, "build credential failed: " + e);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CallbackManager 只处理 Facebook 登录自己的请求码
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void login(Activity activity, LoginCallBack callBack) {
        // When offline, it shows a toast and returns without calling the callback or touching the
        // pending state.
        if (!NetworkUtils.isOnline(activity)) {
            ToastUtils.toast(activity.getApplicationContext(),
                    LCMResource.getInstance(activity).getString("dena_store_base_common_error_without_net"));
            return;
        }
        // Only one request can wait at a time. A later login or bind replaces the earlier one's
        // callback.
        mBindCallBack = null;
        mLoginCallBack = callBack;
        LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS);
    }

    @Override
    public void bind(Activity activity, BindCallBack bindCallBack) {
        mLoginCallBack = null;
        mBindCallBack = bindCallBack;
        // Unlike login, bind skips the network check and the toast.
        LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS);
    }

    @Override
    public void logout(LogoutCallBack logoutCallBack) {
        // Clears the SDK's session, then reports success synchronously.
        LoginManager.getInstance().logOut();
        logoutCallBack.onSuccess("facebook logout success");
    }

    @Override
    public void onLoginSuccess() {
        LCMLog.d(TAG, "onLoginSuccess");
    }

    @Override
    public void onLoginFailure(DStoreError dStoreError) {
        LCMLog.e(TAG, "onLoginFailure: " + dStoreError);
        // Only STORE_AUTH_ERROR shows a toast; other failures are only logged.
        if (dStoreError.getErrorCode() == DStoreError.DErrorType.STORE_AUTH_ERROR.getErrorCode()) {
            ToastUtils.toast(mActivity.getApplicationContext(),
                    LCMResource.getInstance(mActivity).getString("settings_store_auth_login_error"));
        }
    }

    @Override
    public void doExtras(String id, OnExtrasCallBack callBack) {
        Bundle bundle = new Bundle();
        // No extra actions exist, so every id gets status -1 and an error message.
        bundle.putInt("status", -1);
        bundle.putString("errorMessage", "unsupported action: " + id);
        callBack.onCallBack(LOGIN_METHOD, id, bundle);
    }

    /**
     * 当前 Facebook 登录用户的好友中同样使用本应用者的 Facebook id；未登录或请求失败时为 null。
     */
    @Override
    public void getFriendsList(final OnGetFriends callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Without a valid token it answers null at once and sends no request.
        if (accessToken == null || accessToken.isExpired()) {
            LCMLog.i(TAG, "getFriendsList: not logged in to facebook");
            callback.onGetFriends(null);
            return;
        }
        // Asynchronous: the callback runs later, after the Graph request completes.
        GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(JSONArray objects, GraphResponse response) {
                // A null array means the request failed, so the callback gets null. An empty list
                // means the request worked and there are no friends.
                if (objects == null) {
                    LCMLog.e(TAG, "getFriendsList: request failed");
                    callback.onGetFriends(null);
                    return;
                }
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < objects.length(); i++) {
                    JSONObject friend = objects.optJSONObject(i);
                    // Entries that are missing or have no id are skipped instead of being added as
                    // empty strings.
                    if (friend != null && friend.has("id")) {
                        ids.add(friend.optString("id"));
                    }
                }
                LCMLog.i(TAG, "getFriendsList: " + ids);
                callback.onGetFriends(ids);
            }
        }).executeAsync();
    }

    @Override
    public void checkToken(CheckTokenCallBack callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A local check only: no server is contacted, so a token revoked elsewhere still counts as
        // valid until it expires.
        callback.onChecked(accessToken != null && !accessToken.isExpired());
    }
}
