/*
 * Loads bitmaps into ImageViews from a memory or disk cache, or else downloads them on a fixed
 * thread pool and posts the result back to the main thread. The URL-based overloads feed into the
 * four-argument displayImage, which tags the view with the URL so a late download only replaces
 * the image if the view still wants that URL. Downloaded bitmaps are put into the memory cache.
 * One shared instance is created on the first getInstance call and keeps the context passed then.
 */
package com.sydelix.lcm.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private final DiskCache mDiskCache;
    private final ImageCache mImageCache = new ImageCache();
    private final ExecutorService mExecutorService;

    private static ImageLoader instance;

    private ImageLoader(Context context) {
        mDiskCache = new DiskCache(context);
        // One worker per available processor; further downloads queue behind them.
        mExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public synchronized static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }
    
    /**
     * display image
     * @param url
     * @param imageView
     */
    public void displayImage(final String url, final ImageView imageView) {
    	// Overloads without the flag read from the memory cache, as usingDiskCache is false.
    	displayImage(new DefaultRequest(url), imageView, false);
    }
    
    /**
     * display image
     * @param url
     * @param imageView
     * @param usingDiskCache
     */
    public void displayImage(final String url, final ImageView imageView, boolean usingDiskCache) {
    	displayImage(new DefaultRequest(url), imageView, usingDiskCache);
    }
    
    /**
     * display image
     * @param request
     * @param imageView
     */
    public void displayImage(final Request request, final ImageView imageView) {
    	displayImage(request, imageView, false);
    }
    
    /**
     * display image
     * @param request
     * @param imageView
     * @param usingDiskCache
     */
    public void displayImage(final Request request, final ImageView imageView, boolean usingDiskCache) {
    	displayImage(request, imageView, usingDiskCache, null);
    }

    /**
     * Works on a local file path on the calling thread: a name ending in .gif in any case becomes
     * a GifDrawable set on the view, while anything else is decoded and only handed to the
     * callback, not shown; a read error is printed and the callback is skipped.
     */
    public void displayImage(final String path, final ImageView view, final Callback callback){
        File gifFile = new File(path);
        if(gifFile.getName().toLowerCase().endsWith(".gif")){
            GifDrawable gifDrawable = new GifDrawable(path,view);
            view.setImageDrawable(gifDrawable);
        }else {
            try (FileInputStream fins = new FileInputStream(path)) {
                callback.onResourceReady(BitmapFactory.decodeStream(fins));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * display image
     * @param request
     * @param imageView
     * @param usingDiskCache
     * @param callback
     *
     */
    public void displayImage(final Request request, final ImageView imageView, boolean usingDiskCache, final Callback callback) {
        final String url = request.getUrl();
        // A null URL ends the call with no image change and no callback.
        if (url == null) {
            return;
        }

        // The flag picks exactly one cache to read; the other is not consulted.
        Bitmap bitmap = usingDiskCache ? mDiskCache.get(url) : mImageCache.get(url);
        if (bitmap != null) {
            // Tagging on a hit as well means an older download still running for this view no
            // longer matches the tag and will not overwrite this image.
            imageView.setTag(url);
            imageView.setImageBitmap(bitmap);
            if (null != callback)
                callback.onResourceReady(bitmap);
            return;
        }

        imageView.setTag(url);
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = downloadImage(request);

                // A failed download leaves the view and the cache untouched and calls no callback.
                if (bitmap == null) {
                    return;
                }

                // views are touched on the main thread only
                new Handler(Looper.getMainLooper()).post(() -> {
                // E.g. a list row tagged "a" and then reused for "b": when "a" arrives the tags
                // differ, so the row keeps showing "b", yet "a" is still cached below.
                if (imageView.getTag().equals(url)) {
                    imageView.setImageBitmap(bitmap);
                }
                mImageCache.put(url, bitmap);

                if(null!=callback)
                    callback.onResourceReady(bitmap);
                });
            }
        });
    }

    //get image from url
    public Bitmap downloadImage(Request request) {
        // Blocks the calling thread on the network; returns null when the URL is malformed, the
        // request fails or the body is not a decodable image.
        Bitmap bitmap = null;

        HttpURLConnection conn = null;

        try {
            URL url = new URL(request.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            Map<String, String> headers = request.getHeaders();
            // Headers are set as request properties before the input stream opens the connection.
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    conn.setRequestProperty(key, value);
                }
            }
            // 20 seconds each for connecting and for reading.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            bitmap = BitmapFactory.decodeStream(conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Invoked on the main thread after a download, and on the caller's thread for a cache hit or a
     * local file.
     */
    public interface Callback{
        void onResourceReady(Bitmap resource);
    }
}
