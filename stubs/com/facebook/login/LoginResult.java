// Stand-in for the Facebook Android SDK (com.facebook.login): result of a login.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken mAccessToken;

    LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() { return mAccessToken; }

    @Override
    public String toString() {
        return "LoginResult{permissions=" + mAccessToken.getPermissions() + "}";
    }
}
