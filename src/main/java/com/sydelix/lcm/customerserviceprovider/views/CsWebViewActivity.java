/*
 * Shows a web page in an XWebView, loading a URL from the launching intent's extras with a
 * bearer-token header taken from the session. initView wires up the web view, a manual URL field,
 * a close button, a download handler that passes links to other apps, and a client that logs page
 * events and reports load errors to the log service. The loaded URL is kept in a field so that a
 * configuration change reloads it with a freshly built header. Lifecycle callbacks forward
 * activity results, pause, resume and destruction to the web view.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.obtarel.permission.PermissionUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LogEvent;
import com.sydelix.lcm.base.utils.LogService;
import com.sydelix.lcm.customerserviceprovider.CSLog;
import com.sydelix.lcm.customerserviceprovider.utils.Res;
import com.sydelix.lcm.customerserviceprovider.webview.XWebChromeClient;
import com.sydelix.lcm.customerserviceprovider.webview.XWebView;
import com.sydelix.lcm.customerserviceprovider.webview.XWebViewClient;
import com.sydelix.lcm.http.session.Session;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CsWebViewActivity extends Activity {

    private static final String TAG = CsWebViewActivity.class.getSimpleName();

    private XWebView mWebView;
    private String url;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.getLayout(CsWebViewActivity.this, "cs_web_view"));
        // Must run after setContentView so the views can be found, and before loadUrl because it
        // assigns mWebView.
        initView();
        LogService.logEvent(LogEvent.CS_POPUP);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras or no "url" extra the page stays blank and the url field stays null, so
        // onConfigurationChanged will not reload anything.
        if (extras != null) {
            final String url = extras.getString("url");
            if (url != null) {
                CSLog.i(TAG, "URL: "+url +"  ,open with bundleId and token!");
                this.url = url;
                mWebView.loadUrl(url, getHeader());
            }
       }
    }

    private void initView() {
        mWebView = (XWebView) findViewById(Res.getId(this,"custom_web_view"));
        final EditText editText = (EditText) findViewById(Res.getId(this, "load_baidu_et"));
        Button loadBaidu = (Button) findViewById(Res.getId(this, "load_baidu"));
        loadBaidu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the trimmed text as typed, without the Authorization header that getHeader
                // supplies.
                String url = editText.getText().toString().trim();
                mWebView.loadUrl(url);
            }
        });

        findViewById(Res.getId(this, "cs_close_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView != null) {
                    // Closing goes through the normal back handling rather than calling finish
                    // directly.
                    onBackPressed();
                }
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                CSLog.i(TAG, "download start");
                CSLog.i(TAG, "download url:" + url);
                CSLog.i(TAG, "download agent:" + userAgent);
                CSLog.i(TAG, "download mimetype:" + mimetype);
                CSLog.i(TAG, "download contentDisposition:" + contentDisposition);
                CSLog.i(TAG, "download contentLength:" + contentLength);

                // Downloads are not fetched in the app; the URL is handed to any activity that can
                // view it, and if none exists the failure is only logged.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    CSLog.e(TAG, "no activity for download url:" + url);
                }
            }
        });

        mWebView.setXWebChromeClient(new XWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        mWebView.setXWebViewClient(new XWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LCMLog.d("onPageStarted : " +url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LCMLog.d("onPageFinished : " +url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                LCMLog.d("onReceivedError : " +error);
                // The error code and description are read on API 23 (M) and later; older versions
                // report code -1 with a message built from the request URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    logWebViewError(error.getErrorCode(), error.getDescription().toString());
                } else {
                    logWebViewError(-1, "Failed to load '" + request.getUrl().toString() + "'");
                }
            }
        });
    }


    /**
     * Log service {@link LogEvent#CS_WEB_ERROR} event "code" and "msg" property when Web error happens.
     * @param code web error code
     * @param msg  web error message
     */
    private void logWebViewError(int code, String msg) {
        // Any exception while building or sending the event is caught and logged, so error
        // reporting cannot break page handling.
        try {
            // The map becomes a JSON string holding both keys, e.g. code -1 and a "Failed to load"
            // message.
            Map<String, Object> properties = new HashMap<>();
            properties.put("code", code);
            properties.put("msg", msg);
            String propertyJson = new JSONObject(properties).toString();
            // call log service
            LogService.logEvent(LogEvent.CS_WEB_ERROR, propertyJson);
        } catch (Exception e) {
            LCMLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * generate token header.
     *
     * @return Mapping relationship of header
     */
    private Map<String, String> getHeader() {
        CSLog.i(TAG, "getHeader");
        // The token comes from the shared Session instance each time, so every reload uses the
        // current value.
        String accessToken = Session.getInstance().getStoreAccessToken();
        // Only whether the token is empty is logged; its value is masked.
        CSLog.i(TAG, "accessToken:" + (TextUtils.isEmpty(accessToken) ? "empty" : "***"));
        Map<String, String> mapHeader = new HashMap<>();
        // A null or empty token yields an empty map, and the page then loads without an
        // Authorization header.
        if (!TextUtils.isEmpty(accessToken)) {
            mapHeader.put("Authorization", "Bearer " + accessToken);
        }
        return mapHeader;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed to the web view before the default Activity handling.
        mWebView.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the PermissionUtils default request code is routed to that library; other codes go
        // to the base Activity.
        if (requestCode == PermissionUtils.DEFAULT_REQUEST_CODE) {
            PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the stored URL with a rebuilt header; the checks skip this when no URL was given
        // or the view is already destroyed.
        if (mWebView != null && url != null) {
            mWebView.loadUrl(url, getHeader());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
        // resumeTimers and pauseTimers act on the JavaScript timers of every WebView in the
        // process, not only this one.
        mWebView.resumeTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
        mWebView.pauseTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting the field to null afterwards makes the null checks in the close button and
        // onConfigurationChanged skip their work once the activity is destroyed.
        if (mWebView != null) {
            mWebView.destroy();
            ((ViewGroup)mWebView.getParent()).removeView(mWebView);
            mWebView = null;
        }
    }
}
