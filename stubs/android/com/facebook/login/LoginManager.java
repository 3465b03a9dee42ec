// Stand-in for the Facebook SDK's LoginManager: logInWithReadPermissions opens Facebook for a
// result (request code 64206, the real SDK's login code); the answer Android hands back goes
// through CallbackManager: extras "id" (the Facebook account the player chose), "name" and
// "friends" (comma-separated ids of friends who use the app) log in, an "error" extra fails, a
// cancelled result or no id cancels. The token is "fbtoken.<id>.<random>", which the backend
// stand-in reads as Facebook's Graph would. logOut clears the current token and profile.
package com.facebook.login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class LoginManager {

    private static final int LOGIN_REQUEST_CODE = 64206;
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 3600 * 1000;

    private static LoginManager sInstance;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent().setComponent(new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth"));
        intent.putExtra("client_id", FacebookSdk.getApplicationId());
        intent.putExtra("scope", TextUtils.join(",", permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra("error");
        String id = data == null ? null : data.getStringExtra("id");
        if (!TextUtils.isEmpty(error)) {
            callback.onError(new FacebookException(error));
            return true;
        }
        if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(id)) {
            callback.onCancel();
            return true;
        }
        AccessToken token = new AccessToken("fbtoken." + id + "." + UUID.randomUUID().toString().replace("-", ""),
                id, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(id, data.getStringExtra("name")));
        String friends = data.getStringExtra("friends");
        List<String> friendIds = new ArrayList<>();
        if (!TextUtils.isEmpty(friends)) {
            friendIds.addAll(Arrays.asList(friends.split(",")));
        }
        GraphRequest.recordFriends(id, friendIds);
        callback.onSuccess(new LoginResult(token));
        return true;
    }
}
