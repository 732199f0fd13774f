/*
 * Fetches me/friends with GET and turns each entry of the answer's "data" array into an MRGSUser
 * through Utility.parseUserInfo. The callback gets the whole list at once, on the background
 * thread.
 */
package ru.pelraro.mrgservice.facebook.request;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.facebook.data.Token;
import ru.pelraro.mrgservice.internal.Utility;

/**
 * The user's friends who use the app (Graph me/friends).
 */
public class FriendsRequest extends GraphRequest {
    public interface FriendsRequestCallback {
        void onSuccess(List<MRGSUser> friends);

        void onError(MRGSError error);
    }

    public FriendsRequest(Token token) {
        super(token, "me/friends");
    }

    public void execute(final FriendsRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                List<MRGSUser> friends = new ArrayList<>();
                // A missing "data" gives an empty list, not an error.
                for (Object friend : response.get("data", new MRGSList())) {
                    // A non-object entry fails this cast; GraphRequest.execute catches the
                    // exception and reports error 55 to onError instead.
                    friends.add(Utility.parseUserInfo((MRGSMap) friend));
                }
                callback.onSuccess(friends);
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }
}
