/*
 * Connects the VK SDK to the library's sign-in interface and runs VK API calls for the signed-in
 * user. createInstance configures the SDK and restores a saved token, so a session survives
 * restarts. Login opens VK's screen, and the game's onActivityResult hands the answer back to
 * finish it. A successful login saves the token, stores the granted scopes and loads the user, and
 * only then reports credentials; a failure at any step logs out. Every API call goes through
 * execute, which refuses to run without a token and maps errors to MRGSError codes.
 */
package ru.pelraro.mrgservice.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.VKApiConfig;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.internal.ApiCommand;
import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.utils.optional.Optional;
import ru.pelraro.mrgservice.vk.data.ScopesStorage;
import ru.pelraro.mrgservice.vk.data.Utility;
import ru.pelraro.mrgservice.vk.data.VkTokenStorage;
import ru.pelraro.mrgservice.vk.requests.RqAvatar;
import ru.pelraro.mrgservice.vk.requests.RqFriendsForGameRequest;
import ru.pelraro.mrgservice.vk.requests.RqGroup;
import ru.pelraro.mrgservice.vk.requests.RqPostOnWall;
import ru.pelraro.mrgservice.vk.requests.UpdatePermissions;

/**
 * VK sign-in (new VK SDK) with its token and granted scopes kept, the user, groups, friends and wall posts.
 */
public class MRGSVK implements MRGSAuthentication {

    private static final String SDK_NAME = "VK";
    /**
     * Replaced on every createInstance call; the static onActivityResult and getInstance read it.
     */
    private static MRGSVK self;

    private final VkTokenStorage tokenStorage;
    private final ScopesStorage scopesStorage;
    /**
     * Mirrors tokenStorage: loading, login and logout change both together, and isLoggedIn reads
     * only this field.
     */
    private Optional<VKAccessToken> token;
    /**
     * Cache of the user from users.get, cleared whenever the token changes.
     */
    private Optional<MRGSUser> currentUser = Optional.empty();
    /**
     * The pending login's callback, held from loginWithScopes until VK's result arrives.
     */
    private MRGSLoginCallback loginCallback;

    public interface MRGSVKCallback<T> {
        void onSuccess(T result);

        void onError(MRGSError error);
    }

    /** A post on a user's wall (the signed-in user's when userId is empty) with photos given by their URIs. */
    public static class MRGSVKPostOnWall {
        private final String userId;
        private final String message;
        private final List<String> photoUris;
        private final boolean friendsOnly;

        public MRGSVKPostOnWall(String userId, String message, List<String> photoUris, boolean friendsOnly) {
            this.userId = userId;
            this.message = message;
            this.photoUris = photoUris;
            this.friendsOnly = friendsOnly;
        }

        public String getUserId() {
            return userId;
        }

        public String getMessage() {
            return message;
        }

        public List<String> getPhotoUris() {
            return photoUris;
        }

        public boolean isFriendsOnly() {
            return friendsOnly;
        }
    }

    private MRGSVK(int appId) {
        Context context = MRGService.getAppContext();
        // The SDK is configured first, so later VK calls have the app id.
        VK.setConfig(new VKApiConfig(context, appId));
        tokenStorage = new VkTokenStorage(context);
        scopesStorage = new ScopesStorage(context);
        token = Optional.ofNullable(tokenStorage.load());
        if (token.isPresent()) {
            // A restored token is handed to the API manager, so requests can run without signing
            // in again.
            VK.getApiManager().setCredentials(token.get().getAccessToken(), token.get().getSecret());
        }
    }

    public static MRGSVK createInstance(int appId) {
        self = new MRGSVK(appId);
        return self;
    }

    public static MRGSVK getInstance() {
        if (self == null) {
            // Logs only; callers still receive null before createInstance has been called.
            MRGSLog.error("MRGSVK not initialized!!!");
        }
        return self;
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    /** The game's activity hands on its results: the answer of the VK sign-in screen. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or with no login pending, are left alone.
        if (self == null || self.loginCallback == null || requestCode != VK.AUTH_REQUEST_CODE) {
            return;
        }
        final MRGSLoginCallback callback = self.loginCallback;
        // Cleared before dispatch, so one login completes at most once even if another result
        // arrives.
        self.loginCallback = null;
        VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {
            @Override
            public void onLogin(VKAccessToken newToken) {
                self.onLogin(newToken, callback);
            }

            @Override
            public void onLoginFailed(int errorCode) {
                // Every failure code from VK is reported as error 51.
                callback.onError(new MRGSError(51, "User canceled login"));
            }
        });
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        // A plain login asks for no extra scopes.
        loginWithScopes(Collections.<String>emptyList(), callback);
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            // With no foreground activity no VK screen can open, so the callback gets error 56 at
            // once and nothing is stored.
            callback.onError(new MRGSError(56, "No activity attached"));
            return;
        }
        loginCallback = callback;
        VK.login(activity, Utility.toVkScopes(scopes));
    }

    /** Keeps the token, reads the granted scopes back and ends with the user. */
    private void onLogin(VKAccessToken newToken, final MRGSLoginCallback callback) {
        // The token is stored and set first because execute refuses to run while it is empty. The
        // cached user is dropped so that getCurrentUser asks VK about the newly signed-in account.
        tokenStorage.save(newToken);
        token = Optional.of(newToken);
        currentUser = Optional.empty();
        execute(new UpdatePermissions(String.valueOf(newToken.getUserId())), new MRGSVKCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> scopes) {
                // Scopes are saved before the user is fetched, so getAuthInfo in the success
                // handler already reports them.
                scopesStorage.save(scopes);
                getCurrentUser(new UserCallback() {
                    @Override
                    public void onSuccess(MRGSUser user) {
                        MRGSCredentials credentials = new MRGSCredentials(getNetwork());
                        credentials.setAuthInfo(getAuthInfo());
                        credentials.setUserId(user.userId());
                        credentials.setUser(user);
                        callback.onSuccess(credentials);
                    }

                    @Override
                    public void onError(MRGSError error) {
                        loginFailed(error, callback);
                    }
                });
            }

            @Override
            public void onError(MRGSError error) {
                loginFailed(error, callback);
            }
        });
    }

    private void loginFailed(MRGSError error, MRGSLoginCallback callback) {
        // Undoes the partial login, so a failure after the token was saved leaves the app signed
        // out.
        logout();
        callback.onError(error);
    }

    @Override
    public void logout() {
        // Clears the SDK session, both stores and both fields, so isLoggedIn turns false and
        // getCurrentUser will fetch again.
        VK.logout();
        tokenStorage.reset();
        scopesStorage.reset();
        token = Optional.empty();
        currentUser = Optional.empty();
    }

    @Override
    public boolean isLoggedIn() {
        return token.isPresent();
    }

    /** VK signs out only through the app. */
    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) { }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        if (!token.isPresent()) {
            return null;
        }
        // Builds the info from the token and adds the scopes stored at the last login.
        MRGSAuthInfo authInfo = Utility.toAuthInfo(token.get());
        authInfo.setGrantedScopes(scopesStorage.load());
        return authInfo;
    }

    @Override
    public void getCurrentUser(final UserCallback callback) {
        // A cached user answers at once, on the caller's thread, without a request.
        if (currentUser.isPresent()) {
            callback.onSuccess(currentUser.get());
            return;
        }
        VKRequest<MRGSUser> request = new VKRequest<MRGSUser>("users.get") {
            @Override
            public MRGSUser parse(JSONObject r) throws Exception {
                // Takes the first entry of the response array, the only user asked for.
                return Utility.vkJsonUserToMRGSUser(r.getJSONArray("response").getJSONObject(0));
            }
        };
        request.addParam("fields", "screen_name,sex,bdate,photo_400");
        execute(request, new MRGSVKCallback<MRGSUser>() {
            @Override
            public void onSuccess(MRGSUser user) {
                // Only a successful answer is cached; errors leave the cache empty, so the next
                // call tries again.
                currentUser = Optional.of(user);
                callback.onSuccess(user);
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        // Downloads from the avatar URL kept on the user, not through execute.
        new RqAvatar(user.getAvatarUrl()).execute(callback);
    }

    /** VK gives one avatar size (photo_400). */
    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        getUserAvatar(user, callback);
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte;
    }

    /**
     * The group calls share execute, so each one needs a signed-in user and reports a Boolean.
     */
    public void isGroupMember(String groupId, MRGSVKCallback<Boolean> callback) {
        execute(RqGroup.isGroupMember(groupId), callback);
    }

    public void joinGroup(String groupId, MRGSVKCallback<Boolean> callback) {
        execute(RqGroup.joinGroup(groupId), callback);
    }

    public void leaveGroup(String groupId, MRGSVKCallback<Boolean> callback) {
        execute(RqGroup.leaveGroup(groupId), callback);
    }

    /** Friends who can be invited to the game. */
    public void getFriendsForInvite(MRGSVKCallback<List<Integer>> callback) {
        execute(RqFriendsForGameRequest.forInvite(), callback);
    }

    /** Friends who play the game and can be sent a request. */
    public void getFriendsForRequest(MRGSVKCallback<List<Integer>> callback) {
        execute(RqFriendsForGameRequest.forRequest(), callback);
    }

    /** Posts on the wall; the result is the post's id. */
    public void postOnWall(MRGSVKPostOnWall post, MRGSVKCallback<Integer> callback) {
        execute(new RqPostOnWall(post), callback);
    }

    private <T> void execute(ApiCommand<T> command, final MRGSVKCallback<T> callback) {
        // Without a token nothing is sent, and the callback gets error 52 synchronously.
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52, "Not logged in"));
            return;
        }
        VK.execute(command, new VKApiCallback<T>() {
            @Override
            public void success(T result) {
                callback.onSuccess(result);
            }

            @Override
            public void fail(Exception error) {
                // An IOException becomes error 57 and every other failure 55, each carrying the
                // exception's message.
                callback.onError(new MRGSError(error instanceof IOException ? 57 : 55, error.getMessage()));
            }
        });
    }
}
