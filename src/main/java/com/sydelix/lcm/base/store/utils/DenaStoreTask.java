/*
 * Posts verify-code requests to the store's SMS and e-mail endpoints, taken from AuthApi, through
 * the shared HttpHelper, signs the SMS request, and hands each answer or failure to the caller's
 * callback. One instance, made by getInstance, serves every caller and reads the bundle id from
 * the activity it keeps.
 */
package com.sydelix.lcm.base.store.utils;

import android.app.Activity;

import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.http.callback.JsonCallBack;
import com.sydelix.lcm.http.exception.HttpError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends verify codes by SMS and e-mail. The answer's "status" tells the result (SMS: "1" sent,
 * "2" interval not reached, "3" failed; e-mail: 200, 404, 409, 500); a failed request is
 * NETWORK_ERROR.
 */
public class DenaStoreTask {

    private static final String TAG = DenaStoreTask.class.getSimpleName();

    private static DenaStoreTask mInstance;

    /**
     * Only its package name is read, so any activity of the app gives the same bundleId.
     */
    private final Activity mActivity;

    public interface OnSendVerifyCode {
        void onSuccess(JSONObject response);

        void onError(DStoreError error);
    }

    public interface OnSendVerifyEmail {
        void onSuccess(JSONObject response);

        void onError(DStoreError error);
    }

    private DenaStoreTask(Activity activity) {
        mActivity = activity;
    }

    /**
     * The first activity is kept.
     */
    public static synchronized DenaStoreTask getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new DenaStoreTask(activity);
        }
        return mInstance;
    }

    /**
     * @param type one of StoreConst.SEND_VERIFY_API_TYPE_*
     */
    public void sendVerifyCode(String phoneNum, String areaId, int type, final OnSendVerifyCode callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("bundleId", mActivity.getPackageName());
        params.put("phone", phoneNum);
        params.put("areaId", areaId);
        // sig is the MD5 hex of the phone number with a fixed suffix appended, so the signature
        // changes with each number; a null phoneNum is appended as the text "null".
        params.put("sig", MD5.encode2Hex(phoneNum + "SIG_SALT_PLACEHOLDER"));
        params.put("type", type);
        HttpHelper.obtain().post(AuthApi.getSendSMSVerifyApi(), params, new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                LCMLog.d(TAG, "send verify code: " + result.optString("status"));
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(HttpError error) {
                LCMLog.e(TAG, "send verify code failed", error);
                // When the server answered, the error's code is the HTTP status and its message is
                // the server's; otherwise the code is 3007.
                callback.onError(new DStoreError(error, DStoreError.DErrorType.NETWORK_ERROR));
            }
        });
    }

    public void sendVerifyEmail(String email, int type, final OnSendVerifyEmail callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("bundleId", mActivity.getPackageName());
        params.put("email", email);
        params.put("type", type);
        HttpHelper.obtain().post(AuthApi.getSendEmailVerifyApi(), params, new JsonCallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                // The e-mail status is numeric, hence optInt, while the SMS status is read as
                // text.
                LCMLog.d(TAG, "send verify e-mail: " + result.optInt("status"));
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(HttpError error) {
                LCMLog.e(TAG, "send verify e-mail failed", error);
                callback.onError(new DStoreError(error, DStoreError.DErrorType.NETWORK_ERROR));
            }
        });
    }
}
