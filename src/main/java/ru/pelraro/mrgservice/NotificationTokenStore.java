/*
 * Reads, writes and removes the push token in the private preferences file "pushNotifications",
 * which NotificationTracker also uses under different keys. Each operation first checks for an
 * application context and does nothing without one.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Stores the push notification token.
 */
class NotificationTokenStore {
    private static final String SHARED_PREF_NAME = "pushNotifications";

    private static final String TOKEN_KEY = "pushToken";
    private static final String TOKEN_DEFAULT_VALUE = "";

    private static SharedPreferences preferences() {
        return MRGService.getAppContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Empty only when there is no application context; with a context but no saved token it holds
     * the empty string, so callers must check for that as well.
     */
    @NonNull
    static Optional<String> getPushToken() {
        if (MRGService.getAppContext() != null) {
            return Optional.of(preferences().getString(TOKEN_KEY, TOKEN_DEFAULT_VALUE));
        }

        return Optional.empty();
    }

    static void savePushToken(String token) {
        if (MRGService.getAppContext() != null) {
            preferences().edit()
                    .putString(TOKEN_KEY, token)
                    .apply();
        }
    }

    static void clearPushToken() {
        if (MRGService.getAppContext() != null) {
            preferences().edit().remove(TOKEN_KEY).apply();
        }
    }
}
