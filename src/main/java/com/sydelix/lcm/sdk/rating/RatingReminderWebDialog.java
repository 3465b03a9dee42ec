/*
 * Hosts a WebView in a dialog to show age-rating content from a URL, which is loaded each time
 * show is called. Downloads are handed to an external app. http(s) and bundled asset pages load in
 * place, and one special https link closes the dialog; every other scheme is dropped. When the
 * main page fails, a bundled error page replaces it and the failure is logged as an event. The
 * host must forward its onPause and onResume calls so the WebView's timers are paused and resumed.
 */
package com.sydelix.lcm.sdk.rating;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sydelix.lcm.base.ui.MultiColorProgressBar;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.LogEvent;
import com.sydelix.lcm.base.utils.LogService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RatingReminderWebDialog extends Dialog {

    private static final String TAG = RatingReminderWebDialog.class.getSimpleName();

    private WebView mWebView;
    /**
     * Set only by the (context, url) constructor after it delegates, so a dialog built with the
     * theme constructor loads nothing on show.
     */
    private String mUrl;
    private MultiColorProgressBar mProgressBarTop;
    private MultiColorProgressBar mProgressBarBottom;
    private final Context mContext;
    private final LCMResource mResource;

    public RatingReminderWebDialog(Context context, String url) {
        this(context, LCMResource.getInstance(context).getStyle("LCM_RealNameAuthDialog"));
        mUrl = url;
    }

    public RatingReminderWebDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        mResource = LCMResource.getInstance(context);

        // Touching outside the dialog does not close it.
        setCanceledOnTouchOutside(false);

        // The view and WebView are built in the constructor, so they exist before show loads the
        // URL.
        initView();
    }

    private void initView() {
        View view = mResource.getLayoutForView("lcm_rating_reminder_web_dialog");
        setContentView(view);

        mProgressBarTop = (MultiColorProgressBar) view.findViewById(mResource.getId("id_progress_bar_top"));
        mProgressBarBottom = (MultiColorProgressBar) view.findViewById(mResource.getId("id_progress_bar_bottom"));

        mWebView = (WebView) view.findViewById(mResource.getId("id_web_view"));
        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();

        // JavaScript and DOM storage are on for the page; file access, extra windows and password
        // saving are off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setSavePassword(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        //下载
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                LCMLog.i(TAG, "download start");
                LCMLog.i(TAG, "download url:" + url);
                LCMLog.i(TAG, "download agent:" + userAgent);
                LCMLog.i(TAG, "download mimetype:" + mimetype);
                LCMLog.i(TAG, "download contentDisposition:" + contentDisposition);
                LCMLog.i(TAG, "download contentLength:" + contentLength);

                // Hands the download URL to any app that handles ACTION_VIEW; if none exists the
                // failure is only logged.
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

        //处理进度条
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                LCMLog.i(TAG, "progress:" + newProgress);
                // Both bars mirror the same progress value, from 0 to 100.
                mProgressBarTop.setProgress(newProgress);
                mProgressBarBottom.setProgress(newProgress);
            }
        });

        //处理网页间跳转
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LCMLog.i(TAG, "shouldOverrideUrlLoading: " + url);
                // Both bars become visible again at every navigation request.
                mProgressBarTop.setVisibility(View.VISIBLE);
                mProgressBarBottom.setVisibility(View.VISIBLE);

                //http(s)跳转内部，关闭链接关闭对话框
                //file跳转内部，其他协议不加载
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    if (url.startsWith("https://lcmxsdk/agecontent/close")) {
                        dismiss();
                        return true;
                    }
                    return false;
                } else if (url.startsWith("file:///android_asset")) {
                    // Bundled asset pages, such as the error page, stay inside the WebView.
                    return false;
                } else {
                    return true;
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LCMLog.i(TAG, "onPageStarted:" + url);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LCMLog.i(TAG, "onPageFinished:" + url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                LCMLog.i(TAG, "onLoadResource:" + url);
            }

            //处理错误信息
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                //favicon error should be ignored
                if (isFavIconError(failingUrl)) {
                    return;
                }
                onWebViewReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handler cancels the load, so pages with certificate errors never
                // display, and only the error page and the log follow.
                super.onReceivedSslError(view, handler, error);
                //favicon error should be ignored
                if (isFavIconError(error.getUrl())) {
                    return;
                }
                // SSL failures carry the fixed code -2, with the SslError's string form as the
                // description.
                onWebViewReceivedError(view, -2, error.toString(), error.getUrl());
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                //favicon error should be ignored
                if (!request.isForMainFrame() || isFavIconError(request.getUrl().toString())) {
                    return;
                }
                // For example, a 404 logs code 404 with its reason phrase, such as "Not Found".
                onWebViewReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
            }
        });
    }

    private boolean isFavIconError(String failingUrl) {
        // A null or empty URL never counts as a favicon error, so that failure is still reported.
        return !TextUtils.isEmpty(failingUrl) && failingUrl.endsWith("favicon.ico");
    }

    private void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LCMLog.e(TAG, "onReceivedError errorCode:" + errorCode);
        LCMLog.e(TAG, "onReceivedError description:" + description);
        LCMLog.e(TAG, "onReceivedError failingUrl:" + failingUrl);
        // Loads the bundled error page into the same WebView, replacing the failed content.
        view.loadUrl("file:///android_asset/web/rating/error.html");
        logWebViewError(errorCode, description);
    }

    private void logWebViewError(int errorCode, String description) {
        try {
            Map<String, Object> map = new HashMap<>();
            // Builds a payload such as {"code":404,"msg":"Not Found"}; any exception while logging
            // is caught so error handling itself cannot throw.
            map.put("code", errorCode);
            map.put("msg", description);

            JSONObject json = new JSONObject(map);

            LogService.logEvent(LogEvent.AGE_WEB_ERROR, json.toString());
        } catch (Exception e) {
            LCMLog.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void show() {
        // The dialog is shown first, then the URL loads; a null or empty URL shows a blank page,
        // and the AGE_POPUP event is still logged.
        super.show();
        if (mUrl != null && !mUrl.isEmpty()) {
            LCMLog.i(TAG, "URL: " + mUrl);
            mWebView.loadUrl(mUrl);
        }
        LogService.logEvent(LogEvent.AGE_POPUP);
    }

    public void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
            // pauseTimers pauses JavaScript timers for every WebView in the process, so onResume
            // must follow to restart them.
            mWebView.pauseTimers();
        }
    }

    public void onResume() {
        if (mWebView != null) {
            mWebView.onResume();
            // resumeTimers restarts timers process-wide; it is the required counterpart of the
            // pauseTimers call in onPause.
            mWebView.resumeTimers();
        }
    }

}
