package ru.pelraro.mrgservice.internal;

import android.os.Bundle;

/**
 * Drives one web dialog: its URL, the redirect that ends it, its cancel and its saved state.
 */
public interface WebViewController {
    String getUrl();

    boolean shouldOverrideUrlLoading(String url);

    void dismiss();

    void saveStateToBundle(Bundle bundle);
}
