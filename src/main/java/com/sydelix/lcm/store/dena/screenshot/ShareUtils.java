/*
 * Captures screenshots, saves them locally and sends them to share targets for the store screen.
 * createScreenShot grabs the activity's decor view through its drawing cache and passes the bitmap
 * to saveImage, which writes a JPEG under the app root directory and returns the file's path. That
 * path can then feed saveToLocal or one of the share methods. Each share method fills a
 * ShareInterface.ShareObject and hands it to whatever provider DenaStoreProvider returns.
 * getShareInfo asks the server whether sharing is offered and reports back only a usable result.
 */
package com.sydelix.lcm.store.dena.screenshot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.sydelix.lcm.base.callback.OnShare;
import com.sydelix.lcm.base.interfaces.ShareInterface;
import com.sydelix.lcm.base.store.utils.AuthApi;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMFileUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.store.dena.DenaStoreProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class ShareUtils {
    private static final String TAG = ShareUtils.class.getSimpleName();

    /**
     * 分享微信会话
     */
    public static void shareWxSession(Activity activity, String imagePath, OnShare onShare) {
        LCMLog.i(TAG, "onWeixinClick : imagePath=" + imagePath);
        // With no provider, the method returns without touching onShare, so the caller gets
        // neither a success nor an error callback. Unlike the other share methods, this lookup
        // sits outside the try, so only exceptions raised while building or dispatching the share
        // object are swallowed.
        final ShareInterface shareInterface = DenaStoreProvider.getShareProvider();
        if (shareInterface == null) {
            return;
        }
        try {
            ShareInterface.ShareObject shareObject = new ShareInterface.ShareObject();
            shareObject.type = "wechat";
            shareObject.imagePath = imagePath;
            // This differs from shareWxCircle only in scene, which is 0 here and 1 there;
            // shareType 0 selects an image share.
            shareObject.scene = 0;
            shareObject.shareType = 0;
            shareInterface.share(activity, shareObject, onShare);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 分享微信朋友圈
     */
    public static void shareWxCircle(Activity activity, String imagePath, OnShare onShare) {
        LCMLog.i(TAG, "onWeixinClick : imagePath=" + imagePath);
        try {
            final ShareInterface shareInterface = DenaStoreProvider.getShareProvider();
            if (shareInterface == null) {
                return;
            }
            ShareInterface.ShareObject shareObject = new ShareInterface.ShareObject();
            shareObject.type = "wechat";
            shareObject.imagePath = imagePath;
            shareObject.scene = 1;
            shareObject.shareType = 0;
            shareInterface.share(activity, shareObject, onShare);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 分享QQ会话
     */
    public static void shareQQ(Activity activity, String title, String desc, String url, String imagePath, OnShare onShare) {
        LCMLog.i(TAG, "onQQClick : imagePath=" + imagePath);
        try {
            final ShareInterface shareInterface = DenaStoreProvider.getShareProvider();
            if (shareInterface == null) {
                return;
            }
            // A QQ share carries title, description and webUrl along with the image, and shareType
            // keeps whatever ShareObject starts with.
            ShareInterface.ShareObject shareObject = new ShareInterface.ShareObject();
            shareObject.type = "qq";
            shareObject.title = title;
            shareObject.description = desc;
            shareObject.imagePath = imagePath;
            shareObject.scene = 0;
            shareObject.webUrl = url;
            shareInterface.share(activity, shareObject, onShare);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 保存到本地
     */
    public static void saveToLocal(Activity activity, String imagePath) {
        LCMLog.i(TAG, "onLocalClick : imagePath=" + imagePath);

        // The name uses whole seconds, so 5500 ms gives game_shot_5.jpg, and two saves within the
        // same second produce the same name.
        String saveImgName = "game_shot_" + System.currentTimeMillis() / 1000 + ".jpg";
        String newPathDir = LCMFileUtils.getScreenShotsPath(activity);
        if (newPathDir == null) {
            Toast.makeText(activity.getApplicationContext(), "图片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // The file at imagePath stays where it is; a null result from copyFile counts as failure
        // and shows the failure toast.
        String destFilePath = LCMFileUtils.copyFile(imagePath, newPathDir, saveImgName);
        if (destFilePath != null) {
            Toast.makeText(activity.getApplicationContext(), "图片保存至:" + newPathDir + File.separator + saveImgName, Toast
                    .LENGTH_SHORT).show();
            LCMLog.i(TAG, "onLocalClick 图片保存至: destFilePath=" + destFilePath);
        } else {
            Toast.makeText(activity.getApplicationContext(), "图片保存失败", Toast.LENGTH_SHORT).show();
        }
        // 同步gallary
        LCMFileUtils.notifySyncGallery(activity.getApplicationContext(), destFilePath);
    }

    /**
     * 保存截屏
     */
    public static String saveImage(Context context, Bitmap bitmap, String imgName) {
        LCMLog.i(TAG, "save image");
        File imageFile;
        if (bitmap == null) {
            LCMLog.e(TAG, "save image failed, bitmap is null");
            return null;
        }
        // The directory and its parents are created on first use; if the file still cannot be
        // opened, FileOutputStream throws an IOException and the method returns null.
        String dstPath = OsUtils.getAppRootDir(context);

        File imgDirFile = new File(dstPath);
        if (!imgDirFile.exists()) {
            imgDirFile.mkdirs();
        }

        imageFile = new File(imgDirFile, imgName);
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile))) {
            // The image is written as JPEG at quality 90, and try-with-resources closes the stream
            // even when compress or flush throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            LCMLog.e(TAG, "save image failed! " + e.getMessage());
            return null;
        }
        return imageFile.getAbsolutePath();
    }

    /**
     * 将View转Bitmap
     */
    public static Bitmap viewConvertToBitmap(View view) {
        // The method only enables the cache and returns it, so the bitmap belongs to the view's
        // drawing cache and stays valid only while caching remains enabled.
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        return view.getDrawingCache();
    }

    /**
     * 截屏
     */
    public static String createScreenShot(Activity activity) {
        if (activity == null) {
            return null;
        }
        View scrView = activity.getWindow().getDecorView();
        scrView.setDrawingCacheEnabled(true);
        scrView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        scrView.buildDrawingCache();
        Bitmap bitmap = scrView.getDrawingCache();

        // The fixed file name means each capture overwrites the previous one. The cache is
        // disabled only after saveImage has written the bitmap, because disabling it releases the
        // cache that bitmap comes from.
        String path = saveImage(activity, bitmap, "temp_dena_store_screenshot_img.jpg");
        scrView.setDrawingCacheEnabled(false);
        return path;
    }

    /**
     * 获取分享信息
     */
    public static void getShareInfo(final OnShareAvailableCallback callback) {
        String request = AuthApi.getScreenShortInfoApi();
        LCMLog.i(TAG, "getShareInfo request/url=" + request);
        HttpHelper.obtain().post(request, new JSONObject(), new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                LCMLog.i(TAG, "getShareInfo response success. response=" + response);
                // A missing code reads as -1. The callback runs only when code is 200, data parses
                // to a non-null ShareInfo and that info reports sharing as available. Any other
                // response, and any HTTP failure, ends in a log line with no callback.
                int code = response.optInt("code", -1);
                String message = response.optString("message");
                if (200 == code) {
                    JSONObject data = response.optJSONObject("data");
                    final ShareInfo shareInfo = ShareInfo.fromJson(data);
                    if (shareInfo == null) {
                        return;
                    }
                    if (shareInfo.isShareAvailable()) {
                        callback.onAvailable(shareInfo, code, message);
                    }
                }
            }


            @Override
            public void onFailure(HttpError error) {
                LCMLog.e(TAG, "getShareInfo error: " + error);
            }
        });

    }

    /**
     * It is reached only on the success path, so code is always 200 when onAvailable runs.
     */
    public interface OnShareAvailableCallback {
        void onAvailable(ShareInfo shareInfo, int code, String message);
    }
}
