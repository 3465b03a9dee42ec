package com.sydelix.lcm.store.dena.auth.login.account.error;

import android.content.Context;
import android.util.SparseArray;

import com.sydelix.lcm.base.utils.LCMResource;

/**
 * Text for the login API's error statuses of an account and password login.
 */
public class AccountErrorMap {

    private static AccountErrorMap mInstance;

    private final LCMResource mRes;
    /** HTTP status -> string name. */
    private final SparseArray<String> mMessages = new SparseArray<>();

    private AccountErrorMap(Context context) {
        this(context, 400, "dena_store_tw_auth_account_error_invalid_input",
                403, "dena_store_tw_auth_account_error_wrong_password",
                404, "dena_store_tw_auth_account_error_no_account");
    }

    /**
     * statusAndNames: a status, then its string name, for each status; 500 is always the server's.
     */
    protected AccountErrorMap(Context context, Object... statusAndNames) {
        mRes = LCMResource.getInstance(context);
        for (int i = 0; i < statusAndNames.length; i += 2) {
            mMessages.put((Integer) statusAndNames[i], (String) statusAndNames[i + 1]);
        }
        mMessages.put(500, "dena_store_base_mobile_err_msg_server_error_500");
    }

    public static synchronized AccountErrorMap getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AccountErrorMap(context);
        }
        return mInstance;
    }

    /**
     * An unknown status gives the "unknown error" text with the status.
     */
    public String get(int errorCode) {
        String name = mMessages.get(errorCode);
        if (name != null) {
            return mRes.getString(name);
        }
        return mRes.getString("dena_store_base_mobile_err_msg_unknow_error") + "\n"
                + mRes.getString("settings_common_error_status_code") + errorCode;
    }
}
