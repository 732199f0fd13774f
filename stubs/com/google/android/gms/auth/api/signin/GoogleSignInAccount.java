// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin): the signed-in account.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Bundle;

/**
 * Fields come from a Bundle; unlike the real class, no getEmail().
 */
public class GoogleSignInAccount {
    private final Bundle mData;

    GoogleSignInAccount(Bundle data) {
        mData = data;
    }

    public String getId() { return mData.getString("id"); }

    public String getDisplayName() { return mData.getString("displayName"); }

    public Uri getPhotoUrl() { return mData.getString("photoUrl") == null ? null : Uri.parse(mData.getString("photoUrl")); }

    public String getIdToken() { return mData.getString("idToken"); }

    public String getServerAuthCode() { return mData.getString("serverAuthCode"); }
}
