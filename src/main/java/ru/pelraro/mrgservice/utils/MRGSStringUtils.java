/*
 * Null-tolerant emptiness checks and joining of strings.
 */
package ru.pelraro.mrgservice.utils;

/**
 * String helpers that accept null.
 */
public class MRGSStringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static String join(Iterable<String> items, String separator) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String item : items) {
            // The separator goes before every item but the first: ["a", "b"] with ", " gives "a,
            // b", and no items give "".
            builder.append(first ? "" : separator).append(item);
            first = false;
        }
        return builder.toString();
    }
}
