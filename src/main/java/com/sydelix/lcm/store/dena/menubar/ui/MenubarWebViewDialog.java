/*
 * Shows a web page in one shared dialog, sized to the activity's display minus margins taken from
 * resources, with back, forward, reload and close buttons. getInstance keeps one dialog per
 * activity. Callers set the url and then call show, which builds a new WebView inside the layout
 * made in onCreate and loads the url with an Authorization header built from the session's store
 * access token. The WebView's clients drive the progress bars and the enabled state of the back
 * and forward buttons. dismiss destroys the WebView, and the static onConfigurationChanged resizes
 * the current dialog when the display width changes.
 */
package com.sydelix.lcm.store.dena.menubar.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sydelix.lcm.base.ui.MultiColorProgressBar;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.http.session.Session;

import java.util.HashMap;
import java.util.Map;

@SuppressLint({"SetJavaScriptEnabled"})
public class MenubarWebViewDialog extends Dialog{

	private static final String TAG = MenubarWebViewDialog.class.getSimpleName();
    
	// Rebuilt by every show() and set to null by dismiss(), so it is null before the first show
	// and after a dismiss; the click handlers check for that.
	private WebView mWebView;
	
	private ImageView previewImageView;
	
	private ImageView nextImageView;
	
	private ImageView refeshImageView;
	
	private ImageView closeImageView;
	
	private ProgressBar refreshBar;
	
	private LinearLayout layout;
	
	private LCMResource resource;
	
	private Activity activity;
	
	private int width;
	
	private int height;
	
	// The one shared dialog, replaced whenever getInstance gets a different activity; the static
	// isShow and onConfigurationChanged read it.
	private static MenubarWebViewDialog mInstance;
	
	private String url;
	
	private String extra;
	
	private MultiColorProgressBar progressBar;
	
	// Created by the first setHeader call and kept for later shows; it holds at most the
	// Authorization entry.
	private Map<String, String> header;
	
	// A call with a new activity creates the dialog, bound to that activity and its style; calls
	// with the same activity return the same instance.
	public static MenubarWebViewDialog getInstance(Activity activity){
		// Activities are compared by identity, so a recreated activity of the same class gets a
		// new dialog, and url and extra set on the old one are not carried over.
		if (mInstance == null || mInstance.activity != activity) {
			mInstance = new MenubarWebViewDialog(activity, 
					LCMResource.getInstance(activity).getStyle("dena_store_menubar_webview_dialog_style"));
		}
		return mInstance;
	}
	
	private MenubarWebViewDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}
	private MenubarWebViewDialog(Activity activity, int theme) {
		super(activity, theme);
		this.activity = activity;
	}

	public String getExtra() {
		return extra;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		resource = LCMResource.getInstance(activity);
		WindowManager wm = activity.getWindowManager();
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
        // Touches outside the window do not close the dialog; the close button calls dismiss.
        setCanceledOnTouchOutside(false);
        
        LCMLog.i(TAG , "width:" + width);
        LCMLog.i(TAG , "height:" + height);
        
        // initView and initListener expect this layout to hold the button and progress views; a
        // missing one leaves a null field that fails when first used.
        setContentView(layout = (LinearLayout) resource.getLayoutForView(
                "dena_store_menubar_webview_layout"));
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Size is the display size minus a margin; e.g. a 1080px-wide display with a 40px
        // left-right margin value gives a 1040px-wide dialog.
        lp.width = width - resource.getDimensionPixelSize("dena_store_menubar_webview_left_right_margin");
        lp.height = height - resource.getDimensionPixelSize("dena_store_menubar_webview_top_bottom_margin");
        getWindow().setAttributes(lp);
		// initView must run first, because initListener attaches handlers to the views it finds.
		initView();
		initListener();
	}
	
	@Override
	public void show() {
		super.show();
		// super.show() runs onCreate on the first show, so layout is normally set by now; the
		// WebView is rebuilt on every show.
		if (layout != null) {
			initWebView();
		}
		// The check runs after the dialog and WebView are set up, so an empty url still leaves the
		// dialog open, with a toast and no page.
		if (TextUtils.isEmpty(url)) {
			Toast.makeText(activity, "url is null", Toast.LENGTH_SHORT).show();
			return;
		}
		LCMLog.i(TAG, "URL: " + url +"  ,open with bundleId and token!");
		// The header map is reused across shows; Authorization is only written when a token
		// exists, and removed when the token is empty.
		setHeader();
		// The headers go only with this first request; later navigations loaded by
		// shouldOverrideUrlLoading use loadUrl(url) without them.
		mWebView.loadUrl(url,header);
	}
	
	@SuppressLint("NewApi")
	public void initView(){
		previewImageView = (ImageView) findViewById(resource.getId("dena_store_menubar_webview_preview"));
		nextImageView = (ImageView) findViewById(resource.getId("dena_store_menubar_webview_next"));
		refeshImageView = (ImageView) findViewById(resource.getId("dena_store_menubar_webview_refresh"));
		closeImageView = (ImageView) findViewById(resource.getId("dena_store_menubar_webview_close"));
		progressBar = (MultiColorProgressBar) findViewById(resource.getId("dena_store_menubar_progress_bar"));
		refreshBar = (ProgressBar) findViewById(resource.getId("dena_store_menubar_webview_progress_bar"));
		
		// Back and forward start disabled; onPageFinished enables them from the WebView's history.
		previewImageView.setEnabled(false);
		nextImageView.setEnabled(false);
	}
	private void initWebView(){
		// A WebView still attached from an earlier show without a dismiss is removed first, so the
		// layout never holds two.
		if (mWebView != null && null != mWebView.getParent()) {
			layout.removeView(mWebView);
		}
		mWebView = new WebView(activity);
		// Appended as the layout's last child and set to fill the space left.
		layout.addView(mWebView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		WebSettings seetings = mWebView.getSettings();
		seetings.setJavaScriptEnabled(true);//启用js代码
		seetings.setSupportMultipleWindows(false);//关闭多窗口支持
		
		seetings.setAllowFileAccess(false);//关闭WebView的本地文件访问功能
		
		seetings.setSavePassword(false);//关闭密码保存提醒功能
		
		seetings.setDomStorageEnabled(true);
		seetings.setDefaultTextEncodingName("UTF-8");
		
		/**下载管理**/
		mWebView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String agent, String filename, String mimetype,
					long contentlength) {
				LCMLog.i(TAG, "download start");
				LCMLog.i(TAG, "download url:" + url);
				LCMLog.i(TAG, "download agent:" + agent);
				LCMLog.i(TAG, "download mimetype:" + mimetype);
				LCMLog.i(TAG, "download contentDisposition:" + filename);
				LCMLog.i(TAG, "download contentLength:" + contentlength);
				
				// The download is handed to another app through ACTION_VIEW. When no app handles
				// the URI the download is skipped.
				Uri uri = Uri.parse(url); 
		           Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					LCMLog.i(TAG, "no app handles download url");
				}
			}
		});

		// newProgress runs from 0 to 100 and is passed straight to the multi-color bar.
		mWebView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress) {
				LCMLog.i(TAG, "progress:" + newProgress);
				progressBar.setProgress(newProgress);
			}
		});
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LCMLog.i(TAG, "shouldOverrideUrlLoading: " + url);
				progressBar.setVisibility(View.VISIBLE);
				if (url.startsWith("http://") || url.startsWith("https://")) {
					view.loadUrl(url);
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
				
				// A finished page brings back the refresh button that the refresh click hid, and
				// updates back and forward from the new history.
				refeshImageView.setVisibility(View.VISIBLE);
				refreshBar.setVisibility(View.GONE);
				// The null check covers callbacks that arrive after dismiss has cleared mWebView.
				previewImageView.setEnabled(mWebView == null? false:mWebView.canGoBack());
				nextImageView.setEnabled(mWebView == null? false:mWebView.canGoForward());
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
				// After an error the refresh button returns so the page can be retried; back and
				// forward keep their state.
				refeshImageView.setVisibility(View.VISIBLE);
				refreshBar.setVisibility(View.GONE);
			}
		});
	}

	/** 
	* 初始化监听器
	*/
	private void initListener(){
		previewImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView != null) {
					mWebView.goBack();
				}
			}
		});
		nextImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView != null) {
					mWebView.goForward();
				}
			}
		});
		refeshImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView != null) {
					mWebView.reload();
					// The spinner replaces the refresh button until onPageFinished or
					// onReceivedError swaps them back.
					refreshBar.setVisibility(View.VISIBLE);
					refeshImageView.setVisibility(View.GONE);
				}
			}
		});
		closeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	@Override
	public void dismiss() {
		super.dismiss();
		if (mWebView != null) {
			// The WebView is detached, destroyed and dropped so the next show() starts from a new one.
			if (mWebView.getParent() == layout) {
				layout.removeView(mWebView);
			}
			mWebView.destroy();
		}
		mWebView = null;
	}
	public static boolean isShow(){
		// False when getInstance has not been called yet.
		if (mInstance == null) {
			return false;
		}else{
			return mInstance.isShowing();
		}
	}
	@SuppressLint("NewApi")
    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
		LCMLog.i(TAG, "onConfigurationChanged");
		if (mInstance == null) {
			return;
		}
        mInstance.doConfigurationChanged(activity);
		LCMLog.i(TAG , "orientation:" + newConfig.orientation);
    }
	private void doConfigurationChanged(Activity activity){
		// resource is set only in onCreate, so a dialog that was never shown is not resized.
		if (resource == null) {
			return;
		}
		WindowManager wm = activity.getWindowManager();
		// Only a change in width triggers a resize; e.g. rotating a 1080x1920 display to 1920x1080
		// changes the width and recomputes both sizes, while a change that keeps the width leaves
		// the dialog as it is.
		if (width != wm.getDefaultDisplay().getWidth()) {
			LCMLog.i(TAG, "config changed");
			width = wm.getDefaultDisplay().getWidth();
			height = wm.getDefaultDisplay().getHeight();
			setCanceledOnTouchOutside(false);
			LCMLog.i(TAG , "width:" + width);
	        LCMLog.i(TAG , "height:" + height);
	        WindowManager.LayoutParams lp = getWindow().getAttributes();
	        lp.width = width - resource.getDimensionPixelSize("dena_store_menubar_webview_left_right_margin");
	        lp.height = height - resource.getDimensionPixelSize("dena_store_menubar_webview_top_bottom_margin");
	        getWindow().setAttributes(lp);
		}
	}
	private void setHeader() {
		LCMLog.i(TAG, "setHeader");

		String accessToken = Session.getInstance().getStoreAccessToken();
		LCMLog.i(TAG, "accessToken present:" + !TextUtils.isEmpty(accessToken));
		if (header == null) {
			header = new HashMap<String, String>();
		}
		if (!TextUtils.isEmpty(accessToken)) {
			header.put("Authorization", "Bearer " + accessToken);
		} else {
			header.remove("Authorization");
		}
	}
}
