/*
 * Sends one event to the GDPR endpoint on a background thread and reports the outcome on the UI
 * thread. sendEvent builds the request from the event's three parameter maps, and onServerResponse
 * hands the boolean result to the optional callback. The result is false when the device is
 * unreachable, when the request throws, or when the status is not 200.
 */
package ru.pelraro.mrgservice.gdpr.statistics;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.Map;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.gdpr.statistics.events.Event;
import ru.pelraro.mrgservice.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class EventSender {

    private static final String TAG = "MRGSGDPR.EventSender";

    void sendEvent(@NonNull final Event event, @Nullable final Consumer<Boolean> callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Stays false unless a request completes with status 200, so every other path
                // reports failure.
                boolean isSent = false;

                if (MRGSDevice.instance().getReachability() > 0) {
                    try {
                        // Get params go into the query string after the GDPR host URL. Post and
                        // header values are cast to String, so a non-string value throws and is
                        // caught below as a failed send.
                        String getParams = MRGS.formatForHTTP(event.getGetParams(), null);
                        MRGSRestClient restClient = new MRGSRestClient(MRGService.getMRGSHost().getGDPR() + "?" + getParams);
                        for (Map.Entry<Object, Object> entry : event.getPostParams().entrySet()) {
                            restClient.AddParam((String) entry.getKey(), (String) entry.getValue());
                        }
                        for (Map.Entry<Object, Object> entry : event.getHeaderParams().entrySet()) {
                            restClient.AddHeader((String) entry.getKey(), (String) entry.getValue());
                        }

                        // execute request
                        restClient.Execute(MRGSRestClient.RequestMethod.POST);
                        // Only exactly 200 counts as sent; any other status, including other 2xx
                        // codes, reports false.
                        isSent = restClient.getResponseCode() == 200;
                    } catch (Throwable e) {
                        Log.e(TAG, "Could not send event, cause: " + e);
                    }
                }

                // Reached on every path, even when no request was made, so a given callback always
                // gets an answer.
                onServerResponse(isSent, callback);
            }
        });
    }

    private void onServerResponse(final boolean isSent, @Nullable final Consumer<Boolean> callback) {
        // The callback is posted to the UI thread, so whatever it does runs there.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.accept(isSent);
                }
            }
        });
    }
}
