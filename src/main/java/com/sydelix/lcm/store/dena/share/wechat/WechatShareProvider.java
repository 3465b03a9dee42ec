/*
 * Sends an image or a webpage link to WeChat through its open SDK. initProvider runs from onCreate
 * or from the first share call. It reads the app id from manifest meta-data, creates the IWXAPI
 * and registers it, and every method that touches api needs this done first. share stores the
 * callback and ShareObject in fields, rejects a missing WeChat app or a null object, then calls
 * shareImage for shareType 0 and shareWebURL otherwise. Both builders load a bitmap from imagePath
 * or imageUri, make a square JPEG thumbnail through bmpToByteArray, and report the result of
 * sendReq to OnShare with codes 1001 to 1003.
 */
package com.sydelix.lcm.store.dena.share.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import com.sydelix.lcm.base.callback.OnShare;
import com.sydelix.lcm.base.interfaces.ShareInterface;
import com.sydelix.lcm.base.store.interfaces.ShareProvider;
import com.sydelix.lcm.base.utils.BitmapUtils;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMFileProvider;
import com.sydelix.lcm.base.utils.LCMLog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

public class WechatShareProvider implements ShareProvider {

    private static final String TAG = WechatShareProvider.class.getSimpleName();

    /**
     * 微信接口
     */
    private IWXAPI api;
    /**
     * 上下文
     */
    private Activity mContext;

    /**
     * Placed in the transaction field of every request, for image and webpage shares alike.
     */
    public static final String TRANSACTION_TYPE_SHARE_WEIXIN = "share_weixin";

    /**
     * Callback from the most recent share call; shareImage and shareWebURL read it here rather
     * than taking it as a parameter.
     */
    private OnShare onShare;

    /**
     * Set by share before any check, so it holds the last object passed, even a null one.
     */
    private ShareInterface.ShareObject shareObject;

    @Override
    public boolean isInstalledApp() {
        // api is assigned only in initProvider, so this needs onCreate or share to have run first.
        return api.isWXAppInstalled();
    }

    @Override
    public void onCreate(Activity context) {
        LCMLog.d(TAG, "Instantiate " + TAG);
        if (mContext == null) {
            initProvider(context);
        }
    }

    private void initProvider(Activity context) {
        this.mContext = context;
        // The app id comes from the manifest meta-data key wechatAppId, and the same value both
        // creates the API and registers it.
        String appId = LCMAppInfoUtils.getMetaDataString(this.mContext, "wechatAppId");
        LCMLog.d(TAG, "wechatAppId:" + appId);
        api = WXAPIFactory.createWXAPI(mContext, appId, true);
        api.registerApp(appId);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {


    }

    @Override
    public void onShareSuccess(String shareMethod) {
    }


    @Override
    public void onShareFailure() {
    }

    @Override
    public void onDestroy() {
        //程序退出时调用该方法
        api.unregisterApp();
        // Clearing mContext makes the next share call run initProvider again, creating and
        // registering a fresh API.
        mContext = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LCMLog.d(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
    }

    @Override
    public void share(Activity activity, ShareInterface.ShareObject shareObject, OnShare onShare) {
        // Lets share work without an earlier onCreate by initializing from the calling Activity.
        if (mContext == null) {
            initProvider(activity);
        }

        this.onShare = onShare;
        this.shareObject = shareObject;

        if (!isInstalledApp()) {
            if (this.onShare != null) {
                this.onShare.onError(1001, "wechat not installed！");
            }
            return;
        }

        if (this.shareObject == null) {
            if (this.onShare != null) {
                this.onShare.onError(1002, "shareObject is null！");
            }
            return;
        }

        // shareType 0 sends the picture itself; any other value sends a webpage, with the picture
        // used only as its thumbnail.
        if (shareObject.shareType == 0) {
            shareImage();
        } else {
            shareWebURL();
        }
    }

    /**
     * 将图片路径转换为bitmap
     */
    private Bitmap loadBitmap(Context context, String imagePath) {
        Bitmap bitmap = null;
        // The FileProvider route is taken only when the installed WeChat reports an API level at
        // or above the fixed threshold and the device runs API 24 or later; otherwise the file is
        // decoded straight from its path.
        if (checkVersionValid() && checkAndroidNotBelowN()) {
            Uri imageUri = getFileUri(context, new File(imagePath));
            bitmap = BitmapUtils.loadBitmapFromUri(context, imageUri);
        } else {
            bitmap = BitmapFactory.decodeFile(imagePath);
        }
        return bitmap;
    }

    /**
     * 判断微信版本
     */
    private boolean checkVersionValid() {
        return api.getWXAppSupportAPI() >= 654314752;
    }

    /**
     * 判断系统版本
     */
    private boolean checkAndroidNotBelowN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * 获取本地文件对应的Uri
     */
    private Uri getFileUri(Context context, File baseFile) {
        if (baseFile != null && baseFile.exists()) {
            Uri result = LCMFileProvider.getUriForFile(context, baseFile);
            // Read permission goes to the WeChat package so it can open the content URI; a missing
            // or null file yields null instead.
            context.grantUriPermission("com.tencent.mm", result,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return result;
        }
        return null;
    }

    /**
     * 分享图片（调用微信Api）
     */
    public void shareImage() {
        // Precondition: share must have set shareObject first, because this public method
        // dereferences it directly.
        if (this.shareObject.imagePath == null && this.shareObject.imageUri == null) {
            if (onShare != null) {
                onShare.onError(1002, "imagePath & imageUri are all null！");
            }
            return;
        }

        LCMLog.d(TAG, "shareImage ### imagePath:" + this.shareObject.imagePath);
        LCMLog.d(TAG, "shareImage ### imageUri:" + this.shareObject.imageUri);

        Bitmap bitmap;
        // imagePath wins when both are set; imageUri is used only when the path is null.
        if (this.shareObject.imagePath == null) {
            bitmap = BitmapUtils.loadBitmapFromUri(mContext, this.shareObject.imageUri);

        } else {
            bitmap = loadBitmap(mContext, this.shareObject.imagePath);
        }

        if (bitmap == null) {
            if (onShare != null) {
                onShare.onError(1002, "Can't load image！");
            }
            return;
        }

        // The full bitmap becomes the message payload, while a zoomed version is turned into
        // thumbData.
        WXImageObject imgObj = new WXImageObject(bitmap);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        //设置缩略图
        msg.thumbData = bmpToByteArray(BitmapUtils.imageZoom(30, bitmap), true);

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = TRANSACTION_TYPE_SHARE_WEIXIN;
        req.message = msg;
        // scene is passed through unchanged from the ShareObject.
        req.scene = this.shareObject.scene;

        //调用api接口发送数据到微信
        try {
            // Success is reported only when sendReq returns true.
            if (api.sendReq(req)) {
                // onSuccess fires as soon as sendReq hands the request off, with an empty
                // JSONObject; onActivityResult only logs, so no later result from WeChat reaches
                // the callback.
                if (this.onShare != null) {
                    onShare.onSuccess(new JSONObject());
                }
            } else if (this.onShare != null) {
                onShare.onError(1003, "sendReq failed！");
            }
        } catch (Exception e) {
            // Exceptions are reported with code 1003 and the exception message, which can be null.
            LCMLog.e(TAG, "Sharing to wechat failed: " + e.getMessage(), e);
            if (this.onShare != null) {
                onShare.onError(1003, e.getMessage());
            }
        }
    }


    /**
     * 分享网页链接
     */
    public void shareWebURL() {

        // An image is required even for a webpage share, because it supplies the thumbnail.
        if (this.shareObject.imagePath == null && this.shareObject.imageUri == null) {
            if (onShare != null) {
                onShare.onError(1002, "imagePath & imageUri are all null！");
            }
            return;
        }

        // webUrl is checked after the image fields, so when both are missing the image error is
        // the one reported.
        if (this.shareObject.webUrl == null) {
            if (onShare != null) {
                onShare.onError(1002, "webUrl is null！");
            }
            return;
        }

        LCMLog.d(TAG, "shareImage ### imagePath:" + this.shareObject.imagePath);
        LCMLog.d(TAG, "shareImage ### imageUri:" + this.shareObject.imageUri);
        LCMLog.d(TAG, "shareWebURL ### webUrl:" + this.shareObject.webUrl);

        Bitmap bitmap;
        if (this.shareObject.imagePath == null) {
            bitmap = BitmapUtils.loadBitmapFromUri(mContext, this.shareObject.imageUri);

        } else {
            bitmap = loadBitmap(mContext, this.shareObject.imagePath);
        }


        if (bitmap == null) {
            if (onShare != null) {
                onShare.onError(1002, "Can't load image！");
            }
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = this.shareObject.webUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // title and description are copied as given, null included.
        msg.title = this.shareObject.title;
        msg.description = this.shareObject.description;

        //缩略图
        Bitmap thumb = BitmapUtils.imageZoom(30, bitmap);
        // Because needRecycle is true, bmpToByteArray recycles the bitmap returned by imageZoom
        // after drawing it.
        msg.thumbData = bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = TRANSACTION_TYPE_SHARE_WEIXIN;
        req.message = msg;
        req.scene = this.shareObject.scene;

        try {
            if (api.sendReq(req)) {
                if (this.onShare != null) {
                    onShare.onSuccess(new JSONObject());
                }
            } else if (this.onShare != null) {
                onShare.onError(1003, "sendReq failed！");
            }
        } catch (Exception e) {
            LCMLog.e(TAG, "Sharing to wechat failed: " + e.getMessage(), e);
            if (this.onShare != null) {
                onShare.onError(1003, e.getMessage());
            }
        }
    }

    /**
     * 按比例裁剪图片
     */
    private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        int i;
        int j;
        // The side is the shorter dimension, so the thumbnail is the top-left square: a 400x300
        // bitmap gives i = j = 300 and keeps the 300x300 region from (0,0).
        if (bmp.getHeight() > bmp.getWidth()) {
            i = bmp.getWidth();
            j = bmp.getWidth();
        } else {
            i = bmp.getHeight();
            j = bmp.getHeight();
        }
        // RGB_565 has no alpha channel, and identical source and destination rectangles mean the
        // square is copied without scaling.
        Bitmap localBitmap = Bitmap.createBitmap(i, j, Bitmap.Config.RGB_565);

        Canvas localCanvas = new Canvas(localBitmap);

        while (true) {
            localCanvas.drawBitmap(bmp, new Rect(0, 0, i, j), new Rect(0, 0, i, j), null);
            if (needRecycle) {
                bmp.recycle();
            }
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 70 sets the JPEG compression; localBitmap is recycled right after, since
            // only the bytes are returned.
            localBitmap.compress(Bitmap.CompressFormat.JPEG, 70, localByteArrayOutputStream);
            localBitmap.recycle();
            byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
            try {

                LCMLog.d(TAG, "微信分享压缩后的图片大小： " + arrayOfByte.length + " bytes");

                localByteArrayOutputStream.close();
                // The normal path returns here on the first pass through the loop.
                return arrayOfByte;
            } catch (Exception e) {
                e.printStackTrace();
                i = bmp.getHeight();
                j = bmp.getHeight();
            }
        }
    }
}
