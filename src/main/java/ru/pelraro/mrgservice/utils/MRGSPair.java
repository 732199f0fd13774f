package ru.pelraro.mrgservice.utils;

/**
 * Two values, such as a result and an error.
 */
public class MRGSPair<F, S> {
    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
