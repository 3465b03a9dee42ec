/*
 * Opens a LINE share link for an image reference: share checks its inputs, reports bad input to
 * OnShare with code 1002, and otherwise starts a VIEW intent whose URL carries the image URI's
 * string as encoded text. Only onCreate and onDestroy do anything among the lifecycle hooks;
 * onCreate keeps the first Activity it gets, and onDestroy drops both that Activity and the stored
 * callback.
 */
package com.sydelix.lcm.store.dena.share.line;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sydelix.lcm.base.callback.OnShare;
import com.sydelix.lcm.base.interfaces.ShareInterface;
import com.sydelix.lcm.base.store.interfaces.ShareProvider;
import com.sydelix.lcm.base.utils.LCMLog;

public class LineShareProvider implements ShareProvider {

    private static final String TAG = LineShareProvider.class.getSimpleName();

    private static final int REQUEST_CODE_LINE_SHARE = 1012;

    private Activity mContext;

    private OnShare mOnShare;

    @Override
    public boolean isInstalledApp() {
        return true;
    }

    @Override
    public void onCreate(Activity context) {
        LCMLog.d(TAG, "Instantiate " + TAG);
        // Only the first Activity is kept; later onCreate calls are ignored until onDestroy clears
        // mContext.
        if (mContext == null) {
            initProvider(context);
        }

    }

    private void initProvider(Activity context) {
        this.mContext = context;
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
        if (mOnShare != null) {
            mOnShare = null;
        }

        if (mContext != null) {
            mContext = null;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void share(Activity activity, ShareInterface.ShareObject shareObject, OnShare onShare) {
        if (!isInstalledApp()) {
            if (onShare != null) {
                onShare.onError(1001, "LINE not installed");
            }
            return;
        }

        if (shareObject == null) {
            if (onShare != null) {
                onShare.onError(1002, "shareObject is null");
            }
            return;
        }

        if (shareObject.imageUri == null) {
            if (onShare != null) {
                onShare.onError(1002, "imageUri is null!");
            }
            return;
        }

        // The callback is stored only after every check passes, so a rejected call leaves any
        // earlier callback in place.
        this.mOnShare = onShare;

        StringBuilder sb = new StringBuilder();
        sb.append("https://line.me/R/share?text=");
        sb.append(Uri.encode(shareObject.imageUri.toString()));


        String url = sb.toString();
        LCMLog.d(TAG, url);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // The intent starts on the Activity passed to share, not on mContext, so this works even
        // if onCreate never ran.
        activity.startActivityForResult(intent, REQUEST_CODE_LINE_SHARE);
    }

    @Override
    public void onShareSuccess(String shareMethod) {
    }


    @Override
    public void onShareFailure() {
    }
}
