/*
 * Keeps the list of granted VK scope names in its own private shared-preferences file. The list is
 * written as a string set and read back as a list, so order and duplicates are not kept across a
 * save and load.
 */
package ru.pelraro.mrgservice.vk.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ScopesStorage implements Storage<List<String>> {

    /**
     * A separate file from the token storage, so clearing one never touches the other.
     */
    private static final String PREF_NAME = "mrgs.vk.scopes";
    private static final String KEY_VK_SCOPES = "scopes";

    private Context context;

    public ScopesStorage(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void save(@Nullable List<String> scopes) {
        // A null list leaves the stored scopes unchanged rather than clearing them.
        if (scopes == null) return;
        getPrefs().edit()
                .putStringSet(KEY_VK_SCOPES, new HashSet<>(scopes))
                .apply();
    }

    @Override
    @NonNull
    public List<String> load() {
        try {
            // Missing key yields null here, which becomes an empty list.
            Set<String> stringSet = getPrefs().getStringSet(KEY_VK_SCOPES, null);
            return stringSet == null ? Collections.<String>emptyList() : new ArrayList<>(stringSet);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    @Override
    public void reset() {
        SharedPreferences.Editor edit = getPrefs().edit();
        if (edit == null) return;
        // Clears the whole file, which holds only the scopes key.
        edit.clear().apply();
    }
}
