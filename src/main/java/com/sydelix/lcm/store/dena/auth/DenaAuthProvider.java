/*
 * Implements the store's AuthInterface for one Android activity. It fetches the server's list of
 * login methods, shows a history dialog or a login picker, runs the chosen login through
 * LoginManager and LoginTask, and hands the resulting credential back through OnGetCredential.
 * getStoreCredential is the entry point: it initializes the login types once, optionally fetches a
 * linking token, and then logs in with that token, reuses a saved SSO token, or falls back to the
 * history or picker UI. Every successful path ends in loginBackToSdk, which stores SSO state,
 * account history, real-name flags and the access token before delivering the credential. Several
 * fields are static and therefore shared by every instance. The activity lifecycle callbacks are
 * forwarded to LoginManager, MenuBarController and MenuBarAgreementDialog.
 */
package com.sydelix.lcm.store.dena.auth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.sydelix.lcm.base.Version;
import com.sydelix.lcm.base.callback.OnGetCredential;
import com.sydelix.lcm.base.callback.OnGetFriends;
import com.sydelix.lcm.base.callback.OnGetStoreAccount;
import com.sydelix.lcm.base.callback.OnLogoutListener;
import com.sydelix.lcm.base.callback.OnRealNameListener;
import com.sydelix.lcm.base.interfaces.AuthInterface;
import com.sydelix.lcm.base.store.callback.CheckTokenCallBack;
import com.sydelix.lcm.base.store.callback.LoginCallBack;
import com.sydelix.lcm.base.store.callback.OnExtrasCallBack;
import com.sydelix.lcm.base.store.interfaces.LinkProvider;
import com.sydelix.lcm.base.store.interfaces.LoginProvider;
import com.sydelix.lcm.base.store.utils.ApkUtils;
import com.sydelix.lcm.base.store.utils.AuthApi;
import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.store.utils.StoreLogService;
import com.sydelix.lcm.base.ui.CommonProgressDialog;
import com.sydelix.lcm.base.utils.AESOperator;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.LogEvent;
import com.sydelix.lcm.base.utils.NetworkUtils;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.http.session.Session;
import com.sydelix.shieldsdk.http.utils.HttpLog;
import com.sydelix.lcm.store.dena.auth.history.HistoryBean;
import com.sydelix.lcm.store.dena.auth.history.HistoryUtils;
import com.sydelix.lcm.store.dena.auth.history.LoginHistoryDialog;
import com.sydelix.lcm.store.dena.auth.login.LoginPickerBar;
import com.sydelix.lcm.store.dena.auth.login.account.ui.AccountMobileDialog;
import com.sydelix.lcm.store.dena.auth.login.account.utils.AccountMobileDialogManager;
import com.sydelix.lcm.store.dena.auth.login.bean.LoginTypeBean;
import com.sydelix.lcm.store.dena.auth.model.LoginResult;
import com.sydelix.lcm.store.dena.auth.realname.RealNameAuthenticationActivity;
import com.sydelix.lcm.store.dena.auth.realname.RealNameInfo;
import com.sydelix.lcm.store.dena.auth.user.AccountUtils;
import com.sydelix.lcm.store.dena.auth.utils.AuthUtils;
import com.sydelix.lcm.store.dena.auth.utils.LoginTask;
import com.sydelix.lcm.store.dena.auth.utils.SsoUtils;
import com.sydelix.lcm.store.dena.menubar.MenuBarController;
import com.sydelix.lcm.store.dena.menubar.ui.MenuBarAgreementDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-instance UI and flow state: the picker, history dialog, progress dialog and the
 * pending credential callback. The public static fields hold login state that any class can read
 * or overwrite.
 */
public class DenaAuthProvider implements AuthInterface {

    private static final String TAG = DenaAuthProvider.class.getSimpleName();

    /**
     * 是否为迁移
     */
    public static boolean isMigration;

    /**
     * 当前登录方式
     */
    public static String mCurrentLoginMethod;

    /**
     * saveAccountHistory uses this as the account name of a new history entry, using openId when
     * it is null, and passes it to AccountUtils.createShowedAccount.
     */
    public static String mCurrentAccount;

    /**
     * Resource-name pieces combined with the lowercased login name. For a login name "Foo", the
     * icon becomes dena_store_login_foo_slt, the background dena_store_login_bg_foo and the label
     * dena_store_auth_login_type_foo.
     */
    private static final String prefix_login_res_icon = "dena_store_login_";
    private static final String prefix_login_res_bg = "dena_store_login_bg_";
    private static final String suffix_login_res_icon = "_slt";
    private static final String prefix_login_res_name = "dena_store_auth_login_type_";

    private final Activity mActivity;
    /**
     * Taken from the login_method key of extraJson. It is written into the credential JSON as
     * loginMethod and compared against a fixed value in getStoreAccount.
     */
    private String mStoreLoginMethod;
    /**
     * Rebuilt on each successful init response. showLoginPicker removes entries from this same
     * list in place before handing it to the picker.
     */
    private List<LoginTypeBean> loginTypeData = new ArrayList<>();
    /**
     * Set once initAuthData completes, so later getStoreCredential calls skip the network init; it
     * is reset to false when init fails.
     */
    private boolean isInit;
    /**
     * Created lazily and shared by startSSOLogin and startLogin; each success, error or cancel
     * branch dismisses it.
     */
    private CommonProgressDialog mProgressDialog;
    /**
     * Cache written only by isOneStoreLogin(Activity); once it becomes true it stays true for this
     * instance.
     */
    private boolean isOneStoreLogin = false;

    /**
     * Callback from the most recent getStoreCredential. The picker, history, account dialog and
     * error paths report through it, and every use checks it for null first.
     */
    private OnGetCredential mOnGetCredential;
    private OnRealNameListener onRealNameListener;
    /**
     * Set by loginBackToSdk from the returned user info. saveAccountHistory matches history
     * entries by it, and getStoreAccount returns it.
     */
    private String openId;
    private LoginHistoryDialog loginHistoryDialog;
    /**
     * Records which screen was shown last, so the account dialog's back button returns to the
     * history dialog (true) or to the plain picker (false).
     */
    private boolean isHistoryDialogShowing = false;
    /**
     * Static, so the listener set on any instance is the one passed to AuthUtils.logout.
     */
    public static OnLogoutListener mLogoutListener;
    /**
     * Built on the first picker display and reused afterwards, so the filtering in showLoginPicker
     * runs only once.
     */
    private LoginPickerBar mLoginPickerDialog;
    /**
     * Shared callback given to LoginManager, the account dialog and quick login. On success, the
     * provider's result string is passed to startLogin as the extend payload, which LoginTask
     * exchanges for the store login result.
     */
    public LoginCallBack loginCallBack = new LoginCallBack() {
        @Override
        public void onSuccess(String loginMethod, String result) {
            LCMLog.d("loginMethod:" + loginMethod);
            startLogin(loginMethod, result, null);
        }

        @Override
        public void onError(DStoreError error) {
            LCMLog.d("error: " +  error);
            // Error code 3001 reopens the plain picker instead of failing the request, and nothing
            // is reported to mOnGetCredential in that case.
            if(error.getErrorCode() == 3001){
                showLoginPicker(false);
            }else if(error.getErrorType() == DStoreError.DErrorType.PLUGIN_IS_NOT_FOUND){
                ToastUtils.toast(mActivity.getApplicationContext(), LCMResource.getInstance(mActivity).getString("dena_store_auth_lost_plugin_error"));
                if(mOnGetCredential != null){
                    mOnGetCredential.onError(error.getErrorCode(), error.getErrorMsg());
                }
            } else {
                ToastUtils.toast(mActivity.getApplicationContext(), LCMResource.getInstance(mActivity).getString("settings_store_auth_error"));
                if(mOnGetCredential != null){
                    mOnGetCredential.onError(error.getErrorCode(), error.getErrorMsg());
                }
            }
        }

        @Override
        public void onCancel() {
            // A user cancel is reported with the STORE_AUTH_CANCEL code so the caller can tell it
            // apart from failures.
            ToastUtils.toast(mActivity.getApplicationContext(), LCMResource.getInstance(mActivity).getString("settings_store_auth_cancel"));
            if(mOnGetCredential != null){
                mOnGetCredential.onError(DStoreError.DErrorType.STORE_AUTH_CANCEL.getErrorCode(), "User has canceled login.");
            }
        }
    };
    /**
     * Request code for the real-name activity; onActivityResult forwards any other request code to
     * LoginManager.
     */
    private static final int REAL_NAME_REQUEST_CODE = 99;

    /**
     * If extraJson fails to parse, the error is only logged: mStoreLoginMethod stays null and the
     * static isMigration keeps whatever value it had before.
     */
    public DenaAuthProvider(Activity activity, String extraJson) {
        LCMLog.e(TAG, "DenaAuthProvider $new_instance$ extraJson.:" + extraJson);
        this.mActivity = activity;
        try {
            JSONObject object = new JSONObject(extraJson);
            // isMigration is static, so constructing a new instance overwrites the value every
            // instance sees, including the one passed to getSSO.
            isMigration = object.optBoolean("isMigration");
            mStoreLoginMethod = object.optString("login_method");
            // The log switches are changed only when the key is present; otherwise the current
            // logging setting stays as it is.
            if(object.has("isLogEnable")){
                boolean isLogEnable = object.optBoolean("isLogEnable");
                LCMLog.init(isLogEnable);
                HttpLog.init(isLogEnable);
            }
        } catch (JSONException e) {
            LCMLog.e(TAG, "L domain get error.:" + e);
        }

        Map<String, String> appInfo = LCMAppInfoUtils.loadAppInfo(activity);
        LCMLog.d(TAG, "appInfo=" + appInfo);
        // LoginManager is initialized here, before any login, checkToken or lifecycle forwarding
        // can reach it.
        LoginManager.getInstance().init(mActivity);

    }
    /**
     * Sends the init API a request with the bundle id, device language and SDK version. On success
     * it parses loginList into loginTypeData and calls onComplete. On a parse exception or an HTTP
     * failure it calls onError with STORE_AUTH_INIT_ERROR.
     */
    public void initAuthData(final OnInitListener onInitComplete) {
        StoreLogService.logEvent(LogEvent.D_INIT);
        String url = AuthApi.getInitApi();
        Map<String, Object> map = new HashMap<>();
        map.put("bundleId", mActivity.getPackageName());
        map.put("deviceLanguage", OsUtils.getLanguage());
        map.put("sdkVersion", Version.SDK_VERSION);
        LCMLog.d("auth with url=" + url);
        HttpHelper.obtain().get(url, map, new IHttpCallBack() {
            @Override
            public void onSuccess(String data) {
                StoreLogService.logEvent(LogEvent.D_INIT_SUCCESS);
                try {
                    // A fresh list on each response, so a repeated init replaces the entries
                    // instead of appending. A picker that was already built keeps the list it
                    // received earlier.
                    loginTypeData = new ArrayList<>();
                    LCMLog.i("D-Store initAuthData success. response=" + data);
                    JSONObject object = new JSONObject(data);

                    JSONArray array = object.optJSONArray("loginList");
                    // A response without loginList leaves array null. The exception this raises is
                    // caught below and reported as STORE_AUTH_INIT_ERROR.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject arrayObject = array.optJSONObject(i);
                        final String loginType = arrayObject.optString("loginName");

                        //过滤掉apple登录
                        if ("apple".equals(loginType.toLowerCase())) {
                            continue;
                        }

                        // The link type never becomes a picker button. Its presence only sets
                        // LinkManager.LINK_TYPE.supported.
                        if (LinkManager.LINK_TYPE.typeName.equals(loginType.toLowerCase())) {
                            LinkManager.LINK_TYPE.supported = true;
                            continue;
                        }

                        // optInt returns 0 when priority is missing; the final order comes from
                        // sorting in completeLoginTypeListData.
                        int priority = arrayObject.optInt("priority");
                        LoginTypeBean typeBean = new LoginTypeBean();
                        typeBean.setPriority(priority);
                        typeBean.setLoginMethod(loginType);
                        typeBean.setIconResId(prefix_login_res_icon + loginType.toLowerCase() + suffix_login_res_icon);
                        typeBean.setBgResId(prefix_login_res_bg + loginType.toLowerCase());
                        typeBean.setNameResId(prefix_login_res_name + loginType.toLowerCase());
                        loginTypeData.add(typeBean);
                    }
                    // Runs before onComplete, so the list is already padded and sorted when the
                    // caller goes on to show the picker.
                    completeLoginTypeListData(loginTypeData);
                    onInitComplete.onComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                    onInitComplete.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_INIT_ERROR));
                }
            }

            @Override
            public void onFailure(HttpError error) {
                // An HTTP failure is logged with the fixed code 102 and the error message before
                // onError is called.
                Map<String, String> params = new HashMap<>();
                params.put("code", "102");
                params.put("msg", error.getMessage());
                StoreLogService.logEvent(LogEvent.D_INIT_ERROR, new JSONObject(params).toString());
                LCMLog.e(TAG, "store auth init error: " + error.getMessage());
                onInitComplete.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_INIT_ERROR));
            }
        });
    }

    /**
     * 如果接口返回的服务器配置的手机登录方式中，只有其中一种，则进行补充逻辑
     */
    private void completeLoginTypeListData(List<LoginTypeBean> dataList) {

        // On an empty or null list nothing is padded or sorted, and the account dialog manager
        // keeps the login types it had before.
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        boolean hasMobile = false;
        boolean hasPhone = false;
        LoginTypeBean mobileBean = null;
        LoginTypeBean phoneBean = null;
        // Names are matched ignoring case; if a name appears twice, the later entry is the one
        // remembered.
        for (LoginTypeBean bean : dataList) {
            if (bean.getLoginMethod().equalsIgnoreCase("mobile")) {
                hasMobile = true;
                mobileBean = bean;
            } else if (bean.getLoginMethod().equalsIgnoreCase("phone")) {
                hasPhone = true;
                phoneBean = bean;
            }
        }
        // Example: the server sends only mobile with priority 2, so a phone entry with priority 2
        // is added and the two sit together after sorting. The fixed resource names equal what the
        // prefixes would build for these two methods.
        if (hasMobile && !hasPhone) {
            LoginTypeBean typeBean = new LoginTypeBean();
            typeBean.setPriority(mobileBean.getPriority());
            typeBean.setLoginMethod("phone");
            typeBean.setIconResId("dena_store_login_phone_slt");
            typeBean.setBgResId("dena_store_login_bg_phone");
            typeBean.setNameResId("dena_store_auth_login_type_phone");
            dataList.add(typeBean);
        } else if (!hasMobile && hasPhone) {
            LoginTypeBean typeBean = new LoginTypeBean();
            typeBean.setPriority(phoneBean.getPriority());
            typeBean.setLoginMethod("mobile");
            typeBean.setIconResId("dena_store_login_mobile_slt");
            typeBean.setBgResId("dena_store_login_bg_mobile");
            typeBean.setNameResId("dena_store_auth_login_type_mobile");
            dataList.add(typeBean);
        }
        // Sorts with LoginTypeBean's own ordering. The sorted list is also handed to the account
        // dialog manager.
        Collections.sort(dataList);
        AccountMobileDialogManager.getInstance(mActivity).setLoginTypes(dataList);
    }

    /**
     * With showHistory true and saved history present, the history dialog is shown instead.
     * Otherwise the picker is shown, and the history dialog is marked as not the current screen.
     */
    public void showLoginPicker(boolean showHistory){
        if(showHistory && HistoryUtils.hasHistory(mActivity)){
            showHistoryDialog();
        } else {
            if (mLoginPickerDialog == null) {
                // Filtering edits loginTypeData itself and runs only on the first build, so a
                // removed entry stays removed for this instance even if its app is installed
                // later.
                boolean isAccountAndMobileExists = AccountMobileDialogManager.getInstance(mActivity).hasBothMobileAndAccount();
                Iterator<LoginTypeBean> iterator = loginTypeData.iterator();
                while (iterator.hasNext()) {
                    LoginTypeBean loginTypeBean = iterator.next();
                    if ("wechat".equals(loginTypeBean.getLoginMethod()) && !ApkUtils.isWechatInstalled(mActivity)) {
                        //如果微信登录但在手机上没有安装微信，移除
                        iterator.remove();
                    } else if ("qq".equals(loginTypeBean.getLoginMethod()) && !ApkUtils.isQQInstalled(mActivity)) {
                        //如果QQ登录但在手机上没有安装QQ，移除
                        iterator.remove();
                    } else if ("mobile".equals(loginTypeBean.getLoginMethod()) && isAccountAndMobileExists) {
                        // The separate mobile button is dropped when the account dialog manager
                        // reports that it already offers both mobile and account entry.
                        iterator.remove();
                    }
                }

                // The picker captures the credential callback current at construction; a later
                // getStoreCredential with a new callback does not replace the one held here.
                mLoginPickerDialog = new LoginPickerBar(mActivity, loginTypeData, this.mOnGetCredential)
                        .setListener(new LoginPickerBar.OnLoginItemClickListener() {
                            @Override
                            public void onClick(LoginPickerBar barView, View view, String loginMethod) {
                                // Picker taps go through login() with switchAccount false and no
                                // preset account.
                                login(loginMethod, false, null);
                            }
                        });
            }
            mLoginPickerDialog.showView();
            isHistoryDialogShowing = false;
        }

    }

    /**
     * forceDismiss is called only on a picker that was built and is visible; otherwise nothing
     * happens.
     */
    private void hideLoginPicker(){
        if(mLoginPickerDialog != null && mLoginPickerDialog.isShowing()){
            mLoginPickerDialog.forceDismiss();
        }
    }

    /**
     * Dispatches a chosen method. Phone without its app installed falls back to the mobile account
     * dialog, mobile and pwd use the account dialog, and every other method goes to LoginManager,
     * whose results arrive in loginCallBack.
     */
    public void login(String loginMethod, boolean switchAccount, String usdkAccount){

        // Writes the static field, so logout later uses this method unless a successful login
        // replaces it.
        this.mCurrentLoginMethod = loginMethod;
        if("phone".equals(loginMethod)){
            // When LoginManager reports phone as not installed, the method is recorded as mobile
            // and the account dialog handles the login.
            if(!LoginManager.getInstance().isInstalledApp("phone")){
                this.mCurrentLoginMethod = "mobile";
                showAccountMobileDialog("mobile", switchAccount, usdkAccount);
                // The picker is hidden after the account dialog is requested, so only the dialog
                // remains on screen.
                hideLoginPicker();
            } else {
                LoginManager.getInstance().login(mActivity, loginMethod, loginCallBack);
            }
        } else if("mobile".equals(loginMethod) || "pwd".equals(loginMethod)){
            showAccountMobileDialog(loginMethod, switchAccount, usdkAccount);
            hideLoginPicker();
        } else {
            LoginManager.getInstance().login(mActivity, loginMethod, loginCallBack);
        }
    }

    /**
     * Built once with its listener. Each call shows the dialog again, refreshes its entries and
     * marks history as the current screen for the account dialog's back button.
     */
    private void showHistoryDialog(){
        if(loginHistoryDialog == null){
            loginHistoryDialog = new LoginHistoryDialog(mActivity);
            loginHistoryDialog.setHistoryViewListener(new LoginHistoryDialog.HistoryViewListener() {
                @Override
                public void onItemClick(DialogInterface dialog, int position, String loginMethod, String ssoToken, String usdkAccount) {
                    // Position 0 resumes the selected history entry through SSO, position 1 closes
                    // the dialog and opens the plain picker, and any other position does nothing.
                    if (position == 0) {
                        try {
                            boolean isOnline = NetworkUtils.isOnline(mActivity);
                            //判断是否有网络
                            if (isOnline){
                                //解密
                                String ssoTokenDr = AESOperator.getInstance(mActivity).decrypt(ssoToken);
                                // The token was stored encrypted by saveAccountHistory. It is
                                // decrypted, then saved along with its login method before
                                // startSSOLogin, so getSSO works on this entry.
                                SsoUtils.getInstance(mActivity).saveSsoToken(ssoTokenDr);
                                SsoUtils.getInstance(mActivity).saveSsoLoginMethod(loginMethod);
                                startSSOLogin(dialog, loginMethod, usdkAccount);
                            }else {
                                ToastUtils.toast(mActivity.getApplicationContext(), LCMResource.getInstance(mActivity).getString("dena_store_base_common_error_without_net"));
                                if(mOnGetCredential != null){
                                    mOnGetCredential.onError(DStoreError.DErrorType.NETWORK_ERROR.getErrorCode(), "network error");
                                }
                            }
                        }catch (Exception e){
                            // Any exception, including a failed decryption, is reported as
                            // STORE_AUTH_ERROR with the message "sso token invalid".
                            e.printStackTrace();
                            if(mOnGetCredential != null){
                                mOnGetCredential.onError(DStoreError.DErrorType.STORE_AUTH_ERROR.getErrorCode(), "sso token invalid");
                            }
                        }

                    } else if (position == 1) {
                        dialog.dismiss();
                        showLoginPicker(false);
                    }
                }

                @Override
                public void onHistoryClear(DialogInterface dialog) {
                    dialog.dismiss();
                    showLoginPicker(false);
                }
            });
        }
        loginHistoryDialog.show();
        loginHistoryDialog.updateHistory();
        isHistoryDialogShowing = true;
    }

    /**
     * Shows progress and asks LoginManager whether the third-party token for loginMethod is still
     * valid. If it is, the saved SSO token is exchanged via getSSO; if not, login() runs again
     * with switchAccount true for the same account.
     */
    private void startSSOLogin(final DialogInterface dialog, final String loginMethod, final String usdkAccount){
        if(mProgressDialog == null){
            mProgressDialog = new CommonProgressDialog(mActivity);
        }
        mProgressDialog.show();
        LoginManager.getInstance().checkToken(loginMethod, new CheckTokenCallBack() {
            @Override
            public void onChecked(boolean isDataValid) {
                if(isDataValid){
                    SsoUtils.getInstance(mActivity).getSSO(isMigration, new LoginCallBack() {
                        @Override
                        public void onSuccess(String loginMethod, String result) {
                            LCMLog.d("getStoreCredential-->loginMethod: "+loginMethod);
                            // On success the credential reaches the caller first, then the
                            // progress and history dialogs close.
                            loginBackToSdk(loginMethod, result, mActivity, mOnGetCredential);
                            if(mProgressDialog != null){
                                mProgressDialog.dismiss();
                            }
                            dialog.dismiss();
                        }

                        @Override
                        public void onError(DStoreError error) {
                            LCMLog.d("getStoreCredential getSSO Error："+error);
                            if(mProgressDialog != null){
                                mProgressDialog.dismiss();
                            }
                            // 403 means the SSO token has expired: login restarts for the entry's
                            // account, with the toast skipped for oneClick. Other errors leave the
                            // history dialog open and report STORE_AUTH_ERROR.
                            if(error.getErrorCode() == 403){ // token 失效
                                if(!"oneClick".equals(loginMethod)) {
                                    ToastUtils.toast(mActivity.getApplicationContext(), LCMResource.getInstance(mActivity).getString("dena_store_auth_login_ssotoken_expire"));
                                }
                                LCMLog.d("startSSOLogin 登錄失效，請重新登錄 ：LoginMethod=="+loginMethod);
                                LCMLog.d("startSSOLogin 登錄失效，請重新登錄 ：LoginMethod=="+usdkAccount);
                                login(loginMethod, true, usdkAccount);
                                dialog.dismiss();
                            } else {
                                ToastUtils.toast(mActivity.getApplicationContext(), error.getErrorMsg());
                                if(mOnGetCredential != null){
                                    mOnGetCredential.onError(DStoreError.DErrorType.STORE_AUTH_ERROR.getErrorCode(), "sso token invalid");
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                            if(mProgressDialog != null){
                                mProgressDialog.dismiss();
                            }
                            LCMLog.d("取消登录了：：：：");
                            if(mOnGetCredential != null){
                                mOnGetCredential.onError(DStoreError.DErrorType.STORE_AUTH_CANCEL.getErrorCode(), "auth canceled");
                            }
                        }
                    });
                } else {
                    // An invalid third-party token skips getSSO entirely and goes straight to a
                    // fresh login for the same account.
                    LCMLog.d("startSSOLogin 三方token过期，需要重新登录 ：LoginMethod=="+usdkAccount);
                    login(loginMethod, true, usdkAccount);
                    if(mProgressDialog != null){
                        mProgressDialog.dismiss();
                    }
                    dialog.dismiss();
                }
            }
        });

    }

    /**
     * Needs a network connection. Offline, it shows a toast and reports NETWORK_ERROR instead of
     * opening the dialog. Back returns to whichever screen isHistoryDialogShowing names.
     */
    private void showAccountMobileDialog(String loginMethod, boolean switchAccount, String usdkAccount){
        boolean isOnline = NetworkUtils.isOnline(mActivity);
        if(isOnline){
            AccountMobileDialogManager.getInstance(mActivity).showAccountDialog(loginMethod, switchAccount, usdkAccount, loginCallBack, new AccountMobileDialog.OnBackClickListener() {
                @Override
                public void onBackClick(DialogInterface dialog) {
                    showLoginPicker(isHistoryDialogShowing);
                }
            });
        } else {
            ToastUtils.toast(mActivity.getApplicationContext(), LCMResource.getInstance(mActivity).getString("dena_store_base_common_error_without_net"));
            if(mOnGetCredential != null){
                mOnGetCredential.onError(DStoreError.DErrorType.NETWORK_ERROR.getErrorCode(), "network error");
            }
        }

    }

    /**
     * Only mobile and pwd logins come from the account dialog, so only they notify its manager;
     * other methods are ignored here.
     */
    private void callbackToAccountDialogManager(boolean isSuccess, String loginMethod, DStoreError error){
        if("mobile".equals(loginMethod) || "pwd".equals(loginMethod)){
            if(isSuccess){
                AccountMobileDialogManager.getInstance(mActivity).onLoginSuccess();
            } else {
                AccountMobileDialogManager.getInstance(mActivity).onLoginFailure(loginMethod, error);
            }
        }
    }

    /**
     * The loginCallBack parameter shadows the field of the same name: it is an extra observer,
     * null when called from the shared field, and is not the field itself.
     */
    private void startLogin(final String loginMethod, String extend, LoginCallBack loginCallBack){

        if(mProgressDialog == null){
            mProgressDialog = new CommonProgressDialog(mActivity);
        }
        mProgressDialog.show();
        // LoginTask exchanges the extend payload for the store login result; each of its outcomes
        // dismisses progress first.
        LoginTask.getInstance(mActivity).login(extend, new LoginCallBack() {
            @Override
            public void onSuccess(String loginMethod, String result) {
                LCMLog.d("D商店登录成功："+loginMethod);
                LCMLog.d("开始解析数据：");
                if(mProgressDialog != null){
                    mProgressDialog.dismiss();
                }
                // The extra observer hears about success first; then the provider hooks run and
                // loginBackToSdk delivers the credential.
                if(loginCallBack != null){
                    loginCallBack.onSuccess(loginMethod, result);
                }

                // This is the method reported by LoginTask, because the callback parameter shadows
                // the outer one; for example, it is the link type when getCredential starts the
                // login.
                mCurrentLoginMethod = loginMethod;
                LoginProvider loginProvider = LoginManager.getInstance().getLoginProvider(loginMethod);
                if(loginProvider != null){
                    loginProvider.onLoginSuccess();
                }
                callbackToAccountDialogManager(true, loginMethod, null);
                loginBackToSdk(loginMethod, result, mActivity, mOnGetCredential);
            }

            @Override
            public void onError(DStoreError error) {
                if(mProgressDialog != null){
                    mProgressDialog.dismiss();
                }
                // Here loginMethod is the outer parameter, so the account dialog and the provider
                // are told about the method that was attempted.
                callbackToAccountDialogManager(false, loginMethod, error);
                LoginProvider loginProvider = LoginManager.getInstance().getLoginProvider(loginMethod);
                if(loginProvider != null){
                    loginProvider.onLoginFailure(error);
                }
                if(loginCallBack != null){
                    loginCallBack.onError(error);
                }
            }

            @Override
            public void onCancel() {
                if(mProgressDialog != null){
                    mProgressDialog.dismiss();
                }
                if(loginCallBack != null){
                    loginCallBack.onCancel();
                }
            }
        });
    }

    @Override
    public void onRestart(Activity activity) {
        if(loginHistoryDialog != null && loginHistoryDialog.isShowing()){
            loginHistoryDialog.dismiss();
            loginHistoryDialog.show();
        }
    }

    @Override
    public void getStoreCredential(final Activity activity, final OnGetCredential onGetCredential) {
        LCMLog.d("::## getStoreCredential --> isInit: " + isInit);
        mOnGetCredential = onGetCredential;
        if(isOneStoreLogin(activity)){
            getCredential(activity, onGetCredential);
        } else {
            if(isInit){
                linkAndGetCredential(activity, onGetCredential);
            } else {
                initAuthData(new OnInitListener() {
                    @Override
                    public void onComplete() {
                        isInit = true;
                        linkAndGetCredential(activity, onGetCredential);

                    }

                    @Override
                    public void onError(DStoreError error) {
                        isInit = false;
                        // NETWORK_ERROR falls through to default, which only breaks; in every case
                        // the error is then passed to the caller.
                        switch (error.getErrorType()) {
                            case STORE_AUTH_INIT_ERROR:
                                ToastUtils.toast(mActivity.getApplicationContext(), LCMResource.getInstance(mActivity).getString("dena_store_auth_init_error"));
                                break;
                            case NETWORK_ERROR:
                                ToastUtils.toast(mActivity.getApplicationContext(), LCMResource.getInstance(mActivity).getString("dena_store_base_common_error_without_net"));
                            default:
                                break;
                        }
                        if (onGetCredential != null) {
                            onGetCredential.onError(error.getErrorCode(), error.getErrorMsg());
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches a linking token when linking is possible. Success and failure both continue to
     * getCredential, so a failed fetch only means no link-based login is tried.
     */
    private void linkAndGetCredential(final Activity activity, final OnGetCredential onGetCredential){
        boolean canLink = LinkManager.getInstance(activity).linkable();
        LCMLog.d(TAG, "linkable:" + canLink);
        //链接账号
        if (canLink) {
            LCMLog.d(TAG, "Try to get linking-token");

            LinkManager.getInstance(activity).getLinkingToken(new LinkProvider.GetLinkingTokenCallback() {
                @Override
                public void onSuccess(String linkingToken) {
                    LCMLog.d(TAG, "linking token received");
                    getCredential(activity, onGetCredential);

                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    LCMLog.d(TAG, "Get linking token failed: " + errorCode + ":" + errorMessage);
                    getCredential(activity, onGetCredential);
                }
            });
        } else {
            LCMLog.d(TAG, "Un-linkable, do normal login.");
            getCredential(activity, onGetCredential);
        }
    }

    /**
     * Decision order: a linking token with history goes to the SSO check. A linking token without
     * history tries a link login and falls back to the SSO check on error, cancel or an empty
     * credential. No linking token goes straight to the SSO check.
     */
    private void getCredential(final Activity activity, final OnGetCredential onGetCredential) {
        LCMLog.d(TAG, "Check if has linking token.");
        if (LinkManager.getInstance(activity).hasLinkingToken()) {
            boolean hasHistory = HistoryUtils.hasHistory(activity);

            // 已存在linking token且存在登录历史记录，不进行链接账号处理
            if(hasHistory){
                LCMLog.d(TAG, "Linking token isn't null, and has login history.");
                checkTokenAndLogin(activity, onGetCredential);
            } else {
                LCMLog.d(TAG, "Login history is empty, login with linking-token.");
                final String extend = LinkManager.getInstance(activity).getCredential();

                //若当前没有登录历史，且linking token存在的情况下，尝试用link登录方式登录
                if (!TextUtils.isEmpty(extend)) {
                    // The observer runs before loginBackToSdk, so the account is marked linked
                    // before the credential is delivered. Errors and cancels fall back to the SSO
                    // check.
                    startLogin(LinkManager.LINK_TYPE.typeName, extend, new LoginCallBack() {
                        @Override
                        public void onSuccess(String loginMethod, String result) {
                            LCMLog.d(TAG, "login with linking-token succeed");
                            LinkManager.getInstance(activity).setHasLinked(true);
                        }

                        @Override
                        public void onError(DStoreError error) {
                            LCMLog.d(TAG, "login with linking-token failed");
                            checkTokenAndLogin(activity, onGetCredential);
                        }

                        @Override
                        public void onCancel() {
                            LCMLog.d(TAG, "login with linking-token canceled");
                            checkTokenAndLogin(activity, onGetCredential);
                        }
                    });
                } else {
                    LCMLog.e(TAG, "Failed to get link credential.");
                    checkTokenAndLogin(activity, onGetCredential);
                }
            }
        } else {
            LCMLog.d(TAG, "Linking token is null.");
            checkTokenAndLogin(activity, onGetCredential);
        }
    }

    /**
     * The saved SSO login method decides which provider's token is checked. An invalid token or a
     * getSSO error leads to quick login for one-store builds, or to the history-first picker
     * otherwise.
     */
    private void checkTokenAndLogin(final Activity activity, final OnGetCredential onGetCredential){
        //检查token是否有效，若有效直接获取SSO；失效跳转至登录界面
        String loginMethod = SsoUtils.getInstance(activity).getSsoLoginMethod(activity);
        LoginManager.getInstance().checkToken(loginMethod, new CheckTokenCallBack() {
            @Override
            public void onChecked(boolean isDataValid) {
                if(isDataValid){
                    SsoUtils.getInstance(activity).getSSO(isMigration, new LoginCallBack() {
                        @Override
                        public void onSuccess(String loginMethod, String result) {
                            LCMLog.d("getStoreCredential-->loginMethod: "+loginMethod);
                            loginBackToSdk(loginMethod, result, activity, onGetCredential);
                        }

                        @Override
                        public void onError(DStoreError error) {
                            LCMLog.d("getStoreCredential getSSO Error："+error);
                            LCMLog.d("getStoreCredential getSSO isOneStoreLogin："+isOneStoreLogin);
                            if(isOneStoreLogin(activity)){
                                doQuickLogin();
                            } else {
                                showLoginPicker(true);
                            }
                        }

                        @Override
                        public void onCancel() {
                            LCMLog.d("取消登录了：：：：");
                            if(onGetCredential != null){
                                onGetCredential.onError(DStoreError.DErrorType.STORE_AUTH_CANCEL.getErrorCode(), "auth canceled");
                            }
                        }
                    });
                } else {
                    LCMLog.d("getStoreCredential getSSO 由于三方token过期，触发重新登录");
                    if(isOneStoreLogin(activity)){
                        doQuickLogin();
                    } else {
                        showLoginPicker(true);
                    }
                }
            }
        });
    }

    /**
     * Parses the server result into LoginResult with Gson, then builds extension (from,
     * newUserFlag) and the credential JSON (loginMethod, credential with openId and mid, dToken)
     * for onGetToken. A null userInfo is thrown as JSONException, so the caller gets 503; by then
     * the real-name flags and the access token are already stored.
     */
    public void loginBackToSdk(String loginMethod, String result, Activity activity, OnGetCredential onGetCredential) {
        if(onGetCredential == null){
            LCMLog.d("## onGetCredential is a null reference ## 回调参数为空");
            return;
        }
        try {
            LCMLog.d("loginBackToSdk--> loginMethod:" + loginMethod);
            Gson gson = new Gson();
            LoginResult loginResult = gson.fromJson(result, LoginResult.class);

            JSONObject extension = new JSONObject();
            extension.put("from", loginMethod);
            extension.put("newUserFlag", String.valueOf(loginResult.isNewUserFlag()));

            // Real-name state goes to the RealNameInfo singleton, with ints where 1 means true;
            // isUserNeedRealNameRegister and doRealNameAuth read it later.
            RealNameInfo.getInstanse(mActivity).setHasRealName(loginResult.getHasRealName() == 1);
            RealNameInfo.getInstanse(mActivity).setRealNameType(loginResult.getRealNameType());
            RealNameInfo.getInstanse(mActivity).setRealNameCanSkip(loginResult.getRealNameCanSkip() == 1);
            Session.getInstance().setStoreAccessToken(loginResult.getAccessToken());
            if(loginResult.getUserInfo() == null){
                throw new JSONException("user info is null ,please check the data for server ");
            }
            openId = String.valueOf(loginResult.getUserInfo().getOpenId());

            LCMLog.d("openID/DenaID: "+openId);

            Map<String, String> params = new HashMap<>();
            params.put("login_method", loginMethod);
            // stage is 0 for a new user; otherwise 1 for sso and 2 for any other method. For
            // example, a returning user who signs in via sso logs stage 1.
            params.put("stage", loginResult.isNewUserFlag() ? "0" : ("sso".equals(loginMethod) ? "1" : "2"));
            params.put("uuid", DenaStoreUtils.getUUID(activity));
            params.put("dena_id", openId);
            StoreLogService.logEvent(LogEvent.D_LOGIN_SUCCESS, new JSONObject(params).toString());

            LCMLog.d(TAG, "Check if current dena id can be linked.");
            LCMLog.d(TAG, "can link: " + loginResult.getCanBind());
            // Linking runs asynchronously and its outcome is only logged; the credential is
            // delivered either way.
            if(loginResult.getCanBind()){
                linkDenaId(activity);
            }

            // Without an SSO token, nothing is saved to SsoUtils and no history entry is written.
            if(!TextUtils.isEmpty(loginResult.getSsoToken())){
                SsoUtils.getInstance(activity).saveSsoToken(loginResult.getSsoToken());
                // an SSO login keeps the method the account signed in with (token check, logout)
                if ("sso".equals(loginMethod)) {
                    mCurrentLoginMethod = SsoUtils.getInstance(activity).getSsoLoginMethod(activity);
                } else {
                    SsoUtils.getInstance(activity).saveSsoLoginMethod(loginMethod);
                }
                // History is written after the SSO state, so the entry carries the token just
                // received.
                saveAccountHistory(loginMethod, loginResult);
            }
            JSONObject creObj = new JSONObject();
            creObj.put("openId", openId);
            creObj.put("mid", String.valueOf(loginResult.getUserInfo().getMid()));
            JSONObject lCredential = new JSONObject();
            // This is the store-level method from extraJson; extension's from field carries the
            // provider actually used.
            lCredential.put("loginMethod", mStoreLoginMethod);
            lCredential.put("credential", creObj);
            lCredential.put("dToken", loginResult.getAccessToken());

            //登錄成功後，關閉登錄對話框
            if(mLoginPickerDialog != null && mLoginPickerDialog.isShowing()){
                LCMLog.d("LoginPickerDialog.hide()");
                mLoginPickerDialog.forceDismiss();
            }
            LCMLog.d("credential to sdk：" + creObj.toString());
            // The credential is delivered before the menu bar is shown; the menu bar uses
            // mActivity, not the activity argument.
            onGetCredential.onGetToken(extension.toString(), lCredential.toString());

            MenuBarController.get().show(mActivity);
        } catch (JSONException e) {
            LCMLog.e(e.toString());
            // Only JSONException is caught here, and it is reported with code 503.
            onGetCredential.onError(503, "Json data from service is wrong！");
        }
    }

    /**
     * Fetches a fresh linking token and links it to the current account; any failure along the way
     * is only logged.
     */
    private void linkDenaId(Activity activity){
        LCMLog.d(TAG, "Try to link denaId.");
        boolean canLink = LinkManager.getInstance(activity).linkable();
        LCMLog.d(TAG, "linkable:" + canLink);
        if(canLink){
            LCMLog.d(TAG, "fetch linking-token again");
            LinkManager.getInstance(activity).getLinkingToken(new LinkProvider.GetLinkingTokenCallback() {
                @Override
                public void onSuccess(String linkingToken) {
                    LCMLog.d(TAG, "linking token received");
                    LCMLog.d(TAG, "Link current linking-token to this denaId.");
                    LinkManager.getInstance(activity).link(mActivity, new LinkProvider.LinkCallback(){
                        @Override
                        public void onSuccess() {
                            LCMLog.d(TAG, "link denaId succeed");
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage) {
                            LCMLog.e(TAG, "link denaId failed: " + errorCode + ":" + errorMessage);
                        }
                    });
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    LCMLog.d(TAG, "fetch linking token failed: " + errorCode + ":" + errorMessage);
                }
            });

        }
    }

    /**
     * Loads the histories and handles entries whose denaId equals openId. A non-sso login removes
     * them so a new entry is appended at the end; an sso login updates them in place with the
     * re-encrypted token and the current time. The list is saved even if encryption failed.
     */
    private void saveAccountHistory(String loginMethod, LoginResult loginResult){

        List<HistoryBean> histories = HistoryUtils.getHistories(mActivity);
        if(histories == null){
            histories = new ArrayList<>();
        }
        HistoryBean replaceBean = null;
        Iterator<HistoryBean> iterator = histories.iterator();
        while (iterator.hasNext()){
            HistoryBean bean = iterator.next();
            if(bean.getDenaId().equals(openId)){
                // Example: an account signed in with mobile loses its old entry and gets a new
                // one, while the same account via sso keeps its entry and only refreshes the token
                // and time.
                if(!loginMethod.equals("sso")){
                    iterator.remove();
                } else {
                    replaceBean = bean;
                    try {
                        //加密
                        String encrypt = AESOperator.getInstance(mActivity).encrypt(loginResult.getSsoToken());
                        LCMLog.d("加密XX1: encrypt: "+encrypt);
                        bean.setSsoToken(encrypt);
                        bean.setTimeStap(System.currentTimeMillis());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached for any non-sso login, and for an sso login that matched no entry.
        if(replaceBean == null){
            try {
                //加密
                String encrypt = AESOperator.getInstance(mActivity).encrypt(loginResult.getSsoToken());
                LCMLog.d("加密XX2: encrypt: "+encrypt);
                HistoryBean bean = new HistoryBean(loginMethod, encrypt,
                        mCurrentAccount == null ? openId : mCurrentAccount,
                        openId, AccountUtils.createShowedAccount(mActivity, mCurrentAccount, openId, loginMethod), System.currentTimeMillis());
                histories.add(bean);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Saved unconditionally, so removals take effect even when creating the new entry failed.
        HistoryUtils.saveHistories(mActivity, histories);
    }

    /**
     * Uses the provider registered as oneClick with the shared loginCallBack; if none is
     * registered, the call returns without any callback.
     */
    public void doQuickLogin() {

        LoginProvider loginProvider = LoginManager.getInstance().getLoginProvider("oneClick");
        if(loginProvider != null){
            loginProvider.login(mActivity, loginCallBack);
        }
    }

    @Override
    public void getStoreAccount(Activity activity, final OnGetStoreAccount onGetStoreAccount) {
        LCMLog.d(" ** getStoreAccount() ** ");
        LCMLog.d(" **** mStoreLoginMethod: "+mStoreLoginMethod);
        if("DENA_A_CN".equals(mStoreLoginMethod)){
            onGetStoreAccount.onSuccess(null, null, null);
        } else {
            LCMLog.d(" **** start doExtras method ");
            LoginManager.getInstance().doExtras("google", "getStoreAccount", new OnExtrasCallBack() {
                @Override
                public void onCallBack(String loginMethod, String tag, Bundle bundle) {
                    LCMLog.d("loginMethod: "+loginMethod+ " && tag: "+tag+" && extras: "+bundle);
                    // Callbacks carrying any other tag are ignored and never reach
                    // onGetStoreAccount.
                    if("getStoreAccount".equals(tag)){
                        if(bundle != null){
                            int status = bundle.getInt("status");
                            if(status == 0){
                                String advertisingId = bundle.getString("advertisingId");
                                onGetStoreAccount.onSuccess(openId, null, advertisingId);
                            } else {
                                String errorMsg =bundle.getString("errorMessage");
                                LCMLog.d(errorMsg);
                                onGetStoreAccount.onError(504, errorMsg);
                            }
                        } else {
                            onGetStoreAccount.onError(504, "Get advertisingId error, bundle is null");
                        }
                    }
                }
            });
        }

    }

    @Override
    public void logout(Activity activity) {
        AuthUtils.logout(mCurrentLoginMethod, activity, mLogoutListener);
    }

    @Override
    public void setOnLogoutListener(Activity activity, OnLogoutListener onLogoutListener) {
        // Stored in the static field, so it replaces the listener for every instance.
        this.mLogoutListener = onLogoutListener;
    }

    @Override
    public boolean isUserNeedRealNameRegister(Activity activity) {

        boolean hasRealName = RealNameInfo.getInstanse(activity).getHasRealName();
        int realNameType = RealNameInfo.getInstanse(activity).getRealNameType();
        LCMLog.i(TAG, "isUserNeedRealNameRegister. hasRealName:" + hasRealName + ", type:" + realNameType);
        if(realNameType <= 0){
            return false;
        }
        if(hasRealName){
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void doRealNameAuth(Activity activity, OnRealNameListener onRealNameListener) {
        this.onRealNameListener = onRealNameListener;
        int type = RealNameInfo.getInstanse(activity).getRealNameType();
        Intent intent = new Intent(activity, RealNameAuthenticationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("realNameType", type);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, REAL_NAME_REQUEST_CODE);
    }

    @Override
    public void additionalFunction(Activity activity, int addition) {
        switch (addition) {
            case 0:
                MenuBarController.openNativeUI(activity, "com.obtarel.lcm.account");
                break;
            case 1:
                MenuBarController.openCsUI(activity);
                break;
            case 3:
                MenuBarController.openWebDialog(activity, "com.obtarel.lcm.privacy_agreement");
                break;
            case 4:
                MenuBarController.openWebDialog(activity, "com.obtarel.lcm.user_agreement");
                break;
            default:
                LCMLog.i(TAG, "default others func");
                break;
        }
    }

    @Override
    public void showAgreement(Activity activity, int type) {
        switch (type){
            case 0:
                MenuBarController.openWebDialog(activity, "com.obtarel.lcm.privacy_agreement");
                break;
            case 1:
                MenuBarController.openWebDialog(activity, "com.obtarel.lcm.user_agreement");
                break;
        }
    }

    @Override
    public void showMenuBar(Activity activity) {
        MenuBarController.get().show(activity);
    }

    @Override
    public void showMenuBar(Activity activity, int position) {
        MenuBarController.get().show(activity, position);
    }

    @Override
    public void hideMenuBar(Activity activity) {
        MenuBarController.get().hide();
    }

    @Override
    public void onCreate(Activity activity) {
        LCMLog.d("onCreate()");
        AuthApi.init(activity);
    }

    /**
     * Compares the app's store type with the constant, ignoring case. The field is only ever set
     * to true, so once matched the method keeps returning true.
     */
    private boolean isOneStoreLogin(Activity activity){
        String ONESTORE = "ONESTORE";
        String storeType = LCMAppInfoUtils.getStoreType(activity);
        if(ONESTORE.equalsIgnoreCase(storeType)){isOneStoreLogin = true;}
        return isOneStoreLogin;
    }

    @Override
    public void onResume(Activity activity) {
        LCMLog.d("onResume()");
        LoginManager.getInstance().onResume();
        MenuBarController.get().onResume();
        MenuBarAgreementDialog.resume();
    }

    @Override
    public void onPause(Activity activity) {
        LCMLog.d("onPause()");
        LoginManager.getInstance().onPause();
        MenuBarController.get().onPause();
        MenuBarAgreementDialog.pause();
    }

    @Override
    public void onDestroy(Activity activity) {
        LCMLog.d("onDestroy()");
        LoginManager.getInstance().onDestroy();
        MenuBarController.get().onDestroy(activity);
        MenuBarAgreementDialog.destroy();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LCMLog.d("onActivityResult()");
        if(requestCode == REAL_NAME_REQUEST_CODE){
            switch (resultCode){
                case 6001:
                    String type = data.getStringExtra("result");
                    onRealNameListener.onComplete(type, 6001, "");
                    break;
                case 6002:
                    onRealNameListener.onComplete(null, 6002, "do real name canceled and can skip");
                    break;
                case 6003:
                    onRealNameListener.onComplete(null, 6003, "do real name canceled and can not skip");
                    break;
                default:
                    break;
            }
        } else {
            //登录回调在此处理
            LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        LCMLog.d("onConfigurationChanged()");
        MenuBarController.get().onConfigurationChanged(newConfig);
        if(mLoginPickerDialog != null){
            mLoginPickerDialog.onConfigurationChanged(newConfig);
        }
        MenuBarAgreementDialog.onConfigurationChanged(newConfig);
    }

    @Override
    public void getFriendsList(OnGetFriends listener) {
        LoginManager.getInstance().getFriendsList(listener);
    }

    /**
     * Receives initAuthData's outcome. An exception thrown from onComplete is caught by the same
     * handler and also triggers onError.
     */
    interface OnInitListener{

        void onComplete();

        void onError(DStoreError error);

    }
}
