/*
 * Shares to QQ by starting QQ's own ACTION_SEND screen with an image stream, plus the title,
 * description and link joined as text. share prefers an existing imagePath, turned into a content
 * URI through LCMFileProvider, and otherwise uses shareObject.imageUri. Failures go to
 * onShare.onError with codes 1001 to 1003. mContext is the only state: onCreate sets it once,
 * share overwrites it with the calling activity, onDestroy clears it, and isInstalledApp reads it,
 * so isInstalledApp answers false before either call. The other lifecycle and result hooks do
 * nothing.
 */
package com.sydelix.lcm.store.dena.share.qq;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sydelix.lcm.base.callback.OnShare;
import com.sydelix.lcm.base.interfaces.ShareInterface;
import com.sydelix.lcm.base.store.interfaces.ShareProvider;
import com.sydelix.lcm.base.store.utils.ApkUtils;
import com.sydelix.lcm.base.utils.LCMFileProvider;
import com.sydelix.lcm.base.utils.LCMLog;

import org.json.JSONObject;

import java.io.File;

/**
 * Shares to a QQ chat through the QQ app's share screen (ACTION_SEND): the image as a content URI,
 * title, description and link as text. QQ answers nothing to this intent, so the share counts as
 * done once QQ is opened.
 */
public class QqShareProvider implements ShareProvider {

    private static final String TAG = QqShareProvider.class.getSimpleName();

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private Activity mContext;

    @Override
    public boolean isInstalledApp() {
        return mContext != null && ApkUtils.isQQInstalled(mContext);
    }

    @Override
    public void onCreate(Activity activity) {
        LCMLog.d(TAG, "Instantiate " + TAG);
        // Keeps the first activity only; a later onCreate with another activity leaves mContext as
        // it was until share or onDestroy replaces it.
        if (mContext == null) {
            mContext = activity;
        }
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
        mContext = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void share(Activity activity, ShareInterface.ShareObject shareObject, OnShare onShare) {
        // Set before the install check because isInstalledApp reads mContext; this also lets share
        // work without an earlier onCreate.
        mContext = activity;
        if (!isInstalledApp()) {
            error(onShare, 1001, "QQ not installed");
            return;
        }
        // Checked after the install test, so with QQ missing a null object reports 1001, not 1002.
        if (shareObject == null) {
            error(onShare, 1002, "shareObject is null");
            return;
        }
        Uri imageUri = shareObject.imageUri;
        // An existing file at imagePath wins over imageUri; a path that does not exist falls back
        // to imageUri as given.
        if (shareObject.imagePath != null && new File(shareObject.imagePath).exists()) {
            try {
                imageUri = LCMFileProvider.getUriForFile(activity, new File(shareObject.imagePath));
            } catch (IllegalArgumentException e) {
                // not under a directory the file provider shares
                LCMLog.e(TAG, "image not shareable: " + shareObject.imagePath);
                // Cleared rather than kept at shareObject.imageUri, so an existing file outside
                // the provider's directories ends in the 1002 error even when imageUri was set.
                imageUri = null;
            }
        }
        if (imageUri == null) {
            error(onShare, 1002, "Can't load image");
            return;
        }

        // Joins the non-empty parts with newlines and no leading separator; for example title "A",
        // empty description and link "u" give "A\nu".
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{shareObject.title, shareObject.description, shareObject.webUrl}) {
            if (!TextUtils.isEmpty(part)) {
                text.append(text.length() == 0 ? "" : "\n").append(part);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Pinning the package skips the chooser; if QQ has no matching activity, startActivity
        // throws ActivityNotFoundException, which ends in code 1003 below.
        intent.setPackage(QQ_PACKAGE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, shareObject.title);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        // Lets QQ read the content URI for the image.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LCMLog.e(TAG, "QQ share screen not found: " + e.getMessage());
            error(onShare, 1003, "QQ share not available");
            return;
        }
        // Success is reported as soon as QQ's screen starts, with an empty JSON object, because
        // this intent returns no result.
        if (onShare != null) {
            onShare.onSuccess(new JSONObject());
        }
    }

    @Override
    public void onShareSuccess(String shareMethod) {
    }

    @Override
    public void onShareFailure() {
    }

    /**
     * Logs every error, but calls onShare only when it is not null.
     */
    private static void error(OnShare onShare, int code, String message) {
        LCMLog.e(TAG, message);
        if (onShare != null) {
            onShare.onError(code, message);
        }
    }
}
