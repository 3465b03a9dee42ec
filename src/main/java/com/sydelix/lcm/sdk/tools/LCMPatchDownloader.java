/*
 * Downloads a hot-fix patch described by a server JSON object, checks it, hands it to Tinker
 * through reflection and reports the outcome to a backend. The constructor reads URL, patch id,
 * version and MD5. start downloads only when the remote version is above the one stored in shared
 * preferences, and the download callback verifies the checksum before loading. Patch id and
 * version live in static fields, so the static onPatchSuccess and onPatchFailed report against the
 * downloader constructed last. Only onPatchSuccess stores the version, so a patch that fails or is
 * never reported is downloaded again on the next start.
 */
package com.sydelix.lcm.sdk.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.callback.FileCallBack;
import com.sydelix.lcm.http.exception.HttpError;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class LCMPatchDownloader {

    private final static String TAG = LCMPatchDownloader.class.getSimpleName();

    private final static String PREFS_FILE_NAME = "lcm_patch_file_version";

    private final static String PREFS_KEY_PATCH_VERSION = "patch_version";

    /**
     * Error codes appended to the report URL by onPatchFailed.
     */
    private static final int PATCH_FILE_CHECK_ERROR = 2;

    private static final int PATCH_DOWNLOADING_ERROR = 3;

    private Context mContext;

    /**
     * Static, so each constructor call overwrites it and the static report methods read the latest
     * value.
     */
    private static String mTinkerId;

    private String mDownloadUrl;

    private static int mVersion;

    private String mPatchMd5;

    /**
     * optString turns missing keys into empty strings and optInt turns a missing version into 0,
     * and start treats both as nothing to download.
     */
    public LCMPatchDownloader(Context context, JSONObject jsonObject) {
        this.mContext = context;
        this.mDownloadUrl = jsonObject.optString("downloadUrl");
        this.mTinkerId = jsonObject.optString("tinkerId");
        this.mVersion = jsonObject.optInt("version");
        this.mPatchMd5 = jsonObject.optString("md5");

        LCMLog.d(TAG, "=========== Patch Download Params ===========");
        LCMLog.d(TAG, "downloadUrl: " + mDownloadUrl);
        LCMLog.d(TAG, "tinkerId: " + mTinkerId);
        LCMLog.d(TAG, "version: " + mVersion);
        LCMLog.d(TAG, "md5: " + mPatchMd5);
        LCMLog.d(TAG, "=========== Patch Download Params ===========");
    }

    public void start() {
        if (TextUtils.isEmpty(mDownloadUrl) || TextUtils.isEmpty(mTinkerId)) {
            return;
        }

        int mLocalVersion = getLocalVersion();
        // The stored version defaults to 0, so a first patch needs version 1 or higher; an equal
        // or older version is skipped.
        if (mVersion > mLocalVersion) {
            downloadPatch(mDownloadUrl, getPatchDestPath());
        }
    }

    /**
     * Keeps the URL's file extension when the last path segment has a dot that is neither its
     * first nor its last character, else falls back to .apk. For example fix.zip gives .zip, while
     * patch, .hidden or fix. give .apk. With tinkerId t1 and version 5 the name ends in
     * _patch_t1_5.zip.
     */
    private String getPatchDestPath() {
        String fileName = Uri.parse(mDownloadUrl).getLastPathSegment();
        int index = fileName == null ? -1 : fileName.lastIndexOf('.');
        String fileExt = ".apk";
        if (index > 0 && (index + 1) < fileName.length()) {
            fileExt = fileName.substring(index);
        }
        String downloadFileDir = OsUtils.getAppRootDir(mContext)
            + File.separator + "download" + File.separator;

        return downloadFileDir + mContext.getPackageName() + "_patch_" +
            mTinkerId + "_" + mVersion + fileExt;
    }

    private int getLocalVersion() {
        SharedPreferences sharedPreferences =
            mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(PREFS_KEY_PATCH_VERSION, 0);
    }

    private static void setLocalVersion(Context context, int version) {
        SharedPreferences sharedPreferences =
            context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(PREFS_KEY_PATCH_VERSION, version).apply();
    }

    /**
     * Compares hex digests case-insensitively; a null local checksum never matches.
     */
    private boolean checkPatchFile(String path, String remoteMd5) {
        String localMd5 = MD5.fileCheckSum(path);
        return remoteMd5.equalsIgnoreCase(localMd5);
    }


    private void downloadPatch(String downloadUrl, final String fileDestPath) {
        LCMLog.d("fileDestPath: " + fileDestPath);
        if (fileDestPath == null) {
            return;
        }
        // An earlier file at the same path is removed so that this download begins with an empty
        // destination.
        File file = new File(fileDestPath);
        if (file.exists()) {
            file.delete();
        }
        HttpHelper.obtain().download(downloadUrl, fileDestPath, new FileCallBack() {

            @Override
            public void onStart(long total) {
                LCMLog.d("maxLength: " + total);
            }

            @Override
            public void onProgress(int progress) {
                LCMLog.d("progress: " + progress);
            }

            @Override
            public void onSuccess(File file) {
                LCMLog.d("file -> size: " + file.length());
                LCMLog.d("file -> path: " + file.getAbsolutePath());

                if (mContext != null) {
                    // With no MD5 from the server, the file is loaded unchecked.
                    if (!TextUtils.isEmpty(mPatchMd5)) {
                        boolean isValid = checkPatchFile(fileDestPath, mPatchMd5);
                        if (isValid) {
                            loadPatch(fileDestPath);
                        } else {
                            onPatchFailed(PATCH_FILE_CHECK_ERROR);
                        }
                    } else {
                        loadPatch(fileDestPath);
                    }
                }
            }

            @Override
            public void onFailure(HttpError httpError) {
                LCMLog.e("Error: " + httpError);
                onPatchFailed(PATCH_DOWNLOADING_ERROR);
            }
        });
    }

    /**
     * Tinker is reached by reflection, so this class compiles without it. If the class or method
     * is absent or the call throws, the stack trace is printed and no failure is reported.
     */
    private void loadPatch(String destPath) {
        LCMLog.d(TAG, "begin to load patch");
        try {
            Class<?> tinker = Class.forName("com.tencent.tinker.lib.tinker" +
                    ".TinkerInstaller");

            Method onReceiveUpgradePatch = tinker.getMethod(
                    "onReceiveUpgradePatch",
                    Context.class, String.class);
                onReceiveUpgradePatch.invoke(null, mContext, destPath);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The version is saved before the domain check, so it is stored even when no report can be
     * sent. With tinkerId t1 and errorCode 7 the POST goes to the domain plus /rest/tinker/t1/7,
     * with an empty JSON body.
     */
    public static void onPatchSuccess(Context context, int errorCode) {
        setLocalVersion(context, mVersion);

        String url = getDomain();
        if (url == null) {
            return;
        }
        url += mTinkerId + "/" + errorCode;

        HttpHelper.obtain().post(url, new JSONObject(), new IHttpCallBack() {
            @Override
            public void onSuccess(String response) {
                LCMLog.i(TAG, "onPatchSuccess response:" + response);
            }

            @Override
            public void onFailure(HttpError httpError) {
                LCMLog.e(TAG, "onPatchSuccess response error:" + httpError
                        .getMessage());

            }
        });
    }

    /**
     * Unlike onPatchSuccess this stores no version, so the next start with the same server version
     * downloads the patch again.
     */
    public static void onPatchFailed(int errorCode) {
        String url = getDomain();
        if (url == null) {
            return;
        }
        url += mTinkerId + "/" + errorCode;

        HttpHelper.obtain().post(url, new JSONObject(), new IHttpCallBack() {
            @Override
            public void onSuccess(String response) {
                LCMLog.i(TAG, "onPatchFailed response:" + response);
            }

            @Override
            public void onFailure(HttpError httpError) {
                LCMLog.e(TAG, "onPatchFailed response error:" + httpError
                        .getMessage());

            }
        });
    }

    /**
     * Returns null when no API domain is set, and both report methods then skip the request.
     */
    private static String getDomain() {
        if (!TextUtils.isEmpty(BaseApiConst.getDomain())) {
            return BaseApiConst.getDomain() + "/rest/tinker/";
        }
        return null;
    }

}
