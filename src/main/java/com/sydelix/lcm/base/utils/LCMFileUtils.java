package com.sydelix.lcm.base.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies and picture locations. Pictures go under the app's external Pictures directory
 * (the internal files directory when there is no external storage).
 */
public class LCMFileUtils {

    private static final String TAG = LCMFileUtils.class.getSimpleName();
    private static final String DIR_SCREENSHOTS = "screenshots";
    private static final String DIR_QRCODE = "qrcode";
    private static final String DIR_SHARE = "share";

    /**
     * Copies the content behind uri to destDir/fileName; the destination path, or null on failure.
     */
    public static String copyFile(Context context, Uri src, String destDir, String fileName) {
        try (InputStream in = context.getContentResolver().openInputStream(src)) {
            if (in == null) {
                LCMLog.e(TAG, "copyFile: cannot open " + src);
                return null;
            }
            return copy(in, destDir, fileName);
        } catch (IOException e) {
            LCMLog.e(TAG, "copyFile failed: " + src, e);
            return null;
        }
    }

    /**
     * Copies srcPath to destDir/fileName; the destination path, or null on failure.
     */
    public static String copyFile(String srcPath, String destDir, String fileName) {
        if (srcPath == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(srcPath)) {
            return copy(in, destDir, fileName);
        } catch (IOException e) {
            LCMLog.e(TAG, "copyFile failed: " + srcPath, e);
            return null;
        }
    }

    private static String copy(InputStream in, String destDir, String fileName) throws IOException {
        File dir = new File(destDir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        File dest = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        return dest.getAbsolutePath();
    }

    /**
     * Saves the bitmap as "<title>.jpg" in the share pictures directory, announces it to the media
     * scanner and returns its file:// URI; null on failure.
     */
    public static Uri getImageUri(Context context, Bitmap bitmap, String title) {
        if (bitmap == null) {
            return null;
        }
        File dir = picturesDir(context, DIR_SHARE);
        if (dir == null) {
            return null;
        }
        File file = new File(dir, title + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            LCMLog.e(TAG, "getImageUri: save failed", e);
            return null;
        }
        notifySyncGallery(context, file.getAbsolutePath());
        return Uri.fromFile(file);
    }

    /**
     * The file path of a file:// URI, or of a media content:// URI (its DATA column); null otherwise.
     */
    public static String getMediaFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (Exception e) {
                LCMLog.e(TAG, "getMediaFilePath failed: " + uri, e);
            }
        }
        return null;
    }

    public static String getQRCodeSavePath(Context context) {
        File dir = picturesDir(context, DIR_QRCODE);
        return dir == null ? null : dir.getAbsolutePath();
    }

    /**
     * The directory for saved screenshots; null when it cannot be created.
     */
    public static String getScreenShotsPath(Activity activity) {
        File dir = picturesDir(activity, DIR_SCREENSHOTS);
        return dir == null ? null : dir.getAbsolutePath();
    }

    /**
     * Asks the media scanner to index the file so it shows in the gallery. A null path is ignored.
     */
    public static void notifySyncGallery(Context context, String path) {
        if (path == null) {
            return;
        }
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    private static File picturesDir(Context context, String name) {
        File base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (base == null) {
            base = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        File dir = new File(base, name);
        if (!dir.exists() && !dir.mkdirs()) {
            LCMLog.e(TAG, "cannot create " + dir);
            return null;
        }
        return dir;
    }
}
