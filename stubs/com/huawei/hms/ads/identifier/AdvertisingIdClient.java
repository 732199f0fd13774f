// Stand-in for Huawei HMS ads identifier (com.huawei.hms:ads-identifier): no HMS Core here.
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/** Answers the advertising id that a test set, and fails like a device without HMS Core otherwise. */
public class AdvertisingIdClient {
    private static Info info;

    /** Test hook: the id the service would answer (null: none). */
    public static void setAdvertisingIdInfo(Info answer) {
        info = answer;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (info == null) {
            throw new IOException("HMS Core not available");
        }
        return info;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
