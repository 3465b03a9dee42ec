// Stand-in for the WeChat OpenSDK's IWXAPI implementation. sendReq opens the WeChat app
// (com.tencent.mm) for a result, as Android would hand it over (a share carries its scene, title
// and description; its answer is not read here); the answer Android hands back
// goes to handleIntent: extra "code" (the authorization code of the WeChat account the player
// chose) gives ERR_OK, no code gives ERR_USER_CANCEL, an int extra "errCode" overrides both.
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

final class WXApiStandIn implements IWXAPI {

    private static final String TAG = "WXApiStandIn";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String WECHAT_ENTRY = "com.tencent.mm.plugin.base.stub.WXEntryActivity";
    private static final int REQUEST_CODE = 30020;
    /** The level of a current WeChat (above 0x27000D00, from which it reads shared files by content URI). */
    private static final int SUPPORTED_API = 0x28000000;

    /** The request sent to WeChat and not answered yet (one at a time, as WeChat shows one). */
    private static BaseReq sPending;

    private final Context context;
    private String appId;

    WXApiStandIn(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        this.appId = appId;
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public int getWXAppSupportAPI() {
        return isWXAppInstalled() ? SUPPORTED_API : 0;
    }

    @Override
    public void unregisterApp() {
        Log.d(TAG, "unregisterApp " + appId);
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!isWXAppInstalled() || !(context instanceof Activity)) {
            Log.w(TAG, "sendReq: WeChat not installed or no activity");
            return false;
        }
        Intent intent = new Intent().setComponent(new ComponentName(WECHAT_PACKAGE, WECHAT_ENTRY));
        intent.putExtra("_wxapi_command_type", req.getType());
        intent.putExtra("_mmessage_appPackage", context.getPackageName());
        intent.putExtra("appId", appId);
        if (req instanceof SendAuth.Req) {
            intent.putExtra("scope", ((SendAuth.Req) req).scope);
            intent.putExtra("state", ((SendAuth.Req) req).state);
        }
        if (req instanceof SendMessageToWX.Req) {
            SendMessageToWX.Req share = (SendMessageToWX.Req) req;
            if (share.message == null || share.message.mediaObject == null) {
                Log.w(TAG, "sendReq: share without a message");
                return false;
            }
            intent.putExtra("_wxapi_sendmessagetowx_req_scene", share.scene);
            intent.putExtra("_wxobject_type", share.message.mediaObject.type());
            intent.putExtra("_wxobject_title", share.message.title);
            intent.putExtra("_wxobject_description", share.message.description);
            Log.i(TAG, "share to " + (share.scene == 1 ? "moments" : "chat") + ", type " + share.message.mediaObject.type());
        }
        sPending = req;
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        BaseReq req = sPending;
        if (intent == null || !(req instanceof SendAuth.Req)) {
            return false;
        }
        sPending = null;
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = intent.getStringExtra("code");
        int defaultErr = resp.code == null || resp.code.isEmpty()
                ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK;
        resp.errCode = intent.getIntExtra("errCode", defaultErr);
        handler.onResp(resp);
        return true;
    }
}
