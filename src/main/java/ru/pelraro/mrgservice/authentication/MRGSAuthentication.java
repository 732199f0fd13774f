/*
 * Sign-in modules share this contract: login, optionally with extra scopes, ends in an
 * MRGSLoginCallback, while the current user and avatars arrive through their own callbacks; the
 * ExternalLogoutCallback receives the network that logged out.
 */
package ru.pelraro.mrgservice.authentication;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;

/**
 * A sign-in module of the SDK (Facebook, MyGames, Amazon, ...): login, logout, status and the user.
 */
public interface MRGSAuthentication {
    interface ExternalLogoutCallback {
        void onUserLogout(MRGSAuthenticationNetwork network);
    }

    interface UserCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

    void login(MRGSLoginCallback callback);

    void loginWithScopes(List<String> scopes, MRGSLoginCallback callback);

    void logout();

    boolean isLoggedIn();

    void setOnExternalLogoutCallback(ExternalLogoutCallback callback);

    MRGSAuthInfo getAuthInfo();

    void getCurrentUser(UserCallback callback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback);

    /**
     * Like the other getUserAvatar, but with the width and height the avatar is asked for.
     */
    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height);

    MRGSAuthenticationNetwork getNetwork();
}
