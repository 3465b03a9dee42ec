/*
 * The login half of a store: credential and account lookups, logout with its listener, the
 * real-name check and screen, agreement and menu-bar UI, the friends list, and activity lifecycle
 * hooks. Apart from isUserNeedRealNameRegister, which answers directly, results come back through
 * the listener passed in.
 */
package com.sydelix.lcm.base.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.sydelix.lcm.base.callback.OnGetCredential;
import com.sydelix.lcm.base.callback.OnGetFriends;
import com.sydelix.lcm.base.callback.OnGetStoreAccount;
import com.sydelix.lcm.base.callback.OnLogoutListener;
import com.sydelix.lcm.base.callback.OnRealNameListener;

/**
 * Store login side. Implementations are loaded by name and need a public (Activity, String)
 * constructor.
 */
public interface AuthInterface {
    void getStoreCredential(Activity activity, OnGetCredential listener);

    void getStoreAccount(Activity activity, OnGetStoreAccount listener);

    void logout(Activity activity);

    void setOnLogoutListener(Activity activity, OnLogoutListener listener);

    /**
     * Answers synchronously, while doRealNameAuth below opens the screen and reports later.
     */
    boolean isUserNeedRealNameRegister(Activity activity);

    void doRealNameAuth(Activity activity, OnRealNameListener listener);

    void additionalFunction(Activity activity, int code);

    void showAgreement(Activity activity, int type);

    void showMenuBar(Activity activity);

    void showMenuBar(Activity activity, int position);

    void hideMenuBar(Activity activity);

    /**
     * The only call here without an Activity argument.
     */
    void getFriendsList(OnGetFriends listener);

    void onCreate(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onRestart(Activity activity);

    void onDestroy(Activity activity);

    /**
     * Like the other lifecycle hooks, this takes the Activity first, followed by the platform
     * callback's own arguments.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onConfigurationChanged(Activity activity, Configuration newConfig);
}
