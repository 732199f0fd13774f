/*
 * Builds the support API addresses from the support settings' apiUrl, which is read again on every
 * call.
 */
package ru.pelraro.mrgservice.support.internal.api;

import android.net.Uri;

import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSMyComSupport;

/**
 * The My.Games support API's addresses, under the support settings' "apiUrl": "auth" gives the widget's code,
 * "widget" is the support widget's page.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MyGamesSupportApi {
    public static String auth() {
        return base() + "auth";
    }

    public static Uri home(String code, String model, String version) {
        // The widget's home page; category builds the same address with one more "category"
        // parameter.
        return widget(code, model, version).build();
    }

    public static Uri category(String code, String category, String model, String version) {
        return widget(code, model, version).appendQueryParameter("category", category).build();
    }

    private static Uri.Builder widget(String code, String model, String version) {
        // Uri.Builder percent-encodes each parameter value, so the code, model and version may
        // hold any characters.
        return Uri.parse(base() + "widget").buildUpon().appendQueryParameter("code", code)
                .appendQueryParameter("model", model).appendQueryParameter("version", version);
    }

    private static String base() {
        String url = MRGSMyComSupport.getMyComSupport().getApiUrl();
        // Makes the base end in exactly one slash, so an apiUrl of ".../api" or ".../api/" both
        // give ".../api/auth".
        return url.endsWith("/") ? url : url + "/";
    }
}
