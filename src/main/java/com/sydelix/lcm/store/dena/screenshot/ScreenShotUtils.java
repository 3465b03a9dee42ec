/*
 * Shows a small screenshot thumbnail in a popup at the end edge of the activity's window and hides
 * it after five seconds or when its close icon is tapped. Tapping the thumbnail opens
 * ScreenShotShareDialog. All state is static, so isShown blocks a second showPopupWindow until
 * hidePopupWindow resets it. The last dialog opened is kept so that onConfigurationChanged can
 * forward rotations to it.
 */
package com.sydelix.lcm.store.dena.screenshot;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.obtarel.permission.PermissionUtils;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.lcm.base.utils.BitmapUtils;

public class ScreenShotUtils {
    private static final String TAG = ScreenShotUtils.class.getSimpleName();
    private static String mImagePath;
    private static View mView;
    /**
     * Set before the view is built, cleared again if setupView fails, and otherwise reset only by
     * hidePopupWindow.
     */
    private static boolean isShown;
    private static int mOrientation;
    private static Runnable mHideWindowRunnable;
    private static PopupWindow mPopupWindow;
    /**
     * Kept after the popup hides, so onConfigurationChanged reaches the most recently opened
     * dialog.
     */
    private static ScreenShotShareDialog mScreenShotDialog;
    private static ShareInfo mShareInfo;

    /**
     * Returns without showing anything when a popup is already shown, when the app is not in the
     * foreground, or when there is no store access token.
     */
    public static void showPopupWindow(final Activity context, final String imagePath, ShareInfo shareInfo) {
        if (isShown) {
            LCMLog.i(TAG, "already shown");
            return;
        }
        if (!LCMAppInfoUtils.isAppForeground()) {
            return;
        }
        String accessToken = Session.getInstance().getStoreAccessToken();
        if (accessToken == null) {
            return;
        }
        mShareInfo = shareInfo;
        mImagePath = imagePath;
        // Storage permissions are requested, but the popup is built regardless of the outcome.
        verifyStoragePermissions(context);
        isShown = true;
        LCMLog.i(TAG, "showPopupWindow");
        // Orientation is captured once here; setupView and the size choice below both read it.
        mOrientation = context.getResources().getConfiguration().orientation;
        mView = setupView(context, mImagePath);
        if (mView == null) {
            isShown = false;
            return;
        }

        int layoutWidth = 0;
        int layoutHeight = 0;
        // Portrait uses an 84x100 dp popup; every other orientation uses 128x98 dp.
        if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
            layoutWidth = OsUtils.dp2px(context, 84);
            layoutHeight = OsUtils.dp2px(context, 100);
        } else {
            layoutWidth = OsUtils.dp2px(context, 128);
            layoutHeight = OsUtils.dp2px(context, 98);
        }

        mPopupWindow = new ScreenShotPopupWindow(context, mView, layoutWidth, layoutHeight);
        mPopupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.END | Gravity.CENTER_VERTICAL, 0, 0);
        // Auto-hide the popup after a short delay
        mHideWindowRunnable = new Runnable() {
            @Override
            public void run() {
                hidePopupWindow();
            }
        };
        // Posted on the view with a 5000 ms delay, so hidePopupWindow can cancel this exact
        // runnable when the popup is closed earlier.
        mView.postDelayed(mHideWindowRunnable, 5000);
    }

    /**
     * Each null check returns early and leaves state unchanged; otherwise it cancels the pending
     * auto-hide, dismisses the popup, and clears the view, popup and flag.
     */
    public static void hidePopupWindow() {
        LCMLog.i(TAG, "hide " + isShown);
        if (isShown == false) {
            return;
        }
        if (mView == null) {
            return;
        }
        if (mPopupWindow == null) {
            return;
        }
        LCMLog.i(TAG, "hidePopupWindow");
        mView.removeCallbacks(mHideWindowRunnable);
        mHideWindowRunnable = null;
        mPopupWindow.dismiss();

        mView = null;

        isShown = false;
        mPopupWindow = null;
    }

    private static View setupView(final Activity context, final String imagePath) {
        View shareView;
        LCMLog.i(TAG, "setup view");
        if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
            shareView = LCMResource.getInstance(context).getLayoutForView("dena_store_one_click_share_portrait");
        } else {
            shareView = LCMResource.getInstance(context).getLayoutForView("dena_store_one_click_share");
        }


        // Decodes with a 1920x1920 limit passed to BitmapUtils; a null result makes
        // showPopupWindow abort and reset isShown.
        final Bitmap imageBitmap = new BitmapUtils().decodeBitmap(imagePath, 1920, 1920);
        if (imageBitmap == null) {
            LCMLog.e(TAG, "decode bitmap error, possibly caused by oom or permission problems.");
            return null;
        }
        ImageView imageView = (ImageView) shareView.findViewById(LCMResource.getInstance(context).getId("dena_store_iv_share_image"));
        imageView.setImageBitmap(imageBitmap);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LCMLog.i(TAG, "on click view");
                // Disabled at once, so a second tap cannot open another dialog before the popup
                // hides.
                v.setEnabled(false);
                shareImage(context);
            }
        });
        ImageView imageView1 = (ImageView) shareView.findViewById(LCMResource.getInstance(context).getId("dena_store_share_iv_close"));
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LCMLog.i(TAG, "on click close");
                hidePopupWindow();
            }
        });
        return shareView;
    }

    private static void shareImage(final Activity activity) {
        // The dialog gets a null OnShare callback, and the popup is hidden only after the dialog
        // is shown.
        mScreenShotDialog = new ScreenShotShareDialog(activity, mImagePath, mShareInfo, null);
        mScreenShotDialog.show();
        hidePopupWindow();
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        if (mScreenShotDialog == null) {
            return;
        }
        mScreenShotDialog.onConfigurationChanged(newConfig);
    }


    /**
     * Requests the same two storage permissions as the dialog's save path; the completion callback
     * does nothing.
     */
    private static void verifyStoragePermissions(Activity context) {

        String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"};
        PermissionUtils.registerPermissions(context, permissions, false, new PermissionUtils.OnRegisterPermissionListener() {
            @Override
            public void onRegisterPermissionsComplete(String... deniedPermissions) {

            }
        });
    }
}
