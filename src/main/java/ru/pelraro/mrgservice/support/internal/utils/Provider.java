/*
 * Supplies a value of type T on demand through get().
 */
package ru.pelraro.mrgservice.support.internal.utils;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Provider<T> {

    T get();

}
