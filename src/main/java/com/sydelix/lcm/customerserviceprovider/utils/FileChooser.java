package com.sydelix.lcm.customerserviceprovider.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.sydelix.lcm.customerserviceprovider.CSLog;

/**
 * Picks a picture from the gallery for a fragment: get().with(fragment).listener(l).gallery().open(),
 * and the fragment hands its onActivityResult back through onActivityResult.
 */
public class FileChooser {

    private static final String TAG = "FileChooser";

    /** Fragment request codes must fit in 16 bits. */
    public static final int REQUEST_CODE_GALLERY = 12040;

    private static FileChooser sInstance;

    private Fragment mFragment;
    private OnFileChooseCallBack mCallBack;
    private Intent mIntent;

    public static synchronized FileChooser get() {
        if (sInstance == null) {
            sInstance = new FileChooser();
        }
        return sInstance;
    }

    public FileChooser with(Fragment fragment) {
        mFragment = fragment;
        return this;
    }

    public FileChooser listener(OnFileChooseCallBack callBack) {
        mCallBack = callBack;
        return this;
    }

    public FileChooser gallery() {
        mIntent = new Intent(Intent.ACTION_PICK);
        mIntent.setType("image/*");
        return this;
    }

    public void open() {
        if (mFragment == null || mIntent == null) {
            CSLog.e(TAG, "open without fragment or source");
            return;
        }
        try {
            mFragment.startActivityForResult(mIntent, REQUEST_CODE_GALLERY);
        } catch (ActivityNotFoundException e) {
            CSLog.e(TAG, "no gallery: " + e.getMessage());
        }
    }

    /**
     * Calls the listener with the picked picture's uri; a thumbnail in the "data" extra is passed
     * as the bitmap, a file uri's path as the path (else null).
     */
    public void onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_GALLERY) {
            return;
        }
        OnFileChooseCallBack callBack = mCallBack;
        mFragment = null;
        mCallBack = null;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            CSLog.i(TAG, "nothing picked, result " + resultCode);
            return;
        }
        Uri uri = data.getData();
        Bitmap bitmap = data.getParcelableExtra("data");
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : null;
        CSLog.d(TAG, "picked " + uri);
        if (callBack != null) {
            callBack.onCallBack(uri, bitmap, path);
        }
    }

    public interface OnFileChooseCallBack {
        void onCallBack(Uri uri, Bitmap bitmap, String path);
    }
}
