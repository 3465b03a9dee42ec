package com.sydelix.lcm.base.store.interfaces;

import android.app.Activity;
import android.content.Intent;

import com.sydelix.lcm.base.callback.OnShare;
import com.sydelix.lcm.base.interfaces.ShareInterface;

/**
 * A share way, loaded by name by ShareManager (share.&lt;type&gt;.&lt;Type&gt;ShareProvider) and built
 * with its public no-argument constructor. onCreate comes first.
 */
public interface ShareProvider {

    boolean isInstalledApp();

    void onCreate(Activity activity);

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void share(Activity activity, ShareInterface.ShareObject shareObject, OnShare onShare);

    void onShareSuccess(String shareMethod);

    void onShareFailure();
}
