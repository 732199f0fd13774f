package ru.pelraro.mrgservice.support.internal.api;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/** A support API answer: its data, null when the answer had none. */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Response<T> {
    @Nullable
    private final T data;

    public Response(@Nullable T data) {
        this.data = data;
    }

    @Nullable
    public T getData() {
        return data;
    }
}
