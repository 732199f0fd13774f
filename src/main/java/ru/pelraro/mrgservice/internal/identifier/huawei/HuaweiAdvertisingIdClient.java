/*
 * Backs the advertising id contract with the Huawei HMS ads client. Each call fetches fresh info
 * from HMS and wraps it in HuaweiInfo, which forwards the id and the limit-ad-tracking flag and
 * shows the wrapped info in toString.
 */
package ru.pelraro.mrgservice.internal.identifier.huawei;

import android.content.Context;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClient;

public class HuaweiAdvertisingIdClient implements AdvertisingIdClient {

    @Override
    public AdvertisingIdClient.Info getAdvertisingIdInfo(@NonNull Context context) throws Exception {
        // Any exception thrown by HMS reaches the caller as it is.
        return new HuaweiInfo(com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context));
    }

    public static final class HuaweiInfo implements AdvertisingIdClient.Info {

        private com.huawei.hms.ads.identifier.AdvertisingIdClient.Info info;

        /**
         * Private, so instances only come from getAdvertisingIdInfo above.
         */
        private HuaweiInfo(@NonNull com.huawei.hms.ads.identifier.AdvertisingIdClient.Info info) {
            this.info = info;
        }

        @Override
        public String getId() {
            return info.getId();
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return info.isLimitAdTrackingEnabled();
        }

        @NonNull
        @Override
        public String toString() {
            return "HuaweiInfo{" +
                    "info=" + info +
                    '}';
        }
    }
}
