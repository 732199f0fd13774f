/*
 * Callback that produces a value on request, taking no arguments.
 */
package ru.pelraro.mrgservice.utils.optional;

public interface Supplier<T> {
    T get();
}
