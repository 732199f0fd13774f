/*
 * Linear search of a list using a predicate that compares each item to a given value.
 */
package ru.pelraro.mrgservice.utils;

import java.util.List;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Collection helpers.
 */
public class MRGSCollections {
    public interface Predicate<T, V> {
        boolean match(T item, V comparable);
    }

    /** The first item that matches the value. */
    public static <T, V> Optional<T> find(List<T> items, V value, Predicate<T, V> predicate) {
        // Items are checked in list order, so the earliest match wins; no match gives an empty
        // Optional.
        for (T item : items) {
            if (predicate.match(item, value)) {
                return Optional.of(item);
            }
        }
        return Optional.empty();
    }
}
