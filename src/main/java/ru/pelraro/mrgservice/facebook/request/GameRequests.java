/*
 * Lists the received game requests with a GET of me/apprequests. It hands the raw "data" entries
 * to the callback unparsed, and an answer without "data" gives an empty MRGSList.
 */
package ru.pelraro.mrgservice.facebook.request;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.facebook.data.Token;
import ru.pelraro.mrgservice.social.MRGSSocial;

/**
 * The game requests the user has received (Graph me/apprequests).
 */
public class GameRequests extends GraphRequest {
    public GameRequests(Token token) {
        super(token, "me/apprequests");
    }

    public void execute(final MRGSSocial.GameRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                callback.onSuccess(response.get("data", new MRGSList()));
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }
}
