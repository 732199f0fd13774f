/*
 * Connects Facebook login and social calls to the service's authentication and social interfaces
 * through a single shared instance built by createInstance. At construction a saved token is
 * loaded from encrypted storage, its granted permissions are fetched, and it is then refreshed;
 * any error but code 57 logs the user out and either notifies or queues an external logout. Login
 * opens Chrome tabs when a Chrome package is found, otherwise a web view, then updates
 * permissions, stores the token, fetches the user and returns credentials. Request results reach
 * callers on the UI thread, while user info, friend counts and invite counts are reported to the
 * service's social module.
 */
package ru.pelraro.mrgservice.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.facebook.data.AppSettings;
import ru.pelraro.mrgservice.facebook.data.FacebookLogin;
import ru.pelraro.mrgservice.facebook.data.Token;
import ru.pelraro.mrgservice.facebook.data.TokenStorage;
import ru.pelraro.mrgservice.facebook.request.AvatarRequest;
import ru.pelraro.mrgservice.facebook.request.DeleteGameRequest;
import ru.pelraro.mrgservice.facebook.request.FriendsRequest;
import ru.pelraro.mrgservice.facebook.request.GameRequests;
import ru.pelraro.mrgservice.facebook.request.TokenRequest;
import ru.pelraro.mrgservice.facebook.request.UpdatePermissions;
import ru.pelraro.mrgservice.facebook.request.UserRequest;
import ru.pelraro.mrgservice.facebook.ui.GameRequestController;
import ru.pelraro.mrgservice.facebook.ui.LoginController;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Serves both login and social features from one token, so every social call first checks
 * isLoggedIn against the same token field.
 */
public class MRGSFacebook implements MRGSAuthentication, MRGSSocial {

    /**
     * Set only by createInstance when it gets non-null settings; until then getInstance returns
     * null.
     */
    private static MRGSFacebook self;
    private static final String SDK_NAME = "Facebook";
    /**
     * Cached result of getCurrentUser; emptied on logout and on every login outcome, so the next
     * getCurrentUser fetches the account again.
     */
    private Optional<MRGSUser> currentUser = Optional.empty();
    private Optional<ExternalLogoutCallback> externalLogoutCallback = Optional.empty();
    /**
     * Records a session end that happened before any external logout callback was registered, so
     * it can be delivered later, once.
     */
    private boolean pendingExternalLogout;
    /**
     * Users keyed by userId, filled by getUserWithId and getUsersWithId; logout empties neither
     * this map nor its entries.
     */
    private final HashMap<String, MRGSUser> cachedUsers = new HashMap<>();
    private final AppSettings appSettings;
    /**
     * Empty when logged out, but a present token may still be expired, which is why isLoggedIn
     * also asks isValid.
     */
    private Optional<Token> token;
    /**
     * Found once at construction; when present, login and game requests use Chrome tabs instead of
     * a web view.
     */
    private Optional<String> chromePackage;

    /**
     * Order matters: appSettings must be set before loadToken because storage is keyed by its
     * encrypt string, and the token must be loaded before checkTokenAndRefresh, which starts an
     * asynchronous check from inside the constructor.
     */
    private MRGSFacebook(AppSettings appSettings) {
        this.appSettings = appSettings;
        token = loadToken();
        chromePackage = Utility.getChromePackage();
        checkTokenAndRefresh();
    }

    /**
     * Null settings leave the current instance as it is and return it, possibly null; a second
     * call with settings replaces it, reloading the token and starting another check.
     */
    public static MRGSFacebook createInstance(AppSettings settings) {
        if (settings != null){
            self = new MRGSFacebook(settings);
        }
        return self;
    }

    /**
     * Only logs when uninitialized; callers still receive null.
     */
    public static MRGSFacebook getInstance() {
        if (self == null)
        {
            MRGSLog.error("MRGSFacebook not initialized!!!");
        }
        return self;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        // Same flow as loginWithScopes, with no extra scopes added.
        loginWithScopes(Collections.emptyList(), callback);
    }

    @Override
    public void loginWithScopes(@NonNull List<String> permissions, @NonNull MRGSLoginCallback callback) {
        // Returns without any report on a null callback, since there is nowhere to send an error.
        if (callback == null) {
            return;
        }
        Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            callback.onError(new MRGSError(56, "No activity attached"));
            return;
        }
        MRGSLog.vp("Facebook, permissions requested: " + permissions);
        // Scopes go to appSettings before the login controller starts.
        appSettings.addPermissions(permissions);
        if (useChromeTabs()) {
            // The interceptor continues the chain: permissions update, token save, user fetch,
            // then credentials.
            LoginController.loginInChromeTabs(activity, new MRGSLoginCallbackInterceptor(callback));
        } else {
            LoginController.loginInWebView(activity, new MRGSLoginCallbackInterceptor(callback));
        }
    }

    @Override
    public void logout() {
        // Clears both the in-memory token and the stored copy, so the next construction starts
        // logged out.
        resetToken();
        currentUser = Optional.empty();
    }

    @Override
    public boolean isLoggedIn() {
        // Example: a stored token past its expiry is present but not valid, so this returns false.
        return token.isPresent() && token.get().isValid();
    }

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
        // Delivers a logout raised earlier, for instance by the construction-time check, then
        // clears the flag so it fires only once.
        this.externalLogoutCallback = Optional.of(callback);
        if (pendingExternalLogout) {
            callback.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        // Unlike isLoggedIn, does not check validity, so an expired token still yields auth info;
        // null only when there is no token.
        if (token.isPresent()) {
            return getAuthInfoFromToken(token.get());
        }
        return null;
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        getUserAvatar(new AvatarRequest(user.userId()), callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, int width, int height) {
        getUserAvatar(new AvatarRequest(user.userId(), width, height), callback);
    }

    /**
     * Shared by both avatar overloads; there is no login check, and both outcomes are moved to the
     * UI thread before the caller sees them.
     */
    private void getUserAvatar(AvatarRequest request, @NonNull final MRGSAvatarCallback callback) {
        request.execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(@NonNull final Bitmap avatar) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(avatar);
                    }
                });
            }

            @Override
            public void onError(@NonNull final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook;
    }

    /**
     * First step of the login chain, turning the login UI result into a permissions request.
     */
    private class MRGSLoginCallbackInterceptor implements FacebookLogin {

        private final MRGSLoginCallback callback;

        MRGSLoginCallbackInterceptor(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull final Token token) {
            // Forces getCurrentUser to fetch the account that just logged in instead of returning
            // a previous user.
            currentUser = Optional.empty();
            // Reports the login to the social module before permissions or user data are known.
            ru.pelraro.mrgservice.MRGSSocial.onLogin("facebook");
            UpdatePermissions updatePermissions = new UpdatePermissions(token);
            updatePermissions.execute(new MRGSLoginPermissions(token, callback));
        }

        @Override
        public void onError(@NonNull final MRGSError error) {
            currentUser = Optional.empty();
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Second step: records granted permissions on the token before it is stored, so later hasScope
     * checks see them.
     */
    private class MRGSLoginPermissions implements UpdatePermissions.PermissionsCallback {

        private final Token token;
        private final MRGSLoginCallback callback;

        MRGSLoginPermissions(Token token, MRGSLoginCallback callback) {
            this.token = token;
            this.callback = callback;
        }

        @Override
        public void onSuccess(List<String> result) {
            token.updateGrantedPermissions(result);
            // setToken drops an invalid token; in that case getCurrentUser below fails with code
            // 52 and the error reaches the caller through the next interceptor.
            setToken(token);
            MRGSAuthInfo authInfo = getAuthInfoFromToken(token);
            // currentUser was emptied at login, so this performs a UserRequest rather than a cache
            // hit.
            MRGSFacebook.getInstance().getCurrentUser(new MRGSUserInfoCallbackInterceptor(callback, authInfo));
        }

        @Override
        public void onError(@NonNull final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Last step: joins the auth info captured at the permission step with the fetched user into
     * credentials.
     */
    private class MRGSUserInfoCallbackInterceptor implements MRGSAuthentication.UserCallback {

        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        MRGSUserInfoCallbackInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(@NonNull MRGSUser user) {
            // Credentials are built off the UI thread and only the callback call is posted to it.
            final MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook);
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.userId());
            credentials.setUser(user);
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(credentials);
                }
            });
        }

        @Override
        public void onError(@NonNull final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    public AppSettings getAppSettings() {
        return appSettings;
    }

    /**
     * Null or invalid tokens clear storage instead of being saved, so storage never keeps a token
     * that failed isValid.
     */
    private void setToken(@NonNull Token token) {
        if (token == null || !token.isValid()) {
            resetToken();
        } else {
            this.token = Optional.of(token);
            saveToken(token);
        }
    }

    private void saveToken(@NonNull Token token) {
        // Each storage operation builds a TokenStorage from the same encrypt string; save, load
        // and clear must agree on it for a saved token to load back.
        TokenStorage storage = new TokenStorage(appSettings.getEncryptString());
        storage.save(token);
    }

    private void resetToken() {
        this.token = Optional.empty();
        TokenStorage storage = new TokenStorage(appSettings.getEncryptString());
        storage.clear();
    }

    private Optional<Token> loadToken() {
        TokenStorage storage = new TokenStorage(appSettings.getEncryptString());
        return storage.load();
    }

    private MRGSAuthInfo getAuthInfoFromToken(Token token) {
        // Expiry comes from the token, and granted scopes from the list UpdatePermissions last
        // wrote to it.
        MRGSAuthInfo authInfo = new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook, token.getAccessToken(), "", token.getExpireDate());
        authInfo.setGrantedScopes(token.getGrantedScope());
        return authInfo;
    }

    @Override
    public void getCurrentUser(@NonNull final MRGSAuthentication.UserCallback callback) {
        // The login check comes before the cache, so a cached user is never returned after the
        // token expires.
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52, "User not logged in"));
            return;
        }
        // A cached user is returned synchronously on the caller's thread, whereas a fetched one
        // arrives on the UI thread.
        if (currentUser.isPresent()) {
            callback.onSuccess(currentUser.get());
            return;
        }
        UserRequest request = new UserRequest(token.get());
        request.execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(final MRGSUser userInfo) {
                // Cache is filled before reporting, so a getCurrentUser call that follows returns
                // without a request.
                currentUser = Optional.of(userInfo);
                sendUserInfoToMRGS(userInfo);
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(userInfo);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    @Override
    public void getUserWithId(@NonNull String userId, @NonNull final MRGSAuthentication.UserCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52, "Not logged in"));
            return;
        }
        // A cache hit answers synchronously, without a network request.
        MRGSUser user = cachedUsers.get(userId);
        if (user != null) {
            callback.onSuccess(user);
            return;
        }

        UserRequest request = new UserRequest(token.get(),userId);
        request.execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(final MRGSUser userInfo) {
                // Stored under the id the response carries, which is the key later lookups use.
                cachedUsers.put(userInfo.userId(), userInfo);
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(userInfo);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    @Override
    public void getUsersWithId(@NonNull final List<String> userIds, @NonNull final FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52, "Not logged in"));
            return;
        }
        // An empty id list passes containsAll and yields an empty result without a request; ids
        // ["a","b"] with only "a" cached trigger a friends fetch.
        if (cachedUsers.keySet().containsAll(userIds)) {
            callback.onSuccess(getCachedFriends(userIds));
            return;
        }
        // The whole friends list fills the cache; requested ids that are not friends are simply
        // missing from the result.
        getFriends(new FriendsCallback() {
            @Override
            public void onSuccess(List<MRGSUser> socialFriendList) {
                addUsersToCache(socialFriendList);
                callback.onSuccess(getCachedFriends(userIds));
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }

    private void addUsersToCache(List<MRGSUser> friends) {
        for (MRGSUser friend : friends) {
            cachedUsers.put(friend.userId(), friend);
        }
    }

    /**
     * Keeps the order of userIds and skips unknown ids; ["1","9","1"] with only "1" cached gives
     * that user twice.
     */
    private List<MRGSUser> getCachedFriends(@NonNull List<String> userIds) {
        ArrayList<MRGSUser> users = new ArrayList<>(userIds.size());
        for (String id : userIds) {
            MRGSUser user = cachedUsers.get(id);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    private void sendUserInfoToMRGS(MRGSUser user) {
        // The user bundle is tagged "facebook" and, when a token exists, merged with that token's
        // auth info.
        Bundle userBundle = user.toBundle("facebook");
        if (token.isPresent()) {
            userBundle.putAll(getAuthInfoFromToken(token.get()).toBundle());
        }

        ru.pelraro.mrgservice.MRGSSocial.setUserInfo(userBundle);
    }

    /**
     * Only the count is meaningful; the bundle passed along is empty.
     */
    private void sendUserFriendsToMRGS(int count) {
        Bundle friendsBundle = new Bundle();
        ru.pelraro.mrgservice.MRGSSocial.setFriends("facebook", count, friendsBundle);
    }

    private void sendInvitedCountToMRGS(int count) {
        ru.pelraro.mrgservice.MRGSSocial.onInvite("facebook", count);
    }

    @Override
    public void getFriends(@NonNull final FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52, "User not logged in"));
            return;
        }
        final FriendsRequest.FriendsRequestCallback handler = new FriendsRequest.FriendsRequestCallback() {
            @Override
            public void onSuccess(final List<MRGSUser> friends) {
                // The friend count is reported before the list is handed to the UI thread.
                sendUserFriendsToMRGS(friends.size());
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(friends);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        };
        // token.get() is safe here only because isLoggedIn passed above; without the user_friends
        // scope the request is not sent with this token.
        if (token.get().hasScope("user_friends")) {
            FriendsRequest request = new FriendsRequest(token.get());
            request.execute(handler);
        } else {
            // The friends scope is missing, so log in again before requesting the list
            Activity activity = MRGService.instance().getCurrentActivity();
            if (activity == null) {
                callback.onError(new MRGSError(56, "No activity attached"));
                return;
            }
            // This login result goes straight to setToken and the friends request, without the
            // permission update used by the main login.
            FacebookLogin loginCallback = new FacebookLogin() {
                @Override
                public void onSuccess(Token token) {
                    setToken(token);
                    FriendsRequest request = new FriendsRequest(token);
                    request.execute(handler);
                }

                @Override
                public void onError(final MRGSError error) {
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }
            };
            // Uses the same browser choice as the main login.
            if (useChromeTabs()) {
                LoginController.loginInChromeTabs(activity, loginCallback);
            } else {
                LoginController.loginInWebView(activity, loginCallback);
            }
        }
    }

    @Override
    public void sendGameRequest(String title, String message, boolean exclusive, @NonNull GameRequestResultCallback callback) {
        // An empty user list is passed on to the game request controller.
        sendGameRequest(title, message, exclusive, Collections.emptyList(), callback);
    }

    @Override
    public void sendGameRequest(String title, @NonNull String message, boolean exclusive, @NonNull List<String> users, @NonNull GameRequestResultCallback callback) {
        // Returns without a report on a null callback.
        if (callback == null) {
            return;
        }
        Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            callback.onError(new MRGSError(56, "No activity attached"));
            return;
        }
        // Reports the invite count as the size of the result list before the caller's callback
        // runs on the UI thread.
        final GameRequestResultCallback requestCallback = new GameRequestResultCallback() {
            @Override
            public void onSuccess(final List<String> result) {
                sendInvitedCountToMRGS(result.size());
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(result);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        };
        // No isLoggedIn check precedes sending; only an attached activity is required.
        if (useChromeTabs()) {
            GameRequestController.requestWithChromeTabs(activity, title, message, exclusive, users, requestCallback);
        } else {
            GameRequestController.requestWithWebView(activity, title, message, exclusive, users, requestCallback);
        }
    }

    @Override
    public void getGameRequests(@NonNull final GameRequestCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52, "User not logged in"));
            return;
        }
        // Results are passed to the UI thread unchanged.
        GameRequests request = new GameRequests(token.get());
        request.execute(new GameRequestCallback() {
            @Override
            public void onSuccess(final MRGSList result) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(result);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    @Override
    public void deleteGameRequest(String requestId, @NonNull final GameRequestDeleteCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52, "User not logged in"));
            return;
        }
        // Deletes by id with the current token after the login check.
        DeleteGameRequest request = new DeleteGameRequest(token.get(), requestId);
        request.execute(new GameRequestDeleteCallback() {
            @Override
            public void onSuccess() {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    public Optional<String> getChromePackage() {
        return chromePackage;
    }

    /**
     * Fixed for the life of the instance, since chromePackage is read only at construction.
     */
    private boolean useChromeTabs() {
        return chromePackage.isPresent();
    }

    /**
     * Does nothing without a valid token; otherwise permissions are fetched first and the refresh
     * runs only after they succeed.
     */
    private void checkTokenAndRefresh() {
        if (!isLoggedIn()) {
            return;
        }
        UpdatePermissions updatePermissions = new UpdatePermissions(token.get());
        updatePermissions.execute(new UpdatePermissions.PermissionsCallback() {
            @Override
            public void onSuccess(List<String> result) {
                // Logout may have cleared the token while the request ran, hence the presence
                // check before updating it.
                if (token.isPresent()) {
                    token.get().updateGrantedPermissions(result);
                    refreshToken();
                }
            }

            @Override
            public void onError(MRGSError error) {
                // Every error except code 57 ends the stored session
                if (error.getErrorCode() != 57) {
                    logout();
                    notifyExternalLogout();
                }
            }
        });
    }

    /**
     * Notifies immediately if a callback is set; otherwise marks the logout pending for
     * setOnExternalLogoutCallback.
     */
    private void notifyExternalLogout() {
        if (externalLogoutCallback.isPresent()) {
            externalLogoutCallback.get().onUserLogout(getNetwork());
        } else {
            pendingExternalLogout = true;
        }
    }

    /**
     * A new token replaces the old one through setToken, which also saves it; on error the current
     * token stays as it is.
     */
    private void refreshToken() {
        if (!isLoggedIn()) {
            return;
        }
        TokenRequest request = new TokenRequest(this.token.get());
        request.execute(new FacebookLogin() {
            @Override
            public void onSuccess(@NonNull Token newToken) {
                setToken(newToken);
            }

            @Override
            public void onError(@NonNull MRGSError error) { }
        });
    }

    /**
     * Returns the constant name "Facebook" without needing an instance.
     */
    public static String getSdkName() {
        return SDK_NAME;
    }
}
