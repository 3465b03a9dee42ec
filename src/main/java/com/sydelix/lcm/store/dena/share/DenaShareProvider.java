package com.sydelix.lcm.store.dena.share;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.sydelix.lcm.base.callback.OnShare;
import com.sydelix.lcm.base.interfaces.ShareInterface;
import com.sydelix.lcm.base.utils.LCMLog;

/**
 * The store's share side, loaded by name by DenaStoreProvider. Each share goes to the
 * ShareManager provider named by ShareObject.type ("facebook", "wechat", "line", ...); the
 * activity lifecycle goes to every provider made so far.
 */
public class DenaShareProvider implements ShareInterface {
    private static final String TAG = DenaShareProvider.class.getSimpleName();

    /**
     * No provider for the type, or no object to share.
     */
    private static final int ERROR_SHARE_UNSUPPORTED = 1000;

    public DenaShareProvider(Activity activity, String extra) {
        LCMLog.d(TAG, "DenaShareProvider extra: " + extra);
        ShareManager.getInstance().init(activity);
    }

    @Override
    public void share(Activity activity, ShareObject shareObject, OnShare listener) {
        if (shareObject == null) {
            if (listener != null) {
                listener.onError(ERROR_SHARE_UNSUPPORTED, "shareObject is null");
            }
            return;
        }
        LCMLog.d(TAG, "share type: " + shareObject.type);
        ShareManager.getInstance().init(activity);
        // ShareManager itself stays silent when no provider class exists for the type.
        if (ShareManager.getInstance().getShareProvider(shareObject.type) == null) {
            if (listener != null) {
                listener.onError(ERROR_SHARE_UNSUPPORTED, "share type not supported: " + shareObject.type);
            }
            return;
        }
        ShareManager.getInstance().share(activity, shareObject, listener);
    }

    @Override
    public void onCreate(Activity activity) {
        ShareManager.getInstance().init(activity);
        ShareManager.getInstance().onCreate(activity);
    }

    @Override
    public void onResume(Activity activity) {
        ShareManager.getInstance().onResume();
    }

    @Override
    public void onPause(Activity activity) {
        ShareManager.getInstance().onPause();
    }

    @Override
    public void onDestroy(Activity activity) {
        ShareManager.getInstance().onDestroy();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ShareManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }
}
