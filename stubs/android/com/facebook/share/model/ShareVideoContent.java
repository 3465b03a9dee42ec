// Stand-in for the Facebook SDK's ShareVideoContent: the video of one share.
package com.facebook.share.model;

/**
 * Holds only the video; the SDK's also has a title.
 */
public final class ShareVideoContent extends ShareContent {
    private final ShareVideo video;

    private ShareVideoContent(Builder builder) {
        video = builder.video;
    }

    public ShareVideo getVideo() {
        return video;
    }

    public static final class Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
