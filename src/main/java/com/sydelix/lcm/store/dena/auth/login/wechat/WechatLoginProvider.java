/*
 * Connects WeChat authorization to LoginProvider. login and bind store the waiting callback and
 * call sendAuth. sendAuth builds a fresh IWXAPI from the wechatAppId meta-data and sends an auth
 * request with state STATE_LOGIN or STATE_BIND. The answer comes back through onActivityResult,
 * which passes the intent to the API together with mEventHandler. handleAuthResp then clears the
 * pending callback and reports the code as credential JSON, a cancel or an error. The state is set
 * but never checked; the pending callback decides whether the result goes to login or bind.
 */
package com.sydelix.lcm.store.dena.auth.login.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sydelix.lcm.base.callback.OnGetFriends;
import com.sydelix.lcm.base.store.callback.BindCallBack;
import com.sydelix.lcm.base.store.callback.CheckTokenCallBack;
import com.sydelix.lcm.base.store.callback.LoginCallBack;
import com.sydelix.lcm.base.store.callback.LogoutCallBack;
import com.sydelix.lcm.base.store.callback.OnExtrasCallBack;
import com.sydelix.lcm.base.store.interfaces.LoginProvider;
import com.sydelix.lcm.base.store.utils.DStoreError;
import com.sydelix.lcm.base.utils.LCMAppInfoUtils;
import com.sydelix.lcm.base.utils.LCMLog;
import com.sydelix.lcm.base.utils.LCMResource;
import com.sydelix.lcm.base.utils.NetworkUtils;
import com.sydelix.lcm.base.utils.ToastUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信登录插件（LoginManager 按名称加载）：通过微信授权取得一次性授权码 code，
 * 登录时交给 D 商店登录接口，绑定时交给绑定接口，由服务器换取 unionId。
 */
public class WechatLoginProvider implements LoginProvider {

    private static final String TAG = "WechatLoginProvider";
    private static final String LOGIN_METHOD = "wechat";
    private static final String SCOPE = "snsapi_userinfo";
    private static final String STATE_LOGIN = "dena_store_login";
    private static final String STATE_BIND = "dena_store_bind";

    private Activity mActivity;
    /**
     * Replaced on every api() call, so onActivityResult uses the most recently created instance.
     */
    private IWXAPI api;

    /** 等待微信应答的登录或绑定回调，同一时间只有一个。 */
    private LoginCallBack mLoginCallBack;
    private BindCallBack mBindCallBack;

    private final IWXAPIEventHandler mEventHandler = new IWXAPIEventHandler() {
        @Override
        public void onReq(BaseReq req) {
        }

        @Override
        public void onResp(BaseResp resp) {
            handleAuthResp(resp);
        }
    };

    @Override
    public boolean isInstalledApp() {
        // Uses mActivity, so onCreate must have run. It also replaces the api field.
        return api(mActivity).isWXAppInstalled();
    }

    @Override
    public void onCreate(Activity activity) {
        this.mActivity = activity;
    }

    /** 以发起授权的界面创建接口，微信的应答回到该界面。 */
    private IWXAPI api(Activity activity) {
        // The app id comes from manifest meta-data and is registered again on each call.
        String appId = LCMAppInfoUtils.getMetaDataString(activity, "wechatAppId");
        api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);
        return api;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 只在等待微信应答时处理；微信未给出应答（返回键）按取消处理
        if (api == null || (mLoginCallBack == null && mBindCallBack == null)) {
            return;
        }
        LCMLog.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // A null intent is replaced with an empty one. If handleIntent finds no WeChat answer, it
        // returns false.
        if (!api.handleIntent(data != null ? data : new Intent(), mEventHandler)) {
            // A synthetic cancel goes through the normal path: login gets onCancel and bind gets
            // STORE_AUTH_CANCEL.
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            handleAuthResp(resp);
        }
    }

    @Override
    public void login(Activity activity, LoginCallBack callBack) {
        // When offline, it shows a toast and returns; the callback is never called.
        if (!NetworkUtils.isOnline(activity)) {
            ToastUtils.toast(activity.getApplicationContext(),
                    LCMResource.getInstance(activity).getString("dena_store_base_common_error_without_net"));
            return;
        }
        mBindCallBack = null;
        // Stored before sending so the answer can find it. If sending fails, it is cleared again
        // and the error is reported at once.
        mLoginCallBack = callBack;
        if (!sendAuth(activity, STATE_LOGIN)) {
            mLoginCallBack = null;
            callBack.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_ERROR));
        }
    }

    @Override
    public void bind(Activity activity, BindCallBack bindCallBack) {
        // bind has no network check, unlike login.
        mLoginCallBack = null;
        mBindCallBack = bindCallBack;
        if (!sendAuth(activity, STATE_BIND)) {
            mBindCallBack = null;
            bindCallBack.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_ERROR));
        }
    }

    private boolean sendAuth(Activity activity, String state) {
        IWXAPI wxApi = api(activity);
        // If WeChat is not installed, it returns false without sending anything, which leads to
        // STORE_AUTH_ERROR.
        if (!wxApi.isWXAppInstalled()) {
            LCMLog.e(TAG, "WeChat is not installed");
            return false;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = SCOPE;
        req.state = state;
        LCMLog.i(TAG, "send auth request, state=" + state);
        // false means the SDK did not send the request.
        return wxApi.sendReq(req);
    }

    private void handleAuthResp(BaseResp resp) {
        // Both callbacks are cleared before any callback runs. After that, onActivityResult's
        // guard ignores further results, and a callback may start a new request.
        LoginCallBack loginCallBack = mLoginCallBack;
        BindCallBack bindCallBack = mBindCallBack;
        mLoginCallBack = null;
        mBindCallBack = null;
        // Only a SendAuth.Resp carries a code; any other response type goes to the failure branch.
        String code = resp instanceof SendAuth.Resp ? ((SendAuth.Resp) resp).code : null;
        LCMLog.i(TAG, "auth resp errCode=" + resp.errCode + " code received=" + (code != null));
        // Success needs both ERR_OK and a code. For example, code "abc" gives
        // {"loginMethod":"wechat","credential":{"code":"abc"}}. ERR_OK without a code is reported
        // as an error.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && code != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("code", code);
            JSONObject credential = new JSONObject(params);
            try {
                JSONObject result = new JSONObject();
                result.put("loginMethod", LOGIN_METHOD);
                result.put("credential", credential);
                if (loginCallBack != null) {
                    loginCallBack.onSuccess(LOGIN_METHOD, result.toString());
                } else if (bindCallBack != null) {
                    bindCallBack.onSuccess(LOGIN_METHOD, params, result.toString());
                }
            } catch (JSONException e) {
                LCMLog.e(TAG, "build credential failed: " + e);
            }
            return;
        }
        // Every error code other than user-cancel, such as a denied authorization, is treated as
        // STORE_AUTH_ERROR.
        boolean cancelled = resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL;
        if (loginCallBack != null) {
            if (cancelled) {
                loginCallBack.onCancel();
            } else {
                loginCallBack.onError(new DStoreError(DStoreError.DErrorType.STORE_AUTH_ERROR));
            }
        } else if (bindCallBack != null) {
            bindCallBack.onError(new DStoreError(cancelled
                    ? DStoreError.DErrorType.STORE_AUTH_CANCEL : DStoreError.DErrorType.STORE_AUTH_ERROR));
        }
    }

    @Override
    public void logout(LogoutCallBack logoutCallBack) {
        // 微信授权不保留登录状态，本地无需清理
        logoutCallBack.onSuccess("wechat logout success");
    }

    @Override
    public void onLoginSuccess() {
        LCMLog.d(TAG, "onLoginSuccess");
    }

    @Override
    public void onLoginFailure(DStoreError dStoreError) {
        LCMLog.e(TAG, "onLoginFailure: " + dStoreError);
        // Only STORE_AUTH_ERROR shows a toast, using mActivity from onCreate.
        if (dStoreError.getErrorCode() == DStoreError.DErrorType.STORE_AUTH_ERROR.getErrorCode()) {
            ToastUtils.toast(mActivity.getApplicationContext(),
                    LCMResource.getInstance(mActivity).getString("settings_store_auth_login_error"));
        }
    }

    @Override
    public void doExtras(String id, OnExtrasCallBack callBack) {
        Bundle bundle = new Bundle();
        // No extra actions are supported, so every id gets status -1.
        bundle.putInt("status", -1);
        bundle.putString("errorMessage", "unsupported action: " + id);
        callBack.onCallBack(LOGIN_METHOD, id, bundle);
    }

    @Override
    public void getFriendsList(OnGetFriends callback) {
        // WeChat provides no friends list here, so the answer is always null.
        callback.onGetFriends(null);
    }

    @Override
    public void checkToken(CheckTokenCallBack callback) {
        // 微信登录的会话由 D 商店的 SSO token 保存，无第三方令牌需要检查
        callback.onChecked(true);
    }
}
