/*
 * Declares one contract for reading an advertising id and its limit-ad-tracking flag, so Google
 * and Huawei providers can stand behind the same calls.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;

public interface AdvertisingIdClient {

    Info getAdvertisingIdInfo(@NonNull Context context) throws Exception;

    interface Info {

        String getId();

        boolean isLimitAdTrackingEnabled();

    }
}
