package com.sydelix.lcm.imageloader;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of bitmaps by URL, bounded to an eighth of the heap (sized in KiB).
 */
public class ImageCache {

    private final LruCache<String, Bitmap> mCache;

    public ImageCache() {
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap get(String url) {
        return mCache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }
}
