/*
 * Shows a screenshot as the background of an image area inside a centered dialog, together with
 * the app icon, the app name, a description and a QR code, and lets the user share to WeChat,
 * WeChat Moments or QQ, or save locally. onCreate sizes the window and calls initView, which binds
 * the views, applies orientation-dependent layout, sets the screenshot background and finally
 * applies the ShareInfo. The QR code is either loaded from a remote image URL or generated from a
 * function URL, with a fixed link as the last fallback. Once the QR code is in place,
 * mShareInfoLoaded becomes true and the action buttons start working. Each action renders
 * bigImageLayout to an image file whose path is kept in mFilePath and handed to ShareUtils.
 */
package com.sydelix.lcm.store.dena.screenshot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtarel.permission.PermissionUtils;
import com.sydelix.lcm.base.callback.OnShare;
import com.sydelix.lcm.base.store.utils.ApkUtils;
import com.sydelix.lcm.base.utils.DeviceUtils;
import com.sydelix.lcm.base.utils.LCMFileUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.imageloader.DefaultRequest;
import com.sydelix.lcm.imageloader.ImageLoader;
import com.sydelix.lcm.store.dena.screenshot.utils.qrcode.QRCodeUtil;

import java.io.File;

public class ScreenShotShareDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = ScreenShotShareDialog.class.getSimpleName();
    /**
     * Passed to ShareUtils.saveImage by the no-argument createImageTemp, whose cache check then
     * reuses that file for later WeChat and save actions.
     */
    private static final String tempFileName = "temp_dena_store_screenshot_for_share.jpg";
    private Activity mContext;
    private LCMResource R;

    private OnShare mOnShare;
    private ShareInfo mShareInfo;
    /**
     * Path of the last rendered share image; both createImageTemp overloads set it, and each share
     * action and the save path read it.
     */
    private String mFilePath;
    private String screenShotImagePath;

    private View contentView;
    private RelativeLayout bigImageLayout;
    private RelativeLayout bottomLayout;
    private View shaderView3;
    private ImageView logoIV;
    private TextView titleTV;
    private TextView descTV;
    private ImageView qrCodeIV;

    private View wechatShare;
    private TextView wechatShareTV;

    private View wxCircleShare;
    private TextView wxCircleShareTV;

    private View qqShare;
    private TextView qqShareTV;

    private View saveLocal;
    private TextView saveLocalTV;

    private ImageView shareCloseIV;

    /**
     * Fraction of the screen width and height given to the image area; for example, a 1080x1920
     * screen gives a 756x1344 image area.
     */
    private static final float radio = 0.7f;

    private int screenWidth;
    private int screenHeight;

    private int dialogWidth;
    private int dialogHeight;

    private int bottomHeight;
    private int padding;

    private String linkUrl;

    /**
     * Gate for all four action buttons: it is set only once a QR code is shown, and dismiss clears
     * it.
     */
    private boolean mShareInfoLoaded = false;

    /**
     * init runs here, before the public constructor stores the callback, share info and image
     * path, so it may only read resources.
     */
    private ScreenShotShareDialog(Activity context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        R = LCMResource.getInstance(context);
        LCMLog.init(context);
        LCMLog.i(TAG, "new ScreenShotShareDialog");
        init();
    }

    public ScreenShotShareDialog(Activity context, String shareImagePath, ShareInfo shareInfo, OnShare onShare) {
        this(context, LCMResource.getInstance(context).getStyle("LCMBaseTransparentDialog"));
        mOnShare = onShare;
        mShareInfo = shareInfo;
        screenShotImagePath = shareImagePath;
    }

    /**
     * Both values must be loaded before onCreate computes dialogWidth and dialogHeight from them.
     */
    private void init() {
        padding = R.getDimensionPixelSize("dena_share_padding_dimen");
        bottomHeight = R.getDimensionPixelSize("dena_share_bottom_height");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentView = R.getLayoutForView("dena_share_dialog_layout");


        screenWidth = DeviceUtils.getScreenWidth(mContext);
        screenHeight = DeviceUtils.getScreenHeight(mContext);
        // Padding is added on both sides horizontally but once vertically, plus the bottom strip;
        // with a 1080x1920 screen, padding 20 and bottomHeight 200, this gives 756+40=796 wide and
        // 1344+20+200=1564 high.
        dialogWidth = (int) (screenWidth * radio) + padding * 2;
        dialogHeight = (int) (screenHeight * radio) + padding + bottomHeight;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(dialogWidth, dialogHeight);

        setContentView(contentView, layoutParams);
        initView();

        // Center the dialog content and clear the background of the window's outer container
        View parent = (View) contentView.getParent();
        FrameLayout.LayoutParams fLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fLayoutParams.gravity = Gravity.CENTER;
        // The content view's parent gets WRAP_CONTENT with center gravity; the walk then climbs
        // two more levels. Each step is null-checked, so a shallower hierarchy just skips the
        // background change.
        if (parent != null) {
            parent.setLayoutParams(fLayoutParams);
            parent = (View) parent.getParent();
        }
        if (parent != null) {
            parent = (View) parent.getParent();
            if (parent != null) {
                parent.setBackgroundColor(Color.TRANSPARENT);
            }
        }


        // The back key closes the dialog, but touches outside it do not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    private void initView() {
        bigImageLayout = (RelativeLayout) findViewById(R.getId("dena_share_big_image_rl"));
        bottomLayout = (RelativeLayout) findViewById(R.getId("dena_share_bottom_layout"));
        shaderView3 = findViewById(R.getId("dena_share_shader_view3"));

        // Runs before the other views are bound; it only needs the screen size already computed in
        // onCreate.
        updateImageLayoutParams();


        logoIV = (ImageView) findViewById(R.getId("dena_share_logo_image"));
        titleTV = (TextView) findViewById(R.getId("dena_share_tv_title"));
        descTV = (TextView) findViewById(R.getId("dena_share_tv_desc"));
        qrCodeIV = (ImageView) findViewById(R.getId("dena_share_qrcode_image"));


        wechatShare = findViewById(R.getId("dena_share_share_wechat"));
        wechatShareTV = (TextView) findViewById(R.getId("dena_share_share_wechat_tv"));
        wxCircleShare = findViewById(R.getId("dena_share_share_wxcircle"));
        wxCircleShareTV = (TextView) findViewById(R.getId("dena_share_share_wxcircle_tv"));
        qqShare = findViewById(R.getId("dena_share_share_qq"));
        qqShareTV = (TextView) findViewById(R.getId("dena_share_share_qq_tv"));
        saveLocal = findViewById(R.getId("dena_share_save_local"));
        saveLocalTV = (TextView) findViewById(R.getId("dena_share_save_local_tv"));
        shareCloseIV = (ImageView) findViewById(R.getId("dena_share_iv_close"));

        initListener();

        // Applies orientation-specific sizing and label visibility once at creation; later changes
        // reach this method through ScreenShotUtils.onConfigurationChanged.
        Configuration configuration = mContext.getResources().getConfiguration();
        onConfigurationChanged(configuration);


        // A missing path or a failed decode leaves the image area without a background, and
        // nothing is reported.
        if (!TextUtils.isEmpty(screenShotImagePath)) {
            Bitmap bitmap = BitmapFactory.decodeFile(screenShotImagePath);
            if (bitmap != null) {
                bigImageLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
        }

        // Runs last, so the title, description and QR views are already bound when the share info
        // is applied.
        initData();
    }

    private void initData() {
        logoIV.setImageDrawable(OsUtils.getAppIcon(mContext));
        titleTV.setText(OsUtils.getAppName(mContext));

        if (mShareInfo != null) {
            handleShareInfo(mShareInfo);
        }
    }

    private void initListener() {
        wechatShare.setOnClickListener(this);
        wxCircleShare.setOnClickListener(this);
        qqShare.setOnClickListener(this);
        saveLocal.setOnClickListener(this);
        shareCloseIV.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Every share and save action returns silently until mShareInfoLoaded is set, so nothing
        // is rendered before a QR code has been placed.
        int id = v.getId();
        if (id == shareCloseIV.getId()) {
            dismiss();
        } else if (id == wechatShare.getId()) {
            if (!mShareInfoLoaded) {
                return;
            }
            // The WeChat paths go through the caching createImageTemp and reuse an existing file;
            // the QQ path below always renders anew.
            if (ApkUtils.isWechatInstalled(mContext)) {
                createImageTemp();
                ShareUtils.shareWxSession(mContext, mFilePath, mOnShare);
            } else {
                ToastUtils.toast(mContext.getApplicationContext(), "请安装微信后重试");
            }
        } else if (id == wxCircleShare.getId()) {
            if (!mShareInfoLoaded) {
                return;
            }
            if (ApkUtils.isWechatInstalled(mContext)) {
                createImageTemp();
                ShareUtils.shareWxCircle(mContext, mFilePath, mOnShare);
            } else {
                ToastUtils.toast(mContext.getApplicationContext(), "请安装微信后重试");
            }
        } else if (id == qqShare.getId()) {
            if (!mShareInfoLoaded) {
                return;
            }
            if (ApkUtils.isQQInstalled(mContext)) {

                createImageTemp(mContext);
                // QQ receives the visible title and description text and the link from getLinkUrl,
                // along with the image path.
                ShareUtils.shareQQ(mContext, titleTV.getText().toString(), descTV.getText().toString(), getLinkUrl(), mFilePath, mOnShare);
            } else {
                ToastUtils.toast(mContext.getApplicationContext(), "请安装QQ后重试");
            }
        } else if (id == saveLocal.getId()) {
            if (!mShareInfoLoaded) {
                return;
            }


            // The file is rendered before the permission request, so the permission callback
            // already has a path to save.
            createImageTemp();

            saveToLocal();
        }
    }

    private void saveToLocal() {
        // Saves only when the callback reports no denied permissions; if any are denied, the image
        // is not saved and no message is shown.
        String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"};
        PermissionUtils.registerPermissions(mContext, permissions, false, new PermissionUtils.OnRegisterPermissionListener() {
            @Override
            public void onRegisterPermissionsComplete(String... deniedPermissions) {
                if (deniedPermissions == null || deniedPermissions.length == 0) {
                    ShareUtils.saveToLocal(mContext, mFilePath);
                }
            }
        });
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }


    /**
     * Sizes the image area to 70% of the stored screen width and height, and the bottom layout to
     * the same width; updateDialogLayoutParams must refresh screenWidth and screenHeight before
     * this runs.
     */
    private void updateImageLayoutParams() {



        ViewGroup.LayoutParams bigImageLayoutParams = bigImageLayout.getLayoutParams();
        bigImageLayoutParams.width = (int) (screenWidth * radio);
        bigImageLayoutParams.height = (int) (screenHeight * radio);
        bigImageLayout.setLayoutParams(bigImageLayoutParams);

        ViewGroup.LayoutParams bottomLayoutLayoutParams = bottomLayout.getLayoutParams();
        bottomLayoutLayoutParams.width = (int) (screenWidth * radio);
        bottomLayout.setLayoutParams(bottomLayoutLayoutParams);

    }


    /**
     * A square orientation counts as portrait. Both branches recompute sizes in the same order and
     * differ only in the label flag: portrait passes true, which hides the labels, and landscape
     * passes false.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_SQUARE) {
            updateDialogLayoutParams();
            updateImageLayoutParams();
            showOrHideText(true);
        } else {
            updateDialogLayoutParams();
            updateImageLayoutParams();
            showOrHideText(false);
        }
    }

    /**
     * Reads the screen size again, since rotation swaps width and height, and updates or creates
     * the content view's params using the same formula as onCreate.
     */
    private void updateDialogLayoutParams() {
        screenWidth = DeviceUtils.getScreenWidth(mContext);
        screenHeight = DeviceUtils.getScreenHeight(mContext);
        dialogWidth = (int) (screenWidth * radio) + padding * 2;
        dialogHeight = (int) (screenHeight * radio) + padding + bottomHeight;

        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(dialogWidth, dialogHeight);
        } else {
            layoutParams.width = dialogWidth;
            layoutParams.height = dialogHeight;
        }

        contentView.setLayoutParams(layoutParams);
    }






    /**
     * true hides the four button labels and shaderView3; false shows them.
     */
    private void showOrHideText(boolean hide) {
        if (hide) {
            wechatShareTV.setVisibility(View.GONE);
            wxCircleShareTV.setVisibility(View.GONE);
            qqShareTV.setVisibility(View.GONE);
            saveLocalTV.setVisibility(View.GONE);
            shaderView3.setVisibility(View.GONE);
        } else {
            wechatShareTV.setVisibility(View.VISIBLE);
            wxCircleShareTV.setVisibility(View.VISIBLE);
            qqShareTV.setVisibility(View.VISIBLE);
            saveLocalTV.setVisibility(View.VISIBLE);
            shaderView3.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Returns early while mFilePath names an existing non-empty file, so the first render is
     * reused by later WeChat and save actions.
     */
    private void createImageTemp() {
        if (!TextUtils.isEmpty(mFilePath)) {
            File file = new File(mFilePath);
            if (file.exists() && file.length() > 0) {
                return;
            }
        }

        // The close icon is hidden only while bigImageLayout is drawn to a bitmap, then restored.
        shareCloseIV.setVisibility(View.GONE);
        Bitmap bmp = ShareUtils.viewConvertToBitmap(bigImageLayout);
        mFilePath = ShareUtils.saveImage(mContext, bmp, tempFileName);
        shareCloseIV.setVisibility(View.VISIBLE);

    }

    /**
     * Unlike the no-argument form, this has no cache check: it renders every time, stores the
     * image under a timestamped name through LCMFileUtils, then resolves the returned Uri back to
     * a file path.
     */
    private void createImageTemp(Context context) {
        shareCloseIV.setVisibility(View.GONE);
        Bitmap bmp = ShareUtils.viewConvertToBitmap(bigImageLayout);

        Uri uri = LCMFileUtils.getImageUri(context, bmp, "dena_screenshot_for_share_" + System.currentTimeMillis());

        mFilePath = LCMFileUtils.getMediaFilePath(context, uri);
        shareCloseIV.setVisibility(View.VISIBLE);

    }


    /**
     * A non-empty QRcodeUrl wins and is loaded asynchronously. Otherwise FuncUrl is encoded as a
     * 68 dp QR code and kept as linkUrl. If FuncUrl is empty or encoding fails,
     * onNothingLinkLoaded takes over. In either branch, an empty caption falls back to a string
     * resource.
     */
    private void handleShareInfo(ShareInfo data) {
        String qrcodeUrl = data.getQRcodeUrl();
        if (qrcodeUrl == null || qrcodeUrl.isEmpty()) {


            qrcodeUrl = data.getFuncUrl();
            // Stored even when empty; getLinkUrl later substitutes the fallback.
            linkUrl = qrcodeUrl;
            if (qrcodeUrl != null && !qrcodeUrl.isEmpty()) {
                String context = data.getFuncContext();
                if (TextUtils.isEmpty(context)) {
                    context = R.getString("dena_share_scan_qrcode_find_more");
                }
                descTV.setText(context);
                Bitmap bm = QRCodeUtil.createQRCodeBitmap(qrcodeUrl, DeviceUtils.dip2px(mContext, 68), "0");
                if (bm != null) {

                    // The share image is rendered right away, so later WeChat or save taps reuse
                    // the cached file.
                    mShareInfoLoaded = true;
                    qrCodeIV.setImageBitmap(bm);
                    createImageTemp();
                } else {
                    LCMLog.e(TAG, "getShareInfo error: QRCode create failed!");

                    onNothingLinkLoaded();
                }
            } else {
                LCMLog.e(TAG, "getShareInfo failed!");

                onNothingLinkLoaded();
            }
        } else {
            // linkUrl stays unset in this branch, so QQ shares use the fallback link from
            // getLinkUrl.
            String context = data.getQRcodeContext();
            if (TextUtils.isEmpty(context)) {
                context = R.getString("dena_share_scan_qrcode_find_more");
            }
            descTV.setText(context);
            DefaultRequest request = new DefaultRequest(qrcodeUrl);
            ImageLoader.getInstance(mContext).displayImage(request, qrCodeIV, true, new ImageLoader.Callback() {
                @Override
                public void onResourceReady(Bitmap resource) {
                    // The buttons stay inactive until this callback runs with the loaded image.
                    mShareInfoLoaded = true;
                    createImageTemp();
                }
            });
        }
    }

    /**
     * If encoding the fallback link also fails, mShareInfoLoaded stays false and every action
     * button stays inactive.
     */
    private void onNothingLinkLoaded() {
        String qrcodeUrl = "https://www.mobage.cn/";
        Bitmap bm = QRCodeUtil.createQRCodeBitmap(qrcodeUrl, DeviceUtils.dip2px(mContext, 68), "0");
        if (bm != null) {
            qrCodeIV.setImageBitmap(bm);
            mShareInfoLoaded = true;
            createImageTemp();
        }


    }

    /**
     * A null or empty linkUrl is replaced and stored, so later calls return the fallback directly.
     */
    private String getLinkUrl() {
        if (TextUtils.isEmpty(linkUrl)) {
            linkUrl = "https://www.mobage.cn/";
        }
        return linkUrl;
    }


    @Override
    public void dismiss() {
        // Clears the gate, so the buttons stay inert after dismissal unless a pending QR load
        // completes later.
        mShareInfoLoaded = false;

        super.dismiss();

    }
}
