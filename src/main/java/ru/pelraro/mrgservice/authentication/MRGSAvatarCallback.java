package ru.pelraro.mrgservice.authentication;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSError;

/**
 * A user's avatar, or the error that kept it; may be called from a background thread.
 */
public interface MRGSAvatarCallback {
    void onSuccess(@NonNull Bitmap avatar);

    void onError(@NonNull MRGSError error);
}
