// Stand-in for the VK Android SDK 2.x (com.vk.api.sdk.auth): the end of a sign-in.
package com.vk.api.sdk.auth;

public interface VKAuthCallback {
    int AUTH_CANCELED = 1;

    void onLogin(VKAccessToken token);

    void onLoginFailed(int errorCode);
}
