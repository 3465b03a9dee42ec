/*
 * Clears the local login state and signs the user out, reporting the outcome through an optional
 * listener. logout first hides the menu bar, drops the current account, erases the saved SSO token
 * and login method, and clears the session's store access token. It then either finishes locally
 * or hands the provider-side logout to LoginManager and relays that callback.
 */
package com.sydelix.lcm.store.dena.auth.utils;

import android.app.Activity;

import com.sydelix.lcm.base.callback.OnLogoutListener;
import com.sydelix.lcm.base.store.callback.LogoutCallBack;
import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.store.dena.auth.DenaAuthProvider;
import com.sydelix.lcm.store.dena.auth.LoginManager;
import com.sydelix.lcm.store.dena.menubar.MenuBarController;

public class AuthUtils {
    public static void logout(String loginMethod, Activity activity, final OnLogoutListener logoutListener) {

        MenuBarController.get().hide();

        DenaAuthProvider.mCurrentAccount = null;

        SsoUtils.getInstance(activity).saveSsoToken(null);
        SsoUtils.getInstance(activity).saveSsoLoginMethod(null);

        Session.getInstance().setStoreAccessToken(null);

        // Null, "sso", "mobile" and "pwd" need only the local cleanup above; any other method also
        // needs LoginManager to log out with that method.
        if(loginMethod != null && !"sso".equals(loginMethod) && !"mobile".equals(loginMethod) && !"pwd".equals(loginMethod)) {
            LoginManager.getInstance().logout(loginMethod, new LogoutCallBack() {
                @Override
                public void onSuccess(String msg) {
                    LCMLog.e(msg);
                    if(logoutListener != null) {
                        logoutListener.onLogout(msg);
                    }
                }

                @Override
                public void onError(DStoreError e) {
                    LCMLog.e(e.toString());
                    // The listener gets the fixed text "logout error" on failure, while the error
                    // detail goes only to the log.
                    if(logoutListener != null) {
                        logoutListener.onLogout("logout error");
                    }
                }
            });
        } else {
            // Also reached with a null login method, so a listener is always notified, even when
            // nothing was logged in.
            if(logoutListener != null) {
                logoutListener.onLogout("logout success");
            }
        }
    }
}
