package com.sydelix.lcm.base.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * Scales the bitmap down until its JPEG (quality 100) takes at most maxSizeKb kilobytes; the
     * bitmap itself when it is small enough already.
     */
    public static Bitmap imageZoom(int maxSizeKb, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = bitmap;
        double sizeKb = jpegSizeKb(result);
        while (sizeKb > maxSizeKb && result.getWidth() > 1 && result.getHeight() > 1) {
            // Area scales with the square of the side, so shrink each side by the square root.
            double ratio = Math.sqrt(sizeKb / maxSizeKb);
            int width = Math.max(1, (int) (result.getWidth() / ratio));
            int height = Math.max(1, (int) (result.getHeight() / ratio));
            if (width == result.getWidth() && height == result.getHeight()) {
                width = Math.max(1, width - 1);
                height = Math.max(1, height - 1);
            }
            result = Bitmap.createScaledBitmap(result, width, height, true);
            sizeKb = jpegSizeKb(result);
        }
        return result;
    }

    private static double jpegSizeKb(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.size() / 1024.0;
    }

    /**
     * Decodes the image file, sampled down by powers of two until it fits maxWidth x maxHeight;
     * null when the file cannot be decoded.
     */
    public Bitmap decodeBitmap(String path, int maxWidth, int maxHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            LCMLog.e(TAG, "decodeBitmap: not an image: " + path);
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            LCMLog.e(TAG, "decodeBitmap: out of memory: " + path);
            return null;
        }
    }

    /**
     * Decodes the image behind uri; null when it cannot be read.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LCMLog.e(TAG, "loadBitmapFromUri failed: " + uri, e);
            return null;
        }
    }
}
