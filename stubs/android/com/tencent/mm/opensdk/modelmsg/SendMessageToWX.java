// Stand-in for the WeChat OpenSDK's SendMessageToWX: the request that shares a message to a
// WeChat chat (scene 0) or to Moments (scene 1).
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class SendMessageToWX {

    /** ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX of the real SDK. */
    static final int COMMAND_SENDMESSAGE_TO_WX = 2;

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return COMMAND_SENDMESSAGE_TO_WX;
        }
    }
}
