package ru.pelraro.mrgservice.support.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/** The end of a support API request, on the UI thread. */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Callback<T> {
    void onResponse(@NonNull Response<T> result);

    void onFailure(@NonNull Throwable e);
}
