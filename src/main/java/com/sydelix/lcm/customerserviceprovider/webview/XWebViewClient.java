package com.sydelix.lcm.customerserviceprovider.webview;

import android.webkit.WebViewClient;

/**
 * View client of XWebView: pages and links load in the view itself (WebViewClient's default).
 */
public class XWebViewClient extends WebViewClient {
}
