/*
 * Handles SSO tokens: it fetches a token and turns it into a login, stores the token and login
 * method, and checks expiry. getSSO asks DenaStoreUtils for a token and, when it is non-empty,
 * wraps it as an "sso" credential for LoginTask.login using the same callback. The save and get
 * methods delegate to DenaStoreUtils, and AuthUtils.logout clears both stored values through this
 * class. One shared instance keeps the Activity from its first creation.
 */
package com.sydelix.lcm.store.dena.auth.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sydelix.lcm.base.async.Callback;
import com.sydelix.lcm.base.store.callback.LoginCallBack;
import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.utils.LCMLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SsoUtils {
    private static final String TAG = "SsoUtils";
    private Activity mActivity;

    private SsoUtils(Activity activity) {
        mActivity = activity;
    }

    private static SsoUtils _instance;
    private static SharedPreferences sharedPreferences;

    /**
     * Like LoginTask, later calls ignore the activity argument and reuse the first one.
     */
    public static SsoUtils getInstance(Activity activity) {
        if (_instance == null) {
            _instance = new SsoUtils(activity);
        }
        return _instance;
    }

    /**
     * isMigration is passed unchanged to DenaStoreUtils.getSSO; both an empty token and a fetch
     * failure report STORE_AUTH_SSO_TOKEN_ERROR.
     */
    public void getSSO(boolean isMigration, final LoginCallBack callBack) {
        DenaStoreUtils.getSSO(mActivity, isMigration).start(new Callback<String>() {
            @Override
            public void onResult(String result) {
                LCMLog.d("SSO TOKEN empty: " + TextUtils.isEmpty(result));
                if (!TextUtils.isEmpty(result)) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("loginMethod", "sso");
                    map.put("credential", result);
                    JSONObject cdt = new JSONObject(map);
                    LoginTask.getInstance(mActivity).login(cdt.toString(), callBack);
                } else {
                    callBack.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_SSO_TOKEN_ERROR));
                }
            }

            @Override
            public void onError(Exception e) {
                callBack.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_SSO_TOKEN_ERROR));
            }
        });
    }

    public void saveSsoToken(String str) {
        DenaStoreUtils.saveSsoToken(mActivity, str);
    }

    /**
     * The getters read through the Context they are given rather than the stored Activity.
     */
    public String getSsoToken(Context context) {
        return DenaStoreUtils.getSsoToken(context);
    }

    public void saveSsoLoginMethod(String loginMethod) {
        DenaStoreUtils.saveSsoLoginMethod(mActivity, loginMethod);
    }

    public String getSsoLoginMethod(Context context) {
        return DenaStoreUtils.getSsoLoginMethod(context);
    }

    /**
     * Example: with token "x.y.1000", the third segment 1000 is read as epoch milliseconds, so any
     * current time after that returns true. A token with fewer than three segments counts as not
     * expired, and a non-numeric third segment makes parseLong throw.
     */
    public boolean isSsoExpired(String token) {

        boolean result = false;
        LCMLog.d(TAG, "Check ssoToken expire date.");
        String[] ssoArr = token.split("\\.");
        LCMLog.d(TAG, "ssoArr.length: " + ssoArr.length);
        // Only segment lengths are logged, never the token contents.
        for(String s: ssoArr) {
            LCMLog.d(TAG, "sso token element length: " + s.length());
        }

        // The third dot-separated segment holds the expiry time in milliseconds
        if(ssoArr.length > 2){
            String expiresIn = ssoArr[2];
            Date currTime = new Date(System.currentTimeMillis());
            Date expireDate = new Date(Long.parseLong(expiresIn));
            LCMLog.d(TAG, "currTime: " + date2String("yyyy-MM-dd HH:mm:ss", currTime));
            LCMLog.d(TAG, "expireDate: " + date2String("yyyy-MM-dd HH:mm:ss", expireDate));
            // True only when the current time is strictly later than the expiry; equal times count
            // as not expired.
            result = compare(currTime, expireDate) > 0 ? true : false;
        }
        return result;
    }

    private int compare(Date dateA, Date dateB) {
        return dateA.compareTo(dateB);
    }

    private String date2String(String format, Date date) {
        if(date == null) return null;
        // A new formatter is built on each call using the device's default locale; a null date
        // returns null before this point.
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());

        return df.format(date);
    }
}
