package ru.pelraro.mrgservice;

import android.content.SharedPreferences;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Ids kept for this install: the hash that the GDPR events carry, made once.
 */
public class MRGSIDCache {
    private static final String GDPR_HASH = "gdprHash";

    /** The install's GDPR hash; empty while the SDK has no app context. */
    public static synchronized Optional<String> getGDPRHash() {
        if (MRGService.getAppContext() == null) {
            return Optional.empty();
        }
        SharedPreferences preferences = MRGService.getSharedPreferences("MRGSIDCache");
        String hash = preferences.getString(GDPR_HASH, null);
        if (hash == null) {
            hash = MRGS.md5(MRGS.generateUniqueId());
            preferences.edit().putString(GDPR_HASH, hash).apply();
        }
        return Optional.of(hash);
    }
}
