/*
 * Holds what is needed to resume SDK start-up: an error object, the hosting activity, an optional
 * pre-login announcement and a splash image. continueProcessing runs the start-up checks in a
 * fixed order and stops at the first one that shows something. hideSplash removes the splash view
 * from its parent on the UI thread.
 */
package com.sydelix.lcm.sdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sydelix.lcm.base.utils.LCMLog;

import org.json.JSONObject;

public class LCMInitializer {

    private static final String TAG = LCMInitializer.class.getSimpleName();

    private LCMError lcmError;
    private ImageView mSplashIv;
    private Activity mActivity;
    private JSONObject beforeLoginAnnouncement;

    /**
     * With this constructor the splash view and activity stay null, so hideSplash does nothing.
     */
    public LCMInitializer(LCMError lcmError) {
        this.lcmError = lcmError;
    }

    public LCMInitializer(Activity activity, LCMError lcmError, JSONObject beforeLoginAnnouncement, ImageView splashIv) {
        this.lcmError = lcmError;
        this.beforeLoginAnnouncement = beforeLoginAnnouncement;
        this.mSplashIv = splashIv;
        this.mActivity = activity;
    }

    public void continueProcessing() {
        LCMLog.w(TAG, "continueProcessing");
        // 是否有before announcement
        boolean isAnnoncementShow = LCMSDK.checkBeforeLoginAnnouncement(beforeLoginAnnouncement);
        // Returning here skips the update and agreement steps for this call.
        if (isAnnoncementShow) {
            return;
        }
        // 是否有升级
        boolean isUpdateShow = LCMSDK.checkUpdate();
        if (isUpdateShow) {
            return;
        }
        // 是否显示协议窗口, 并且进入登录页面, 或者直接进入登录class
        LCMSDK.checkAgreementAndLogin();
    }

    public LCMError getLcmError() {
        return lcmError;
    }

    public void hideSplash() {
        LCMLog.w(TAG, "hideSplash");
        // The visibility check runs on the calling thread, but the removal itself is posted to the
        // UI thread, since views may only be changed there.
        if (mSplashIv != null && mSplashIv.getParent() != null && mSplashIv.isShown()) {
            try {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked because the view may have been detached between posting and
                        // running.
                        if (mSplashIv != null && mSplashIv.getParent() != null) {
                            ((ViewGroup) mSplashIv.getParent()).removeView(mSplashIv);
                        }
                        // Cleared so that later hideSplash calls fail the outer null check and do
                        // nothing.
                        mSplashIv = null;
                    }
                });
            } catch (Exception e) {
                //在某些极端情况下，mSplashIv.getParent()有可能为空，如果为空，后续操作则无法完成
                LCMLog.e(TAG, "mSplashIv.getParent() failed. " + e.toString());
            }
        }
    }
}
