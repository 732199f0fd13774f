// Stand-in for the Facebook Android SDK (com.facebook.share.model): an app invite to send.
package com.facebook.share.model;

public final class AppInviteContent extends ShareModel {
    public static class Builder {
        private final AppInviteContent mContent = new AppInviteContent();

        public Builder setApplinkUrl(String applinkUrl) {
            mContent.mParameters.putString("app_link_url", applinkUrl);
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            mContent.mParameters.putString("preview_image_url", previewImageUrl);
            return this;
        }

        /**
         * Returns the builder's object itself; the SDK creates a new one.
         */
        public AppInviteContent build() { return mContent; }
    }
}
