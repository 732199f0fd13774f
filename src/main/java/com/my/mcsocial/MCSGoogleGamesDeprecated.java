/*
 * A singleton that puts the MCSocial interface over one GoogleApiClient combining Google sign-in
 * with the Games API, with most other social calls left as logging stubs. attachGameActivity must
 * come first: it builds the client from the static APP_ID and REQUEST_TOKEN, which
 * ExternalSDK.readSettings fills from configuration XML, and hands the client to mQueue. Each
 * operation is queued as an object whose execute receives the client, with onError and
 * onConnectionFailed for failure paths. Login connects the client, then getAuthInfoAsync launches
 * the sign-in intent and caches the resulting token or code in mAuthInfo. Logout and
 * isLoggedInAsync coordinate through mLoggingOut and by clearing that cache.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.stats.Stats;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Facade class for Google Games
 */
public class MCSGoogleGamesDeprecated extends MCSocial
{
    /**
     * Request code given both to startResolutionForResult in login and to startActivityForResult
     * in getAuthInfoAsync; every listener registered here ignores results carrying any other code,
     * so the two flows are told apart only by which listener is registered at the time.
     */
    private final static int RESOLUTION_REQUEST = 12354;

    /**
     * Set from the "ClientId" attribute in ExternalSDK.readSettings and read in
     * createApiClientBuilder, so settings must be read before attachGameActivity builds the
     * client; until then it stays null.
     */
    private static String APP_ID;
    /**
     * True asks the builder for an ID token and false, the default, for a server auth code;
     * getAuthInfoAsync reads the same flag to pick which value to store, so both reads must see
     * the same setting.
     */
    private static boolean REQUEST_TOKEN;

    /**
     * Null until attachGameActivity and again after detachGameActivity; checkGameActivityAttached
     * gates most operations on it, and getAuthInfoAsync launches the sign-in intent from it.
     */
    private Activity mGameActivity;
    private boolean mConnected = false;
    private MCSGoogleGamesAchievements mAchievements;
    private MCSGoogleGamesLeaderboards mLeaderboards;
    /**
     * Cached result of the sign-in intent; while non-null, getAuthInfoAsync returns it without
     * showing sign-in again. Cleared by logout and whenever isLoggedInAsync finds no usable
     * connection.
     */
    private MCSAuthInfo mAuthInfo;
    /**
     * Set at the start of logout and cleared when sign-out finishes or fails; volatile so
     * isLoggedInAsync, which answers false at once while it is set, sees writes made from the
     * result callbacks.
     */
    private volatile boolean mLoggingOut;

    private static MCSGoogleGamesDeprecated mInstance;
    /**
     * Synchronized so two concurrent first calls cannot each construct an instance with its own
     * queue and UI helper.
     */
    public static synchronized MCSGoogleGamesDeprecated instance()
    {
        if(mInstance == null)
            mInstance = new MCSGoogleGamesDeprecated();
        return mInstance;
    }

    /**
     * These callbacks only log; no state here changes, and callers learn of connection outcomes
     * through the queued operations instead.
     */
    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
    {
        @Override
        public void onConnected(@Nullable Bundle bundle)
        {
            if(bundle != null)
                MCSLog.v(bundle.toString());
        }

        @Override
        public void onConnectionSuspended(int cause)
        {
            MCSLog.v(cause + "");
        }
    };

    /**
     * Logs only; failures that matter reach each queued operation's own onConnectionFailed.
     */
    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener()
    {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
        {
            MCSLog.v(connectionResult.toString());
        }
    };

    /**
     * Lets isLoggedInAsync deliver its immediate false through invokeCustom instead of calling the
     * callback on the caller's stack.
     */
    private final MCSUiThreadHelper mUiThread;
    /**
     * Owns the GoogleApiClient and runs queued operations against it; every Google call in this
     * class goes through it.
     */
    private final MCSGoogleQueue mQueue;

    private MCSGoogleGamesDeprecated()
    {
        // No activity exists yet at construction, so the helper is built from the application
        // context.
        mUiThread = new MCSUiThreadHelper(getAppContext(), this);
        mQueue = new MCSGoogleQueue();
    }

    public void attachGameActivity(Activity gameActivity)
    {
        mGameActivity = gameActivity;
        // Each attach rebuilds the client with no account hint, discarding any hinted client made
        // by an earlier login.
        mQueue.init(createApiClientBuilder(mGameActivity, null), mGameActivity);
    }

    public void detachGameActivity()
    {
        // Stops the queue before disconnecting, then drops the activity so later calls fail
        // checkGameActivityAttached and return early.
        mQueue.stop();
        mQueue.disconnectApiClient();
        mGameActivity = null;
    }

    public MCSGoogleGamesAchievements achievements()
    {
        return mAchievements;
    }

    public MCSGoogleGamesLeaderboards leaderboards()
    {
        return mLeaderboards;
    }

    @Override
    public int socialId()
    {
        return GOOGLE_GAMES;
    }

    @Override
    public void login(LoginCallback handler)
    {
        // A null hint skips the client rebuild, and the delegate chain passes directLogin as true.
        login(null, handler);
    }

    public void login(final String accountHint, final LoginCallback callback)
    {
        login(accountHint, true, callback);
    }

    /**
     * directLogin affects only a resolvable connection failure: when true the resolution UI is
     * launched, when false the failure goes straight to the callback as
     * MCSGoogleConnectionException.
     */
    public void login(final String accountHint, final boolean directLogin, final LoginCallback callback)
    {
        if(!checkGameActivityAttached())
            return;

        // Only a non-empty hint rebuilds the client with that account name; null or "" keeps the
        // client set up by attachGameActivity.
        if(accountHint != null && accountHint.length() > 0)
        {
            MCSLog.w("Avoid to login in Google Games with an explicit account. Use login(callback) method.");
            mQueue.init(createApiClientBuilder(mGameActivity, accountHint), mGameActivity);
        }

        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
        {
            @Override
            public void execute(GoogleApiClient apiClient)
            {
                MCSLog.w("MCSGoogleGames:login execute");

                // When not connected, connectApiClient receives the callback; once connected,
                // success requires getAuthInfoAsync to yield non-null info, which may mean showing
                // the sign-in intent unless a value is cached.
                if(!apiClient.isConnected())
                    mQueue.connectApiClient(MCSGoogleGamesDeprecated.this, callback);
                else
                    getAuthInfoAsync(new MCSGooglePlus.GetAuthInfoCallback()
                    {
                        @Override
                        public void onResult(MCSAuthInfo authInfo)
                        {
                            if(authInfo != null)
                            {
                                callback.onSuccess(MCSGoogleGamesDeprecated.this);
                                MCSocialTracker.instance().trackLogin(MCSGoogleGamesDeprecated.this);
                            }
                            else
                            {
                                callback.onError(MCSGoogleGamesDeprecated.this,
                                        new MCSocialException("Can not authenticate user", new Exception()));
                            }
                        }
                    });
            }

            @Override
            public void onError(MCSocialException ex)
            {
                MCSLog.w("MCSGoogleGames:login onError");
                callback.onError(MCSGoogleGamesDeprecated.this, ex);
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult)
            {
                MCSLog.w("MCSGoogleGames:login onConnectionFailed");

                // Without a resolution, or with directLogin false, the failure is reported as is.
                // The listener is registered before the resolution starts so its result cannot
                // arrive with nothing listening.
                if(connectionResult.hasResolution() && directLogin)
                {
                    try
                    {
                        MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener()
                        {
                            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
                            {
                                if(requestCode != RESOLUTION_REQUEST)
                                    return;

                                // One-shot: removed before acting so a later result with the same
                                // request code, such as the sign-in intent from getAuthInfoAsync,
                                // is not handled here too.
                                MCSLifecycle.unregisterResultListener(this);
                                // On RESULT_OK the client reconnects with the same callback, which
                                // then reports the final outcome; any other result code, including
                                // a back press, becomes MCSUserCancelException.
                                if (resultCode == Activity.RESULT_OK)
                                {
                                    mQueue.connectApiClient(MCSGoogleGamesDeprecated.this, callback);
                                    mConnected = true;
                                    MCSocialTracker.instance().trackLogin(MCSGoogleGamesDeprecated.this);
                                }
                                else
                                {
                                    MCSLog.w(String.format("MCSGoogleGames:login activityResult %d", resultCode));
                                    callback.onError(MCSGoogleGamesDeprecated.this, new MCSUserCancelException());
                                }


                            }
                        });

                        connectionResult.startResolutionForResult(mGameActivity, RESOLUTION_REQUEST);
                    }
                    catch (IntentSender.SendIntentException e)
                    {
                        callback.onError(MCSGoogleGamesDeprecated.this, new MCSocialException(e));
                    }
                }
                else
                {
                    callback.onError(MCSGoogleGamesDeprecated.this, new MCSGoogleConnectionException(connectionResult));
                }

            }
        });

    }

    @Override public void logout()
    {
        // Flag and cache are cleared before queueing, so isLoggedInAsync and getAuthInfoAsync
        // calls made before the operation runs already see a logged-out state.
        mLoggingOut = true;
        mAuthInfo = null;
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
        {
            @Override public void execute(final GoogleApiClient apiClient)
            {
                // The queue is stopped before signing out, as detachGameActivity does, and the
                // client is disconnected only once signOut reports back, whatever its status.
                mQueue.stop();

                Games.signOut(apiClient)
                    .setResultCallback(new ResultCallback<Status>()
                    {
                        @Override
                        public void onResult(Status status)
                        {
                            if(status.isSuccess())
                                MCSLog.i("Successfully logout from Google Play Games");
                            else
                                MCSLog.error("Fail to logout from Google Play Games");

                            apiClient.disconnect();
                            mLoggingOut = false;
                        }
                    });
            }

            @Override public void onError(MCSocialException ex)
            {
                MCSLog.error("Fail to logout from Google Play Games", ex);
                mLoggingOut = false;
            }

            // A failed connection is taken to mean there is no session to end. The flag is cleared
            // on all three paths so isLoggedInAsync does not keep answering false.
            @Override public void onConnectionFailed(ConnectionResult connectionResult)
            {
                MCSLog.i("Already logged out from Google Play Games");
                mLoggingOut = false;
            }
        });
    }

    @Override public boolean isLoggedIn()
    {
        // The synchronous check gives false whatever the connection state; isLoggedInAsync is the
        // path that queries the client.
        return false;
    }

    @Override
    public void getCurrentUser(final UserCallback callback)
    {
        if(!checkGameActivityAttached())
            return;

        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
        {
            @Override
            public void execute(final GoogleApiClient apiClient)
            {
                // getCurrentPlayer answers directly from the connected client; a null player
                // becomes an MCSocialException with code -1.
                Player player = Games.Players.getCurrentPlayer(apiClient);
                if(player != null)
                {
                    MCSGoogleGamesUser user = MCSGoogleGamesUser.fromPlayer(player);
                    callback.onSuccess(MCSGoogleGamesDeprecated.this, user);
                    MCSocialTracker.instance().sendUserInfo(MCSGoogleGamesDeprecated.this, user);
                }
                else
                {
                    callback.onError(MCSGoogleGamesDeprecated.this, new MCSocialException(-1, "Не удалось получить текущего пользователя"));
                }
            }

            @Override
            public void onError(MCSocialException ex)
            {
                callback.onError(MCSGoogleGamesDeprecated.this, ex);
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult)
            {
                // Both codes mean the user has to sign in, so they map to MCSNotLoggedInException;
                // any other code is wrapped with the full ConnectionResult.
                if(connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        connectionResult.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
                {
                    callback.onError(MCSGoogleGamesDeprecated.this, new MCSNotLoggedInException());
                }
                else
                {
                    callback.onError(MCSGoogleGamesDeprecated.this, new MCSGoogleConnectionException(connectionResult));
                }
            }
        });
    }

    @Override
    public void getFriendsIds(UserIdsCallback callback)
    {
        MCSLog.w("MCSGoogleGames.getFriendsIds does nothing!");
    }

    @Override
    public void getUser(final String id, final UserCallback callback)
    {
        if(!checkGameActivityAttached())
            return;

        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
        {
            @Override
            public void execute(final GoogleApiClient apiClient)
            {
                Games.Players.loadPlayer(apiClient, id)
                        .setResultCallback(new ResultCallback<Players.LoadPlayersResult>()
                        {
                            @Override
                            public void onResult(Players.LoadPlayersResult result)
                            {
                                // Starts true so every path that does not find exactly one
                                // non-null player, such as a null buffer or a count of zero or
                                // two, ends in MCSNotFoundException naming the requested id.
                                boolean error = true;

                                PlayerBuffer buffer = result.getPlayers();
                                if(buffer != null && buffer.getCount() == 1)
                                {
                                    Player player = buffer.get(0);
                                    if(player != null)
                                    {
                                        callback.onSuccess(MCSGoogleGamesDeprecated.this, MCSGoogleGamesUser.fromPlayer(player));
                                        error = false;
                                    }
                                }

                                // Closed only after fromPlayer has read the player, and on both
                                // outcomes.
                                if(buffer != null)
                                    buffer.close();

                                if(error)
                                    callback.onError(MCSGoogleGamesDeprecated.this, new MCSNotFoundException(MCSNotFoundException.RESOURCE_USER, id));

                            }
                        });
            }

            @Override
            public void onError(MCSocialException ex)
            {
                callback.onError(MCSGoogleGamesDeprecated.this, ex);
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult)
            {
                // Same mapping as getCurrentUser: sign-in or resolution required becomes
                // MCSNotLoggedInException.
                if(connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        connectionResult.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
                {
                    callback.onError(MCSGoogleGamesDeprecated.this, new MCSNotLoggedInException());
                }
                else
                {
                    callback.onError(MCSGoogleGamesDeprecated.this, new MCSGoogleConnectionException(connectionResult));
                }
            }
        });
    }

    @Override
    public void getUsers(List<String> ids, UserListCallback callback)
    {
        MCSLog.w("MCSGoogleGames.getUsers does nothing!");
    }

    @Override
    public void postOnWall(MCSPost post, PostOnWallCallback callback)
    {
        MCSLog.w("MCSGoogleGames.postOnWall does nothing!");
    }

    @Override
    public void postOnWallDialog(MCSPost post, PostOnWallCallback callback)
    {
        MCSLog.w("MCSGoogleGames.postOnWallDialog does nothing!");
    }

    @Override
    public void postOnUserWall(MCSPost post, String userId, PostOnWallCallback callback)
    {
        MCSLog.w("MCSGoogleGames.postOnUserWall does nothing!");
    }

    @Override
    public void sendInvite(MCSInvite invite, InviteCallback callback)
    {
        MCSLog.w("MCSGoogleGames.sendInvite does nothing!");
    }

    @Override
    public void sendGameRequest(MCSInvite invite, InviteCallback callback)
    {
        MCSLog.w("MCSGoogleGames.sendGameRequest does nothing!");
    }

    @Override
    public void sendGift(MCSGift gift, GiftCallback callback)
    {
        MCSLog.w("MCSGoogleGames.sendGift does nothing!");
    }

    @Override
    public void checkGifts(GiftCheckCallback callback)
    {
        MCSLog.w("MCSGoogleGames.checkGift does nothing!");
    }

    @Override
    public void isGroupMember(String groupId, MCSGroupMemberCallback callback)
    {

    }

    @Override
    public void joinGroup(String groupId, MCSOperationCallback callback)
    {
        // not implemented
    }

    @Override
    public void leaveGroup(String groupId, MCSOperationCallback callback)
    {
        // not implemented
    }

    @Override
    public MCSAuthInfo getAuthInfo()
    {
        return null;
    }

    /**
     * Answers false without queueing anything while a logout is pending; otherwise a queued
     * operation checks the Games API connection and confirms it with a stats request.
     */
    public void isLoggedInAsync(final MCSGooglePlus.IsLoggedInCallback callback)
    {
        if(!checkGameActivityAttached())
            return;

        if(mLoggingOut)
        {
            mUiThread.invokeCustom(new Runnable()
            {
                @Override public void run()
                {
                    callback.onResult(false);
                }
            });
            return;
        }

        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
        {
            @Override
            public void execute(GoogleApiClient apiClient)
            {
                // Loading player stats with forceReload true checks the session with the server,
                // not only the local client; the 5-second timeout yields a non-success status, so
                // a slow reply counts as not logged in.
                if(apiClient.hasConnectedApi(Games.API))
                {
                    Games.Stats.loadPlayerStats(apiClient, true)
                            .setResultCallback(new ResultCallback<Stats.LoadPlayerStatsResult>()
                            {
                                @Override
                                public void onResult(@NonNull Stats.LoadPlayerStatsResult result)
                                {
                                    if(result.getStatus().isSuccess())
                                        callback.onResult(true);
                                    else
                                        callback.onResult(false);
                                 }
                            }, 5, TimeUnit.SECONDS);
                }
                else
                {
                    // Every false path here clears the cache, so the next getAuthInfoAsync shows
                    // sign-in again rather than returning stale credentials.
                    mAuthInfo = null;
                    callback.onResult(false);
                }
            }

            @Override public void onError(MCSocialException ex)
            {
                mAuthInfo = null;
                callback.onResult(false);
            }

            @Override public void onConnectionFailed(ConnectionResult result)
            {
                mAuthInfo = null;
                callback.onResult(false);
            }
        });
    }

    /**
     * A cached value is returned synchronously, even with no activity attached; otherwise a
     * background operation shows the sign-in intent and the listener answers with the new info or
     * null.
     */
    public void getAuthInfoAsync(final MCSGooglePlus.GetAuthInfoCallback callback)
    {
        // Read once into a local so the null check and the callback use the same value even if
        // logout clears the field in between.
        MCSAuthInfo authInfo = mAuthInfo;
        if(authInfo != null)
        {
            callback.onResult(authInfo);
            return;
        }

        if(!checkGameActivityAttached())
            return;

        mQueue.add(new MCSGoogleQueue.GoogleBackgroundOperation()
        {
            @Override
            public void execute(final GoogleApiClient apiClient, final Handler handler)
            {
                try
                {
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
                    // Registered before the intent is launched so the result is not missed; it
                    // removes itself on the first result carrying RESOLUTION_REQUEST.
                    MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener()
                    {
                        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
                        {
                            if(requestCode != RESOLUTION_REQUEST)
                                return;

                            MCSLifecycle.unregisterResultListener(this);

                            try
                            {
                                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                                if(result != null && result.isSuccess())
                                {
                                    GoogleSignInAccount account = result.getSignInAccount();
                                    if(account != null)
                                    {
                                        // Mirrors the builder's choice: the ID token when
                                        // REQUEST_TOKEN is set, otherwise the server auth code.
                                        // The cached value is also what callers receive.
                                        mAuthInfo = new MCSAuthInfo(socialId(), REQUEST_TOKEN ?
                                                account.getIdToken() : account.getServerAuthCode(), null, 0);

                                        callback.onResult(mAuthInfo);
                                    }
                                }
                                else
                                {
                                    // A failed or null result is logged with its status details
                                    // when present and answered with null, which login turns into
                                    // "Can not authenticate user".
                                    MCSLog.error("MCSGoogleGames getAuthInfoAsync incorrect result: " + result + " resultCode: " + resultCode);
                                    if(result != null)
                                    {
                                        MCSLog.error("MCSGoogleGames getAuthInfoAsync result status code: "+result.getStatus().getStatusCode() +
                                                " status message: " + result.getStatus().getStatusMessage() + " has resolution " + result.getStatus().hasResolution());
                                    }
                                    callback.onResult(null);
                                }
                            }
                            catch(Exception ex)
                            {
                                MCSLog.error("MCSGoogleGames getAuthInfo after resolution", ex);

                                callback.onResult(null);
                            }
                        }
                    });

                    // The result comes back through MCSLifecycle to the listener above; any
                    // exception before that, such as failing to get the intent, is logged and
                    // answered with null.
                    mGameActivity.startActivityForResult(signInIntent, RESOLUTION_REQUEST);
                }
                catch (Exception ex)
                {
                    Log.e("MCSGoogleGames", "MCSGoogleGames getAuthInfo", ex);
                    callback.onResult(null);
                }
            }

            @Override
            public void onError(MCSocialException ex)
            {
                Log.e("MCSGoogleGames", "MCSGoogleGames getAuthInfo onError", ex);
                callback.onResult(null);
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult)
            {
                Log.e("MCSGoogleGames", "MCSGoogleGames getAuthInfo onConnectionFailed");
                callback.onResult(null);
            }
        });
    }

    /**
     * Logs the misuse and reports whether an activity is attached; callers return without invoking
     * their callback when it is not.
     */
    private boolean checkGameActivityAttached()
    {
        if(mGameActivity == null)
        {
            MCSLog.error("Game activity is not attached to MCSGoogleGames. Did you call attachGameActivity() method?");
        }

        return mGameActivity != null;
    }

    /**
     * A null context falls back to the application context, and a null hint leaves the account
     * unset; sign-in options are built on the games defaults plus an ID token or server auth code
     * request for APP_ID.
     */
    private GoogleApiClient.Builder createApiClientBuilder(Context context, String accountHint)
    {
        if(context == null)
            context = getAppContext();

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

        if (REQUEST_TOKEN) 
        {
            builder.requestIdToken(APP_ID);
        }
        else
        {
            builder.requestServerAuthCode(APP_ID);
        }

        GoogleSignInOptions options = builder.build();

        return new GoogleApiClient.Builder(context)
                .setAccountName(accountHint)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .addApi(Games.API)
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mOnConnectionFailedListener);

    }

    /**
     * Reads the "GoogleGames" element of the configuration into the static APP_ID and
     * REQUEST_TOKEN used when the client is built.
     */
    static class ExternalSDK implements MCSConfig.ExternalSDK
    {
        @Override public String getSdkName()
        {
            return "GoogleGames";
        }

        @Override public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException
        {
            String name = getSdkName();
            // The parser must be on the GoogleGames start tag, otherwise require throws
            // XmlPullParserException.
            parser.require(XmlPullParser.START_TAG, null, name);

            // Attributes other than ClientId and RequestToken are ignored; parseBoolean gives
            // false for anything but a case-insensitive "true", so a missing or misspelled value
            // selects the server auth code.
            for (int i = 0; i < parser.getAttributeCount(); ++i)
            {
                String attributeName = parser.getAttributeName(i);
                String attributeValue = parser.getAttributeValue(i);

                if ("ClientId".equals(attributeName))
                    APP_ID = attributeValue;
                if ("RequestToken".equals(attributeName))
                    REQUEST_TOKEN = Boolean.parseBoolean(attributeValue);
            }

            // The element must be empty apart from whitespace: a child element or text makes
            // nextTag or require throw instead of returning.
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, name);
        }
    }
}
