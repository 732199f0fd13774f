// Stand-in for the Facebook Android SDK (com.facebook.share.model): an Open Graph object with its properties.
package com.facebook.share.model;

import android.os.Bundle;

public final class ShareOpenGraphObject {
    final Bundle mProperties = new Bundle();

    public static final class Builder {
        private final ShareOpenGraphObject mObject = new ShareOpenGraphObject();

        public Builder putString(String key, String value) {
            mObject.mProperties.putString(key, value);
            return this;
        }

        public ShareOpenGraphObject build() { return mObject; }
    }
}
