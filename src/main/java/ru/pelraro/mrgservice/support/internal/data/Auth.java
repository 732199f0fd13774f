package ru.pelraro.mrgservice.support.internal.data;

import androidx.annotation.RestrictTo;

/** The support API's authorisation: the code that opens the widget. */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Auth {
    public String code;
}
