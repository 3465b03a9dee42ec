/*
 * Wraps the account-settings server calls (password change, mobile and email binding, verification
 * code and email sending, and WeChat or Facebook binding) behind one shared instance obtained
 * through getInstance. Most operations build a parameter map, post it through HttpHelper.obtain()
 * to an endpoint taken from AuthApi, and report back through a caller-supplied callback, turning
 * HTTP failures into DStoreError values whose type names the operation. The two verification sends
 * are instead forwarded to DenaStoreTask using the activity most recently passed to getInstance.
 * Third-party binding also parses the reply with Gson and turns server codes into specific errors
 * or an Intent of account data.
 */
package com.sydelix.lcm.store.dena.auth.settings;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.sydelix.lcm.base.store.utils.AuthApi;
import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.store.utils.DenaStoreTask;
import com.sydelix.lcm.base.store.utils.StoreConst;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.store.dena.auth.user.AccountUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设置模块业务逻辑类
 */

public class SettingsTask {

    private static final String TAG = SettingsTask.class.getSimpleName();
    /**
     * The only per-call state: it is replaced on every getInstance call and read only by the two
     * delegated verification sends.
     */
    private Activity mActivity;
    /**
     * Created lazily by the first getInstance call and kept for the life of the class.
     */
    private static SettingsTask mInstance;

    private SettingsTask(Activity activity){
        this.mActivity = activity;
    }

    /**
     * The first call constructs the instance; later calls keep it but swap in the given activity,
     * so every holder of the instance then uses the latest activity.
     */
    public static SettingsTask getInstance(Activity activity){
        if (mInstance == null){
            mInstance = new SettingsTask(activity);
        } else {
            mInstance.mActivity = activity;
        }
        return mInstance;
    }

    /**
     * Both passwords are passed through MD5.encode2Base64 before being put in the map, so the
     * values given by the caller are never posted as they are.
     */
    public void setPassword(int type, String oldPwd, String pwd, final SettingCallBack callback){
        final String api = AuthApi.getSetPwdApi();
        Map<String,Object> param = new HashMap<>();
        param.put("type", type);
        param.put("pwd", MD5.encode2Base64(pwd));
        // old_pwd is added only when type is 1; for any other type only type and pwd are sent, and
        // oldPwd is not read, so it may be null.
        if (type == 1) {
            param.put("old_pwd",MD5.encode2Base64(oldPwd));
        }

        LCMLog.i(TAG,"set password request/url=" + api);
        LCMLog.i("set password request/type=" + type);

        HttpHelper.obtain().post(api, param, new IHttpCallBack() {
            @Override
            public void onSuccess(String result) {
                LCMLog.i(TAG, "set password success. response=" + result);
                callback.onSuccess(result);
            }
            @Override
            public void onFailure(HttpError error) {
                LCMLog.e(TAG, "set password error", error);
                // The HttpError is kept inside the DStoreError here, while bindMobile and
                // bindEmail report only the error type.
                callback.onError(new DStoreError(error, DStoreError.DErrorType.SETTINGS_SET_PWD_ERROR));
            }
        });
    }

    /**
     * Forwards to DenaStoreTask with the current mActivity and relays each of its two callbacks
     * unchanged into this class's own callback interface.
     */
    public void sendVerifyCode(String phoneNum, String areaId, int type, final OnSendVerifyCode callback){
        DenaStoreTask.getInstance(mActivity).sendVerifyCode(phoneNum, areaId, type, new DenaStoreTask.OnSendVerifyCode() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
            }

            @Override
            public void onError(DStoreError dError) {
                callback.onError(dError);
            }
        });
    }

    public void bindMobile(String phoneNum,String areaId , String verifyCode, int type, final SettingCallBack callback){
        String api = AuthApi.getBindMobileApi();
        Map<String,Object> param = new HashMap<>();
        param.put("account",phoneNum);
        param.put("verifyCode",verifyCode);
        param.put("areaId",areaId);
        param.put("type",type);
        // The JSONObject is built only for the log line below; the request itself posts the map.
        JSONObject jo = new JSONObject(param);
        LCMLog.i(TAG,"bindMobile" + " request/url=" + api);
        LCMLog.i(TAG,"bindMobile" + " request/param=" + jo);
        HttpHelper.obtain().post(api, param, new IHttpCallBack() {
            @Override
            public void onSuccess(String response) {
                LCMLog.d("result: " + response);
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(HttpError error) {
                // The HttpError is dropped, so the caller learns only that the mobile bind failed,
                // not why.
                callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_BIND_MOBILE_ERROR));
            }
        });
    }

    public void sendVerifyEmail(String email, final OnSendVerifyEmail callback){
        // The email verification is always requested with type 1; callers cannot choose another
        // type.
        DenaStoreTask.getInstance(mActivity).sendVerifyEmail(email,1, new DenaStoreTask.OnSendVerifyEmail() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
            }

            @Override
            public void onError(DStoreError dError) {
                callback.onError(dError);
            }
        });
    }

    /**
     * Only account and verifyCode are posted; unlike bindMobile there is no areaId or type.
     */
    public void bindEmail(String email, String verifyCode, final SettingCallBack callback){
        String api = AuthApi.getBindEmailApi();
        Map<String,Object> param = new HashMap<>();
        param.put("account",email);
        param.put("verifyCode",verifyCode);

        LCMLog.i(TAG,"sendVerifyEmail request/url=" + api);
        HttpHelper.obtain().post(api, param, new IHttpCallBack() {
            @Override
            public void onSuccess(String response) {
                LCMLog.d("result: " + response);
                callback.onSuccess(response);
            }
            @Override
            public void onFailure(HttpError error) {
                callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_BIND_EMAIL_ERROR));
            }
        });
    }

    /**
     * The loginMethod string picks the endpoint and later decides which error types each server
     * code maps to; param is posted as given, so the caller must supply the platform-specific
     * fields.
     */
    public void bindThirdAccount(final String loginMethod, Map<String,Object> param, final OnBindWechat callback){
        String api;
        if("wechat".equals(loginMethod)) {
            api = AuthApi.getBindWechatApi();
        }else if("facebook".equals(loginMethod)) {
            api = AuthApi.getBindFacebookApi();
        }else {
            // Any other method, including null (since "wechat".equals(null) is false), fails at
            // once on the calling thread and no request is sent.
            callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_BIND_METHOD_INVALID));
            return;
        }

        LCMLog.i(TAG,"bindThirdAccount request/url=" + api);
        HttpHelper.obtain().post(api, param, new IHttpCallBack() {
            @Override
            public void onSuccess(String response) {
                LCMLog.d(TAG,"bindThirdAccount response success: " + response);
                // A null body is reported as the platform's general bind error rather than as a
                // parse failure.
                if (response == null) {
                    if("wechat".equals(loginMethod)) {
                        callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_BIND_WECHAT_ERROR));
                    }else if("facebook".equals(loginMethod)) {
                        callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_BIND_FACEBOOK_ERROR));
                    }
                }else {
                    SettingResultBean bean = null;
                    try {
                        bean = new Gson().fromJson(response, SettingResultBean.class);
                    } catch (JsonParseException e) {
                        LCMLog.e(TAG, "bindThirdAccount parse error: " + e);
                    }
                    // A null bean covers both a caught JsonParseException and any reply that Gson
                    // maps to null, and both end as SETTINGS_UNKNOWN_ERROR.
                    if (bean == null) {
                        callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_UNKNOWN_ERROR));
                        return;
                    }
                    int co = bean.getCode();
                    String message = bean.getMessage();
                    LCMLog.d("message: " + message);
                    // The switch reads the code field from the response body, not the HTTP status;
                    // each case checks loginMethod again because the same number means different
                    // things per platform.
                    switch (co) {
                        case 200:
                            //成功，返回UnionID和等级信息
                            Intent intent = new Intent();
                            String unionId = bean.getUniId();
                            // The union id is added only when non-empty, and level and level type
                            // only when userInfo is present, so the receiver must allow for any of
                            // these extras being absent.
                            if (!TextUtils.isEmpty(unionId)) {
                                intent.putExtra(StoreConst.key_unionId, unionId);
                            }
                            SettingResultBean.UserInfoBean userInfo = bean.getUserInfo();
                            if (userInfo != null) {
                                int level = userInfo.getLevel();
                                int levelType = userInfo.getLevelType();
                                intent.putExtra(StoreConst.key_level, level);
                                intent.putExtra(StoreConst.key_level_type, levelType);
                            }
                            // Success is delivered as a request code, result code and Intent
                            // triple: 22 with AccountUtils.ResultCode.CODE_ACCOUNT_INFO.
                            callback.onSuccess(
                                    22,
                                    AccountUtils.ResultCode.CODE_ACCOUNT_INFO,
                                    intent);
                            break;
                        // Codes 402 to 404 are mapped only for facebook; for a wechat bind these
                        // cases break without calling either callback method.
                        case 402:
                            //facebook:授权码错误
                            if ("facebook".equals(loginMethod)) {
                                callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_BIND_FACEBOOK_INVALID_TOKEN));
                            }
                            break;
                        case 403:
                            //facebook:返回里没有id
                            if ("facebook".equals(loginMethod)) {
                                callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_BIND_FACEBOOK_ID_EMPTY));
                            }
                            break;
                        case 404:
                            //facebook:不存在绑定的账号
                            if ("facebook".equals(loginMethod)) {
                                callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_BIND_FACEBOOK_USER_NOT_EXIST));
                            }
                            break;
                        // Codes 407 and 408 are mapped only for wechat; for a facebook bind
                        // neither callback method is called.
                        case 407:
                            //wechat:账号已绑定Web帐号
                            if ("wechat".equals(loginMethod)) {
                                callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_BIND_WECHAT_WEB_BOUND));
                            }
                            break;
                        case 408:
                            //wechat:账号已绑定其他微信帐号
                            if ("wechat".equals(loginMethod)) {
                                callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_BIND_WECHAT_DENAID_BOUND));
                            }
                            break;
                        // For 409, loginMethod can only be wechat or facebook at this point,
                        // because other values returned before the request was sent.
                        case 409:
                            //wechat:账号已被绑定
                            //facebook:账号已被绑定其他Facebook账号
                            if ("wechat".equals(loginMethod)) {
                                callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_BIND_WECHAT_UNIONID_BOUND));
                            }else {
                                if ("facebook".equals(loginMethod)) {
                                    callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_BIND_FACEBOOK_HAS_BOUND_OTHER));
                                }
                            }
                            break;
                        // A server-side 500 is reported as the platform's general bind error, the
                        // same type used for a null body.
                        case 500:
                            if ("wechat".equals(loginMethod)) {
                                callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_BIND_WECHAT_ERROR));
                            }else{
                                if ("facebook".equals(loginMethod)) {
                                    callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_BIND_FACEBOOK_ERROR));
                                }
                            }
                            break;
                        // Any code not listed above, for example 401, ends as
                        // SETTINGS_UNKNOWN_ERROR whichever platform is being bound.
                        default:
                            callback.onError(new DStoreError(DStoreError.DErrorType.SETTINGS_UNKNOWN_ERROR));
                            break;
                    }
                }
            }

            @Override
            public void onFailure(HttpError error) {
                LCMLog.e(TAG, "Bind Third Account response error: " + error.toString());
                // Every transport failure becomes NETWORK_ERROR whichever platform was bound; the
                // HttpError itself is only logged.
                callback.onError(new DStoreError(DStoreError.DErrorType.NETWORK_ERROR));
            }
        });
    }

    /**
     * 发送验证码回调
     */
    public interface OnSendVerifyCode{

        /**
         * Has the same two methods as DenaStoreTask.OnSendVerifyCode, and sendVerifyCode relays
         * each of that interface's calls here unchanged.
         */
        void onSuccess(JSONObject rst);

        void onError(DStoreError dError);
    }

    /**
     * 发送验证邮件回调
     */
    public interface OnSendVerifyEmail {

        /**
         * Has the same two methods as DenaStoreTask.OnSendVerifyEmail, and sendVerifyEmail relays
         * each of that interface's calls here unchanged.
         */
        void onSuccess(JSONObject rst);

        void onError(DStoreError dError);
    }

    /**
     * 绑定微信回调
     */
    public interface OnBindWechat {
        /**
         * Although named for WeChat, bindThirdAccount uses this callback for Facebook binding too,
         * and onSuccess receives the triple built for server code 200.
         */
        void onSuccess(int requestCode, int resultCode, Intent data);

        void onError(DStoreError dError);
    }


}
