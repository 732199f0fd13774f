// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin): sign-in through a GoogleApiClient.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return GoogleSignIn.signInIntent(GoogleSignInOptions.DEFAULT_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return GoogleSignIn.resultFromIntent(data);
    }
}
