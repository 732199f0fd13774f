/*
 * Runs auth on a background thread. It POSTs five parameters to MyGamesSupportApi.auth(), requires
 * HTTP 200 and turns the JSON answer into an Auth. The result or the error is then posted to the
 * UI thread, where a flag shared with the returned Disposable can drop it. Disposing stops only
 * the callback; the HTTP request still runs to its end.
 */
package ru.pelraro.mrgservice.support.internal.ui.support;

import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.util.Locale;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.support.internal.api.Callback;
import ru.pelraro.mrgservice.support.internal.api.Disposable;
import ru.pelraro.mrgservice.support.internal.api.MyGamesSupportApi;
import ru.pelraro.mrgservice.support.internal.api.Response;
import ru.pelraro.mrgservice.support.internal.data.Auth;

/**
 * The support API over HTTP: POSTs the user's project, id, device, theme and locale to its "auth" address in the
 * background; the answer {"code": ...} goes to the callback on the UI thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SupportRepository implements Repository {
    @Override
    public Disposable auth(final String projectId, final String userId, final String openUdid,
                           final MRGSMyComSupport.WidgetTheme widgetTheme, final String locale,
                           final Callback<Auth> callback) {
        // A one-element array gives the anonymous classes a flag they can all change, since a
        // captured local must be effectively final.
        final boolean[] disposed = {false};
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // At most one of these two ends up set; when the JSON parses to null, both stay
                // null and onResponse gets a Response with null data.
                Auth auth = null;
                Throwable error = null;
                try {
                    MRGSRestClient client = new MRGSRestClient(MyGamesSupportApi.auth());
                    client.AddParam("project_id", projectId);
                    client.AddParam("user_id", userId);
                    client.AddParam("device_id", openUdid);
                    // Lower-casing with Locale.US keeps the constant's name the same on every
                    // device locale, including ones whose case rules differ, such as Turkish.
                    client.AddParam("theme", widgetTheme.name().toLowerCase(Locale.US));
                    // A null locale falls back to the device default in Locale.toString form, such
                    // as "en_US".
                    client.AddParam("locale", locale == null ? Locale.getDefault().toString() : locale);
                    client.Execute(MRGSRestClient.RequestMethod.POST);
                    // Any other status, 201 or 204 included, becomes an IOException that carries
                    // the code and the server's error message.
                    if (client.getResponseCode() != 200) {
                        throw new IOException("HTTP " + client.getResponseCode() + " " + client.getErrorMessage());
                    }
                    MRGSMap answer = MRGSJson.mapWithString(client.getResponse());
                    if (answer != null) {
                        auth = new Auth();
                        // A missing "code" key still counts as a response: the Auth reaches
                        // onResponse with a null code.
                        auth.code = answer.get("code", null);
                    }
                } catch (Throwable e) {
                    error = e;
                }
                deliver(auth, error);
            }

            private void deliver(final Auth auth, final Throwable error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is checked when the posted task runs, so a dispose after this
                        // check no longer stops the callback.
                        if (disposed[0]) {
                            return;
                        }
                        if (error != null) {
                            callback.onFailure(error);
                        } else {
                            callback.onResponse(new Response<>(auth));
                        }
                    }
                });
            }
        });
        // The Disposable only sets the flag; it neither stops the background task nor removes the
        // task already posted to the UI thread.
        return new Disposable() {
            @Override
            public void dispose() {
                disposed[0] = true;
            }
        };
    }
}
