package com.sydelix.lcm.store.dena.auth.login.account;

import android.content.Context;
import android.text.TextUtils;

import com.sydelix.lcm.base.store.callback.LoginCallBack;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.sydelix.lcm.store.dena.auth.login.account.utils.AccountMobileDialogManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account and password login: checks the input and hands the credential
 * {"loginMethod":"pwd","credential":"{\"account\",\"password\" (Base64)}"} to the account dialog's
 * login callback, which posts it to the login API.
 */
public class AccountLoginUtils {

    private static final String TAG = AccountLoginUtils.class.getSimpleName();

    private static AccountLoginUtils mInstance;

    private final Context mContext;
    private final LCMResource R;

    private AccountLoginUtils(Context context) {
        mContext = context;
        R = LCMResource.getInstance(context);
    }

    public static synchronized AccountLoginUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AccountLoginUtils(context);
        }
        return mInstance;
    }

    /**
     * @param onStartLogin runs once the input passed the checks, before the credential is handed on
     */
    public void startLogin(String account, String password, Runnable onStartLogin) {
        if (account == null || TextUtils.isEmpty(account.trim())) {
            ToastUtils.toast(mContext, R.getString("dena_store_tw_auth_account_error_no_account_input"));
            return;
        }
        if (password == null || TextUtils.isEmpty(password)) {
            ToastUtils.toast(mContext, R.getString("dena_store_tw_auth_account_error_no_password"));
            return;
        }
        String credential;
        try {
            JSONObject inner = new JSONObject();
            inner.put("account", account.trim());
            inner.put("password", MD5.encode2Base64(password));
            JSONObject outer = new JSONObject();
            outer.put("loginMethod", "pwd");
            // A JSON string inside the credential, as LoginTask reads it.
            outer.put("credential", inner.toString());
            credential = outer.toString();
        } catch (JSONException e) {
            LCMLog.e(TAG, "build credential failed", e);
            return;
        }
        onStartLogin.run();
        LoginCallBack callBack = AccountMobileDialogManager.getInstance(mContext).getLoginCallBack();
        if (callBack != null) {
            callBack.onSuccess("pwd", credential);
        }
    }
}
