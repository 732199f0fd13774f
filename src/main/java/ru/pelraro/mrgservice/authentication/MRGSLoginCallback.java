package ru.pelraro.mrgservice.authentication;

import ru.pelraro.mrgservice.MRGSError;

/**
 * The end of a login: the credentials, or the error (51 when the user cancelled).
 */
public interface MRGSLoginCallback {
    void onSuccess(MRGSCredentials credentials);

    void onError(MRGSError error);
}
