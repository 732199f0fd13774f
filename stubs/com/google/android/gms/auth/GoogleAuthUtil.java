// Stand-in for Google Play services auth (com.google.android.gms.auth): an OAuth token of a device account for a scope,
// as the device's AccountManager holds it (token type = the scope string); none means the user has to grant access.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null) throw new GoogleAuthException("no account");
        String token = AccountManager.get(context).peekAuthToken(new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope);
        if (token == null)
            throw new UserRecoverableAuthException("NeedPermission", new Intent("com.google.android.gms.stand_in.GRANT")
                    .putExtra("account", accountName).putExtra("scope", scope));
        return token;
    }

    public static void clearToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
