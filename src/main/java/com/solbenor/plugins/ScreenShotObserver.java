package com.solbenor.plugins;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.sydelix.lcm.base.utils.LCMLog;

import java.util.Locale;

/**
 * 监听媒体库中新增的截屏图片：路径含截屏关键字、刚刚加入且尺寸不超过屏幕的图片视为截屏，回调其路径。
 */
public class ScreenShotObserver {

    private static final String TAG = "ScreenShotObserver";

    private static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT,
    };

    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap", "截屏"
    };

    /** 图片加入媒体库后多久之内仍算新截屏（秒） */
    private static final long MAX_AGE_SEC = 10;

    public interface ScreenShotCallback {
        void onScreenShot(String pathName);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ContentObserver internalObserver;
    private ContentObserver externalObserver;
    private ScreenShotCallback listener;
    private long startTimeSec;
    private String lastPath;

    private ScreenShotObserver(Context context) {
        this.context = context;
    }

    public static ScreenShotObserver newInstance(Context context) {
        return new ScreenShotObserver(context);
    }

    public void setListener(ScreenShotCallback listener) {
        this.listener = listener;
    }

    public void startListen() {
        if (externalObserver != null) {
            return;
        }
        startTimeSec = System.currentTimeMillis() / 1000;
        internalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        externalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ContentResolver resolver = context.getContentResolver();
        resolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, internalObserver);
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, externalObserver);
        LCMLog.i(TAG, "开始监听截屏");
    }

    public void stopListen() {
        if (externalObserver == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(internalObserver);
        resolver.unregisterContentObserver(externalObserver);
        internalObserver = null;
        externalObserver = null;
        lastPath = null;
        LCMLog.i(TAG, "停止监听截屏");
    }

    private void handleMediaChange(Uri contentUri) {
        // 最新加入的一张图片
        try (Cursor cursor = context.getContentResolver().query(contentUri, PROJECTION, null, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED));
            int widthIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
            int heightIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);
            int width = widthIndex >= 0 ? cursor.getInt(widthIndex) : 0;
            int height = heightIndex >= 0 ? cursor.getInt(heightIndex) : 0;
            if (width <= 0 || height <= 0) {
                // 媒体库没有尺寸时从文件读取
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                width = options.outWidth;
                height = options.outHeight;
            }
            if (isScreenShot(path, dateAdded, width, height)) {
                lastPath = path;
                LCMLog.i(TAG, "截屏: " + path + " " + width + "x" + height);
                if (listener != null) {
                    listener.onScreenShot(path);
                }
            }
        } catch (Exception e) {
            LCMLog.e(TAG, "读取媒体库失败: " + e.getMessage());
        }
    }

    private boolean isScreenShot(String path, long dateAddedSec, int width, int height) {
        if (path == null || path.equals(lastPath)) {
            return false;
        }
        long nowSec = System.currentTimeMillis() / 1000;
        if (dateAddedSec < startTimeSec || nowSec - dateAddedSec > MAX_AGE_SEC) {
            return false;
        }
        Point screen = getScreenRealSize();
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

    private Point getScreenRealSize() {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }

    private class MediaObserver extends ContentObserver {
        private final Uri contentUri;

        MediaObserver(Uri contentUri) {
            super(handler);
            this.contentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handleMediaChange(contentUri);
        }
    }
}
