/*
 * Exchanges an existing access token for an extended one through the Graph "oauth/access_token"
 * endpoint. The grant type and app id are sent as GET parameters. On success the response map is
 * written into the same Token object that built the request, and that Token is passed to the login
 * callback.
 */
package ru.pelraro.mrgservice.facebook.request;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.data.FacebookLogin;
import ru.pelraro.mrgservice.facebook.data.Token;

public class TokenRequest extends GraphRequest{

    public TokenRequest(Token token) {
        super(token, "oauth");
        addPath("access_token");
        addParam("grant_type", "fb_extend_sso_token");
        addParam("client_id", MRGSFacebook.getInstance().getAppSettings().getAppId());
    }

    public void execute(final FacebookLogin loginCallback){
        execute( new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                loginCallback.onSuccess(updateToken(response));
            }

            @Override
            public void onError(MRGSError error) {
                loginCallback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    /**
     * This changes the request's own token in place rather than creating a new one, so every
     * holder of that Token sees the refreshed values.
     */
    private Token updateToken(MRGSMap map){
        token.refresh(map);
        return token;
    }
}
