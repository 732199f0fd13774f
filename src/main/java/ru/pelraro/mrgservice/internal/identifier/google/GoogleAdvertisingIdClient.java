/*
 * Backs the advertising id contract with the Google Play services client. Each call fetches fresh
 * info from Play services and wraps it in GoogleInfo, which forwards the id and the
 * limit-ad-tracking flag and shows the wrapped info in toString.
 */
package ru.pelraro.mrgservice.internal.identifier.google;

import android.content.Context;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClient;

public class GoogleAdvertisingIdClient implements AdvertisingIdClient {

    @Override
    public AdvertisingIdClient.Info getAdvertisingIdInfo(@NonNull Context context) throws Exception {
        // Any exception thrown by Play services reaches the caller as it is.
        return new GoogleInfo(com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context));
    }

    public static final class GoogleInfo implements AdvertisingIdClient.Info {

        private com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info;

        /**
         * Private, so instances only come from getAdvertisingIdInfo above.
         */
        private GoogleInfo(@NonNull com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info) {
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
            return "GoogleInfo{" +
                    "info=" + info +
                    '}';
        }
    }
}
