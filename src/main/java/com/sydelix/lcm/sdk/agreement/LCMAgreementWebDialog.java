/*
 * Web dialog that shows the agreement page and reports whether the user accepted it. The latest
 * instance is kept in a static field so the static resume, pause, destroy and configuration hooks
 * can reach it without holding a reference. The page's JavaScript calls callNativeAPI, which moves
 * to the main thread and dispatches by function name; accept and decline log an event, report true
 * or false to the listener, and dismiss. Showing logs an init event, and web errors are logged as
 * JSON with their code and message.
 */
package com.sydelix.lcm.sdk.agreement;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.sydelix.lcm.base.ui.LCMWebDialog;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LogEvent;
import com.sydelix.lcm.base.utils.LogService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LCMAgreementWebDialog extends LCMWebDialog {

    private static final String TAG = LCMAgreementWebDialog.class.getSimpleName();

    /**
     * newInstance overwrites this without dismissing an earlier dialog; volatile so the static
     * hooks see the latest assignment.
     */
    private static volatile LCMAgreementWebDialog mDialog;
    public Listener mListener;

    private LCMAgreementWebDialog(Context context, String url) {
        super(context, url);
    }

    public static synchronized LCMAgreementWebDialog newInstance(Context context, String url) {
        mDialog = new LCMAgreementWebDialog(context, url);
        return mDialog;
    }

    public static LCMAgreementWebDialog getInstance() {
        return mDialog;
    }

    public LCMAgreementWebDialog setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void show() {
        super.show();
        LogService.logRestrictedEvent(LogEvent.AGREEMENT_INIT);
    }

    /**
     * Methods exposed to JavaScript are called on a WebView background thread, so the work is
     * posted to the main looper before touching the dialog. Unknown function names are ignored,
     * and parameters are only logged.
     */
    @JavascriptInterface
    @Override
    public void callNativeAPI(final String funcName, final String parameters) {
        LCMLog.d(TAG, "funcName: " + funcName);
        LCMLog.d(TAG, "parameters: " + parameters);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ("acceptAgreement".equals(funcName)) {
                    acceptAgreement();
                } else if ("declineAgreement".equals(funcName)) {
                    declineAgreement();
                } else if ("backToGame".equals(funcName)) {
                    dismiss();
                } else if ("refresh".equals(funcName)) {
                    refresh();
                }
            }
        });
    }

    /**
     * The success event is logged only when a listener is set, but the dialog is dismissed either
     * way.
     */
    private void acceptAgreement() {
        if (mListener != null) {
            LogService.logRestrictedEvent(LogEvent.AGREEMENT_SUCCESS);
            mListener.onChecked(true);
        }
        dismiss();
    }

    private void declineAgreement() {
        if (mListener != null) {
            LogService.logRestrictedEvent(LogEvent.AGREEMENT_DISAGREE);
            mListener.onChecked(false);
        }
        dismiss();
    }

    @Override
    protected void logWebViewError(int errorCode, String description) {
        // A failure while building or logging the JSON is printed and swallowed, so a page error
        // never throws out of the WebView callback.
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("code", errorCode);
            map.put("msg", description);
            JSONObject info = new JSONObject(map);
            LogService.logRestrictedEvent(LogEvent.AGREEMENT_WEB_ERROR, info.toString());
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clears the static field only if it still points here, so dismissing an older dialog does
        // not drop a newer one.
        if (mDialog == this) {
            mDialog = null;
        }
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
        // Reads the field once into a local so the null check and the dismiss act on the same
        // instance.
        LCMAgreementWebDialog dialog = mDialog;
        if (dialog != null) {
            dialog.dismiss();
            mDialog = null;
        }
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        if (mDialog != null) {
            mDialog.doConfig(newConfig.orientation);
        }
    }

    public interface Listener {
        void onChecked(boolean checked);
    }

}
