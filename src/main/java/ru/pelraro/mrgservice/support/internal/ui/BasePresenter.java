/*
 * A marker type for the support screens' presenters; it declares no methods.
 */
package ru.pelraro.mrgservice.support.internal.ui;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface BasePresenter {
}
