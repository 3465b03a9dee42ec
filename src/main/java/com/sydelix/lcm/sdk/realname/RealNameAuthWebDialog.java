/*
 * Shows a real-name verification web page inside a dialog and turns special in-page navigations
 * into native actions. A static getInstance keeps at most one dialog created through it. show()
 * loads the stored URL. The WebViewClient watches navigations for the close and back marker URLs,
 * calling authSuccess after an optional delay or toggling the back icon. Dismissal goes through
 * dismiss(boolean), which destroys the WebView, clears the shared instance, reports the outcome to
 * the OnDialogDismiss callback and logs a skip event when the user cancelled.
 */
package com.sydelix.lcm.sdk.realname;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.sydelix.lcm.base.ui.MultiColorProgressBar;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;

import java.util.HashMap;
import java.util.Map;

public class RealNameAuthWebDialog extends Dialog{
    private static final String TAG = RealNameAuthWebDialog.class.getSimpleName();

    private Context mContext;
    private LCMResource mRes;
    /**
     * Set only by authSuccess before it dismisses, so the dismiss callback reports true only for a
     * completed verification.
     */
    private boolean authSucceed;
    private OnDialogDismiss mOnDialogDismiss;
    /**
     * Track the last requested visibility of the close and back icons; mBackViewVisible also
     * decides whether the page may toggle the back icon through the back marker URL.
     */
    private boolean mCloseViewVisible;
    private boolean mBackViewVisible;
    /**
     * Not used for display; these two values are only forwarded to the success and skip events.
     */
    private boolean mFromPay;
    private int mCode;

    private MultiColorProgressBar mProgressBarTop;
    private MultiColorProgressBar mProgressBarBottom;
    private ImageView mCloseIv;
    private ImageView mBackIv;

    private WebView mWebView;
    private String mUrl;

    /**
     * Shared instance returned by both getInstance methods; it is cleared in dismiss(boolean), so
     * the next getInstance call builds a fresh dialog.
     */
    private static volatile RealNameAuthWebDialog mCurrentDialog;

    /**
     * Returns the existing dialog if one is held and ignores the new url, fromPay and code;
     * setFromPay and setCode update the last two. For example, a second call with another URL
     * before dismissal still returns the dialog that loads the first URL.
     */
    public static synchronized RealNameAuthWebDialog getInstance(Context context, String url, boolean fromPay, int code) {
        if (mCurrentDialog == null) {
            mCurrentDialog = new RealNameAuthWebDialog(context, url, fromPay, code);
        }
        return mCurrentDialog;
    }

    /**
     * Returns null when no dialog has been created yet or the last one was dismissed.
     */
    public static RealNameAuthWebDialog getInstance() {
        return mCurrentDialog;
    }

    private RealNameAuthWebDialog(Context context, String url, boolean fromPay, int code) {
        // Delegates to the theme constructor, which builds the views before url and the flags are
        // stored; nothing is loaded until show(), so this order does not matter.
        this(context, LCMResource.getInstance(context).getStyle("LCM_RealNameAuthDialog"));
        this.mUrl = url;
        this.mFromPay = fromPay;
        this.mCode = code;
    }

    /**
     * Builds the views but sets no URL and does not register as the shared instance, so show() on
     * a dialog made this way loads nothing.
     */
    public RealNameAuthWebDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        mRes = LCMResource.getInstance(context);
        initView();
    }

    /**
     * Root of the inflated layout; delayed success callbacks are also posted through it.
     */
    private View dialogView;

    private void initView() {
        dialogView = mRes.getLayoutForView("lcm_real_name_auth_web");
        mCloseViewVisible = true;
        mBackViewVisible = true;
        setCanceledOnTouchOutside(false);
        setContentView(dialogView);

        mProgressBarTop = (MultiColorProgressBar) dialogView.findViewById(mRes.getId("id_progress_bar_top"));
        mProgressBarBottom = (MultiColorProgressBar) dialogView.findViewById(mRes.getId("id_progress_bar_bottom"));
        mCloseIv = (ImageView) dialogView.findViewById(mRes.getId("id_real_name_web_close"));
        mBackIv = (ImageView) dialogView.findViewById(mRes.getId("id_real_name_web_back"));
        mWebView = (WebView) dialogView.findViewById(mRes.getId("id_realname_web_view"));
        // The close icon counts as a cancel: dismiss() routes to dismiss(true), which logs a skip
        // event.
        mCloseIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Runs after the views are looked up, because the clients set up here write to the
        // progress bars.
        initWebView();
    }

    @Override
    public void show() {
        super.show();
        // Loading waits for show(), so the page starts only once the dialog is on screen; a null
        // or empty URL leaves the WebView blank.
        if (mUrl != null && !mUrl.isEmpty()) {
            LCMLog.i(TAG, "URL: " + mUrl);
            mWebView.loadUrl(mUrl);
        }
    }

    /**
     * Hosts should forward their activity's pause and resume here so the WebView pauses and
     * resumes with it.
     */
    public void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    public void onResume() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    /**
     * Only sets the flag and the icon; no click handler is attached until setBackClickListener is
     * called.
     */
    public void setBackViewVisible(boolean visible) {
        mBackViewVisible = visible;

        if (visible) {
            mBackIv.setVisibility(View.VISIBLE);
        } else {
            mBackIv.setVisibility(View.GONE);
        }
    }

    public interface OnClickListener {
        void onClick(DialogInterface dialog, View view);
    }

    /**
     * Does nothing if the back icon was not found; with a null listener, taps on the icon do
     * nothing.
     */
    public void setBackClickListener(final OnClickListener clickListener) {
        if (mBackIv != null) {
            mBackIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onClick(RealNameAuthWebDialog.this, view);
                    }
                }
            });
        }
    }

    public void setCloseViewVisible(boolean visible) {
        mCloseViewVisible = visible;

        if (visible) {
            mCloseIv.setVisibility(View.VISIBLE);
        } else {
            mCloseIv.setVisibility(View.GONE);
        }
    }

    public boolean closeViewVisible() {
        return mCloseViewVisible;
    }

    public boolean backViewVisible() {
        return mBackViewVisible;
    }

    public void setFromPay(boolean mFromPay) {
        this.mFromPay = mFromPay;
    }

    public void setCode(int code) {
        this.mCode = code;
    }

    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript and DOM storage are on for the page; file access, multiple windows and
        // password saving are off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setSavePassword(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // Downloads are handed to whatever app handles ACTION_VIEW for the URL; if none exists,
        // the error is only logged.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                LCMLog.i(TAG, "download start");
                LCMLog.i(TAG, "download url:" + url);
                LCMLog.i(TAG, "download agent:" + userAgent);
                LCMLog.i(TAG, "download mimetype:" + mimetype);
                LCMLog.i(TAG, "download contentDisposition:" + contentDisposition);
                LCMLog.i(TAG, "download contentLength:" + contentLength);

                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                if (mContext != null) {
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LCMLog.e(TAG, "no activity for download url:" + url);
                    }
                }
            }
        });

        // Both bars follow the same 0–100 progress value reported by the WebView.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                LCMLog.i(TAG, "progress:" + progress);
                mProgressBarTop.setProgress(progress);
                mProgressBarBottom.setProgress(progress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LCMLog.i(TAG, "shouldOverrideUrlLoading: " + url);
                // The bars are shown for every intercepted navigation, including marker URLs that
                // load nothing.
                mProgressBarTop.setVisibility(View.VISIBLE);
                mProgressBarBottom.setVisibility(View.VISIBLE);

                if (url.startsWith("https://") || url.startsWith("http://")) {
                    if (url.startsWith("https://lcmsdk/realname/close")) {
                        Map<String, String> params = parseUrlParams(url);
                        String isReal = params.get("isReal");
                        // A close marker without isReal, or with isReal=1, counts as success; any
                        // other value is ignored and the dialog stays open. For example
                        // ".../close?isReal=1&delay=500" calls authSuccess about 500 ms later.
                        if (isReal == null || "1".equals(isReal)) { // real-name auth success
                            int delayTime = 0;
                            String delay = params.get("delay");

                            if (delay != null) {
                                try {
                                    delayTime = Integer.parseInt(delay);
                                } catch (NumberFormatException e) {
                                    // A non-numeric delay leaves delayTime at 0, so success
                                    // happens at once.
                                    LCMLog.e(TAG, e.getMessage(), e);
                                }
                            }
                            if (delayTime > 0) {
                                dialogView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again when the delay ends, since the user may
                                        // have closed the dialog meanwhile; without it a skipped
                                        // dialog would also be reported as a success.
                                        if (isShowing()) {
                                            authSuccess();
                                        }
                                    }
                                }, delayTime);
                            } else if (isShowing()) {
                                authSuccess();
                            }
                        }
                    } else if (url.startsWith("https://lcmsdk/realname/back")){
                        // The page can only toggle the back icon while the host allows it; for
                        // example "?hidden=1" hides it, and "?hidden=0" or no hidden shows it.
                        if (backViewVisible()) {
                            String hidden = parseUrlParams(url).get("hidden");
                            mBackIv.setVisibility(hidden == null || "0".equals(hidden) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Loads plain links in the same view, because returning true below cancels
                        // the default navigation.
                        view.loadUrl(url);
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LCMLog.i(TAG, "onPageStarted:" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LCMLog.i(TAG, "onPageFinished:" + url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                LCMLog.i(TAG, "onLoadResource:" + url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LCMLog.i(TAG, "onReceivedError   errorCode:" + errorCode);
                LCMLog.i(TAG, "onReceivedError   description:" + description);
                LCMLog.i(TAG, "onReceivedError   failingUrl:" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                // report error
                RealNameAuth.logWebErrorEvent(errorCode, description);
            }
        });
    }

    /**
     * The flag must be set before dismiss(false) so the callback receives true; passing false
     * keeps the skip event from being logged.
     */
    private void authSuccess() {
        authSucceed = true;
        dismiss(false);
        RealNameAuth.logSuccessEvent(mFromPay, mCode);
    }

    /**
     * The dialog is closed and the WebView destroyed before the shared instance is cleared and the
     * callback runs, so a callback that calls getInstance with arguments gets a new dialog. After
     * this the instance cannot load pages again.
     */
    public void dismiss(boolean cancel) {
        super.dismiss();
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
        }
        mCurrentDialog = null;

        if (mOnDialogDismiss != null) {
            mOnDialogDismiss.onDismiss(authSucceed);
        }

        // Success dismissals pass false, so only user-driven closes reach the skip event, and it
        // is logged after the callback.
        if (cancel) {
            RealNameAuth.logSkipEvent(mFromPay, mCode);
        }
    }

    @Override
    public void dismiss() {
        // Every plain dismiss, including the close icon and Dialog's own cancel(), is treated as a
        // cancel with a skip event.
        dismiss(true);
    }

    public interface OnDialogDismiss {
        void onDismiss(boolean succeed);
    }

    public void setOnDialogDismiss(OnDialogDismiss callback) {
        this.mOnDialogDismiss = callback;
    }

    public OnDialogDismiss getOnDialogDismiss() {
        return mOnDialogDismiss;
    }

    /**
     * Splits the query into a map. For example, "...close?isReal=1&delay=500" gives {isReal=1,
     * delay=500}. Values are not URL-decoded, and a repeated key keeps its last value. A pair
     * without a value, such as "a" or "a=", maps to an empty string.
     */
    private Map<String, String> parseUrlParams(String url) {
        try {
            int i = url.indexOf('?');
            // Without a '?', i is -1 and the whole URL is split as if it were the query.
            String str = url.substring(i + 1);
            String[] strs = str.split("&");
            Map<String, String> map = new HashMap<>();

            for (String s : strs) {
                // A value that itself contains '=' is cut at the second '=', so "a=b=c" stores
                // "b".
                String[] kv = s.split("=");
                map.put(kv[0], kv.length > 1 ? kv[1] : "");
            }

            return map;
        } catch (Exception e) {
            // Any parsing exception yields an empty map; the close marker reads that as success
            // and the back marker as "show the icon".
            LCMLog.e(TAG, e.getMessage(), e);
        }

        return new HashMap<>();
    }
}
