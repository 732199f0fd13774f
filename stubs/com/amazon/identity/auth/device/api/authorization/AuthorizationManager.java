// Stand-in for Login with Amazon's AuthorizationManager: never reaches Amazon. Authorize answers "cancelled" unless a
// test's own call (setAccount) set the account; the token and user given are then the ones the test set, until
// signOut.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.ArrayList;
import java.util.List;

public class AuthorizationManager {
    private static String accessToken;
    private static User user;
    private static boolean authorized;
    private static final List<String> requestedScopes = new ArrayList<>();

    /** Test call: the account that authorize signs in (null: none, authorize is cancelled). */
    public static void setAccount(String token, User account) {
        accessToken = token;
        user = account;
        authorized = false;
    }

    /** The signed-in account's profile, or null. */
    static User authorizedUser() {
        return authorized ? user : null;
    }

    /** The scope names of the last authorize. */
    public static List<String> getRequestedScopes() {
        return requestedScopes;
    }

    public static void authorize(AuthorizeRequest request) {
        requestedScopes.clear();
        for (Scope scope : request.scopes) {
            requestedScopes.add(scope.getName());
        }
        AuthorizeListener listener = request.context.getListener();
        authorized = accessToken != null;
        if (authorized) {
            listener.onSuccess(new AuthorizeResult(accessToken));
        } else {
            listener.onCancel(new AuthCancellation());
        }
    }

    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        listener.onSuccess(new AuthorizeResult(authorized ? accessToken : null));
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        authorized = false;
        listener.onSuccess(null);
    }
}
