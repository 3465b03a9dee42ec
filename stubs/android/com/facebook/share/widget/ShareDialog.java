// Stand-in for the Facebook SDK's ShareDialog. show() opens Facebook for a result (request code
// 64207, the real SDK's share code): the Facebook app (com.facebook.katana) when it is installed,
// which takes links, photos and videos; else the web share dialog, which takes links, and photos
// while a Facebook login is live. The answer Android hands back goes through the CallbackManager:
// an "error" extra fails, a cancelled result or extra completionGesture=cancel cancels, anything
// else is a post.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideoContent;

import java.util.ArrayList;

public final class ShareDialog {

    private static final String TAG = "ShareDialog";
    private static final int SHARE_REQUEST_CODE = 64207;
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String NATIVE_ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";
    private static final String WEB_DIALOG = "https://m.facebook.com/dialog/share";

    /** The real SDK checks against the application context it was initialised with. */
    private static Context sAppContext;

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
        sAppContext = activity.getApplicationContext();
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(SHARE_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return ShareDialog.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return canShowNative() || canShowWeb(contentType);
    }

    public void show(ShareContent content) {
        Intent intent;
        if (canShowNative()) {
            intent = new Intent(NATIVE_ACTION).setPackage(FACEBOOK_PACKAGE);
        } else if (canShowWeb(content.getClass())) {
            Uri.Builder url = Uri.parse(WEB_DIALOG).buildUpon()
                    .appendQueryParameter("app_id", String.valueOf(FacebookSdk.getApplicationId()));
            if (content instanceof ShareLinkContent) {
                ShareLinkContent link = (ShareLinkContent) content;
                url.appendQueryParameter("href", String.valueOf(link.getContentUrl()));
                if (!TextUtils.isEmpty(link.getQuote())) {
                    url.appendQueryParameter("quote", link.getQuote());
                }
            }
            // Hands the web dialog address to whatever handles ACTION_VIEW; the real SDK shows the
            // web dialog inside the app's own FacebookActivity.
            intent = new Intent(Intent.ACTION_VIEW, url.build());
        } else {
            if (callback != null) {
                callback.onError(new FacebookException("Unable to show the provided content via the web or the installed version of the Facebook app"));
            }
            return;
        }
        intent.putExtra("app_id", FacebookSdk.getApplicationId());
        if (content instanceof ShareLinkContent) {
            intent.putExtra("link", String.valueOf(((ShareLinkContent) content).getContentUrl()));
            intent.putExtra("quote", ((ShareLinkContent) content).getQuote());
        } else if (content instanceof SharePhotoContent) {
            ArrayList<String> photos = new ArrayList<>();
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                photos.add(String.valueOf(photo.getImageUrl()));
            }
            intent.putStringArrayListExtra("photos", photos);
        } else if (content instanceof ShareVideoContent) {
            ShareVideoContent video = (ShareVideoContent) content;
            intent.putExtra("video", video.getVideo() == null ? null : String.valueOf(video.getVideo().getLocalUrl()));
        }
        Log.i(TAG, "share " + content.getClass().getSimpleName() + " through " + (intent.getPackage() != null ? "the app" : "the web"));
        activity.startActivityForResult(intent, SHARE_REQUEST_CODE);
    }

    private static boolean onActivityResult(int resultCode, Intent data, FacebookCallback<Sharer.Result> callback) {
        String error = data == null ? null : data.getStringExtra("error");
        if (!TextUtils.isEmpty(error)) {
            callback.onError(new FacebookException(error));
        } else if (resultCode != Activity.RESULT_OK
                || (data != null && "cancel".equalsIgnoreCase(data.getStringExtra("completionGesture")))) {
            callback.onCancel();
        } else {
            callback.onSuccess(new Sharer.Result());
        }
        return true;
    }

    private static boolean canShowNative() {
        // Before any ShareDialog has been built this answers false, so canShow then rests on the
        // web check alone.
        if (sAppContext == null) {
            return false;
        }
        try {
            // Only checks that the Facebook app is installed; the real SDK also checks that the
            // installed app's protocol version supports the content.
            sAppContext.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean canShowWeb(Class<? extends ShareContent> contentType) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return ShareLinkContent.class.isAssignableFrom(contentType)
                || (SharePhotoContent.class.isAssignableFrom(contentType) && token != null && !token.isExpired());
    }
}
