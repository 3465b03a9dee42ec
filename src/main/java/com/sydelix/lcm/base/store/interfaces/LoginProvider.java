package com.sydelix.lcm.base.store.interfaces;

import android.app.Activity;
import android.content.Intent;

import com.sydelix.lcm.base.callback.OnGetFriends;
import com.sydelix.lcm.base.store.callback.BindCallBack;
import com.sydelix.lcm.base.store.callback.CheckTokenCallBack;
import com.sydelix.lcm.base.store.callback.LoginCallBack;
import com.sydelix.lcm.base.store.callback.LogoutCallBack;
import com.sydelix.lcm.base.store.callback.OnExtrasCallBack;
import com.sydelix.lcm.base.store.utils.DStoreError;

/**
 * A login plug-in, loaded by name by LoginManager (auth.login.&lt;type&gt;.&lt;Type&gt;LoginProvider) and
 * built with its public no-argument constructor. onCreate comes first.
 */
public interface LoginProvider {

    /**
     * Whether the third-party app this login needs is on the device.
     */
    boolean isInstalledApp();

    void onCreate(Activity activity);

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void login(Activity activity, LoginCallBack callBack);

    void logout(LogoutCallBack callBack);

    void bind(Activity activity, BindCallBack callBack);

    /**
     * The store login with this plug-in's credential succeeded.
     */
    void onLoginSuccess();

    void onLoginFailure(DStoreError error);

    void doExtras(String id, OnExtrasCallBack callBack);

    void getFriendsList(OnGetFriends callBack);

    void checkToken(CheckTokenCallBack callBack);
}
