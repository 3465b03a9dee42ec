// Stand-in for the WeChat OpenSDK's BaseResp: the WeChat app's answer to a request, with the
// error codes of the real SDK that are read here.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
}
