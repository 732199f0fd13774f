// Stand-in for the Facebook Android SDK (com.facebook.login): login through the Facebook app, which a test plays by
// handing back the result intent; only an answer with "access_token" (and "user_id", "expires_in") signs in.
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.FacebookActivityRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.stand_in.LOGIN";
    private static final LoginManager sInstance = new LoginManager();

    private final Set<String> mRequested = new HashSet<String>();
    private final FacebookActivityRequest<LoginResult> mRequest =
            new FacebookActivityRequest<LoginResult>(0xface, ACTION_LOGIN) {
                @Override
                protected LoginResult parseResult(Bundle data) {
                    if (data.getString("access_token") == null) return null;
                    // Granted permissions are the requested ones plus the current token's, not the
                    // set the server reports as granted.
                    Set<String> permissions = new HashSet<String>(mRequested);
                    AccessToken current = AccessToken.getCurrentAccessToken();
                    if (current != null) permissions.addAll(current.getPermissions());
                    AccessToken token = new AccessToken(data.getString("access_token"), data.getString("user_id"), permissions,
                            new Date(System.currentTimeMillis() + 1000L * Long.parseLong(data.getString("expires_in", "3600"))));
                    AccessToken.setCurrentAccessToken(token);
                    return new LoginResult(token);
                }
            };

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        mRequest.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                if (result == null) onCancel(); else callback.onSuccess(result);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onError(com.facebook.FacebookException error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Accepts any permission, where the SDK throws FacebookException for a publish permission
     * here, and for a read permission in a publish login.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        mRequested.clear();
        mRequested.addAll(permissions);
        Bundle parameters = new Bundle();
        parameters.putStringArrayList("permissions", new ArrayList<String>(permissions));
        mRequest.start(activity, parameters);
    }
}
