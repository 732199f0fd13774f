/*
 * Holds one process-wide PushMessaging. It is Google's until init chooses from the options.
 */
package ru.pelraro.mrgservice.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.google.GooglePushMessaging;
import ru.pelraro.mrgservice.internal.huawei.HuaweiPushMessaging;

/** Chooses the push service by the "billing" option: Huawei's for "huawei", Google's otherwise. */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSPushMessaging {
    private static final String TAG = "MRGSPushMessaging";

    /**
     * The Google default means getInstance never returns null, even before init.
     */
    private static PushMessaging instance = new GooglePushMessaging();

    public static void init(@Nullable Bundle options) {
        String billing = options == null ? null : options.getString("billing");
        MRGSLog.v(TAG + " init, billing " + billing);
        // Calling equals on the literal handles null options or a missing key, which both give
        // Google; the match is case-sensitive.
        instance = "huawei".equals(billing) ? new HuaweiPushMessaging() : new GooglePushMessaging();
    }

    @NonNull
    public static PushMessaging getInstance() {
        return instance;
    }
}
