// Stand-in for the WeChat OpenSDK's SendAuth: the authorization request (scope, state) and the
// answer carrying the one-time authorization code.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {

    /** ConstantsAPI.COMMAND_SENDAUTH of the real SDK. */
    static final int COMMAND_SENDAUTH = 1;

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return COMMAND_SENDAUTH;
        }
    }

    public static class Resp extends BaseResp {
        public String code;
    }
}
