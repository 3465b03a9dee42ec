// Stand-in for the WeChat OpenSDK's IWXAPI (login and share): registration, the WeChat-installed
// check and its supported level, sending a request to the WeChat app and handing its answer to an
// event handler.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /** The OpenSDK level the installed WeChat supports; 0 when it is not installed. */
    int getWXAppSupportAPI();

    void unregisterApp();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
