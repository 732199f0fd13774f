/*
 * An Event subtype that presets ACTION as its action get param; the private constructor leaves
 * builder() as the only way to create one.
 */
package ru.pelraro.mrgservice.gdpr.statistics.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class OpenAgreementEvent extends Event {

    private static final String ACTION = "mrgsgdprOpen";

    private OpenAgreementEvent() {
        super(ACTION);
    }

    @NonNull
    public static Builder builder() {
        return new Builder(new OpenAgreementEvent());
    }

}
