/*
 * Shows a web page in a borderless, inset dialog whose content stays hidden until the first page
 * either finishes or fails. Each page start arms a 15-second timer that posts a message to
 * mHandler. If the page is still below 100% progress when that message arrives, it takes the same
 * error path as real WebView errors, which loads a bundled error page tagged with the device
 * language. shouldOverrideUrlLoading decides which navigations the view may follow. Page scripts
 * call back through callNativeAPI to close or reload the dialog. Callers construct it with a URL,
 * call show to start loading, and forward host onResume/onPause.
 */
package com.sydelix.lcm.base.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.sydelix.lcm.base.utils.DeviceUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.base.utils.URLUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LCMWebDialog extends Dialog {
    private static final String TAG = LCMWebDialog.class.getSimpleName();
    /**
     * Delay in milliseconds before a still-loading page counts as timed out.
     */
    private final long timeout = 15 * 1000L;
    private final Context mContext;
    private final LCMResource mRes;
    private WebView mWebView;
    private View mDialogView;
    private ImageView mCloseView;
    private String mUrl;
    private Timer timer;
    /**
     * Handler() binds to the looper of the thread that builds the dialog. The timer thread posts
     * here so the WebView is touched on that thread. The progress check keeps a page that finished
     * just as the timer fired from being replaced.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Page load timed out before the page finished loading
            if (16 == msg.what) {
                if (mWebView != null && mWebView.getProgress() < 100) {
                    onWebViewReceivedError(mWebView, -1, "Timeout", mUrl);
                }
            }
        }
    };

    public LCMWebDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        mRes = LCMResource.getInstance(context);
    }

    public LCMWebDialog(Context context, String url) {
        // The theme is looked up by style name at runtime, and the URL is kept for show to load.
        this(context, LCMResource.getInstance(context).getStyle("LCMBaseTransparentDialog.ProgressDialog"));
        mUrl = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDialogView = mRes.getLayoutForView("dena_lcm_base_web_dialog_layout");
        // Stays GONE until onPageFinished or onWebViewReceivedError makes it visible, so a blank
        // page is never shown.
        mDialogView.setVisibility(View.GONE);
        setFullscreen();
        setContentView(mDialogView);
        int orientation = DeviceUtils.getDeviceOrientation(mContext);
        // The size is computed once at creation from the current orientation; callers must call
        // doConfig again after a rotation.
        doConfig(orientation);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes back key events that are not repeats, both down and up, so the back key
                // neither closes the dialog nor navigates the WebView history.
                return keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0;
            }
        });
        initView(mDialogView);
    }

    /**
     * Sizes the window to the screen minus 40dp on one axis and 80dp on the other. The larger
     * margin always goes on the longer screen side: height in portrait, width in landscape.
     */
    public void doConfig(int orientation) {
        int width;
        int height;
        int screenWidth = DeviceUtils.getScreenWidth(mContext);
        int screenHeight = DeviceUtils.getScreenHeight(mContext);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = screenWidth - DeviceUtils.dip2px(mContext, 40);
            height = screenHeight - DeviceUtils.dip2px(mContext, 80);
        } else {
            width = screenWidth - DeviceUtils.dip2px(mContext, 80);
            height = screenHeight - DeviceUtils.dip2px(mContext, 40);
        }
        Window window = getWindow();
        if (window != null) {
            // A fully transparent background leaves only the inflated layout visible inside the
            // sized window.
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setLayout(width, height);
        }
    }

    private void setFullscreen() {
        // The navigation bar is hidden at once. After that, every system UI visibility change
        // reapplies full immersive flags: sticky immersive on KitKat and newer, low profile on
        // older versions.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow()
                .getDecorView()
                .setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                                } else {
                                    flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
                                }
                                getWindow().getDecorView()
                                        .setSystemUiVisibility(flags);
                            }
                        });
    }

    @Override
    public void show() {
        // On the first show, super.show runs onCreate, so mWebView exists before it is used here.
        // Each later show reloads mUrl, which may by then be the last http(s) page the user
        // navigated to.
        super.show();
        mWebView.onResume();
        if (!TextUtils.isEmpty(mUrl)) {
            LCMLog.i(TAG, "URL: " + mUrl);
            mWebView.loadUrl(mUrl);
        }
    }

    private void initView(View dialogView) {
        mWebView = dialogView.findViewById(mRes.getId("web_view"));
        MultiColorProgressBar progressBarTop = dialogView.findViewById(mRes.getId("top_bar"));
        // Both bars are set to full so every color block is drawn; nothing here updates them
        // afterwards.
        progressBarTop.setProgress(100);
        MultiColorProgressBar progressBarBottom = dialogView.findViewById(mRes.getId("bottom_bar"));
        progressBarBottom.setProgress(100);
        mCloseView = dialogView.findViewById(mRes.getId("id_close"));
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        initWebView();
    }

    /**
     * Does nothing before onCreate has created the close view. The button is also hidden whenever
     * the page navigates to an http(s) URL.
     */
    public void setCloseViewVisible(boolean visible) {
        if (null != mCloseView) {
            mCloseView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        // With caching off, every load, including refresh, goes to the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(false);
        settings.setSavePassword(false);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setTextZoom(100);
        // Exposes this dialog to page scripts as window.jsInterface; in this class only
        // callNativeAPI carries @JavascriptInterface.
        mWebView.addJavascriptInterface(this, "jsInterface");
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                LCMLog.i(TAG, "download start");
                LCMLog.i(TAG, "download url:" + url);
                LCMLog.i(TAG, "download agent:" + userAgent);
                LCMLog.i(TAG, "download mimetype:" + mimetype);
                LCMLog.i(TAG, "download contentDisposition:"
                        + contentDisposition);
                LCMLog.i(TAG, "download contentLength:" + contentLength);
                // Downloads are not stored here; the URL is passed to whatever activity can view
                // it, and a missing handler is only logged.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (null != mContext) {
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LCMLog.e(TAG, "no activity for download url:" + url);
                    }
                }
            }
        });
        // Logs progress only; alerts get the default WebChromeClient behaviour.
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                LCMLog.i(TAG, "progress:" + newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                LCMLog.d(TAG, "onJsAlert: " + message);
                return super.onJsAlert(view, url, message, result);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LCMLog.i(TAG, "shouldOverrideUrlLoading: " + url);
                if (null != url) {
                    if (url.startsWith("http://")
                            || url.startsWith("https://")) {
                        setCloseViewVisible(false);
                        mUrl = url;
                        return false;
                    } else if (url.startsWith("app://common")) {
                        handleCommonAction(url);
                        return true;
                    } else if (url.startsWith("file:///android_asset")) {
                        return false;
                    } else if (url.startsWith("javascript:")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            view.evaluateJavascript(url, null);
                        } else {
                            view.loadUrl(url);
                        }
                        return true;
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(final WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LCMLog.i(TAG, "onPageStarted:" + url);
                cancelTimer();
                // Any earlier watchdog is cancelled first, so only one is armed per load. The
                // period of 1 ms never repeats, because run cancels the timer after its first
                // firing.
                timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(16);
                        cancelTimer();
                    }
                }, timeout, 1);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LCMLog.i(TAG, "onPageFinished:" + url);
                // A finished load, including the error page, stops the watchdog and reveals the
                // dialog.
                cancelTimer();
                if (null != mDialogView) {
                    mDialogView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                LCMLog.i(TAG, "onLoadResource:" + url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A missing favicon should not replace an otherwise working page with the error
                // page.
                if (isFavIconError(failingUrl)) {
                    return;
                }
                cancelTimer();
                onWebViewReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the request, after which the error
                // page is loaded under code -2.
                super.onReceivedSslError(view, handler, error);
                if (isFavIconError(error.getUrl())) {
                    return;
                }
                cancelTimer();
                onWebViewReceivedError(view, -2, error.toString(),
                        error.getUrl());
            }

            @Override
            public void onReceivedHttpError(WebView view,
                                            WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Failures of subresources are ignored; only the main document's status, for
                // example 404, becomes the error code.
                if (!request.isForMainFrame() || isFavIconError(request.getUrl().toString())) {
                    return;
                }
                cancelTimer();
                onWebViewReceivedError(view, errorResponse.getStatusCode(),
                        errorResponse.getReasonPhrase(), request.getUrl()
                                .toString());
            }
        });
    }

    private void handleCommonAction(String url) {
        Map<String, String> params = URLUtils.parseQueryParams(url);
        if (null == params) {
            return;
        }
        String action = params.get("action");
        if ("close".equals(action)) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Removing a pending timeout message stops the handler from loading the error page into a
        // dialog that is already dismissed.
        cancelTimer();
        mHandler.removeMessages(16);
        if (null != mWebView) {
            mWebView.stopLoading();
            mWebView.onPause();
        }
        super.dismiss();
    }

    private boolean isFavIconError(String failingUrl) {
        return !TextUtils.isEmpty(failingUrl) && failingUrl.endsWith("favicon.ico");
    }

    /**
     * The timer field is left set, so a later cancelTimer call cancels the same Timer again, which
     * is harmless.
     */
    private void cancelTimer() {
        if (null != timer) {
            timer.cancel();
            timer.purge();
        }
    }

    private void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LCMLog.e(TAG, "onReceivedError errorCode:" + errorCode);
        LCMLog.e(TAG, "onReceivedError description:" + description);
        LCMLog.e(TAG, "onReceivedError failingUrl:" + failingUrl);
        if (null != mDialogView) {
            mDialogView.setVisibility(View.VISIBLE);
        }
        // For an en_US locale this loads error.html?lang=en-us. The WebView loads it directly, so
        // mUrl keeps the failing address and refresh retries that page.
        view.loadUrl("file:///android_asset/web/error.html?lang=" + getLanguage());
        logWebViewError(errorCode, description);
    }

    /**
     * A no-op hook that subclasses can override. It receives the code and description of each
     * error that brings up the error page, with -1 for a timeout and -2 for SSL.
     */
    protected void logWebViewError(int errorCode, String description) {
        return;
    }

    @JavascriptInterface
    public void callNativeAPI(final String funcName, final String parameters) {
        LCMLog.d(TAG, "funcName: " + funcName);
        LCMLog.d(TAG, "parameters: " + parameters);
        // JavaScript interface methods run on a WebView background thread, so the work is posted
        // to the main looper. Unknown function names are logged and ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ("backToGame".equals(funcName)) {
                    LCMWebDialog.this.dismiss();
                } else if ("refresh".equals(funcName)) {
                    LCMWebDialog.this.refresh();
                }
            }
        });
    }

    protected void refresh() {
        if (null != mWebView && !TextUtils.isEmpty(mUrl)) {
            // The view is blanked before reloading mUrl, the constructor URL or the last http(s)
            // URL followed.
            mWebView.clearView();
            mWebView.loadUrl(mUrl);
        }
    }

    private String getLanguage() {
        Locale locale = OsUtils.getLocale();
        if (null != locale) {
            // A locale without a country yields a trailing dash such as "en-", and a null locale
            // yields an empty lang value.
            return locale.getLanguage().toLowerCase() + "-"
                    + locale.getCountry().toLowerCase();
        }
        return "";
    }

    public void onResume() {
        if (null != mWebView) {
            mWebView.onResume();
            // pauseTimers and resumeTimers act on every WebView in the process, not just this one,
            // so the two methods must be called in pairs.
            mWebView.resumeTimers();
        }
    }

    public void onPause() {
        if (null != mWebView) {
            mWebView.onPause();
            mWebView.pauseTimers();
        }
    }

}
