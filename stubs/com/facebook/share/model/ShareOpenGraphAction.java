// Stand-in for the Facebook Android SDK (com.facebook.share.model): an Open Graph action with its objects.
package com.facebook.share.model;

import android.os.Bundle;

public final class ShareOpenGraphAction {
    final Bundle mProperties = new Bundle();

    public static final class Builder {
        private final ShareOpenGraphAction mAction = new ShareOpenGraphAction();

        public Builder setActionType(String actionType) {
            mAction.mProperties.putString("action_type", actionType);
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject object) {
            mAction.mProperties.putBundle(key, object.mProperties);
            return this;
        }

        /**
         * Returns the builder's own action; the SDK creates a new one.
         */
        public ShareOpenGraphAction build() { return mAction; }
    }
}
