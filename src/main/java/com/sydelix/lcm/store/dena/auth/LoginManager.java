/*
 * Routes login, logout, bind, extras, token checks and friend lookups to login providers that are
 * chosen by a type string. Each provider is created on first use, by building a class name from
 * the type, instantiating it by reflection and passing it the Activity stored by init, and is then
 * cached by that exact type string. The Activity lifecycle and result callbacks are fanned out to
 * every provider created so far. When no provider can be loaded, each entry point reports its own
 * fallback to its callback rather than throwing.
 */
package com.sydelix.lcm.store.dena.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydelix.lcm.base.callback.OnGetFriends;
import com.sydelix.lcm.base.store.callback.BindCallBack;
import com.sydelix.lcm.base.store.callback.CheckTokenCallBack;
import com.sydelix.lcm.base.store.callback.LoginCallBack;
import com.sydelix.lcm.base.store.callback.LogoutCallBack;
import com.sydelix.lcm.base.store.callback.OnExtrasCallBack;
import com.sydelix.lcm.base.store.interfaces.LoginProvider;
import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.utils.LCMLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LoginManager {

    private static LoginManager mInstance;
    /**
     * Set by init and handed to onCreate of each newly created provider, so init must run before
     * the first lookup that creates one.
     */
    private Activity mActivity;

    /**
     * A type "facebook" maps to
     * com.sydelix.lcm.store.dena.auth.login.facebook.FacebookLoginProvider. The lowercased type
     * is the package, and the class is the type with its first letter capitalised plus this
     * suffix.
     */
    private static final String pkgPrefix = "com.sydelix.lcm.store.dena.auth.login.";
    private static final String pkgSuffix = "LoginProvider";

    /**
     * Keyed by the type string exactly as passed, so "Facebook" and "facebook" load the same class
     * but get separate cached instances.
     */
    private HashMap<String, LoginProvider> mLoginProviderMap;

    private LoginManager() {
        mLoginProviderMap = new HashMap<String, LoginProvider>();
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static LoginManager getInstance() {
        if (mInstance == null) {
            synchronized (LoginManager.class) {
                if (mInstance == null)
                    mInstance = new LoginManager();
            }
        }
        return mInstance;
    }

    public void init(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * For type "facebook" this builds
     * com.sydelix.lcm.store.dena.auth.login.facebook.FacebookLoginProvider, creates it with its
     * no-argument constructor, calls onCreate and caches it.
     */
    private LoginProvider initProvider(String type) {
        LCMLog.d("initProvider ## type: " + type);
        try {
            String providerClassName = pkgPrefix + type.toLowerCase() + "." + camelCaseClassName(type) + pkgSuffix;
            LCMLog.d("LoginProvider class name: " + providerClassName);
            Class<?> clazz = Class.forName(providerClassName);
            LoginProvider loginProvider = (LoginProvider) clazz.newInstance();
            loginProvider.onCreate(mActivity);
            // Only a fully created provider is cached; after a failure nothing is stored, so the
            // next lookup for that type tries loading again.
            mLoginProviderMap.put(type, loginProvider);

            return loginProvider;
        } catch (ClassNotFoundException e) {
            LCMLog.e("LoginManager ## with: ClassNotFoundException: " + e);
        } catch (IllegalAccessException e) {
            LCMLog.e("LoginManager ## with: IllegalAccessException: " + e);
        } catch (InstantiationException e) {
            LCMLog.e("LoginManager ## with: InstantiationException: " + e);
        }
        return null;
    }

    /**
     * Capitalises only when the first character code is at least 97: 'f' (102) becomes 'F' (70),
     * while 'F' (70) is left as it is.
     */
    private String camelCaseClassName(String className) {
        char[] cs = className.toCharArray();
        if (cs[0] >= 97) { // 'a' == 97
            cs[0] -= 32;
        }
        return String.valueOf(cs);
    }

    /**
     * A null or empty type returns null before any loading, which also keeps camelCaseClassName
     * from indexing an empty array.
     */
    public LoginProvider getLoginProvider(String type) {
        LCMLog.d("LoginManager: getLoginProvider ## type: " + type);
        if (mLoginProviderMap == null || TextUtils.isEmpty(type)) {
            return null;
        }
        LoginProvider loginProvider = mLoginProviderMap.get(type);
        if (loginProvider == null) {
            loginProvider = initProvider(type);
        }
        return loginProvider;
    }

    /**
     * A null callback is logged and the call returns before any provider lookup, so nothing gets
     * loaded.
     */
    public void login(Activity activity, String type, LoginCallBack callBack) {
        if (null == callBack) {
            LCMLog.e("LoginCallBack can not be null reference，please set it");
            return;
        }
        LCMLog.d("LoginManager: login() ## type: " + type);
        LoginProvider loginProvider = getLoginProvider(type);
        if (loginProvider != null) {
            loginProvider.login(activity, callBack);
        } else {
            callBack.onError(new DStoreError(DStoreError.DErrorType.PLUGIN_IS_NOT_FOUND));
        }
    }

    public void logout(String type, LogoutCallBack callBack) {
        if (null == callBack) {
            LCMLog.e("LogoutCallBack can not be null reference，please set it");
            return;
        }
        LCMLog.d("LoginManager: logout() ## type: " + type);
        LoginProvider loginProvider = getLoginProvider(type);
        if (loginProvider != null) {
            loginProvider.logout(callBack);
        } else {
            callBack.onError(new DStoreError(DStoreError.DErrorType.PLUGIN_IS_NOT_FOUND));
        }
    }

    public void bind(Activity activity, String type, BindCallBack callBack) {
        if (null == callBack) {
            LCMLog.e("BindCallBack can not be null reference，please set it");
            return;
        }
        LoginProvider loginProvider = getLoginProvider(type);
        if (loginProvider != null) {
            loginProvider.bind(activity, callBack);
        } else {
            callBack.onError(new DStoreError(DStoreError.DErrorType.PLUGIN_IS_NOT_FOUND));
        }
    }

    /**
     * These lifecycle methods reach only providers already created by an earlier lookup, in
     * HashMap iteration order rather than creation order.
     */
    public void onStart() {
        for (Iterator<Map.Entry<String, LoginProvider>> it = mLoginProviderMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, LoginProvider> item = it.next();
            LoginProvider loginProvider = item.getValue();
            loginProvider.onStart();
        }
    }

    public void onRestart() {
        for (Iterator<Map.Entry<String, LoginProvider>> it = mLoginProviderMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, LoginProvider> item = it.next();
            LoginProvider loginProvider = item.getValue();
            loginProvider.onRestart();
        }
    }

    public void onResume() {
        for (Iterator<Map.Entry<String, LoginProvider>> it = mLoginProviderMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, LoginProvider> item = it.next();
            LoginProvider loginProvider = item.getValue();
            loginProvider.onResume();
        }
    }

    public void onPause() {
        for (Iterator<Map.Entry<String, LoginProvider>> it = mLoginProviderMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, LoginProvider> item = it.next();
            LoginProvider loginProvider = item.getValue();
            loginProvider.onPause();
        }
    }

    public void onDestroy() {
        for (Iterator<Map.Entry<String, LoginProvider>> it = mLoginProviderMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, LoginProvider> item = it.next();
            LoginProvider loginProvider = item.getValue();
            loginProvider.onDestroy();
        }
    }

    /**
     * Every cached provider receives every result, so each one must ignore request codes that it
     * did not start.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Iterator<Map.Entry<String, LoginProvider>> it = mLoginProviderMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, LoginProvider> item = it.next();
            LoginProvider loginProvider = item.getValue();
            loginProvider.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * When the provider can't be loaded, the callback still fires with status -2 and an error
     * message in the Bundle, together with the same type and action.
     */
    public void doExtras(String type, String action, OnExtrasCallBack callBack) {
        LCMLog.d("LoginManager: doExtras() ## loginMethod: " + type + " $$$$$$ tag: " + action);
        LoginProvider loginProvider = getLoginProvider(type);
        if (loginProvider != null) {
            loginProvider.doExtras(action, callBack);
        } else {
            LCMLog.e("......当前" + type + "模块未加载......");
            Bundle params = new Bundle();
            params.putInt("status", -2);
            params.putString("errorMessage", "This login plugin is not found，please check it");
            callBack.onCallBack(type, action, params);
        }
    }

    /**
     * Reports false when the provider can't be loaded, without asking anything further.
     */
    public boolean isInstalledApp(String type) {
        LoginProvider loginProvider = getLoginProvider(type);
        return !(loginProvider == null) && loginProvider.isInstalledApp();
    }

    /**
     * Always looks up the "facebook" provider; when it can't be loaded the callback gets null
     * instead of a list.
     */
    public void getFriendsList(OnGetFriends callBack) {
        LoginProvider loginProvider = getLoginProvider("facebook");
        if (loginProvider != null) {
            loginProvider.getFriendsList(callBack);
        } else {
            callBack.onGetFriends(null);
        }
    }

    /**
     * A type whose provider can't be loaded is reported as a passed check (true), not as a
     * failure.
     */
    public void checkToken(String type, CheckTokenCallBack callBack) {
        LoginProvider loginProvider = getLoginProvider(type);
        if (loginProvider == null) {
            callBack.onChecked(true);
        } else {
            loginProvider.checkToken(callBack);
        }
    }
}
