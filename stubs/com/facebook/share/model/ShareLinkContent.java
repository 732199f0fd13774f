// Stand-in for the Facebook Android SDK (com.facebook.share.model): a link to share.
package com.facebook.share.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class ShareLinkContent extends ShareContent<ShareLinkContent, ShareLinkContent.Builder> {
    public static final class Builder {
        private final ShareLinkContent mContent = new ShareLinkContent();

        public Builder setContentUrl(Uri contentUrl) {
            mContent.mParameters.putString("link", contentUrl.toString());
            return this;
        }

        public Builder setPeopleIds(List<String> peopleIds) {
            // A null list throws here; the SDK's builder accepts null.
            mContent.mParameters.putStringArrayList("tags", new ArrayList<String>(peopleIds));
            return this;
        }

        public ShareLinkContent build() { return mContent; }
    }
}
