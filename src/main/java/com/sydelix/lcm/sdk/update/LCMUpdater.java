/*
 * Runs an in-app update flow: it shows an update dialog, fetches either a full APK or a patch
 * through DownloadService, verifies the MD5, rebuilds an APK from a patch when needed, and then
 * installs it or redirects to a store or web page. download() asks the server for the file size on
 * a worker thread and decides whether to keep, resume or delete the local file before starting the
 * service. The constructor also registers a network-state callback that starts the same service
 * again. Progress reaches the UI through a static ProcessChangeListener. The patch fields and
 * targetFilePath are shared mutable state: downloadFullApk clears the patch fields and the patch
 * step repoints targetFilePath, and every later step depends on both.
 */
package com.sydelix.lcm.sdk.update;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMFileProvider;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.common.NetworkUtils;
import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;

import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LCMUpdater {

    private final static String TAG = LCMUpdater.class.getSimpleName();

    /**
     * Values 0 to 4 match the literal status integers that download, checkMd5 and install pass to
     * setUpdateExtraData.
     */
    class ForceUpdateProcess {
        public static final int FORCE_UPDATE_START_DOWNLOAD = 0; // 0.开始更新
        public static final int UPDATE_END_DOWNLOAD_COMPLETED_SUCCESS = 1; // 1.下载完成
        public static final int UPDATE_END_DOWNLOAD_COMPLETED_FAIL = 2; // 2.下载完成但MD5校验失败
        public static final int UPDATE_END_DOWNLOAD_REDIRCT_TO_MARKET = 3; //3.跳转到GooglePlay
        public static final int UPDATE_END_DOWNLOAD_WEB_LINK = 4; //4.跳转到链接
    }

    /**
     * The value is 30000 milliseconds, which is the unit that HttpURLConnection.setConnectTimeout
     * expects.
     */
    public static final int CONNECTION_TIMEOUT_SEC = 30 * 1000;

    /**
     * Both arguments use the same unit. Where this class calls the listener itself, it passes
     * kilobytes (file length / 1024), or 1 and 1 for the redirect URL types. Equal values are
     * treated as "finished" by positiveButtonClickProcess.
     */
    public static interface ProcessChangeListener {
        void onProcessChange(long totalSize, long currentSize);
        void onError(LCMError error);
    }

    /**
     * This is static, so it outlives the instance that set it. Each download() call overwrites it,
     * and downloadFullApk reuses it for a skippable retry.
     */
    private static ProcessChangeListener mProcessChangeListener;
    
    /**
     * urlType selects the flow: 0 opens a store page, 1 downloads and installs the file, and 2
     * opens downloadUrl in a browser.
     */
    private final static int URL_TYPE_GOOGLE_PLAY = 0;

    private final static int URL_TYPE_DOWNLOAD_BACKGROUND = 1;

    private final static int URL_TYPE_WEB_LINK = 2;


    private Activity mActivity;

    /**
     * The resource lookup is used here only to read the download-error toast string.
     */
    private LCMResource R;

    private String targetAppVersion;

    private String downloadUrl;

    private boolean canSkip;

    private int urlType;

    private String fileMd5;

    private String description;

    /**
     * This is created lazily by isTargetFileExist, or set by download to whichever path is being
     * fetched (the patch or the full APK).
     */
    private File targetFile;

    /**
     * After a successful patch this is replaced with the patched APK path, because installApk
     * always installs whatever path this field holds.
     */
    private String targetFilePath;

    /**
     * A patch is used only while both patchUrl and patchMd5 are non-empty; downloadFullApk blanks
     * both fields to fall back to the full APK.
     */
    private String patchUrl;

    private String patchMd5;

    /**
     * This stays null unless the update was built as a patch.
     */
    private String targetPatchPath;

    private PreferencesUtils pUtils;

    /**
     * Both prefixes are removed from downloadUrl to get a store product id. The app-scheme form is
     * tried first when redirecting.
     */
    private static final String ONE_STORE_APP_PREFIX = "onestore://common/product/";
    private static final String ONE_STORE_WEB_PREFIX = "https://onesto.re/";

    public LCMUpdater(Activity activity, String targetAppVersion, final String downloadUrl, boolean canSkip, int urlType,
                      String fileMd5, String description, final String patchUrl, String patchMd5) {
        R = LCMResource.getInstance(activity);
        mActivity = activity;
        this.targetAppVersion = targetAppVersion;
        this.downloadUrl = downloadUrl;
        this.canSkip = canSkip;
        this.urlType = urlType;
        this.fileMd5 = fileMd5;
        this.description = description;
        this.targetFilePath = genDefaultTargetFilePath(activity, targetAppVersion);

        this.patchUrl = patchUrl;
        this.patchMd5 = patchMd5;
        // The patch file path is computed only in patch mode, so targetPatchPath is null for a
        // plain APK update.
        if (isPatch()) {
            this.targetPatchPath = getDefaultPatchPatch(mActivity, targetAppVersion);
        }

        pUtils = new PreferencesUtils(mActivity);

        // Inside this callback, downloadUrl and patchUrl are the constructor's final parameters,
        // not the fields. isPatch() and targetPatchPath still read the fields, so the full APK is
        // fetched once downloadFullApk has cleared the patch fields.
        NetWorkConnectionChangeReceiver.setOnGetNetworkState(new OnGetNetworkState() {
            @Override
            public void onGetState(int state) {
                LCMLog.d(TAG, "onGetState");
                // Only states 0 and 1 restart the service; any other state is ignored.
                if (1 == state || state == 0) {
                    String downloadUrl_;
                    String targetFilePath_;
                    if (isPatch()) {
                        downloadUrl_ = patchUrl;
                        targetFilePath_ = targetPatchPath;
                    } else {
                        downloadUrl_ = downloadUrl;
                        targetFilePath_ = targetFilePath;
                    }
                    // If the stored unfinished task points to the same URL, only the flag is
                    // cleared, so the partial file is left in place. A different stored task has
                    // its partial file deleted and its record wiped before the new download
                    // starts.
                    if (pUtils.getUTaskUrl() != null && downloadUrl_.equals(pUtils.getUTaskUrl())) {
                        pUtils.setUnfinishedTaskFlag(false);
                    } else if (pUtils.getUTaskUrl() != null && pUtils.getUTaskSPath() != null) {
                        pUtils.setUnfinishedTaskFlag(false);
                        File file = new File(pUtils.getUTaskSPath());
                        file.delete();
                        pUtils.setUTaskUrl(null);
                        pUtils.setUTaskSPath(null);
                    }
                    LCMLog.d(TAG, "Do download");
                    Intent dintent = new Intent(mActivity, DownloadService.class);
                    dintent.putExtra("KeyDownloadURL", downloadUrl_);
                    dintent.putExtra("KeyDownloadPATH", targetFilePath_);
                    mActivity.startService(dintent);
                }
            }
        });
    }

    /**
     * Each call records status 0. Offline devices and an empty downloadUrl return quietly without
     * any listener callback; the empty check is on downloadUrl even in patch mode.
     */
    public void download(final ProcessChangeListener processChangeListener) {
        LCMLog.d(TAG, "Invoke download()");
        setUpdateExtraData(0);
        mProcessChangeListener = processChangeListener;
        // Redirect types have nothing to download. Reporting 1 of 1 makes
        // positiveButtonClickProcess see completion, and there checkMd5 returns true for these
        // types and install performs the redirect.
        if (urlType == URL_TYPE_GOOGLE_PLAY || urlType == URL_TYPE_WEB_LINK) {
            processChangeListener.onProcessChange(1, 1);
            return;
        }
        if (NetworkUtils.getInstance(mActivity).isOnline() == false) {
            return;
        } else if (Utils.isEmpty(downloadUrl)) {
            LCMLog.e(TAG, "Download url is empty.");
            return;
        }

        final String downloadUrl_;
        final String targetFilePath_;
        if (isPatch()) {
            downloadUrl_ = patchUrl;
            targetFilePath_ = targetPatchPath;
        } else {
            downloadUrl_ = downloadUrl;
            targetFilePath_ = targetFilePath;
        }

        // The size callback runs on the worker thread, so the listener call below is posted to the
        // UI thread. The service is started directly from the worker thread.
        asyncGetFileSizeFromUrl(downloadUrl_, new OnGetFileSize() {

            @Override
            public void onGetFileSize(int expectedFileSize) {
                targetFile = new File(targetFilePath_);
                // If the file is missing, the local size is 0 and the branch below is skipped, so
                // the download starts fresh.
                final int localFileSize = getTargetFileSize();

                LCMLog.d(TAG, "Compare file size.\n" +
                        "localFileSize: " + localFileSize + "\n" +
                        "expectedFileSize: " + expectedFileSize);

                if (isTargetFileExist() == true) {
                    LCMLog.d(TAG, "File exists");
                    // An unknown size (-1) or a failed probe (0) against an existing file lands
                    // here. For example, a local file of 5000000 bytes against an expected -1 is
                    // deleted and downloaded again.
                    if (localFileSize > expectedFileSize) {
                        // delete and download
                        LCMLog.d(TAG, "Local file size > expected file size, delete and download again");
                        targetFile.delete();
                    } else if (localFileSize == expectedFileSize) {
                        // The network callback is cleared before the MD5 result is known, so from
                        // here on a connectivity change never restarts the service, whatever the
                        // outcome.
                        NetWorkConnectionChangeReceiver.setOnGetNetworkState(null);
                        if (checkMd5() == true) {
                            LCMLog.d(TAG, "Local file size == expected file size, and check MD5 success, return!You can install it now!");
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Sizes are reported in kilobytes, so a 10485760-byte file is
                                    // reported as 10240 of 10240, which triggers the completion
                                    // handling.
                                    processChangeListener.onProcessChange(localFileSize / 1024, localFileSize / 1024);
                                }
                            });
                            return;
                        } else {
                            LCMLog.d(TAG, "Local file size == expected file size, but check MD5 failure, delete and download again!");
                            targetFile.delete();
                            // A corrupt patch is not fetched again. downloadFullApk clears patch
                            // mode and starts over with the full APK. A corrupt full APK instead
                            // falls through and is downloaded again.
                            if (isPatch()) {
                                //if we patch, should download again the full apk.
                                downloadFullApk();
                                return;
                            }
                        }
                    } else {
                        LCMLog.d(TAG, "Local file size < expected file size, continue download");
                    }
                }

                LCMLog.d(TAG, "Do download");
                Intent dintent = new Intent(mActivity, DownloadService.class);
                dintent.putExtra("KeyDownloadURL", downloadUrl_);
                dintent.putExtra("KeyDownloadPATH", targetFilePath_);
                mActivity.startService(dintent);
            }
        });
    }

    /**
     * Redirect types always pass. Otherwise the patch file is hashed in patch mode and the APK in
     * full mode, the hash is compared case-insensitively with the server value, and status 1
     * (match) or 2 (mismatch) is recorded.
     */
    public boolean checkMd5() {
        LCMLog.d(TAG, "Invoke checkMd5()");
        if (urlType == URL_TYPE_GOOGLE_PLAY || urlType == URL_TYPE_WEB_LINK) {
            return true;
        }
        String fileMd5_localfile = MD5.fileCheckSum(isPatch() ? targetPatchPath : targetFilePath);
        if (isPatch()) {
            boolean result = patchMd5.equalsIgnoreCase(fileMd5_localfile);
            if (result) {
                result = patchMd5.equalsIgnoreCase(fileMd5_localfile);
                if (result) {
                    LCMLog.d(TAG, "checkMd5(case insensitive) result: " + result + "\n" +
                            "fileMd5_server: " + fileMd5 + "\n" +
                            "fileMd5_locale: " + fileMd5_localfile);
                    setUpdateExtraData(1);
                    return result;
                } else {
                    LCMLog.e(TAG, "checkMd5(case insensitive) result: " + result + "\n" +
                            "fileMd5_server: " + fileMd5 + "\n" +
                            "fileMd5_locale: " + fileMd5_localfile);
                    setUpdateExtraData(2);
                    return false;
                }
            } else {
                LCMLog.e(TAG, "checkMd5(case insensitive) result: " + result + "\n" +
                        "fileMd5_server: " + fileMd5 + "\n" +
                        "fileMd5_locale: " + fileMd5_localfile);
                setUpdateExtraData(2);
                return false;
            }
        } else {
            boolean result = fileMd5.equalsIgnoreCase(fileMd5_localfile);
            if (result) {
                LCMLog.d(TAG, "checkMd5(case insensitive) result: " + result + "\n" +
                        "fileMd5_server: " + fileMd5 + "\n" +
                        "patchMd5_server: " + patchMd5 + "\n" +
                        "fileMd5_locale: " + fileMd5_localfile);
                setUpdateExtraData(1);
                return result;
            } else {
                LCMLog.e(TAG, "checkMd5(case insensitive) result: " + result + "\n" +
                        "fileMd5_server: " + fileMd5 + "\n" +
                        "patchMd5_server: " + patchMd5 + "\n" +
                        "fileMd5_locale: " + fileMd5_localfile);
                setUpdateExtraData(2);
                return false;
            }
        }
    }

    /**
     * A store type of ONESTORE or ONESTORE2 from the app info takes precedence over urlType. The
     * other paths record status 3 or 4 only after the redirect has been attempted.
     */
    public void install(Activity activity) {
        LCMLog.d("Start install.");

        String storeType = LCMAppInfoUtils.loadAppInfo(activity.getApplication()).get("storeType");

        if ("ONESTORE".equalsIgnoreCase(storeType) || "ONESTORE2".equalsIgnoreCase(storeType)) {
            handleOneStore(activity);
            return;
        }
        if (urlType == URL_TYPE_GOOGLE_PLAY) {
            redirectToStore(activity);
            setUpdateExtraData(3);
        } else if (urlType == URL_TYPE_WEB_LINK) {
            redirectToBrowser(activity, downloadUrl);
            setUpdateExtraData(4);
        } else {
            installDirectly(activity);
        }
    }

    private String getOneStoreProductId() {
        if (TextUtils.isEmpty(downloadUrl)) {
            return null;
        }
        String result = null;
        if (downloadUrl.startsWith(ONE_STORE_APP_PREFIX)
                && downloadUrl.length() > ONE_STORE_APP_PREFIX.length()) {
            result = downloadUrl.substring(ONE_STORE_APP_PREFIX.length());
        } else if (downloadUrl.startsWith(ONE_STORE_WEB_PREFIX)
                && downloadUrl.length() > ONE_STORE_WEB_PREFIX.length()) {
            result = downloadUrl.substring(ONE_STORE_WEB_PREFIX.length());
        }
        return result;
    }

    /**
     * With a product id, the order tried is the One Store app link, the One Store web link, the
     * raw downloadUrl, and finally the market page for this package. Without an id, only the last
     * two are tried. The first link that resolves wins.
     */
    private void handleOneStore(Activity activity) {
        if (urlType == URL_TYPE_GOOGLE_PLAY || urlType == URL_TYPE_WEB_LINK) {
            String pid = getOneStoreProductId();
            String market = "market://details?id=" + activity.getPackageName();
            if (TextUtils.isEmpty(pid)) {
                redirectToBrowser(activity, downloadUrl, market);
            } else {
                redirectToBrowser(activity, ONE_STORE_APP_PREFIX + pid, ONE_STORE_WEB_PREFIX + pid, downloadUrl, market);
            }
            setUpdateExtraData(urlType == URL_TYPE_GOOGLE_PLAY ? 3 : 4);
        } else {
            installDirectly(activity);
        }
    }

    /**
     * The permission is read before the installer is launched. When it is missing on API 26 and
     * later, the unknown-sources settings screen for this package is started after the installer
     * intent.
     */
    private void installDirectly(Activity activity) {
        if (Build.VERSION.SDK_INT >= 26) {
            boolean haveInstallPermission = activity.getPackageManager().canRequestPackageInstalls();
            installApk(activity);
            if (!haveInstallPermission) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } else {
            installApk(activity);
        }
    }

    /**
     * The market page for this app's own package is tried first; downloadUrl is used only if no
     * activity handles the market URI.
     */
    private void redirectToStore(Activity activity) {
        boolean success = startIntent(activity, "market://details?id=" + activity.getPackageName());
        if (!success) {
            startIntent(activity, downloadUrl);
        }
    }

    /**
     * Fallbacks are tried in order until one resolves. With no varargs, only the first URL is
     * attempted.
     */
    private void redirectToBrowser(Activity activity, String url, String... fallbackUrls) {
        boolean success = startIntent(activity, url);
        if (!success && fallbackUrls != null && fallbackUrls.length > 0) {
            for (String fallbackUrl : fallbackUrls) {
                boolean result = startIntent(activity, fallbackUrl);
                if (result) {
                    break;
                }
            }
        }
    }

    /**
     * This returns true only when some activity resolves the BROWSABLE VIEW intent and is started.
     * A null or empty URI, an unresolved intent, or a thrown exception (which is logged) all give
     * false.
     */
    private boolean startIntent(Activity activity, String uri) {
        if (!TextUtils.isEmpty(uri)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(uri));
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                LCMLog.e("Failed to start intent [uri: '" + uri + "']: " + e.getMessage());
            }
        }
        return false;
    }

    private void installApk(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File apkFile = new File(targetFilePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判断版本是否在7.0以上
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = LCMFileProvider.getUriForFile(activity, apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        activity.startActivity(intent);
    }

    /**
     * This resumes the SDK's agreement and login flow, both when the user skips and when a
     * skippable update carries on in the background.
     */
    public void continueProcessing() {
        //需要往下执行的流程
        LCMLog.w(TAG, "continueProcessing");
        LCMSDK.checkAgreementAndLogin();
    }

    public void showDefaultUI() {
        LCMLog.d(TAG, "showDefaultUI()");

        DialogInterface.OnClickListener negativeButtonOnClickListener = null;
        LCMLog.d(TAG, "canSkip:"+ canSkip);
        // The negative button gets a listener only for skippable updates; a mandatory update
        // passes null.
        if (canSkip) {
            negativeButtonOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LCMLog.d(TAG, "Negative button clicked");
                    LCMUpdateDialog.getInstance(mActivity).dismiss();
                    continueProcessing();
                }
            };
        }

        DialogInterface.OnClickListener positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //立即更新
                LCMLog.d(TAG, "Positive button clicked");
                positiveButtonClickProcess();
            }
        };

        LCMLog.d(TAG, "DownloaderThread.isAlive:" + DownloaderThread.isAlive);
        // If the update is skippable and DownloaderThread reports it is alive, the dialog is
        // skipped and the positive-button path runs right away.
        if (canSkip && DownloaderThread.isAlive) {
            positiveButtonClickProcess();
        } else {
            final DialogInterface.OnClickListener finalPositiveButtonOnClickListener = positiveButtonOnClickListener;
            final DialogInterface.OnClickListener finalNegativeButtonOnClickListener = negativeButtonOnClickListener;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LCMUpdateDialog.getInstance(mActivity).showDialog(null, description, null, finalPositiveButtonOnClickListener, null, finalNegativeButtonOnClickListener, false);
                    // The install button is wired here, after showDialog, on the UI thread.
                    LCMUpdateDialog.getInstance(mActivity).setInstallBtnOnClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            install(mActivity);
                        }
                    });
                }
            });
        }
    }

    /**
     * Once targetFile is set, later changes to targetFilePath do not affect it, because it is only
     * rebuilt when it is null.
     */
    private boolean isTargetFileExist() {
        boolean isExist = false;

        if (targetFile == null) {
            targetFile = new File(targetFilePath);
        }

        if (targetFile.exists() && targetFile.isFile()) {
            isExist = true;
        }
        return isExist;
    }

    /**
     * A missing file reports 0, the same as an empty file. The length is narrowed to int to match
     * getContentLength.
     */
    private int getTargetFileSize() {
        int localFileSize = 0;
        if (isTargetFileExist() == true) {
            localFileSize = (int) targetFile.length();
        }
        return localFileSize;
    }

    private static interface OnGetFileSize {
        void onGetFileSize(int size);
    }

    /**
     * A new thread is started on every call. getContentLength returns -1 when the server sends no
     * length, and any exception is reported as size 0. The callback runs on this worker thread.
     */
    private void asyncGetFileSizeFromUrl(final String downloadUrl, final OnGetFileSize onGetFileSize) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpConnection = null;
                try {
                    URL url = new URL(downloadUrl);
                    httpConnection = (HttpURLConnection) url.openConnection();
                    httpConnection.setConnectTimeout(CONNECTION_TIMEOUT_SEC);
                    httpConnection.setRequestMethod("GET");
                    int size = httpConnection.getContentLength();
                    onGetFileSize.onGetFileSize(size);
                } catch (Exception e) {
                    LCMLog.e(TAG, e.getMessage(), e);
                    onGetFileSize.onGetFileSize(0);
                } finally {
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * The path is <app root>/download/<hex MD5 of package>_<version>.apk. The patch and
     * patched-APK paths below differ from it only in their suffix.
     */
    private static String genDefaultTargetFilePath(Context context, String targetAppVersion) {
        String rootPath = OsUtils.getAppRootDir(context);
        String appPkg = Utils.getPackageName(context);
        String appPkg_En = MD5.encode2Hex(appPkg);
        return rootPath + "/download/" + appPkg_En + "_" + targetAppVersion + ".apk";
    }

    private static String getDefaultPatchPatch(Context context, String targetAppVersion) {
        String rootPath = OsUtils.getAppRootDir(context);
        String appPkg = Utils.getPackageName(context);
        String appPkg_En = MD5.encode2Hex(appPkg);
        return rootPath + "/download/" + appPkg_En + "_" + targetAppVersion + ".patch";
    }

    private static String getPatchedApkPatch(Context context, String targetAppVersion) {
        String rootPath = OsUtils.getAppRootDir(context);
        String appPkg = Utils.getPackageName(context);
        String appPkg_En = MD5.encode2Hex(appPkg);
        return rootPath + "/download/" + appPkg_En + "_" + targetAppVersion + "_patched.apk";
    }

    public String getTargetFilePath() {
        return targetFilePath;
    }

    /**
     * This does not reset targetFile, so isTargetFileExist may still point at the old path.
     */
    public void setTargetFilePath(String targetFilePath) {
        this.targetFilePath = targetFilePath;
    }

    public String getTargetAppVersion() {
        return targetAppVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isCanSkip() {
        return canSkip;
    }

    public int getUrlType() {
        return urlType;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public String getDescription() {
        return description;
    }

    /**
     * This exposes the listener stored by the most recent download() call.
     */
    public static ProcessChangeListener getProcessChangeListener() {
        return mProcessChangeListener;
    }

    @Override
    public String toString() {
        String text = new StringBuilder()
                .append("{targetAppVersion:").append(targetAppVersion)
                .append(", downloadUrl:").append(downloadUrl)
                .append(", canSkip:").append(canSkip)
                .append(", urlType:").append(urlType)
                .append(", fileMd5:").append(fileMd5)
                .append(", description:").append(description)
                .append(", targetFilePath:").append(targetFilePath)
                .append("}").toString();
        return text;
    }
    /**
     * For a skippable update, the dialog is dismissed and the SDK flow resumes at once while the
     * download continues. The progress views are fetched after the dismissal and null-checked
     * before use.
     */
    private void positiveButtonClickProcess() {
        if (LCMUpdateDialog.getInstance(mActivity).isShowing()) {
            LCMUpdateDialog.getInstance(mActivity).getButtonParent().setVisibility(View.GONE);
            LCMUpdateDialog.getInstance(mActivity).getProgressBarParent().setVisibility(View.VISIBLE);
        }
        if (canSkip) {
            LCMUpdateDialog.getInstance(mActivity).dismiss();
            continueProcessing();
        }
        final ProgressBar pb = LCMUpdateDialog.getInstance(mActivity).getProcessbar();
        final TextView percentTv = LCMUpdateDialog.getInstance(mActivity).getPercentTextView();
        final TextView sizeTv = LCMUpdateDialog.getInstance(mActivity).getSizeTextView();

        download(new ProcessChangeListener() {

            @Override
            public void onProcessChange(long max, long progress) {
                Log.d(TAG, "downloading. currentSize: " + progress + "; totalSize: " + max);
                if (pb != null) {
                    pb.setMax((int) max);
                    pb.setProgress((int) progress);
                }
                if (percentTv != null) {
                    // For example, 512 of 2048 gives 25%. When max is 0, float division gives NaN
                    // or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
                    int percent = (int) (progress * 100.0f / max);
                    String p = percent + "%";
                    percentTv.setText(p);
                }
                if (sizeTv != null) {
                    String progressTxt = getSizeText(progress);
                    String maxTxt = getSizeText(max);
                    String display = progressTxt + " / " + maxTxt;
                    sizeTv.setText(display);
                }
                // Completion is detected only by equal values, and the redirect types also reach
                // this branch with 1 of 1.
                if (max == progress) {
                    LCMLog.d("download finish");
                    LCMUpdateDialog.getInstance(mActivity).getProgressBarParent().setVisibility(View.GONE);
                    LCMUpdateDialog.getInstance(mActivity).getInstallParent().setVisibility(View.VISIBLE);
                    boolean isOK = checkMd5();
                    LCMLog.d(TAG, "isOK:" + isOK);
                    if (isOK) {
                        // The patch is applied to the currently installed APK (sourceDir). The
                        // result must match fileMd5, the full APK's hash, before targetFilePath is
                        // switched to it and installed. An IOException or a hash mismatch falls
                        // back to the full download.
                        if (isPatch()) {
                            String oldApkPath = mActivity.getApplicationContext().getApplicationInfo().sourceDir;
                            Log.d(TAG, "current apk path: " + oldApkPath);
                            String newApkPath = getPatchedApkPatch(mActivity, targetAppVersion);
                            try {
                                PatchUtil.patch(oldApkPath, newApkPath, targetPatchPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                                downloadFullApk();
                                return;
                            }
                            if (fileMd5.equalsIgnoreCase(MD5.fileCheckSum(newApkPath))) {
                                targetFilePath = newApkPath;
                                install(mActivity);
                            } else {
                                downloadFullApk();
                            }
                        } else {
                            install(mActivity);
                        }
                    } else {
                        // A failed check only logs here; checkMd5 has already recorded status 2.
                        LCMLog.w(TAG, "Check MD5 of downloaded file error");
                    }
                }
            }

            @Override
            public void onError(LCMError error) {
                LCMLog.e(TAG, "download error. " + error.toString());
                // Only the download-error code shows a toast; every other error is just logged.
                if (error.getErrorCode() == LCMError.ErrorType.UPDATE_DOWNLOAD_ERROR.getErrorCode()) {
                    if (R != null) {
                        ToastUtils.showLongToast(mActivity, R.getString("lcm_update_download_encounter_error"));
                    }
                }
            }
        });
    }

    /**
     * The input is in kilobytes. Below 1024 it is shown as "K"; otherwise it is shown in megabytes
     * with one decimal, rounded down, so 1536 gives "1.5M" and 1500 gives "1.4M". The number
     * format follows the default locale.
     */
    private String getSizeText(long size) {
        if (size < 1024L) {
            return size + "K";
        }
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(1);//设置小数点以后的位数
        numberFormat.setRoundingMode(RoundingMode.DOWN);
        String sizeText = numberFormat.format(size / 1024f);
        sizeText += "M";
        return sizeText;
    }

    /**
     * Both the URL and the MD5 must be non-empty; clearing either one switches every caller to
     * full-APK mode.
     */
    private boolean isPatch() {
        return !TextUtils.isEmpty(patchMd5) && !TextUtils.isEmpty(patchUrl);
    }

    /**
     * Blanking the fields makes isPatch() false from then on. The retry is posted to the UI
     * thread. A skippable update reuses the stored listener, because its dialog is already
     * dismissed. A mandatory one reruns the positive-button path, which builds a fresh listener.
     */
    private void downloadFullApk() {
        patchMd5 = "";
        patchUrl = "";
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (canSkip) {
                    download(mProcessChangeListener);
                } else {
                    positiveButtonClickProcess();
                }
            }
        });
    }

    /**
     * The status codes are 0 for download start, 1 for MD5 match, 2 for MD5 mismatch, 3 for store
     * redirect and 4 for web link. Each call sends a new snapshot with the current time under the
     * "forceupdate" key.
     */
    private void setUpdateExtraData(int status) {
        Map<String, Object> updateExtraMap = new HashMap<String, Object>();
        updateExtraMap.put("targetAppVersion", targetAppVersion);
        updateExtraMap.put("downloadUrl", downloadUrl);
        updateExtraMap.put("canSkip", canSkip);
        updateExtraMap.put("urlType", urlType);
        updateExtraMap.put("fileMd5", fileMd5);
        updateExtraMap.put("status", status);
        updateExtraMap.put("time", System.currentTimeMillis());
        JSONObject extra = new JSONObject(updateExtraMap);
        LCMSDK.setTrackData("forceupdate", extra);
    }
}
