/*
 * Declares the library-internal contract for reporting agreement-open and agreement-accept events
 * and for retrying events that earlier failed to send.
 */
package ru.pelraro.mrgservice.gdpr.statistics;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface EventManager {

    void sendOpenAgreementEvent(@NonNull String appId);

    void sendAcceptAgreementEvent(@NonNull String appId, boolean fromDialog, @NonNull String location, boolean marketingConsent);

    void resendUnsentEvents();

}
