/*
 * Handles MyGames login: it runs a browser login, fetches the user profile, and keeps the auth
 * info and user both in memory and in storage built from encryptString. createInstance replaces
 * one static instance, which on construction reloads the stored token and user and, if the token
 * has expired, starts a refresh. A login passes through LoginInterceptor, which saves the token
 * and starts the user request, then through UserInterceptor, which builds the credentials, reports
 * the user to MRGSSocial and delivers success on the UI thread. A failed refresh clears stored
 * data and signals logout, which is held as pending until a callback is set.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.List;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.UserStorage;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.mygames.request.RefreshTokenRequest;
import ru.pelraro.mrgservice.mygames.request.UserRequest;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSMyGames implements MRGSAuthentication {

    private static final String SDK_NAME = "MyGames";

    /**
     * Holds the last instance built by createInstance; before that getInstance logs an error and
     * still returns null.
     */
    private static MRGSMyGames self;

    private final String clientId;
    private final String appId;
    private final String encryptString;

    /**
     * A logout signalled before any callback is set is recorded in pendingExternalLogout, so
     * setOnExternalLogoutCallback can deliver it later.
     */
    private Optional<MRGSAuthentication.ExternalLogoutCallback> externalLogoutCallback = Optional.empty();
    private boolean pendingExternalLogout;

    /**
     * Looked up once per instance; when present, login opens Chrome custom tabs, otherwise an
     * in-app WebView.
     */
    private Optional<String> chromePackage = Utility.getChromePackage();

    /**
     * In-memory copies of the stored user and token; the set and reset helpers below keep them in
     * step with storage.
     */
    private Optional<MRGSUser> userOptional;
    private Optional<MRGSAuthInfo> authInfoOptional;

    private MRGSMyGames(@NonNull String appId, @NonNull String clientId, @NonNull String encryptString) {
        this.appId = appId;
        this.clientId = clientId;
        this.encryptString = encryptString;

        // The user is loaded before the token; a successful refresh started next may replace both.
        userOptional = loadUser();
        authInfoOptional = loadToken();

        // Only a stored token leads to the expiry check; with none the instance starts logged out.
        if (authInfoOptional.isPresent()) {
            tryUpdateToken(authInfoOptional.get());
        }
    }

    public static MRGSMyGames createInstance(@NonNull String appId, @NonNull String clientId, @NonNull String encryptString) {
        // Each call replaces the shared instance, and the new one reloads storage and may start
        // another refresh.
        self = new MRGSMyGames(appId, clientId, encryptString);
        return self;
    }

    public static MRGSMyGames getInstance() {
        if (self == null) {
            MRGSLog.error("MRGSMyGames not initialized!!!");
        }

        return self;
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        // Both login routes need an activity; without one the callback gets error 56 at once and
        // no login starts.
        Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            callback.onError(new MRGSError(56, "No activity attached"));
            return;
        }

        if (chromePackage.isPresent()) {
            MyGamesLoginController.loginInChromeTabs(activity, appId, clientId, new LoginInterceptor(callback));
            return;
        }

        MyGamesLoginController.loginInWebView(activity, appId, clientId, new LoginInterceptor(callback));
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        // Mygames не поддерживает scopes
        login(callback);
    }

    @Override
    public void logout() {
        // Logout here clears token and user from memory and storage but does not call the external
        // logout callback.
        authInfoOptional = Optional.empty();
        resetToken();
        resetUser();
    }

    @Override
    public boolean isLoggedIn() {
        // A stored token whose accessToken is empty still counts as logged out.
        return authInfoOptional.isPresent() && !MRGSStringUtils.isEmpty(authInfoOptional.get().accessToken());
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        externalLogoutCallback = Optional.of(callback);

        // A logout queued by a failed refresh goes once to the first callback set after it, then
        // the flag is cleared.
        if (pendingExternalLogout) {
            callback.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        return authInfoOptional.orElse(null);
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        // The token check comes first, so when logged out error 52 is reported even if a stored
        // user exists; both cases use code 52 and differ only in message.
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52, "User not logged in"));
            return;
        }

        if (!userOptional.isPresent()) {
            callback.onError(new MRGSError(52, "User logged but data is null"));
            return;
        }

        callback.onSuccess(userOptional.get());
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        // Width and height of 0 are passed on, but the overload ignores them and always reports
        // error 56.
        getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        callback.onError(new MRGSError(56, "Avatar not supported for MyGames login"));
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames;
    }

    public Optional<String> getChromePackage() {
        return chromePackage;
    }

    /**
     * Wraps the caller's login callback so a successful browser login is first saved and followed
     * by a user fetch; the caller sees success only after UserInterceptor finishes.
     */
    private class LoginInterceptor implements MRGSLoginCallback {

        private final MRGSLoginCallback callback;

        LoginInterceptor(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(MRGSCredentials credentials) {
            MRGSLog.vp("MRGSMyGames login success");

            MRGSSocial.onLogin("mygames");

            // The new auth info goes into the interceptor itself, so the credentials it builds
            // come from this login, not from whatever authInfoOptional holds later.
            UserInterceptor userInterceptor = new UserInterceptor(callback, credentials.getAuthInfo());

            // save authInfo
            setToken(credentials.getAuthInfo());

            // call api now
            fetchUser(credentials.getAuthInfo().accessToken(), userInterceptor);
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSLog.vp("MRGSMyGames login error: " + error.toString());

            // Errors are posted to the UI thread, matching the success path in UserInterceptor, so
            // callers get both outcomes there.
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Turns the fetched user into the final credentials for the caller; success and error both
     * reach the caller on the UI thread.
     */
    private class UserInterceptor implements MRGSAuthentication.UserCallback {

        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        UserInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(MRGSUser data) {
            MRGSLog.vp("MRGSMyGames fetch user info success");

            // create credentials and send success
            final MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(data.userId());
            credentials.setUser(data);

            // Runs before the UI post and reads authInfoOptional, which setToken filled before the
            // fetch began, so the bundle carries the token just saved.
            sendUserInfoToMRGS(data);

            // invoke success
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    // The user is stored on the UI thread just before the caller's onSuccess, so
                    // getCurrentUser already sees it inside that callback.
                    setUser(credentials.getUser());

                    callback.onSuccess(credentials);
                }
            });
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSLog.vp("MRGSMyGames fetch user info error: " + error.toString());

            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Delivers logout to the registered callback at once, or marks it pending when none is set
     * yet.
     */
    private void notifyAboutLogout() {
        if (externalLogoutCallback.isPresent()) {
            externalLogoutCallback.get().onUserLogout(getNetwork());
        } else {
            pendingExternalLogout = true;
        }
    }

    // Authentication methods

    private void setToken(MRGSAuthInfo authInfo) {
        authInfoOptional = Optional.of(authInfo);
        // Each storage call builds a new MyGames storage from encryptString, so saves, loads and
        // clears all use the same string.
        AuthInfoStorage.createMyGamesStorage(encryptString)
                .save(authInfo);
    }

    private void resetToken() {
        authInfoOptional = Optional.empty();
        AuthInfoStorage.createMyGamesStorage(encryptString)
                .clear();
    }

    private Optional<MRGSAuthInfo> loadToken() {
        return AuthInfoStorage.createMyGamesStorage(encryptString)
                .load();
    }

    // User data methods

    private void setUser(@NonNull MRGSUser user) {
        userOptional = Optional.of(user);
        UserStorage.createMyGamesStorage(encryptString)
                .save(user);
    }

    private void resetUser() {
        userOptional = Optional.empty();
        UserStorage.createMyGamesStorage(encryptString)
                .clear();
    }

    private Optional<MRGSUser> loadUser() {
        return UserStorage.createMyGamesStorage(encryptString)
                .load();
    }

    // Fetch user

    private void sendUserInfoToMRGS(MRGSUser user) {
        Bundle userData = user.toBundle("mygames");

        // Expects a token to be present; on the login path setToken ran before the user fetch
        // started.
        Bundle authData = authInfoOptional.get().toBundle();
        // Bundle.putAll lets auth fields overwrite user fields that share a key.
        userData.putAll(authData);

        MRGSSocial.setUserInfo(userData);
    }

    private void fetchUser(String token, MRGSAuthentication.UserCallback callback) {
        // The request is built from appId and the access token, and its result goes straight to
        // the given callback.
        UserRequest userRequest = new UserRequest(appId, token);
        userRequest.getUser(callback);
    }

    // Refresh token

    private void tryUpdateToken(MRGSAuthInfo authInfo) {
        MRGSLog.function();
        // Если он не просрочен, то ничего не надо менять
        if (authInfo.expirationDate() > MRGS.timeUnix()) {
            MRGSLog.vp("MRGSMyGames skip refresh token cause: it's not expired yet");
            return;
        }

        // Если он просроченный, то надо его обновить

        // Отправка запроса.
        MRGSLog.vp("MRGSMyGames start refresh token");
        // The refresh uses the stored tokenSecret; the callbacks below do not post to the UI
        // thread themselves.
        new RefreshTokenRequest(appId, authInfo.tokenSecret())
                .getToken(new MRGSLoginCallback() {
                    @Override
                    public void onSuccess(MRGSCredentials data) {
                        MRGSLog.vp("MRGSMyGames refresh token success");
                        // A successful refresh replaces the token, and replaces the user only when
                        // the response has one, otherwise the old user stays.
                        setToken(data.getAuthInfo());
                        if (data.getUser() != null) {
                            setUser(data.getUser());
                        }
                    }

                    @Override
                    public void onError(MRGSError error) {
                        MRGSLog.vp("MRGSMyGames refresh token error: " + error.toString());

                        // При любой ошибке, кроме 57, стираем токен и пользователя.
                        if (error.getErrorCode() != 57) {
                            resetToken();
                            resetUser();

                            // This can run while the constructor's refresh is still pending,
                            // before any callback is set, which is why notifyAboutLogout may only
                            // mark it pending.
                            notifyAboutLogout();
                        }
                    }
                });
    }

    /**
     * Returns the fixed label "MyGames", separate from the lowercase "mygames" tag passed to
     * MRGSSocial and the user bundle.
     */
    public static String getSdkName() {
        return SDK_NAME;
    }
}
