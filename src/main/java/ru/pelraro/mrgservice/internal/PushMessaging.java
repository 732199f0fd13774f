package ru.pelraro.mrgservice.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/** A push service's client: started with the app context, it gives the device's push token. */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface PushMessaging {
    void initialize(@NonNull Context context);

    @Nullable
    String getToken();
}
