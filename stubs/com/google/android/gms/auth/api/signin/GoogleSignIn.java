// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin): the account signed in on this
// device, kept in memory. Signing in goes through the sign-in screen, which a test plays by handing back the result
// intent: its extras "id", "email", "displayName", "idToken", "serverAuthCode", "photoUrl" are the account; no "id"
// is a cancel.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.stand_in.GOOGLE_SIGN_IN";
    static final int SIGN_IN_REQUIRED = 4;
    static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount sAccount;

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sAccount;
    }

    static synchronized void setAccount(GoogleSignInAccount account) {
        sAccount = account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInResult result = resultFromIntent(data);
        return result.isSuccess() ? Tasks.forResult(result.getSignInAccount())
                : Tasks.<GoogleSignInAccount>forException(new ApiException(result.getStatus()));
    }

    static GoogleSignInResult resultFromIntent(Intent data) {
        Bundle extras = data == null ? null : data.getExtras();
        if (extras == null || extras.getString("id") == null)
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "cancelled"));
        GoogleSignInAccount account = new GoogleSignInAccount(extras);
        setAccount(account);
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }

    static Intent signInIntent(GoogleSignInOptions options) {
        return new Intent(ACTION_SIGN_IN).putExtras(options.mOptions);
    }
}
