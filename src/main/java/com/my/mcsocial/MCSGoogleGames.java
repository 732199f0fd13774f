/*
 * Connects the app to Google Play Games sign-in and exposes the signed-in player, auth token,
 * leaderboards and achievements through the MCSocial interface. Config parsing fills the static
 * client ID and token mode through the nested ExternalSDK before a sign-in client is built. A game
 * activity must be attached first, since sign-in clients and login checks are built from it. login
 * tries silent sign-in and falls back to the interactive screen, whose result arrives through a
 * listener registered with MCSLifecycle. signInAccount is shared state refreshed by isLoggedIn,
 * which getCurrentUser, getAuthInfo, leaderboards and achievements call before using it.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MCSGoogleGames extends MCSocial {
    /**
     * Reads the GoogleGames element inside ExternalSDK; its ClientId and RequestToken attributes
     * fill the static fields used by getSignInClient.
     */
    static class ExternalSDK implements MCSConfig.ExternalSDK {
        @Override
        public String getSdkName() {
            return "GoogleGames";
        }

        @Override
        public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
            String selfSdkName = getSdkName();
            // A null namespace makes require accept the element in any namespace.
            parser.require(XmlPullParser.START_TAG, null, selfSdkName);

            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String attributeName = parser.getAttributeName(i);
                String attributeValue = parser.getAttributeValue(i);

                if("ClientId".equals(attributeName)) APP_ID = attributeValue;
                // parseBoolean ignores case, so "TRUE" also selects ID tokens, unlike the Debug
                // option parsed by MCSConfig.
                if("RequestToken".equals(attributeName)) REQUEST_TOKEN = Boolean.parseBoolean(attributeValue);
            }

            // The element must be empty; child elements or text make this require throw.
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, selfSdkName);
        }
    }

    private static MCSGoogleGames mInstance = null;
    private GoogleSignInClient signInClient;
    /**
     * Last known signed-in account, refreshed by each isLoggedIn call and by both login paths.
     */
    private GoogleSignInAccount signInAccount;

    // APP ID - Client ID
    private static String APP_ID;
    /**
     * When true the login token is an ID token, otherwise a server auth code; both are requested
     * for APP_ID.
     */
    private static boolean REQUEST_TOKEN;

    private Activity mGameActivity;
    /**
     * Cached until logout completes, so getAuthInfo keeps returning the same token across calls.
     */
    private MCSAuthInfo mAuthInfo;
    private MCSUiThreadHelper mUiThread;

    public static synchronized MCSGoogleGames instance() {
        if (mInstance == null) mInstance = new MCSGoogleGames();
        return mInstance;
    }

    public void attachGameActivity(Activity activity) {
        mGameActivity = activity;
        // The async variants route their work through this helper only while an activity is
        // attached.
        mUiThread = new MCSUiThreadHelper(activity, this);
    }

    public void detachGameActivity() {
        mGameActivity = null;
        mUiThread = null;
    }

    @Override
    public int socialId() {
        return GOOGLE_GAMES;
    }

    @Override
    public MCSAuthInfo getAuthInfo() {
        // Returns the cached info when present; otherwise isLoggedIn refreshes signInAccount, and
        // the stored token follows REQUEST_TOKEN, so false stores the server auth code.
        if(mAuthInfo != null) return mAuthInfo;

        if(isLoggedIn()) {
            mAuthInfo = new MCSAuthInfo(socialId(), REQUEST_TOKEN ? signInAccount.getIdToken() : signInAccount.getServerAuthCode(), null, 0);
            return mAuthInfo;
        } else {
            return null;
        }
    }

    /**
     * Without an attached activity the callback runs at once on the caller's thread.
     */
    public void getAuthInfoAsync(final MCSGooglePlus.GetAuthInfoCallback callback) {
        if(mUiThread != null)
        {
            mUiThread.invokeCustom(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(getAuthInfo());
                }
            });
        } else {
            callback.onResult(getAuthInfo());
        }
    }

    public static int USER_NOT_LOGGED_IN = -1;
    /**
     * Request code that the activity result listener in internalLogin matches to pick out the
     * sign-in result.
     */
    private static int RC_SIGN_IN = 9001;

    /**
     * Login into Google Games
     * @param callback Callback with LoginCallback.onSuccess() or LoginCallback.onError()
     */
    @Override
    public void login(LoginCallback callback) {
        // Always starts silent; the interactive screen only appears when silent sign-in fails.
        silentLogin(callback);
    }

    @Override
    public void logout() {
        MCSLog.i("GoogleGames logout");
        // When not signed in nothing happens and any cached auth info stays.
        if(isLoggedIn()) {
            signInClient = getSignInClient();
            if (signInClient != null) {
                signInClient.signOut()
                        .addOnCompleteListener(mGameActivity, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Cleared on completion whether sign-out succeeded or failed.
                                signInClient = null;
                                mAuthInfo = null;
                            }
                        });
            }
        }
    }

    /**
     * Checks if user is logged in to the game
     * @return true if user logged in
     */
    @Override
    public boolean isLoggedIn() {
        // Side effect: signInAccount is overwritten here, which getAuthInfo, getCurrentUser,
        // leaderboards and achievements rely on right after calling this.
        if(mGameActivity != null) {
            signInAccount = GoogleSignIn.getLastSignedInAccount(mGameActivity);
        }
        else
            MCSLog.w("GoogleGames isLoggedIn no activity attached");

        // Without an activity the result is false even if an earlier account is still stored.
        final boolean result = mGameActivity != null && signInAccount != null;
        MCSLog.w("GoogleGames isLoggedIn " + result);
        return result;
    }

    public void isLoggedInAsync(final MCSGooglePlus.IsLoggedInCallback callback) {
        if(mUiThread != null) {
            mUiThread.invokeCustom(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(isLoggedIn());
                }
            });
        } else {
            callback.onResult(isLoggedIn());
        }
    }

    /**
     * Execute onSuccess() with a MCSUser object if user is logged in
     * @param callback Callback
     */
    @Override
    public void getCurrentUser(final UserCallback callback) {
        if(isLoggedIn()) {
            Games.getPlayersClient(mGameActivity, signInAccount)
                    .getCurrentPlayer()
                    .addOnCompleteListener(new OnCompleteListener<Player>() {
                        @Override
                        public void onComplete(@NonNull Task<Player> task) {
                            if (task.isSuccessful()) {
                                Player data = task.getResult();
                                // A successful task with a null player invokes neither callback.
                                if (data != null) {
                                    MCSLog.i("Player stats loaded");
                                    MCSGoogleGamesUser user = MCSGoogleGamesUser.fromPlayer(data);
                                    callback.onSuccess(MCSGoogleGames.this, user);
                                }
                            } else {
                                // Status 10 is only a fallback for logging when the exception
                                // carries no API status; the reported error code is 10 either way.
                                int status = 10;
                                if (task.getException() instanceof ApiException) {
                                    ApiException apiException = (ApiException) task.getException();
                                    status = apiException.getStatusCode();
                                }
                                MCSLog.error("Failed to fetch Stats Data status: "
                                        + status + ": " + task.getException());

                                callback.onError(MCSGoogleGames.this, new MCSocialException(10, "Error getting current user"));
                            }
                        }
                    });
        } else callback.onError(this, new MCSocialException(USER_NOT_LOGGED_IN, "Error getting current user. User is not logged in"));
    }

    @Override
    public void sendGift(MCSGift gift, GiftCallback callback) {

    }

    @Override
    public void checkGifts(GiftCheckCallback callback) {

    }

    @Override
    public void getUser(String id, UserCallback callback) {

    }

    @Override
    public void getFriendsIds(UserIdsCallback callback) {

    }

    @Override
    public void getUsers(List<String> ids, UserListCallback callback) {

    }

    @Override
    public void isGroupMember(String groupId, MCSGroupMemberCallback callback) {

    }

    @Override
    public void joinGroup(String groupId, MCSOperationCallback callback) {

    }

    @Override
    public void leaveGroup(String groupId, MCSOperationCallback callback) {

    }

    @Override
    public void postOnUserWall(MCSPost post, String userId, PostOnWallCallback callback) {

    }

    @Override
    public void postOnWall(MCSPost post, PostOnWallCallback callback) {

    }

    @Override
    public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {

    }

    @Override
    public void sendGameRequest(MCSInvite invite, InviteCallback callback) {

    }

    @Override
    public void sendInvite(MCSInvite invite, InviteCallback callback) {

    }

    /**
     * Returns null unless signed in; the client is built from the attached activity and the
     * refreshed account.
     */
    public MCSGoogleGamesLeaderboards leaderboards() {
        if(isLoggedIn())
            return new MCSGoogleGamesLeaderboards(mGameActivity, signInAccount);
        else
            return null;
    }

    public MCSGoogleGamesAchievements achievements() {
        if(isLoggedIn())
            return new MCSGoogleGamesAchievements(mGameActivity, signInAccount);
        else
            return null;
    }

    /**
     * Reuses a previous Google sign-in without UI; on a null account or any exception from the
     * task it falls back to internalLogin with the same callback.
     */
    private void silentLogin(final LoginCallback callback) {
        signInClient = getSignInClient();
        if (signInClient != null) {
            Task<GoogleSignInAccount> task = signInClient.silentSignIn();
            task.addOnCompleteListener(mGameActivity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    try {
                        // getResult throws when the task failed, which sends control to the catch
                        // and the interactive path.
                        signInAccount = task.getResult();
                        if (signInAccount != null) {
                            // Auth info is cached only on this silent path; after interactive
                            // sign-in getAuthInfo builds it on its first call.
                            mAuthInfo = new MCSAuthInfo(socialId(), REQUEST_TOKEN ? signInAccount.getIdToken() : signInAccount.getServerAuthCode(), null, 0);
                            callback.onSuccess(MCSGoogleGames.this);
                        } else {
                            MCSLog.w("signInResult:failed signInAccount is null");
                            //try interactive signin

                            internalLogin(callback);
                        }
                    } catch (Exception e) {
                        MCSLog.w("signInResult:failed " + e.getMessage());
                        internalLogin(callback);
                    }
                }
            });
        } else {
            MCSLog.w("silentLogin:failed no activity attached!");
            callback.onError(this, new MCSocialException("Can not authenticate user. No Activity attached", new Exception()));
        }
    }

    /**
     * Starts the interactive sign-in screen and waits for its result through MCSLifecycle.
     */
    private void internalLogin(final LoginCallback callback) {

        signInClient = getSignInClient();
        if(signInClient != null) {
            Intent intent = signInClient.getSignInIntent();
            // Registered before the activity starts so it is in place when the result comes back;
            // it stays registered until a result with RC_SIGN_IN arrives.
            MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {
                @Override
                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

                    if (requestCode == RC_SIGN_IN) {
                        MCSLifecycle.unregisterResultListener(this);
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                        // An incomplete task invokes neither callback.
                        if (task.isComplete()) {
                            try {
                                signInAccount = task.getResult(ApiException.class);
                                if (signInAccount != null) {
                                    callback.onSuccess(MCSGoogleGames.this);
                                } else {
                                    callback.onError(MCSGoogleGames.this, new MCSocialException("Can not authenticate user", new Exception()));
                                }
                            } catch (ApiException e) {
                                MCSLog.w("signInResult:failed code= " + e.getStatusCode());
                                callback.onError(MCSGoogleGames.this, new MCSocialException("Can not authenticate user", new Exception()));
                            }
                        }
                    }
                }
            });
            // Launched from MCSLifecycle's current activity, which need not be the attached game
            // activity.
            MCSLifecycle.currentActivity().startActivityForResult(intent, RC_SIGN_IN);
        }  else {
            callback.onError(this, new MCSocialException("Can not authenticate user. No Activity attached", new Exception()));
        }

    }

    /**
     * Builds a fresh client on each call from the attached activity, or returns null when none is
     * attached, which both login paths report as an error.
     */
    private GoogleSignInClient getSignInClient() {
        GoogleSignInClient signInClient = null;

        if(mGameActivity != null) {
            // Starts from the games sign-in defaults and adds the account ID plus exactly one of
            // ID token or server auth code for APP_ID.
            GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

            if(REQUEST_TOKEN) {
                MCSLog.i("GoogleGames getSignInClient for token");
                gsoBuilder.requestId();
                gsoBuilder.requestIdToken(APP_ID);
            } else {
                MCSLog.i("GoogleGames getSignInClient for serverAuthCode");
                gsoBuilder.requestId();
                gsoBuilder.requestServerAuthCode(APP_ID);
            }
            GoogleSignInOptions gso = gsoBuilder.build();
            signInClient = GoogleSignIn.getClient(mGameActivity, gso);
        } else {
            MCSLog.error("GoogleGames getSignInClient no activity attached!!!");
        }

        return signInClient;
    }
}
