/*
 * Shares photos, links and videos through the Facebook SDK's ShareDialog for the share manager.
 * initProvider binds a new CallbackManager and dialog to an activity. share rebinds them when
 * called from a different activity, stores the listener and request, then dispatches on shareType
 * to one of three content builders. Results arrive only after the host forwards onActivityResult
 * into the CallbackManager, which fires the registered callback. That callback reports to
 * whichever OnShare the latest share call stored, using 1002 for missing input, 1003 for cancel,
 * 1004 for an SDK error and 1005 when the dialog cannot show.
 */
package com.sydelix.lcm.store.dena.share.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sydelix.lcm.base.callback.OnShare;
import com.sydelix.lcm.base.interfaces.ShareInterface;
import com.sydelix.lcm.base.store.interfaces.ShareProvider;
import com.sydelix.lcm.base.utils.LCMLog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import org.json.JSONObject;

public class FacebookShareProvider implements ShareProvider {

    // deubg标签辨别
    private final static String TAG = FacebookShareProvider.class.getSimpleName();

    private ShareDialog shareDialog;
    private CallbackManager callbackManager;
    /**
     * The dialog callback reads this field when a result arrives, not at registration, so a newer
     * share call redirects an earlier pending dialog's result to its own listener.
     */
    private OnShare onShare;
    private Activity mContext;
    private ShareInterface.ShareObject shareObject;

    @Override
    public boolean isInstalledApp() {
        // This reports the app as installed unconditionally, and share consults it before building
        // any content.
        return true;
    }

    @Override
    public void onCreate(Activity mActivity) {
        LCMLog.d(TAG, "Instantiate " + TAG);
        // A new or recreated activity rebinds the context and dialog.
        if (mContext != mActivity) {
            initProvider(mActivity);
        }
    }

    private void initProvider(Activity mActivity) {
        mContext = mActivity;
        /**
         * 分享初始化
         */
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(mActivity);
        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        LCMLog.d(TAG, "Facebook share success!");
                        if (onShare != null) {
                            onShare.onSuccess(new JSONObject());
                        }
                    }

                    @Override
                    public void onCancel() {
                        String msg = "Facebook share canceled.";
                        LCMLog.d(TAG, msg);
                        if (onShare != null) {
                            // A cancel is reported through onError with code 1003, not as a
                            // separate outcome.
                            onShare.onError(1003, msg);
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        LCMLog.e(TAG, e.getMessage());
                        if (onShare != null) {
                            onShare.onError(1004, e.toString());
                        }
                    }
                });
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LCMLog.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        // The SDK delivers share results through this forward; without it, none of the
        // FacebookCallback methods run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void share(Activity activity, ShareInterface.ShareObject shareObject, OnShare onShare) {
        LCMLog.d(TAG, "invoke facebook share");
        // Covers a direct share call without a prior onCreate, or from another activity.
        if (mContext == null || (activity != null && activity != mContext)) {
            initProvider(activity);
        }
        if (!isInstalledApp()) {
            if (onShare != null) {
                onShare.onError(1001, "Facebook app not installed.");
            }
            return;
        }
        // Validation failures report to the listener passed in but do not store it, so the
        // listener kept from a previous share stays in place.
        if (shareObject == null) {
            if (onShare != null) {
                onShare.onError(1002, "shareObject is null!");
            }
            return;
        }
        this.onShare = onShare;
        this.shareObject = shareObject;
        // 0: photo, 1: link, 2: video
        switch (shareObject.shareType) {
            case 0:
                shareImage();
                break;
            case 1:
                shareWebURL();
                break;
            case 2:
                shareVideoURL();
                break;
            // Any other shareType returns without showing a dialog or calling onShare.
            default:
                break;
        }
    }

    @Override
    public void onShareSuccess(String shareMethod) {
    }

    @Override
    public void onShareFailure() {
    }

    public void shareImage() {
        // This reads imageUri, not imagePath, so a share object that carries only a file path
        // fails with 1002.
        if (shareObject.imageUri == null) {
            if (onShare != null) {
                onShare.onError(1002, "imageUri is null!");
            }
            return;
        }
        SharePhoto photo = new SharePhoto
                .Builder()
                .setImageUrl(shareObject.imageUri)
                .build();

        SharePhotoContent content = new SharePhotoContent
                .Builder()
                .addPhoto(photo)
                .build();

        // When the dialog cannot present this content type, the method reports 1005 and shows
        // nothing.
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            shareDialog.show(content);
        } else {
            if (onShare != null) {
                onShare.onError(1005, "Cannot show facebook share dialog.");
            }
        }
    }

    public void shareWebURL() {
        if (shareObject.webUrl == null) {
            if (onShare != null) {
                onShare.onError(1002, "webUrl is null!");
            }
            return;
        }
        // The description becomes the quote shown with the link, and title is not used.
        ShareLinkContent content = new ShareLinkContent
                .Builder()
                .setContentUrl(Uri.parse(shareObject.webUrl))
                .setQuote(shareObject.description)
                .build();
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(content);
        } else {
            if (onShare != null) {
                onShare.onError(1005, "Cannot show facebook share dialog.");
            }
        }
    }

    public void shareVideoURL() {
        if (shareObject.videoUri == null) {
            if (onShare != null) {
                onShare.onError(1002, "videoUri is null!");
            }
            return;
        }

        // videoUri is passed as a local URL, so it is expected to point at a file on the device.
        ShareVideo video = new ShareVideo
                .Builder()
                .setLocalUrl(shareObject.videoUri)
                .build();

        ShareVideoContent content = new ShareVideoContent
                .Builder()
                .setVideo(video)
                .build();
        if (ShareDialog.canShow(ShareVideoContent.class)) {
            shareDialog.show(content);
        } else {
            if (onShare != null) {
                onShare.onError(1005, "Cannot show facebook share dialog.");
            }
        }
    }
}
