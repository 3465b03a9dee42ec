/*
 * Registers one ContentObserver on the internal and one on the external image store, whose
 * callbacks run on the main looper through mHandler. Each change queries that store's newest row
 * by DATE_ADDED, reads missing sizes from the file header and passes the row through isScreenShot.
 * A hit is kept in mLastPath and sent to the listener. startListen and stopListen pair up, keyed
 * on mExternalObserver, and stopListen also clears mLastPath.
 */
package com.sydelix.lcm.store.dena.screenshot;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.sydelix.lcm.base.utils.LCMLog;

import java.util.Locale;

/**
 * Watches the media store for new screenshots: the newest image, added after listening started and
 * within the last few seconds, no larger than the screen, whose path names a screenshot.
 */
public class ScreenShotListenManager {
    private static final String TAG = ScreenShotListenManager.class.getSimpleName();

    /**
     * Only these four columns are read from the newest row.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT,
    };

    /**
     * Matched as substrings of the lower-cased path, so a folder name such as Screenshots matches
     * screenshot as well as a file name.
     */
    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap", "截屏"
    };

    /**
     * An image counts as new for this many seconds after it was added.
     */
    private static final long MAX_AGE_SEC = 10;

    private final Activity mActivity;
    /**
     * Observer callbacks, and so the media query and the listener call, run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnScreenShotListener mListener;
    private ContentObserver mInternalObserver;
    private ContentObserver mExternalObserver;
    /**
     * In seconds, the same unit as DATE_ADDED, so the two compare directly.
     */
    private long mStartTimeSec;
    private String mLastPath;

    private ScreenShotListenManager(Activity activity) {
        mActivity = activity;
    }

    public static ScreenShotListenManager newInstance(Activity activity) {
        return new ScreenShotListenManager(activity);
    }

    public void setListener(OnScreenShotListener listener) {
        mListener = listener;
    }

    /**
     * Does nothing while already listening.
     */
    public void startListen() {
        if (mExternalObserver != null) {
            return;
        }
        mStartTimeSec = System.currentTimeMillis() / 1000;
        mInternalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        mExternalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ContentResolver resolver = mActivity.getContentResolver();
        // Descendants are included so changes reported on single image URIs under each collection
        // are seen too.
        resolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, mInternalObserver);
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mExternalObserver);
        LCMLog.i(TAG, "startListen");
    }

    public void stopListen() {
        if (mExternalObserver == null) {
            return;
        }
        ContentResolver resolver = mActivity.getContentResolver();
        resolver.unregisterContentObserver(mInternalObserver);
        resolver.unregisterContentObserver(mExternalObserver);
        mInternalObserver = null;
        mExternalObserver = null;
        mLastPath = null;
        LCMLog.i(TAG, "stopListen");
    }

    private void handleMediaChange(Uri contentUri) {
        try (Cursor cursor = mActivity.getContentResolver().query(contentUri, PROJECTION, null, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            // A missing DATA or DATE_ADDED column throws and ends in the catch below; width and
            // height are optional.
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED));
            int widthIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
            int heightIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);
            int width = widthIndex >= 0 ? cursor.getInt(widthIndex) : 0;
            int height = heightIndex >= 0 ? cursor.getInt(heightIndex) : 0;
            if (width <= 0 || height <= 0) {
                // Without sizes in the media store, the file's own bounds are read.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Bounds-only decoding reads the size without loading pixels; a file that cannot
                // be read leaves a size that is not positive, which isScreenShot rejects.
                BitmapFactory.decodeFile(path, options);
                width = options.outWidth;
                height = options.outHeight;
            }
            if (isScreenShot(path, dateAdded, width, height)) {
                mLastPath = path;
                LCMLog.i(TAG, "screenshot: " + path + " " + width + "x" + height);
                if (mListener != null) {
                    mListener.onShot(path);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged and the listener is not called.
            LCMLog.e(TAG, "media query failed: " + e.getMessage());
        }
    }

    private boolean isScreenShot(String path, long dateAddedSec, int width, int height) {
        // The same image may be reported more than once.
        if (path == null || path.equals(mLastPath)) {
            return false;
        }
        long nowSec = System.currentTimeMillis() / 1000;
        // With a start of 1000, an image added at 995 is too old for this session; at now 1020,
        // one added at 1005 is 15 seconds old, over the 10 allowed.
        if (dateAddedSec < mStartTimeSec || nowSec - dateAddedSec > MAX_AGE_SEC) {
            return false;
        }
        Point screen = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        // Either orientation fits: on a 1080x2400 screen a 2400x1080 image passes.
        boolean fits = (width <= screen.x && height <= screen.y) || (width <= screen.y && height <= screen.x);
        if (width <= 0 || height <= 0 || !fits) {
            return false;
        }
        String lower = path.toLowerCase(Locale.US);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private class MediaObserver extends ContentObserver {
        private final Uri mContentUri;

        MediaObserver(Uri contentUri) {
            super(mHandler);
            mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Both observers share this path, each querying its own store.
            handleMediaChange(mContentUri);
        }
    }

    public interface OnScreenShotListener {
        void onShot(String imagePath);
    }
}
