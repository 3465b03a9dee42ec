// Stand-in for the WeChat OpenSDK's WXWebpageObject: a web-page message (its address).
package com.tencent.mm.opensdk.modelmsg;

public final class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;

    @Override
    public int type() {
        return TYPE_WEBPAGE;
    }
}
