/*
 * A support screen view that is handed its presenter, of type T, through setPresenter.
 */
package ru.pelraro.mrgservice.support.internal.ui;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface BaseView<T> {
    void setPresenter(@NonNull T presenter);
}
