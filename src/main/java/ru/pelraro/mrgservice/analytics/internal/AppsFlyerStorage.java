/*
 * Keeps one customer user ID in a private SharedPreferences file. Each read or write fetches the
 * preferences again through the Context held since construction.
 */
package ru.pelraro.mrgservice.analytics.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AppsFlyerStorage {
    private static final String PREF_NAME = "mrgs.analytics.appsflyer";
    private static final String CUSTOMER_USER_ID_KEY = "customerUserId";

    private Context context;

    public AppsFlyerStorage(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Nullable
    public String getCustomerUserId() {
        // Returns null until a value has been stored, because null is the default for a missing
        // key.
        return getPrefs().getString(CUSTOMER_USER_ID_KEY, null);
    }

    public void setCustomerUserId(@Nullable String customerUserId) {
        // apply() writes in the background. Putting null removes the key, so a later read returns
        // null again.
        getPrefs().edit().putString(CUSTOMER_USER_ID_KEY, customerUserId).apply();
    }
}
