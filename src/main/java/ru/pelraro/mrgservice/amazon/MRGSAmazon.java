/*
 * Implements Login with Amazon behind the MRGSAuthentication interface. createInstance builds the
 * single instance with a key string used for its token storage. The constructor registers the
 * authorize listener on a request context, loads any saved token and, if that token has not
 * expired, refreshes it silently. login adds scopes and starts authorization; authorizeListener
 * stores the token with a locally set one-hour expiry, reports the login, then fetches the user
 * profile and hands credentials to the login callback. A failed refresh clears the token and tells
 * the external logout callback, or marks the logout as pending until a callback is set. Results
 * reach callers on the UI thread.
 */
package ru.pelraro.mrgservice.amazon;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.AuthInfoStorage;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSSocial;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSAmazon implements MRGSAuthentication {
    /**
     * Set by createInstance and returned by getInstance; each createInstance call replaces it.
     */
    private static MRGSAmazon self;

    /**
     * Set when a logout is detected before any external logout callback exists;
     * setOnExternalLogoutCallback delivers it and clears the flag.
     */
    private boolean pendingExternalLogout;
    /**
     * Holds the callback from the latest login call; the listener reports to it only when present.
     */
    private Optional<MRGSLoginCallback> loginCallbackOptional = Optional.empty();
    private Optional<ExternalLogoutCallback> externalLogoutCallback = Optional.empty();

    /**
     * Empty when no token is stored; isLoggedIn also checks the expiry.
     */
    private Optional<MRGSAuthInfo> authInfoOptional;

    private AuthorizeListener authorizeListener = new AuthorizeListener() {
        public void onSuccess(AuthorizeResult result) {
            final MRGSAuthInfo authInfo = authInfoFromAuthorizeResult(result);
            // The token is stored before the user fetch, because sendUserInfoToMRGS later reads it
            // from authInfoOptional.
            setToken(authInfo);
            MRGSSocial.onLogin("amazon");
            if (loginCallbackOptional.isPresent()) {
                // The interceptor turns the fetched user into credentials before the login
                // callback sees it.
                getCurrentUser(new UserCallbackInterceptor(loginCallbackOptional.get(), authInfo));
            }
        }

        public void onError(final AuthError authError) {
            if (loginCallbackOptional.isPresent()) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The Amazon error type value becomes the MRGSError code.
                        loginCallbackOptional.get().onError(new MRGSError(authError.getType().value(), authError.getMessage()));
                    }
                });
            }
        }

        public void onCancel(AuthCancellation cancellation) {
            if (loginCallbackOptional.isPresent()) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancellation is reported as an error with code 51.
                        loginCallbackOptional.get().onError(new MRGSError(51, "User canceled login"));
                    }
                });
            }
        }
    };

    private final RequestContext requestContext;
    /**
     * Starts with "profile" and "postal_code", and each loginWithScopes call adds to it; nothing
     * removes scopes, so later logins and refreshes request the union, with duplicates collapsed
     * by the set.
     */
    private final Set<String> scopes = new HashSet<>();
    private final String encryptString;

    @NonNull
    public static MRGSAmazon createInstance(@NonNull String encryptString) {
        // Each call builds a new request context and registers a new listener.
        self = new MRGSAmazon(encryptString);
        return self;
    }

    public static MRGSAmazon getInstance() {
        // Returns null, after logging an error, when createInstance has not been called.
        if (self == null) {
            MRGSLog.error("MRGSAmazon not initialized!!!");
        }
        return self;
    }

    private MRGSAmazon(@NonNull String encryptTextKey) {
        encryptString = encryptTextKey;
        requestContext = RequestContext.create(MRGService.getAppContext());
        scopes.addAll(Arrays.asList("profile", "postal_code"));
        // The listener is registered before any authorize request can be sent through this
        // context.
        requestContext.registerListener(authorizeListener);

        authInfoOptional = loadToken();

        // Only a stored, unexpired token triggers a refresh; an expired one is left in storage.
        if (isLoggedIn()) {
            tryUpdateToken();
        }
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        loginWithScopes(Collections.<String>emptyList(), callback);
    }

    @Override
    public void loginWithScopes(List<String> scopes, @NonNull MRGSLoginCallback callback) {
        // A null list is treated as no extra scopes.
        if (scopes != null) {
            this.scopes.addAll(scopes);
        }
        loginCallbackOptional = Optional.of(callback);

        // Requests every scope gathered so far, not just the ones passed in.
        Scope[] scopeArray = getScopes(this.scopes);
        AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext)
                .addScopes(scopeArray)
                .build());
    }

    @Override
    public void logout() {
        // The local token is cleared only when sign-out succeeds; on error it stays, and the user
        // still counts as logged in.
        AuthorizationManager.signOut(MRGService.getAppContext(), new Listener<Void, AuthError>() {
            @Override
            public void onSuccess(Void response) {
                resetToken();
            }

            @Override
            public void onError(AuthError authError) {
                MRGSLog.error("MRGSAmazon error logout" + authError);
            }
        });
    }

    @Override
    public boolean isLoggedIn() {
        // The comparison is strict: with expiry 1000 and a current time of 1000, this returns
        // false.
        return authInfoOptional.isPresent() && (authInfoOptional.get().expirationDate() > MRGS.timeUnix());
    }

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
        externalLogoutCallback = Optional.of(callback);
        // A logout noted earlier is delivered right away and only once.
        if (pendingExternalLogout) {
            callback.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        // Returns the stored info even if it has expired, since only its presence is checked.
        return authInfoOptional.isPresent() ? authInfoOptional.get() : null;
    }

    public void tryUpdateToken() {
        Scope[] scopeArray = getScopes(this.scopes);
        AuthorizationManager.getToken(MRGService.getAppContext(), scopeArray,
                new Listener<AuthorizeResult, AuthError>() {
                    @Override
                    public void onSuccess(AuthorizeResult authorizeResult) {
                        final String accessToken = authorizeResult.getAccessToken();
                        // A result without an access token is treated as a logout.
                        if (accessToken != null) {
                            final MRGSAuthInfo authInfo = authInfoFromAuthorizeResult(authorizeResult);
                            setToken(authInfo);
                        } else {
                            resetToken();
                            notifyAboutLogout();
                        }

                    }

                    @Override
                    public void onError(AuthError authError) {
                        resetToken();
                        notifyAboutLogout();
                    }
                });
    }

    @Override
    public void getCurrentUser(final UserCallback callback) {
        User.fetch(MRGService.getAppContext(), new Listener<User, AuthError>() {
            public void onSuccess(User user) {
                final String name = user.getUserName();
                user.getUserEmail();
                final String id = user.getUserId();
                final String location = user.getUserPostalCode();

                // Builds the user from the name, id and postal code; only the second name slot is
                // filled.
                final MRGSUser userObject = new MRGSUser(getNetwork());
                userObject.setName("", name, "", "", "");
                userObject.setId(id);
                userObject.setLocation(location);

                // Sends the profile together with the current stored token bundle before the
                // callback is run.
                sendUserInfoToMRGS(userObject);

                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(userObject);
                    }
                });
            }

            @Override
            public void onError(final AuthError authError) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(new MRGSError(authError.getType().value(), authError.getMessage()));
                    }
                });
            }
        });
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, int width, int height) {
        // Avatars are not supported; every request fails with code 56, and the width and height
        // are ignored.
        callback.onError(new MRGSError(56, "Avatar not supported for Amazon login"));
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkAmazon;
    }

    private void notifyAboutLogout() {
        // Notifies now if a callback is set; otherwise it keeps the logout pending for
        // setOnExternalLogoutCallback.
        if (externalLogoutCallback.isPresent()) {
            externalLogoutCallback.get().onUserLogout(getNetwork());
        } else {
            pendingExternalLogout = true;
        }
    }

    private Scope[] getScopes(Collection<String> scopeStrings) {
        // Fills the array in the collection's iteration order, one Scope for each string.
        Scope[] scopes = new Scope[scopeStrings.size()];
        int i = 0;
        for (String scopeString : scopeStrings) {
            scopes[i] = new Scope(scopeString);
            i++;
        }
        return scopes;
    }

    private MRGSAuthInfo authInfoFromAuthorizeResult(AuthorizeResult authorizeResult) {
        // The expiry is set locally to one hour from now, not read from the result; for example,
        // now = 1000000 gives 1003600.
        final long timeUnix = MRGS.timeUnix() + TimeUnit.HOURS.toSeconds(1);
        return new MRGSAuthInfo(getNetwork(), authorizeResult.getAccessToken(), "", timeUnix);
    }

    private void setToken(MRGSAuthInfo authInfo) {
        authInfoOptional = Optional.of(authInfo);
        // A new storage object is built from encryptString on each call; load and clear do the
        // same.
        AuthInfoStorage.createAmazonStorage(encryptString).save(authInfo);
    }

    private void resetToken() {
        authInfoOptional = Optional.empty();
        AuthInfoStorage.createAmazonStorage(encryptString).clear();
    }

    private Optional<MRGSAuthInfo> loadToken() {
        return AuthInfoStorage.createAmazonStorage(encryptString).load();
    }

    private void sendUserInfoToMRGS(MRGSUser user) {
        Bundle userBundle = user.toBundle("amazon");
        // Merges the token bundle into the user bundle, so one bundle carries both the profile and
        // the token.
        userBundle.putAll(authInfoOptional.get().toBundle());
        MRGSSocial.setUserInfo(userBundle);
    }

    public static String getSdkName() {
        return "Amazon";
    }

    /**
     * Wraps a login callback so that a fetched user becomes MRGSCredentials carrying the token
     * from the authorize result.
     */
    private class UserCallbackInterceptor implements UserCallback {
        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        UserCallbackInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(MRGSUser user) {
            final MRGSCredentials credentials = new MRGSCredentials(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkAmazon);
            // Uses the token captured at authorization time, not whatever authInfoOptional holds
            // later.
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
        public void onError(final MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }
}
