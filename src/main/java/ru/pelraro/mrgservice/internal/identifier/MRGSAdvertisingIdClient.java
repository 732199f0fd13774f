/*
 * Picks the advertising id provider from the billing value in an options bundle and offers it
 * through a static lookup. init checks the options, builds a Huawei or Google client from that
 * value and keeps it in one static instance. getAdvertisingIdInfo then forwards to that client.
 * init has to succeed before any lookup, and a later successful init replaces the earlier choice.
 */
package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.identifier.google.GoogleAdvertisingIdClient;
import ru.pelraro.mrgservice.internal.identifier.huawei.HuaweiAdvertisingIdClient;

public class MRGSAdvertisingIdClient {

    private static final String TAG = "MRGSAdvertisingIdClient";

    /**
     * Stays null until init gets valid options; a failed init leaves any earlier instance in
     * place.
     */
    private static MRGSAdvertisingIdClient instance;

    @NonNull
    private AdvertisingIdClient advertisingIdClient;

    private MRGSAdvertisingIdClient(@NonNull AdvertisingIdClient advertisingIdClient) {
        this.advertisingIdClient = advertisingIdClient;
    }

    public static void init(@Nullable Bundle options) {
        MRGSLog.function();
        if (checkOptions(options)) {
            AdvertisingIdClient client = createInstance((String) options.get("billing"));
            instance = new MRGSAdvertisingIdClient(client);
        }
    }

    /**
     * Returns true only for a non-null, non-empty bundle that has a billing key; each failed check
     * is logged and makes init do nothing.
     */
    private static boolean checkOptions(@Nullable Bundle options) {
        if (options == null) {
            MRGSLog.vp(TAG + " cannot init, cause options is null");

            return false;
        }

        if (options.isEmpty()) {
            MRGSLog.vp(TAG + " cannot init, cause options is empty");

            return false;
        }

        if (!options.containsKey("billing")) {
            MRGSLog.vp(TAG + " cannot init, cause billing type not found");

            return false;
        }

        return true;
    }

    @NonNull
    private static AdvertisingIdClient createInstance(@NonNull String billing) {
        // Only the exact string "huawei" picks the Huawei client; any other value, including null,
        // falls back to Google.
        if ("huawei".equals(billing)) {
            return new HuaweiAdvertisingIdClient();
        }

        return new GoogleAdvertisingIdClient();
    }

    /**
     * Exceptions from the chosen provider pass through to the caller unchanged.
     */
    public static AdvertisingIdClient.Info getAdvertisingIdInfo(@NonNull Context context) throws Exception {
        return instance.advertisingIdClient.getAdvertisingIdInfo(context);
    }
}
