// Stand-in for Login with Amazon's User: the profile of the account a test set with AuthorizationManager.setAccount.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public class User {
    private final String userId;
    private final String userName;
    private final String userEmail;
    private final String userPostalCode;

    public User(String userId, String userName, String userEmail, String userPostalCode) {
        this.userId = userId;
        this.userName = userName;
        this.userEmail = userEmail;
        this.userPostalCode = userPostalCode;
    }

    /**
     * Answers at once on the calling thread from the account set with setAccount, with no network
     * call, unlike the library's fetch.
     */
    public static void fetch(Context context, Listener<User, AuthError> listener) {
        User user = AuthorizationManager.authorizedUser();
        if (user == null) {
            listener.onError(new AuthError("Not signed in", AuthError.ERROR_TYPE.ERROR_UNKNOWN));
        } else {
            listener.onSuccess(user);
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserPostalCode() {
        return userPostalCode;
    }
}
