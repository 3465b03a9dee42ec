package com.sydelix.lcm.customerserviceprovider.utils;

import android.graphics.Bitmap;

/**
 * Sizes of chat thumbnails.
 */
public class ImageUtils {

    /**
     * {width, height} of the bitmap, or null when it has none.
     */
    public static int[] decodeBound(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        return new int[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    /**
     * Keeps the aspect ratio with the long side brought within [min, max]; the short side is then
     * kept at least min.
     */
    public static ImageSize getThumbnailDisplaySize(int width, int height, int max, int min) {
        ImageSize size = new ImageSize();
        if (width <= 0 || height <= 0) {
            size.width = min;
            size.height = min;
            return size;
        }
        int longSide = Math.max(width, height);
        float scale = 1f;
        if (longSide > max) {
            scale = (float) max / longSide;
        } else if (longSide < min) {
            scale = (float) min / longSide;
        }
        size.width = Math.max(min, Math.round(width * scale));
        size.height = Math.max(min, Math.round(height * scale));
        return size;
    }

    public static class ImageSize {
        public int width;
        public int height;
    }
}
