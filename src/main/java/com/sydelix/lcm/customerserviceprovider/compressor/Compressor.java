/*
 * Shrinks a picture file in three steps: it reads only the bounds, decodes with power-of-two
 * subsampling, then scales exactly so the long side is at most MAX_SIDE. It writes the result as a
 * JPEG at QUALITY into a cache subdirectory and returns that file. Any failure (not a picture,
 * decode, directory or write) throws IOException.
 */
package com.sydelix.lcm.customerserviceprovider.compressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shrinks a picture before upload: at most MAX_SIDE pixels on its long side, saved as JPEG in the
 * cache directory under the source file's name.
 */
public class Compressor {

    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 80;
    private static final String DIR = "cs_compressed";

    private final Context mContext;

    public Compressor(Context context) {
        mContext = context;
    }

    public File compressToFile(File file) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // A file that is not a picture leaves the bounds at zero or below.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not a picture: " + file);
        }

        // power-of-two subsampling first, exact scaling after
        BitmapFactory.Options options = new BitmapFactory.Options();
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        options.inSampleSize = 1;
        // Keeps the decoded long side at or above MAX_SIDE, so the later step only shrinks. For
        // example, 5000: 5000/2=2500 ≥ 1280 gives a sample size of 2, and 5000/4=1250 stops the
        // loop. The decoded side is about 2500, which is then scaled by 1280/2500.
        while (longSide / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + file);
        }
        int sampledLong = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (sampledLong > MAX_SIDE) {
            float scale = (float) MAX_SIDE / sampledLong;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap can return the same bitmap, and recycling it would free the one
            // still in use.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }

        File dir = new File(mContext.getCacheDir(), DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // FileOutputStream truncates, so a later source with the same name overwrites this output.
        File out = new File(dir, file.getName());
        try (OutputStream stream = new FileOutputStream(out)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream)) {
                throw new IOException("cannot write " + out);
            }
        } finally {
            // Recycles in finally, so the bitmap is freed whether compress succeeds or throws.
            bitmap.recycle();
        }
        return out;
    }
}
