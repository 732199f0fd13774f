// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin): signs in silently with the
// device's signed-in account, or through the sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    /**
     * Answers from the in-memory account, ignoring the requested options, where the real client
     * may contact Google's servers.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        return account != null ? Tasks.forResult(account)
                : Tasks.<GoogleSignInAccount>forException(new ApiException(new Status(GoogleSignIn.SIGN_IN_REQUIRED, "sign in required")));
    }

    public Intent getSignInIntent() {
        return GoogleSignIn.signInIntent(mOptions);
    }

    public Task<Void> signOut() {
        GoogleSignIn.setAccount(null);
        return Tasks.forResult(null);
    }
}
