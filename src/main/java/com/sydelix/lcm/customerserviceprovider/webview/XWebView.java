package com.sydelix.lcm.customerserviceprovider.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView of the customer-service pages: JavaScript and DOM storage on, pages and links load in
 * the view, and a page's file input is answered through the activity's onActivityResult.
 */
public class XWebView extends WebView {

    /** Request code of the file chooser a page opens. */
    public static final int REQUEST_CODE_FILE_CHOOSER = 12041;

    private ValueCallback<Uri[]> mFilePathCallback;

    public XWebView(Context context) {
        super(context);
        init();
    }

    public XWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public XWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new XWebViewClient());
        setWebChromeClient(new XWebChromeClient());
    }

    public void setXWebChromeClient(XWebChromeClient client) {
        setWebChromeClient(client);
    }

    public void setXWebViewClient(XWebViewClient client) {
        setWebViewClient(client);
    }

    /**
     * Hands a picked file to the page that asked for one; a pending request is answered empty
     * when nothing was picked.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER || mFilePathCallback == null) {
            return;
        }
        mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        mFilePathCallback = null;
    }

    /**
     * Keeps the page's callback until the result comes; an earlier unanswered one is cancelled.
     */
    void setFilePathCallback(ValueCallback<Uri[]> callback) {
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = callback;
    }
}
