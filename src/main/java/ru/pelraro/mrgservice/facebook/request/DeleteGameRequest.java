/*
 * Deletes one game request by using its id as the whole Graph path. The answer body is dropped,
 * and only success or the error reaches the caller.
 */
package ru.pelraro.mrgservice.facebook.request;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.facebook.data.Token;
import ru.pelraro.mrgservice.social.MRGSSocial;

/**
 * Deletes a received game request (Graph DELETE /{request id}).
 */
public class DeleteGameRequest extends GraphRequest {
    public DeleteGameRequest(Token token, String requestId) {
        super(token, requestId);
    }

    /**
     * Both callback methods run on the background thread that GraphRequest.execute starts.
     */
    public void execute(final MRGSSocial.GameRequestDeleteCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                callback.onSuccess();
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.DELETE);
    }
}
