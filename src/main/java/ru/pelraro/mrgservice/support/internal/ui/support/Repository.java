/*
 * Declares the single support request: auth sends the project, user, device id, widget theme and
 * locale, delivers an Auth to the callback, and returns a Disposable that stops that delivery.
 */
package ru.pelraro.mrgservice.support.internal.ui.support;

import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.support.internal.api.Callback;
import ru.pelraro.mrgservice.support.internal.api.Disposable;
import ru.pelraro.mrgservice.support.internal.data.Auth;

/** The support API's requests. */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Repository {
    Disposable auth(String projectId, String userId, String openUdid, MRGSMyComSupport.WidgetTheme widgetTheme,
                    String locale, Callback<Auth> callback);
}
