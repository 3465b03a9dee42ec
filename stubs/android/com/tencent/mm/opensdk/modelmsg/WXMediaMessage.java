// Stand-in for the WeChat OpenSDK's WXMediaMessage: the shared message (title, description,
// thumbnail bytes) around one media object.
package com.tencent.mm.opensdk.modelmsg;

public final class WXMediaMessage {

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /** The media object inside a message, as the real SDK's interface (type() names its kind). */
    public interface IMediaObject {
        int TYPE_WEBPAGE = 5;
        int TYPE_IMAGE = 2;

        int type();
    }
}
