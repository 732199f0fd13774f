/*
 * Minimal persistence contract: save a value, load it back, or clear it.
 */
package ru.pelraro.mrgservice.vk.data;

public interface Storage<T> {

    void save(T value);

    T load();

    void reset();
}
