/*
 * Performs a login by first building a device capability JSON, then posting it together with the
 * caller's credential JSON to the login API. login runs the job from getCapabilities and, when it
 * yields a result, passes it to loginWithCapability. For "pwd" and "mobile" credentials,
 * loginWithCapability also records the account in DenaAuthProvider.mCurrentAccount before the
 * POST. The HTTP result returns through LoginCallBack: onSuccess receives the login method and the
 * raw response, and onError receives STORE_AUTH_ERROR after a D_LOGIN_ERROR event is logged. One
 * shared instance keeps the Activity passed to the first getInstance call.
 */
package com.sydelix.lcm.store.dena.auth.utils;

import android.app.Activity;

import com.sydelix.lcm.base.Version;
import com.sydelix.lcm.base.async.AsyncJob;
import com.sydelix.lcm.base.async.Callback;
import com.sydelix.lcm.base.store.callback.LoginCallBack;
import com.sydelix.lcm.base.store.utils.AuthApi;
import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.store.utils.DenaStoreUtils;
import com.sydelix.lcm.base.store.utils.StoreLogService;
import com.sydelix.lcm.base.utils.HttpHelper;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LogEvent;
import com.sydelix.lcm.base.utils.MD5;
import com.sydelix.lcm.base.utils.OsUtils;
import com.sydelix.lcm.http.IHttpCallBack;
import com.sydelix.lcm.http.exception.HttpError;
import com.sydelix.lcm.store.dena.auth.DenaAuthProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask {
    private static final String TAG = "LoginTask";
    private static LoginTask mInstance;
    private Activity mActivity;

    /**
     * Public, so a caller can also build a separate instance that bypasses the shared one.
     */
    public LoginTask(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Created lazily; after the first call the activity argument is ignored, so capability lookups
     * keep using the first Activity.
     */
    public static LoginTask getInstance(Activity activity) {
        if (LoginTask.mInstance == null) {
            LoginTask.mInstance = new LoginTask(activity);
        }
        return mInstance;
    }

    /**
     * credential is a JSON string with "loginMethod" and "credential" keys, as SsoUtils builds it,
     * for example {"loginMethod":"sso","credential":token}. If the capability job fails, the
     * exception is replaced by a plain STORE_AUTH_ERROR.
     */
    public void login(final String credential, final LoginCallBack callBack) {

        this.getCapabilities().start(new Callback<JSONObject>() {

            @Override
            public void onResult(JSONObject result) {
                LoginTask.this.loginWithCapability(result, credential, callBack);

            }

            @Override
            public void onError(Exception e) {
                callBack.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_ERROR));
            }
        });
    }

    private void loginWithCapability(JSONObject capability, String credential, final LoginCallBack callBack) {
        String loginApi = AuthApi.getLoginApi();
        LCMLog.d("loginUrl："+loginApi);

        try {
            // optString returns "" for a missing key, so the equals checks below never see null;
            // such a credential records no account but is still posted.
            final String loginMethod = new JSONObject(credential).optString("loginMethod");
            if(loginMethod.equals("pwd")){
                // For "pwd", the inner "credential" value is itself a JSON string, and its
                // "account" field becomes the current account.
                String pwdAccount = new JSONObject(credential).optString("credential");
                DenaAuthProvider.mCurrentAccount = new JSONObject(pwdAccount).optString("account");
                LCMLog.d("mCurrentAccount： "+DenaAuthProvider.mCurrentAccount);
            } else if(loginMethod.equals("mobile")){
                // Mobile credential is base64 encoded; the account is the part before the first comma
                String loginAccount_base64 = new JSONObject(credential).optString("credential");
                String loginAccount = MD5.decodeFromBase64(loginAccount_base64);
                DenaAuthProvider.mCurrentAccount = loginAccount.substring(0,loginAccount.indexOf(","));
                LCMLog.d("mCurrentAccount： "+DenaAuthProvider.mCurrentAccount);
            }

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("capability", capability);
            // The credential is sent as the original string, while the capability goes as a
            // JSONObject.
            params.put("credential", credential);
            HttpHelper.obtain().post(loginApi, params, new IHttpCallBack() {
                @Override
                public void onSuccess(String s) {
                    LCMLog.d("result:"+s);
                    // Passes back the method parsed before the request, together with the unparsed
                    // response body.
                    callBack.onSuccess(loginMethod, s);
                }

                @Override
                public void onFailure(HttpError httpError) {
                    Map<String, String> obj = new HashMap<String, String>();
                    // The logged payload looks like {"code":"101","msg":<HTTP error message>}.
                    obj.put("code","101");
                    obj.put("msg",httpError.getMessage());
                    StoreLogService.logEvent(LogEvent.D_LOGIN_ERROR, new JSONObject(obj).toString());
                    LCMLog.d("result:"+httpError);
                    callBack.onError(new DStoreError(httpError, DStoreError.DErrorType.STORE_AUTH_ERROR));
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the app and device details sent as "capability" with every login.
     */
    public AsyncJob<JSONObject> getCapabilities() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("sdkVersion", Version.SDK_VERSION);
        map.put("uuid", null);
        map.put("androidId", OsUtils.getAndroidIdStr(this.mActivity));
        map.put("advertisingId", null);
        map.put("bundleId", DenaStoreUtils.getPackageName(this.mActivity));
        map.put("deviceId", 16);
        map.put("versionCode", DenaStoreUtils.getVersionName(this.mActivity));
        map.put("deviceLanguage", OsUtils.getLanguage());
        map.put("ip", OsUtils.getIp(this.mActivity));
        LCMLog.d(TAG, "login  Capabilities = " + map.toString());
        // All values are gathered on the calling thread before the job is returned.
        return AsyncJob.wrapper(new JSONObject(map));
    }
}
