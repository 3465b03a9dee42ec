/*
 * Wraps Google Sign-In in one shared helper. init reads the OAuth client ID from the bundled
 * google-services.json asset and builds a sign-in client that requests an ID token, server auth
 * code, email, id and profile. login launches the sign-in intent on the stored activity, and the
 * host forwards its activity result to onActivityResult, which unpacks the account and hands the
 * login callback a JSON string. logout signs out and revokes access through the same client. The
 * activity, callbacks and client are fields of the single instance, so init must run before login
 * or logout, and each callback must be set before its call.
 */
package com.sydelix.lcm.store.dena.auth.login.google;

import android.app.Activity;
import android.content.Intent;

import com.sydelix.lcm.base.store.callback.LoginCallBack;
import com.sydelix.lcm.base.store.callback.LogoutCallBack;
import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleLoginHelper {

    /**
     * Single shared instance, created lazily in getInstance; every caller shares its activity,
     * callbacks and sign-in client.
     */
    private static GoogleLoginHelper mInstance;

    private static final String TAG = GoogleLoginHelper.class.getSimpleName();

    /**
     * Request code of the Google sign-in intent
     */
    private static final int RC_SIGN_IN = 89012;
    /**
     * Replaced by getInstance whenever a non-null activity is passed, so the sign-in launch,
     * toasts and resource lookups use the most recently supplied activity.
     */
    private Activity mActivity;

    /**
     * Receives both the login result and every login error; it must be set before login, because
     * login and the result handler call it directly.
     */
    private LoginCallBack mLoginCallBack;

    private LogoutCallBack mLogoutCallBack;

    /**
     * Filled by findGoogleParams during init and used for both the ID-token and server-auth-code
     * requests; if the asset cannot be read or parsed it keeps its previous value.
     */
    private String client_id = "";

    /**
     * Stays null until init runs; while it is null, login, logout and the result handler report
     * STORE_AUTH_ERROR instead of proceeding.
     */
    private GoogleSignInClient mGoogleSignInClient;//设置Google参数的对象

    private GoogleLoginHelper(Activity activity) {
        this.mActivity = activity;
    }

    public void setLoginCallBack(LoginCallBack loginCallBack) {
        this.mLoginCallBack = loginCallBack;
    }

    public void setLogoutCallBack(LogoutCallBack logoutCallBack) {
        this.mLogoutCallBack = logoutCallBack;
    }

    /**
     * The activity passed on the most recent call is the one used for sign-in and results.
     */
    public static GoogleLoginHelper getInstance(Activity activity) {
        // Double-checked creation: the outer test skips locking once the instance exists, and the
        // inner test stops two threads that both saw null from each creating an instance.
        if (mInstance == null) {
            synchronized (GoogleLoginHelper.class) {
                if (mInstance == null) {
                    mInstance = new GoogleLoginHelper(activity);
                }
            }
        }
        // A null activity keeps the previously stored one, so callers without an activity can
        // still reach the instance.
        if (activity != null) {
            mInstance.mActivity = activity;
        }
        return mInstance;
    }

    //初始化配置信息
    public void init() {
        //设置获取idToken/获取Authcode用的client ID
        getGoogleServiceJson();

        // The client ID must already be loaded at this point, because the builder takes it for
        // both the ID token and the server auth code requests.
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                //设置从Google登录接口返回id_toke
                .requestIdToken(client_id)
                //设置google登录获取授权码
                .requestServerAuthCode(client_id)
                .requestEmail()
                .requestId()
                .requestProfile()
                .build();
        //获得该活动的客户端来访问Google的服务
        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);
    }

    public void login() {

        if (mGoogleSignInClient == null) {

            mLoginCallBack.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_ERROR));
            return;
        }

        //调起登录
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result comes back through the activity's onActivityResult with RC_SIGN_IN, which the
        // host must pass on to this helper's onActivityResult.
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);

    }

    public void logout() {
        if (mGoogleSignInClient == null) {
            mLogoutCallBack.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_ERROR));
            return;
        }

        // signOut and revokeAccess are started one after the other; their listeners are scoped to
        // the activity and only log.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        LCMLog.d(TAG, "dena_tw : google 登出 成功");
                    }
                });
        mGoogleSignInClient.revokeAccess()
                .addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        LCMLog.d(TAG, "dena_tw : google 断开连接 成功");

                    }
                });
        // Success is reported right after both requests are issued, not from either listener, so
        // it does not wait for them to finish.
        mLogoutCallBack.onSuccess("google 登出 成功");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {

            // A null result intent is reported as an auth error without any parsing.
            if (data == null) {
                mLoginCallBack.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_ERROR));
                return;
            }

            //Google获取账号返回的数据
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            //handle account
            handleSignInResult(task);
        }
    }

    /**
     * 处理google登录的结果
     *
     * @param completedTask google授权返回的数据
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {

            if (mGoogleSignInClient == null) {

                mLoginCallBack.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_ERROR));
                return;
            }

            //会抛出ApiException异常
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            //获得idToken
            String idToken = account.getIdToken();
            String googleDisplayName = account.getDisplayName();
            String googleEmail = account.getEmail();
            String googleServerAuthCode = account.getServerAuthCode();
            String googleId = account.getId();
            LCMLog.i(TAG, "signInResult: idToken received=" + (idToken != null));
            LCMLog.i(TAG, "signInResult: displayName=" + googleDisplayName);
            LCMLog.i(TAG, "signInResult: email=" + googleEmail);
            LCMLog.i(TAG, "signInResult: authCode received=" + (googleServerAuthCode != null));
            LCMLog.i(TAG, "signInResult: id=" + googleId);


            // Builds {"loginMethod":"google","credential":{google_idToken, google_email,
            // google_serverAuthCode, google_displayName, google_id}}; the credential goes in as a
            // JSONObject so it serializes as a nested object, not a quoted string.
            Map<String, String> innderParams = new HashMap<String, String>();
            innderParams.put("google_idToken", idToken);
            innderParams.put("google_email", googleEmail);
            innderParams.put("google_serverAuthCode", googleServerAuthCode);
            innderParams.put("google_displayName", googleDisplayName);
            innderParams.put("google_id", googleId);
            JSONObject innderParamsJsonObject = new JSONObject(innderParams);

            Map<String, Object> params = new HashMap<>();
            params.put("loginMethod", "google");
            params.put("credential", innderParamsJsonObject);
            JSONObject postJson = new JSONObject(params);

            // The callback receives the provider name and the serialized payload.
            mLoginCallBack.onSuccess("google", postJson.toString());

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            LCMLog.i(TAG, "ApiException:failed code=" + e.getStatusCode());
            // Codes 12501, 12500 and 12502 only show a toast (cancel, auth failed and duplicate
            // auth, per the resource keys and log text) and do not call the login callback; any
            // other status calls onError.
            if (e.getStatusCode() == 12501) {

                ToastUtils.showLongToast(mActivity,
                        LCMResource.getInstance(mActivity).getString("dena_store_tw_auth_google_err_msg_cancel"));
                LCMLog.i(TAG, "ApiException:failed code=" + e.getStatusCode() + "授权取消，用户取消了授权");

            } else if (e.getStatusCode() == 12500) {

                ToastUtils.showLongToast(mActivity,
                        LCMResource.getInstance(mActivity).getString("dena_store_tw_auth_google_err_msg_auth_failed"));
                LCMLog.i(TAG, "ApiException:failed code=" + e.getStatusCode() + "授权失败，该设备不支持google服务，或者是client_id不对，请核对一下");
            } else if (e.getStatusCode() == 12502) {

                ToastUtils.showLongToast(mActivity,
                        LCMResource.getInstance(mActivity).getString("dena_store_tw_auth_google_err_msg_auth_double"));
                LCMLog.i(TAG, "ApiException:failed code=" + e.getStatusCode() + "授权重复，Google已有授权正在进行，无法折执行此次授权");

            } else {

                mLoginCallBack.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_ERROR));
            }

        }
    }

    //读取assets下名为google-services.json的文件
    private void getGoogleServiceJson() {
        InputStream in = null;
        ByteArrayOutputStream outStream = null;

        try {
            in = mActivity.getResources().getAssets()
                    .open("google-services.json");
            outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;

            // Copies the asset in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = in.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }

            outStream.flush();
            // ISO-8859-1 maps each byte to one char, so the whole file decodes without errors
            // before JSON parsing.
            String result = new String(outStream.toByteArray(), Charset.forName("ISO-8859-1"));
            findGoogleParams(result);

        } catch (Exception e) {
            e.printStackTrace();
            LCMLog.e(TAG, "google services client id: getGoogleServiceJson出错了！！！！！！");
        } finally {
            // Each stream is closed in its own try, so a failing close on one stream still lets
            // the other close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //根据配置文件获取client_id
    private void findGoogleParams(String str) {

        try {
            // Walks client[0].services.appinvite_service.other_platform_oauth_client[0].client_id;
            // a missing key or an empty array throws, the exception is caught below, and client_id
            // is not assigned.
            JSONObject json = new JSONObject(str);
            JSONArray clientArr = json.getJSONArray("client");
            JSONObject clientObj = clientArr.getJSONObject(0);
            JSONObject servicesObj = clientObj.getJSONObject("services");
            JSONObject appinvite_serviceObj = servicesObj.getJSONObject("appinvite_service");
            JSONArray other_platform_oauth_clientArr = appinvite_serviceObj.getJSONArray("other_platform_oauth_client");
            JSONObject client_idObj = other_platform_oauth_clientArr.getJSONObject(0);
            client_id = client_idObj.getString("client_id");
            LCMLog.i(TAG, "google services client id: " + client_id);

        } catch (Exception e) {
            e.printStackTrace();
            LCMLog.e(TAG, "google services client id: 出错了！！！！！！");
        }
    }
}
