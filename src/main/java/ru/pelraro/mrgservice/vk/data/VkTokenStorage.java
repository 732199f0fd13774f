/*
 * Persists the VK SDK access token in a dedicated private shared-preferences file. The token
 * writes and restores its own fields through the SDK, and this class only supplies the file and
 * turns restore failures into null.
 */
package ru.pelraro.mrgservice.vk.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.vk.api.sdk.auth.VKAccessToken;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class VkTokenStorage implements Storage<VKAccessToken> {

    private static final String PREF_NAME = "com.my.mcsocial.vk.token";

    private Context context;

    public VkTokenStorage(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void save(@NonNull VKAccessToken token) {
        // The SDK token writes its own keys into the given preferences.
        token.save(getPrefs());
    }

    @Override
    @Nullable
    public VKAccessToken load() {
        try {
            // Restore failure of any kind yields null, so callers must treat null as no saved
            // token.
            return VKAccessToken.Companion.restore(getPrefs());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void reset() {
        SharedPreferences.Editor edit = getPrefs().edit();
        if (edit == null) return;
        // Clears the whole file, removing every key the token wrote.
        edit.clear().apply();
    }
}
