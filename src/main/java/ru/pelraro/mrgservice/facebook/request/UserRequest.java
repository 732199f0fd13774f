/*
 * Loads a user profile with a GET on the given path, "me" by default or a user id. The response is
 * parsed with Utility.parseUserInfo, and the MRGSUser or the error is delivered to a
 * UserRequestCallback.
 */
package ru.pelraro.mrgservice.facebook.request;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.facebook.data.Token;
import ru.pelraro.mrgservice.internal.Utility;

public class UserRequest extends GraphRequest {

    public UserRequest(Token token) {
        this(token, "me");
    }

    public UserRequest(Token token, String userId){
        super(token, userId);
    }

    public interface UserRequestCallback{
        void onSuccess(MRGSUser userInfo);
        void onError(MRGSError error);
    }

    public void execute(final UserRequestCallback callback){

        execute( new RequestMapCallback() {
            @Override
            public void onSuccess(final MRGSMap response) {
                // Parsing runs on the thread that delivered the response. Only the callback call
                // is posted to the UI thread, for both success and error, so callers can touch
                // views directly.
                final MRGSUser user = Utility.parseUserInfo(response);

                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(user);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        }, MRGSRestClient.RequestMethod.GET);
    }
}
