package ru.pelraro.mrgservice.support.internal.api;

import androidx.annotation.RestrictTo;

/** A pending request; once disposed, its callback is not called. */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Disposable {
    void dispose();
}
