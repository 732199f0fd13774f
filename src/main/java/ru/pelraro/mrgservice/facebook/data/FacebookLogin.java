package ru.pelraro.mrgservice.facebook.data;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSError;

/**
 * The end of a Facebook login dialog or token request.
 */
public interface FacebookLogin {
    void onSuccess(@NonNull Token token);

    void onError(@NonNull MRGSError error);
}
