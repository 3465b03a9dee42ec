/*
 * Answers a page's file input by starting the intent from FileChooserParams on the hosting
 * activity with XWebView's request code, then storing the page's callback on that XWebView.
 * Returning false tells WebView that no chooser was shown.
 */
package com.sydelix.lcm.customerserviceprovider.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sydelix.lcm.customerserviceprovider.CSLog;

/**
 * Chrome client of XWebView: a page's file input opens the system chooser from the activity, and
 * XWebView.onActivityResult returns the pick.
 */
public class XWebChromeClient extends WebChromeClient {

    private static final String TAG = "XWebChromeClient";

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        Context context = webView.getContext();
        // Only an XWebView inside an activity can receive the result.
        if (!(webView instanceof XWebView) || !(context instanceof Activity)) {
            return false;
        }
        // The callback is stored only after the chooser starts, so a failed start leaves any
        // pending callback untouched.
        try {
            ((Activity) context).startActivityForResult(fileChooserParams.createIntent(),
                    XWebView.REQUEST_CODE_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            CSLog.e(TAG, "no file chooser: " + e.getMessage());
            // Returns false without keeping the page's callback.
            return false;
        }
        ((XWebView) webView).setFilePathCallback(filePathCallback);
        return true;
    }
}
