/*
 * Reads and saves one value of type T as a whole.
 */
package ru.pelraro.mrgservice.billing.internal;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Storage<T> {
    T read();

    void save(T data);
}
