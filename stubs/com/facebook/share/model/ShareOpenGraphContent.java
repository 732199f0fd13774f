// Stand-in for the Facebook Android SDK (com.facebook.share.model): an Open Graph story to share.
package com.facebook.share.model;

public final class ShareOpenGraphContent extends ShareContent<ShareOpenGraphContent, ShareOpenGraphContent.Builder> {
    public static final class Builder {
        private final ShareOpenGraphContent mContent = new ShareOpenGraphContent();

        public Builder setAction(ShareOpenGraphAction action) {
            mContent.mParameters.putBundle("action", action.mProperties);
            return this;
        }

        public ShareOpenGraphContent build() { return mContent; }
    }
}
