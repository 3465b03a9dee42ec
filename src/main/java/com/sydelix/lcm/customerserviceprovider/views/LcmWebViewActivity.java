/*
 * Shows a web page whose url and title come from the starting intent, which FaqItemSpan fills in.
 * The url is loaded with an Authorization bearer header only when its scheme and host match the
 * SDK base address and a stored access token exists; any other url gets no extra headers. The
 * client callbacks drive the progress bar, replace the title with the page title when loading
 * finishes, and report load errors as a JSON log event. Downloads are handed to whatever activity
 * can view the url, and the WebView follows the activity's resume, pause and destroy calls.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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
import android.widget.TextView;

import com.sydelix.lcm.base.ui.MultiColorProgressBar;
import com.sydelix.lcm.base.utils.LCMBaseApi;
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

public class LcmWebViewActivity extends Activity {

    private static final String TAG = LcmWebViewActivity.class.getSimpleName();

    private XWebView mWebView;
    private TextView mTitleView;
    private MultiColorProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.getLayout(this,"lcm_web_view"));

        initView();

        //open webview paging
        LogService.logEvent(LogEvent.CS_POPUP);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // The intent's title is shown while loading and may be replaced in onPageFinished.
        if (title != null) {
            mTitleView.setText(title);
        }

        String url = intent.getStringExtra("url");
        if (url != null) {
            CSLog.i(TAG, "URL: " + url + "  ,open with bundleId and token!");
            // Only urls on the SDK's own scheme and host receive the token header. Every other url
            // is loaded with an empty header map.
            Map<String, String> headers = isSdkHost(url) ? getHeader() : new HashMap<String, String>();
            mWebView.loadUrl(url, headers);
        }
    }

    private void initView() {

        mTitleView = (TextView)findViewById(Res.getId(this,"custom_tv_title"));

        mProgressBar = (MultiColorProgressBar)findViewById(Res.getId(this,"custom_progress_bar"));

        mWebView = (XWebView)findViewById(Res.getId(this, "custom_web_view"));

        findViewById(Res.getId(this,"custom_iv_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon acts like the system back key.
                if(mWebView != null){
                    LcmWebViewActivity.this.onBackPressed();
                }

            }
        });

        // The WebView does not download files itself. It passes the url to an ACTION_VIEW intent,
        // so another app can handle it.
        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,String mimetype, long contentLength) {
                CSLog.i(TAG, "download start");
                CSLog.i(TAG,"download url:"+url);
                CSLog.i(TAG,"download agent:"+userAgent);
                CSLog.i(TAG,"download mimetype:"+mimetype);
                CSLog.i(TAG, "download contentDisposition:" + contentDisposition);
                CSLog.i(TAG, "download contentLength:" + contentLength);
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // When no app can view the url, the download is dropped after logging.
                try {
                    LcmWebViewActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    CSLog.e(TAG, "no activity for download url:" + url);
                }
            }
        });

        mWebView.setXWebChromeClient(new XWebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                    mProgressBar.setProgress(newProgress);
            }
        });

        mWebView.setXWebViewClient(new XWebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Shows the progress bar again each time a navigation starts, before the default
                // handling decides whether to load the url.
                mProgressBar.setVisibility(View.VISIBLE);
                return super.shouldOverrideUrlLoading(view,url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LCMLog.d("onPageStarted : " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LCMLog.d("onPageFinished : " + url);

                // A page with no title or an empty title keeps the title taken from the intent.
                String title = view.getTitle();
                if(mTitleView != null && title !=null && !title.isEmpty()){
                    mTitleView.setText(title);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                LCMLog.d("onReceivedError : " + error);
                // On API 23 and above the WebView's own code and description are logged. Otherwise
                // the code is -1 and the message names the failed url.
                if (Build.VERSION.SDK_INT >= 23) {
                    logWebViewError(error.getErrorCode(), error.getDescription().toString());
                } else {
                    logWebViewError(-1, "Failed to load '" + request.getUrl().toString() + "'");
                }
            }
        });
    }

    /**
     * Wraps the code and message in a JSON object and sends it as a CS_WEB_ERROR event. Any
     * failure while building or sending it is only logged.
     */
    private void logWebViewError(int code, String description) {

        try {
            Map<String, Object> map = new HashMap<>();
            map.put("code", code);
            map.put("msg", description);

            JSONObject content = new JSONObject(map);
            LogService.logEvent(LogEvent.CS_WEB_ERROR, content.toString());
        } catch (Exception e) {
            LCMLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Compares scheme and host, ignoring case, with the SDK base address. The same host written in
     * different case matches, but http against an https base does not. An empty base always gives
     * false, so no token is sent then.
     */
    private boolean isSdkHost(String url) {
        String base = LCMBaseApi.getInstance().getSdkBaseApi();
        if (TextUtils.isEmpty(base)) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri baseUri = Uri.parse(base);
        String host = target.getHost();
        String scheme = target.getScheme();
        // A base address with no host makes equalsIgnoreCase compare against null, which gives
        // false.
        return host != null && host.equalsIgnoreCase(baseUri.getHost())
                && scheme != null && scheme.equalsIgnoreCase(baseUri.getScheme());
    }

    /**
     * Builds the headers for SDK urls. A stored token becomes an Authorization header in the form
     * "Bearer " plus the token; with no token the map is empty.
     */
    private Map<String, String> getHeader() {
        CSLog.i(TAG, "getHeader");

        String accessToken = Session.getInstance().getStoreAccessToken();
        CSLog.i(TAG, "accessToken present:" + !TextUtils.isEmpty(accessToken));
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(accessToken)) {
            map.put("Authorization", "Bearer " + accessToken);
        }
        return map;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the WebView resume and pause along with the activity.
        mWebView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed, then detached from its parent, and the reference is cleared so
        // that later callbacks see null.
        if (mWebView != null) {
            mWebView.destroy();
            ViewGroup parent = (ViewGroup)mWebView.getParent();
            parent.removeView(mWebView);
            mWebView = null;
        }
    }

}
