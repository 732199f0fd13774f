// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin): the signed-in account.
package com.google.android.gms.auth.api.signin;

import android.os.Bundle;

public class GoogleSignInAccount {
    private final Bundle mData;

    GoogleSignInAccount(Bundle data) {
        mData = data;
    }

    public String getId() { return mData.getString("id"); }

    public String getEmail() { return mData.getString("email"); }

    public String getDisplayName() { return mData.getString("displayName"); }

    public String getIdToken() { return mData.getString("idToken"); }

    public String getServerAuthCode() { return mData.getString("serverAuthCode"); }
}
