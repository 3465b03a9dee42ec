/*
 * Stores bitmaps as PNG files in the app's cache folder, each named by the MD5 hex of its URL, so
 * get and put for the same URL meet at the same file.
 */
package com.sydelix.lcm.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.sydelix.lcm.base.utils.MD5;

import java.io.File;
import java.io.FileOutputStream;

public class DiskCache {

    private final String cacheDir;

    public DiskCache(Context context) {
        // Chosen once per instance; it is null when neither cache folder can be obtained.
        this.cacheDir = getAppRootDir(context);
    }

    public Bitmap get(String url) {
        // decodeFile yields null when the file is absent or undecodable, which callers treat as a
        // cache miss.
        return BitmapFactory.decodeFile(cacheDir + File.separator + MD5.encode2Hex(url));
    }

    public void put(String url, Bitmap bitmap) {
        FileOutputStream fs = null;

        try {
            fs = new FileOutputStream(cacheDir + File.separator + MD5.encode2Hex(url));
            // PNG is lossless, so the quality value 100 has no effect; an existing file for the
            // same URL is overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String getAppRootDir(Context context) {
        File file = null;

        // The external cache is used only while external storage is mounted; otherwise the
        // internal cache folder is tried.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = context.getExternalCacheDir();
        }

        if (file == null) {
            file = context.getCacheDir();
        }

        if (file == null) {
            Log.e("DiskCache", "Can not get cache directory!");
            return null;
        }

        return file.getAbsolutePath();
    }
}
