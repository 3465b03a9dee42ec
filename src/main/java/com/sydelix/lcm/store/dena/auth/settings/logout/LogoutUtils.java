/*
 * Asks for confirmation before logging out from the account center, reusing BindWXDialog's
 * two-button layout. Cancel only dismisses the dialog. Confirm dismisses it, logs out using the
 * login method and logout listener held statically in DenaAuthProvider, then finishes the given
 * activity. Touches outside the dialog are ignored, so the user must pick one of the buttons.
 */
package com.sydelix.lcm.store.dena.auth.settings.logout;

import android.app.Activity;
import android.app.Dialog;

import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.store.dena.auth.DenaAuthProvider;
import com.sydelix.lcm.store.dena.auth.settings.wechat.BindWXDialog;
import com.sydelix.lcm.store.dena.auth.utils.AuthUtils;

/**
 * 账号中心的“注销”：确认后退出当前账号并关闭账号中心。
 */
public class LogoutUtils {

    private static final String TAG = "LogoutUtils";

    public static void showLogoutDialog(final Activity activity) {
        LCMResource res = LCMResource.getInstance(activity);
        BindWXDialog dialog = new BindWXDialog(activity, res.getStyle("LCMBaseTransparentDialog"));
        dialog.setMessage(res.getString("settings_account_logout_dialog_msg"))
                .setCancelBtn(res.getString("settings_account_logout_dialog_cancel"), new BindWXDialog.OnClickCallback() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setConfirmBtn(res.getString("settings_account_logout_dialog_confirm"), new BindWXDialog.OnClickCallback() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        // The login method is read when the button is clicked, not when the dialog
                        // is shown.
                        LCMLog.i(TAG, "logout from account center, loginMethod=" + DenaAuthProvider.mCurrentLoginMethod);
                        // 与游戏调用的登出相同：清除会话并通知登出监听
                        AuthUtils.logout(DenaAuthProvider.mCurrentLoginMethod, activity, DenaAuthProvider.mLogoutListener);
                        // Finished after the logout call, so the account center closes once the
                        // session is cleared.
                        activity.finish();
                    }
                });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
