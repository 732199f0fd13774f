/*
 * Signs in to Google Play Games through Google Sign-In. login starts the sign-in screen from the
 * current activity and parks the callback; the game's activity must forward its results to the
 * static onActivityResult, which passes the finished task to onSignIn. onSignIn stores the
 * account, loads the current player through getCurrentUser and only then reports MRGSCredentials.
 * The shared state sits in the single static instance that createInstance sets: the account, the
 * cached player and the pending login callback. Because the account starts from the last signed-in
 * account, isLoggedIn can be true before any login in this session.
 */
package ru.pelraro.mrgservice.googlegames;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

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
import ru.pelraro.mrgservice.games.MRGSLeaderBoards;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Google Play Games sign-in (through Google Sign-In), the signed-in player and the game's leaderboards.
 */
public class MRGSGoogleGames implements MRGSAuthentication {

    private static final String SDK_NAME = "GoogleGames";
    /**
     * Tags the sign-in intent so that onActivityResult can tell its answer apart from the
     * activity's other results.
     */
    private static final int RC_SIGN_IN = 9011;
    /**
     * Each createInstance call replaces this, and onActivityResult and getInstance work only
     * through the latest instance.
     */
    private static MRGSGoogleGames self;

    private final GoogleSignInOptions signInOptions;
    /**
     * Empty means signed out; isLoggedIn, getAuthInfo, getCurrentUser and getLeaderBoards all read
     * it.
     */
    private Optional<GoogleSignInAccount> account;
    /**
     * Filled lazily by getCurrentUser; a new sign-in and logout reset it so that a player of
     * another account is never returned.
     */
    private Optional<GoogleGamesUser> player = Optional.empty();
    private MRGSLoginCallback loginCallback;

    private MRGSGoogleGames(String clientId) {
        // Asking for an ID token with the client id makes the signed-in account carry the token
        // that getAuthInfo passes on.
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestIdToken(clientId)
                .build();
        // Starts from any account that Google Sign-In still remembers for the app, so a restarted
        // app counts as logged in without showing the sign-in screen.
        account = Optional.ofNullable(GoogleSignIn.getLastSignedInAccount(MRGService.getAppContext()));
    }

    public static MRGSGoogleGames createInstance(String clientId) {
        self = new MRGSGoogleGames(clientId);
        return self;
    }

    public static MRGSGoogleGames getInstance() {
        if (self == null) {
            // This only logs; the method still returns null when createInstance has not run.
            MRGSLog.error("MRGSGoogleGames not initialized!!!");
        }
        return self;
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    /** The game's activity hands on its results: the answer of the sign-in screen. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The answer is used only if an instance exists, the request code is the sign-in one and a
        // login is waiting; in every other case it is dropped.
        if (self != null && requestCode == RC_SIGN_IN && self.loginCallback != null) {
            final MRGSLoginCallback callback = self.loginCallback;
            // Clearing the callback before the asynchronous step means that a second result with
            // the same code finds no callback and is ignored, so the login callback fires at most
            // once from here.
            self.loginCallback = null;
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    self.onSignIn(task, callback);
                }
            });
        }
    }

    /** The game's leaderboards for the signed-in account. */
    public MRGSLeaderBoards getLeaderBoards() {
        // Passes the account Optional held at this call; login and logout assign the field a new
        // Optional, so a leaderboards object made before either one keeps the Optional it was
        // given.
        return new GoogleGamesLeaderBoards(this, account);
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            // Without an activity no callback is stored and no sign-in starts.
            callback.onError(new MRGSError(56, "No activity attached"));
            return;
        }
        // Stored before the screen starts so that onActivityResult can find it; a second login
        // before the first answer replaces it, and the first callback is then never called.
        loginCallback = callback;
        activity.startActivityForResult(GoogleSignIn.getClient(activity, signInOptions).getSignInIntent(), RC_SIGN_IN);
    }

    /** Google Play Games asks for its own scopes only. */
    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        login(callback);
    }

    private void onSignIn(Task<GoogleSignInAccount> task, final MRGSLoginCallback callback) {
        // Every failed sign-in task is reported as error 51, whatever its cause.
        if (!task.isSuccessful()) {
            callback.onError(new MRGSError(51, "User canceled login"));
            return;
        }
        // The account is stored before the player is loaded, so if loading the player fails, login
        // reports an error while isLoggedIn already returns true.
        account = Optional.of(task.getResult());
        // Clears the player cached for an earlier account, so getCurrentUser fetches the player of
        // the account just signed in.
        player = Optional.empty();
        getCurrentUser(new UserCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                // The credentials combine the network, the ID token from getAuthInfo and the
                // loaded player, with the player's id as the user id.
                MRGSCredentials credentials = new MRGSCredentials(getNetwork());
                credentials.setAuthInfo(getAuthInfo());
                credentials.setUserId(user.userId());
                credentials.setUser(user);
                callback.onSuccess(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void logout() {
        // The sign-out task is not awaited; the local state is cleared at once, so isLoggedIn
        // turns false at once.
        GoogleSignIn.getClient(MRGService.getAppContext(), signInOptions).signOut();
        account = Optional.empty();
        player = Optional.empty();
    }

    @Override
    public boolean isLoggedIn() {
        return account.isPresent();
    }

    /** Google Play Games signs out only through the app. */
    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) { }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        // Null when signed out; otherwise the account's ID token, with an empty string and 0 for
        // the remaining two fields.
        return account.isPresent() ? new MRGSAuthInfo(getNetwork(), account.get().getIdToken(), "", 0) : null;
    }

    @Override
    public void getCurrentUser(final UserCallback callback) {
        // The order is: not signed in gives error 53, a cached player answers at once, and
        // otherwise the player is loaded through the current activity and cached.
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(53, "Not logged in"));
        } else if (player.isPresent()) {
            callback.onSuccess(player.get());
        } else {
            Games.getPlayersClient(MRGService.instance().getCurrentActivity(), account.get()).getCurrentPlayer()
                    .addOnCompleteListener(new OnCompleteListener<Player>() {
                        @Override
                        public void onComplete(@NonNull Task<Player> task) {
                            if (task.isSuccessful()) {
                                // Caching here lets later calls and the login flow skip the
                                // network until the next sign-in or logout.
                                player = Optional.of(GoogleGamesUser.fromPlayer(task.getResult()));
                                callback.onSuccess(player.get());
                            } else {
                                callback.onError(new MRGSError(55, "Can not get current player"));
                            }
                        }
                    });
        }
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        // Passes 0 for both width and height and leaves it to loadAvatar what they mean.
        getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(MRGSUser user, final MRGSAvatarCallback callback, int width, int height) {
        // Only players that this module built can load an avatar; any other MRGSUser, or null,
        // gets error 56.
        if (!(user instanceof GoogleGamesUser)) {
            callback.onError(new MRGSError(56, "Avatar supported for Google Games players only"));
            return;
        }
        ((GoogleGamesUser) user).loadAvatar(width, height, new GoogleGamesUser.LoadAvatarCallback() {
            @Override
            public void onLoaded(Drawable image) {
                // Only a BitmapDrawable gives a bitmap; any other Drawable, or null, ends in error
                // 55.
                Bitmap avatar = image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
                if (avatar != null) {
                    callback.onSuccess(avatar);
                } else {
                    callback.onError(new MRGSError(55, "Can not load avatar"));
                }
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkGoogleGames;
    }
}
