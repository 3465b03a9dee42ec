/*
 * Process-wide holder for the account and mobile login dialog. showAccountDialog creates and shows
 * a fresh dialog and stores the caller's LoginCallBack for getLoginCallBack. onLoginSuccess and
 * onLoginFailure then close that dialog's progress indicator, and either dismiss the dialog or
 * toast a mapped error. setLoginTypes keeps a copy of the available login types, which
 * hasBothMobileAndAccount counts. The success and failure calls reach a dialog only after
 * showAccountDialog has run.
 */
package com.sydelix.lcm.store.dena.auth.login.account.utils;

import android.content.Context;
import android.text.TextUtils;

import com.sydelix.lcm.base.store.callback.LoginCallBack;
import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.store.dena.auth.login.account.error.AccountErrorMap;
import com.sydelix.lcm.store.dena.auth.login.account.error.MobileErrorMap;
import com.sydelix.lcm.store.dena.auth.login.account.ui.AccountMobileDialog;
import com.sydelix.lcm.store.dena.auth.login.bean.LoginTypeBean;

import java.util.ArrayList;
import java.util.List;

public class AccountMobileDialogManager {
    private Context mContext;
    private LoginCallBack mLoginCallBack;
    private AccountMobileDialog mDialog;
    /**
     * Owned here. setLoginTypes copies into it, so later changes to the caller's list are not
     * seen.
     */
    private List<LoginTypeBean> loginTypes = new ArrayList<>();

    private static AccountMobileDialogManager INSTANCE;

    private AccountMobileDialogManager(Context context) {
        this.mContext = context;
    }

    public void setLoginTypes(List<LoginTypeBean> loginTypes) {
        // A null argument leaves the previously stored types in place rather than clearing them.
        if (loginTypes != null) {
            this.loginTypes.clear();
            this.loginTypes.addAll(loginTypes);
        }
    }

    /**
     * The context from the most recent call with a non-null context is kept.
     */
    public static AccountMobileDialogManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (AccountMobileDialogManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AccountMobileDialogManager(context);
                }
            }
        }
        if (context != null) {
            INSTANCE.mContext = context;
        }
        return INSTANCE;
    }

    public void showAccountDialog(String method, boolean isHaveLastLoginType, String lastLoginAccount, LoginCallBack callBack, AccountMobileDialog.OnBackClickListener onBackClickListener) {
        mLoginCallBack = callBack;
        int defaultPosition = 0;
        // "mobile" opens the dialog on position 1. Any other method, including null, opens it on
        // position 0.
        if ("mobile".equals(method)) {
            defaultPosition = 1;
        }
        // Each call replaces mDialog, so later success and failure calls act only on the newest
        // dialog.
        mDialog = new AccountMobileDialog(defaultPosition, mContext);
        mDialog.setOnBackClickListener(onBackClickListener);
        mDialog.show();
        // Prefilling runs after show(), and only when a last login type exists and the account is
        // non-empty.
        if (isHaveLastLoginType && !TextUtils.isEmpty(lastLoginAccount)) {
            mDialog.setAccountComplete(method, lastLoginAccount);
        }
    }

    public LoginCallBack getLoginCallBack() {
        return mLoginCallBack;
    }

    public AccountMobileDialog getDialog() {
        return mDialog;
    }

    public Context getContext() {
        return mContext;
    }

    public void onLoginSuccess() {
        if (mDialog != null) {
            mDialog.dismissProgressDialog();
            mDialog.dismiss();
        }
    }

    public void onLoginFailure(String method, DStoreError error) {
        // The progress indicator closes on any failure, even with a null error. The dialog itself
        // is left open.
        if (mDialog != null) {
            mDialog.dismissProgressDialog();
        }
        if (error == null) {
            return;
        }
        // A store auth error gets one generic message whatever the method. Other codes are mapped
        // by method: "pwd" uses the account map, and anything else the mobile map.
        if (error.getErrorCode() == DStoreError.DErrorType.STORE_AUTH_ERROR.getErrorCode()) {
            ToastUtils.toast(mContext.getApplicationContext(), LCMResource.getInstance(mContext).getString("settings_store_auth_login_error"));
            return;
        }
        if ("pwd".equals(method)) {
            ToastUtils.toast(mContext.getApplicationContext(), AccountErrorMap.getInstance(mContext).get(error.getErrorCode()));
        } else {
            ToastUtils.toast(mContext.getApplicationContext(), MobileErrorMap.getInstance(mContext).get(error.getErrorCode()));
        }
    }

    public boolean hasBothMobileAndAccount() {
        if (loginTypes != null && !loginTypes.isEmpty()) {
            int aAndMCount = 0;
            for (LoginTypeBean bean : loginTypes) {
                if ("pwd".equals(bean.getLoginMethod()) || "mobile".equals(bean.getLoginMethod())) {
                    aAndMCount++;
                }
            }
            // Exactly two matching entries count as both. For example, [pwd, mobile, google] gives
            // 2 and returns true, and [pwd, pwd] also gives 2 and returns true. [pwd, mobile,
            // mobile] gives 3 and returns false.
            return aAndMCount == 2;
        } else {
            return false;
        }
    }
}
