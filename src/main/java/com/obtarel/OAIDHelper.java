/*
 * Wraps MiitHelper to get a device id and to manage a certificate file that MiitHelper keeps in a
 * local directory. The id is not returned by getId; it arrives later through the IdListener given
 * to the constructor. isUpdatable compares version numbers parsed from cert file names to decide
 * whether a new cert is wanted. downloadCertFile fetches that cert through the shared HttpHelper,
 * checks its MD5 when one is given, and only then calls MiitHelper.onCertUpdated.
 */
package com.obtarel;

import android.content.Context;
import android.text.TextUtils;

import com.sydelix.lcm.application.MiitHelper;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.http.callback.FileCallBack;
import com.sydelix.lcm.http.exception.HttpError;

import java.io.File;

public class OAIDHelper {

    private final MiitHelper miitHelper;

    public interface IdListener {
        void onIdAvailable(String oaid);
    }

    public OAIDHelper(final IdListener listener) {
        // Forwards each id that MiitHelper reports to the listener unchanged.
        this.miitHelper = new MiitHelper(new MiitHelper.AppIdsUpdater() {
            @Override
            public void OnIdsValid(String oaid) {
                listener.onIdAvailable(oaid);
            }
        });
    }

    public static void init(Context context) {
        MiitHelper.initSdk(context);
    }

    public void getId(Context context) {
        if (miitHelper != null) {
            miitHelper.getDeviceIds(context);
        }
    }

    public static boolean sdkAvailable() {
        return MiitHelper.sdkAvailable();
    }

    /**
     * Returns a file only when MiitHelper names a cert and that file exists. The directory and
     * name are joined by plain concatenation, so the directory path must already end with a
     * separator.
     */
    public static File getCertLocalFile(Context context) {
        File file = null;
        String fileName = MiitHelper.getCertFileName(context);
        if (TextUtils.isEmpty(fileName)) {
            return file;
        }
        String localPath = MiitHelper.getCertLocalPath(context);
        file = new File(localPath + fileName);

        return file.exists() ? file : null;
    }

    public static void downloadCertFile(final Context context, String fileUrl, String fileName, final String md5) {
        String dirName = MiitHelper.getCertLocalPath(context);
        // Without a cert directory, nothing is downloaded and there is no callback or log.
        if (dirName == null || dirName.isEmpty()) {
            return;
        }
        // Rejects any name containing a separator, as well as "." and "..", so the destination
        // cannot leave the cert directory.
        if (!isPlainFileName(fileName)) {
            LCMLog.e("invalid cert file name: " + fileName);
            return;
        }
        File dir = new File(dirName);
        if (!dir.exists()) {
            // mkdir creates only the last directory level, so the parent directories must already
            // exist.
            dir.mkdir();
        }

        String fileDestPath = dirName + fileName;
        LCMLog.d("fileDestPath: " + fileDestPath);
        File fileDest = new File(fileDestPath);
        // The old file is deleted before the download starts, so a failed download leaves no cert
        // under that name.
        if (fileDest.exists()) {
            fileDest.delete();
        }

        HttpHelper.obtain().download(fileUrl, fileDestPath, new FileCallBack() {
            @Override
            public void onStart(long maxLength) {
                LCMLog.d("maxLength: " + maxLength);
            }

            @Override
            public void onProgress(int progress) {
                LCMLog.d("progress: " + progress);
            }

            @Override
            public void onSuccess(File file) {
                LCMLog.d("file -> size: " + file.length());
                LCMLog.d("file -> path: " + file.getAbsolutePath());
                // The file is accepted only if its MD5 matches case-insensitively; on a mismatch
                // it is deleted and onCertUpdated is not called. An empty md5 skips the check.
                // With a null context, the downloaded file is kept but onCertUpdated is not
                // called.
                if (context != null) {
                    if (!TextUtils.isEmpty(md5)) {
                        String fileCheckSum = MD5.fileCheckSum(fileDestPath);
                        if (md5.equalsIgnoreCase(fileCheckSum)) {
                            LCMLog.d("file check sum succeed");
                            MiitHelper.onCertUpdated();
                        } else {
                            LCMLog.d("file check sum failed");
                            File downloaded = new File(fileDestPath);
                            if (downloaded.exists()) {
                                downloaded.delete();
                            }
                        }
                    } else {
                        LCMLog.d("md5 is empty");
                        MiitHelper.onCertUpdated();
                    }
                }
            }

            @Override
            public void onFailure(HttpError error) {
                // A failure is only logged; there is no retry, and the file deleted earlier stays
                // gone.
                LCMLog.e("file download failed: " + error);
            }
        });
    }

    /**
     * Example: "abc_3.pem" passes, while "", "a/b", "a\b" and ".." all fail.
     */
    private static boolean isPlainFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        return !fileName.isEmpty()
                && fileName.indexOf('/') < 0
                && fileName.indexOf('\\') < 0
                && fileName.indexOf(File.separatorChar) < 0
                && !".".equals(fileName)
                && !"..".equals(fileName);
    }

    // 从 "xxx_<version>.<ext>" 形式的文件名中解析版本号，失败返回 -1
    private static int getCertVersion(String fileName) {
        // Example: in "abc_12.pem" the last "_" is at index 3 and the next "." is at 6, so
        // substring(4, 6) is "12" and the result is 12. "abc.pem" has no "_" and gives -1, and
        // "abc_x.pem" fails to parse and also gives -1.
        int version = -1;
        int index0 = fileName.lastIndexOf("_");
        // A "_" at index 0 is rejected too, so the name needs at least one character before the
        // version.
        if (index0 <= 0) {
            return version;
        }
        // The search starts after index0 > 0, so -1 is the only value that can fail this check.
        int index1 = fileName.indexOf(".", index0);
        if (index1 <= 0) {
            return version;
        }
        try {
            String verStr = fileName.substring(index0 + 1, index1);
            version = Integer.parseInt(verStr);
        } catch (Exception e) {
            LCMLog.e("Parsing version from fileName failed: " + e.getMessage());
        }

        return version;
    }

    /**
     * A new cert counts as an update when no cert name is known at all, or when its version is
     * strictly greater than the version of the downloaded file, or of the bundled asset if nothing
     * has been downloaded. Example: current "abc_3.pem" and new "abc_4.pem" give 4 > 3, so true;
     * equal versions give false. A new name without a readable version gets -1 and is never newer
     * than a named cert.
     */
    public static boolean isUpdatable(Context context, String newAssetName) {
        boolean updatable = false;
        String fileName = MiitHelper.getCertFileName(context);
        if (TextUtils.isEmpty(fileName)) {
            String assetName = MiitHelper.getCertAssetName(context);
            if (TextUtils.isEmpty(assetName)) {
                updatable = true;
            } else {
                updatable = getCertVersion(newAssetName) > getCertVersion(assetName);
            }
        } else {
            updatable = getCertVersion(newAssetName) > getCertVersion(fileName);
        }

        return updatable;
    }
}
