package com.sydelix.lcm.store.dena.menubar.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.sydelix.lcm.base.ui.LCMWebDialog;

/**
 * The privacy or user agreement page in a web dialog, opened from the menu bar, additionalFunction
 * or the login picker's agreement line. The latest instance is held statically so the activity
 * lifecycle can reach it.
 */
public class MenuBarAgreementDialog extends LCMWebDialog {

    private static volatile MenuBarAgreementDialog mDialog;

    private MenuBarAgreementDialog(Context context, String url) {
        super(context, url);
    }

    public static synchronized MenuBarAgreementDialog newInstance(Context context, String url) {
        mDialog = new MenuBarAgreementDialog(context, url);
        return mDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only reading: the back key closes it as well as the close button.
        setCancelable(true);
        setOnKeyListener(null);
    }

    @Override
    protected void logWebViewError(int errorCode, String description) {
        // A page that failed keeps its close button, so the player can leave.
        setCloseViewVisible(true);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (mDialog == this) {
            mDialog = null;
        }
    }

    /**
     * Closes the open agreement dialog, if any.
     */
    public static void close() {
        MenuBarAgreementDialog dialog = mDialog;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        mDialog = null;
    }

    public static void resume() {
        if (mDialog != null) {
            mDialog.onResume();
        }
    }

    public static void pause() {
        if (mDialog != null) {
            mDialog.onPause();
        }
    }

    public static void destroy() {
        close();
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        if (mDialog != null) {
            mDialog.doConfig(newConfig.orientation);
        }
    }
}
