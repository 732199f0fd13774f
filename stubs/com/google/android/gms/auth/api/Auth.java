// Stand-in for Google Play services auth (com.google.android.gms.auth.api): the sign-in API of GoogleApiClient; it
// connects when an account is signed in on the device.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>(new Api.Connector() {
        @Override
        public Object connect(GoogleApiClient client) throws ApiException {
            if (GoogleSignIn.getLastSignedInAccount(client.getContext()) == null)
                throw new ApiException(new Status(ConnectionResult.SIGN_IN_REQUIRED));
            return GoogleSignIn.getLastSignedInAccount(client.getContext());
        }
    });
}
