// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin): result of the sign-in screen.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult implements Result {
    private final GoogleSignInAccount mAccount;
    private final Status mStatus;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        mAccount = account;
        mStatus = status;
    }

    public boolean isSuccess() { return mStatus.isSuccess(); }

    public GoogleSignInAccount getSignInAccount() { return mAccount; }

    @Override
    public Status getStatus() { return mStatus; }
}
