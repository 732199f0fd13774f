/*
 * Wraps Google Play Services' Plus API as one MCSocial backend, covering login, logout, profile
 * and friend lookups, sharing, invites and tokens. Most public methods wrap their work in a
 * GoogleUIOperation or GoogleBackgroundOperation and hand it to the single MCSGoogleQueue. The
 * queue either calls execute with a GoogleApiClient or calls onConnectionFailed or onError, and
 * each operation turns those outcomes into the caller's callback. Screens that return a result are
 * tracked by registering an MCSLifecycle result listener keyed on one of three request codes. The
 * volatile mLoggingOut flag is shared between logout and isLoggedInAsync.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCSGooglePlus extends MCSocial {

    /**
     * The three request codes differ so that each globally registered result listener reacts only
     * to the screen it started and ignores results meant for the others.
     */
    private static final int RESOLUTION_REQUEST = 12354;
    private static final int POST_REQUEST = 12355;
    private static final int INVITE_REQUEST = 12356;

    private final Context mContext;
    private final MCSUiThreadHelper mUiThread;
    private final MCSGoogleQueue mQueue;

    /**
     * Set to true before the logout operation is queued and cleared on every way it ends. It is
     * volatile because the Play Services result callback may clear it on a different thread than
     * the one that reads it.
     */
    private volatile boolean mLoggingOut;

    private static MCSGooglePlus mInstance;
    /**
     * Returns null when isEnabled is false, so callers must check for null. Otherwise it creates
     * the one shared instance on first use, and the synchronized keyword stops two threads from
     * building it twice.
     */
    public static synchronized MCSGooglePlus instance() {
        if (mInstance == null && isEnabled()) {
            mInstance = new MCSGooglePlus();
        }
        return mInstance;
    }

    /**
     * Starts the queue with a builder for the default account. A later login with an explicit
     * account name calls init again and replaces this configuration.
     */
    private MCSGooglePlus() {
        mContext = getActivityContext();
        mUiThread = new MCSUiThreadHelper(mContext, this);
        mQueue = new MCSGoogleQueue();
        // The cast means the context returned by getActivityContext must be an Activity, or
        // construction fails with ClassCastException.
        mQueue.init(createApiClientBuilder(mContext, null), (Activity) mContext);
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    @Override
    public MCSAuthInfo getAuthInfo() {
        return null;
    }

    @Override
    public int socialId() {
        return GOOGLE_PLUS;
    }

    @Override
    public void login(LoginCallback callback) {
        String[] accounts = MCSGoogleAccount.getAvailableAccounts();
        // An account is chosen automatically only when exactly one exists. With zero or two
        // accounts the name is null, so the builder falls back to the default account.
        String accountName = accounts.length == 1 ? accounts[0] : null;
        login(accountName, callback);
    }

    public void login(String accountName, final LoginCallback callback) {
        // A null or empty name keeps whatever client configuration the queue already holds, for
        // example the default-account one set up in the constructor.
        if (accountName != null && accountName.length() > 0) {
            mQueue.init(createApiClientBuilder(mContext, accountName), (Activity) mContext);
        }
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
            @Override
            public void execute(GoogleApiClient apiClient) {
                callback.onSuccess(MCSGooglePlus.this);
                MCSocialTracker.instance().trackLogin(MCSGooglePlus.this);
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGooglePlus.this, e);
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // When Play Services offers a fix, such as an account picker or consent screen, it
                // is launched and the login is finished from the activity result instead of here.
                if (connectionResult.hasResolution()) {
                    try {
                        connectionResult.startResolutionForResult(MCSLifecycle.currentActivity(), RESOLUTION_REQUEST);
                    } catch (IntentSender.SendIntentException e) {
                        callback.onError(MCSGooglePlus.this, new MCSocialException(e));
                        // If the resolution screen cannot be started, no listener is registered,
                        // so the callback fires exactly once, with the error.
                        return;
                    }
                    // The listener is registered after the resolution screen is launched. It
                    // unregisters itself on the first RESOLUTION_REQUEST result, so it handles
                    // exactly one outcome.
                    MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {
						@Override
						public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
							if (requestCode == RESOLUTION_REQUEST) {
								MCSLifecycle.unregisterResultListener(this);
								// A RESULT_OK from the resolution screen counts as a successful
								// login and is tracked as one. Any other result code counts as the
								// user cancelling.
								if (resultCode == Activity.RESULT_OK) {
									callback.onSuccess(MCSGooglePlus.this);
									MCSocialTracker.instance().trackLogin(MCSGooglePlus.this);
								} else {
									callback.onError(MCSGooglePlus.this, new MCSUserCancelException());
								}
							}
						}
                    });
                } else {
                    callback.onError(MCSGooglePlus.instance(), new MCSGoogleConnectionException(connectionResult));
                }
            }
        });
    }

    @Override
    public void logout() {
        // Raising the flag before queuing means an isLoggedInAsync call made while logout is
        // pending answers false at once instead of waiting in the queue.
        mLoggingOut = true;
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
            @Override
            public void execute(final GoogleApiClient apiClient) {
                // The queue is stopped before the account is cleared, so the queue gets no more
                // operations on a client that is about to be revoked and disconnected.
                mQueue.stop();
                Plus.AccountApi.clearDefaultAccount(apiClient);
                // Runs once revocation finishes, whether or not it succeeded. Disconnecting and
                // clearing the flag happen in both branches, so a failed revoke still ends the
                // logout.
                ResultCallback<Status> callback = new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            MCSLog.i("Successfully logout from Google+");
                        } else {
                            MCSLog.error("Fail to logout from Google+");
                        }
                        apiClient.disconnect();
                        mLoggingOut = false;
                    }
                };
                Plus.AccountApi.revokeAccessAndDisconnect(apiClient).setResultCallback(callback);
            }

            @Override
            public void onError(MCSocialException e) {
                MCSLog.error("Fail to logout from Google+", e);
                mLoggingOut = false;
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // A client that cannot connect is treated as already signed out, so the flag is
                // cleared without any error being reported.
                MCSLog.i("Already logged out from Google+");
                mLoggingOut = false;
            }
        });
    }

    @Override
    public void getCurrentUser(final UserCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()  {
            @Override
            public void execute(GoogleApiClient apiClient) {
                // getCurrentPerson answers from the connected client without waiting on a result
                // callback. A null person becomes an error with code -1.
                Person person = Plus.PeopleApi.getCurrentPerson(apiClient);
                if (person != null) {
                    MCSGooglePlusUser user = MCSGooglePlusUser.fromPerson(person);
                    callback.onSuccess(MCSGooglePlus.this, user);
                    MCSocialTracker.instance().sendUserInfo(MCSGooglePlus.this, user);
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSocialException(-1, "Не удалось получить текущего пользователя"));
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGooglePlus.this, e);
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // Both sign-in codes mean the user has to act before the client can connect, so
                // they are reported as MCSNotLoggedInException. Every other code is wrapped with
                // its ConnectionResult so the caller can inspect it, for example with
                // tryResolveServiceProblem.
                if(connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        connectionResult.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(MCSGooglePlus.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSGoogleConnectionException(connectionResult));
                }
            }
        });
    }

    @Override
    public void getFriendsIds(final UserIdsCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()  {
            @Override
            public void execute(final GoogleApiClient apiClient) {
                // GoogleAuthUtil.getToken and the HTTP request block, and getToken may not run on
                // the main thread, so the work moves to a background thread. Results come back to
                // the UI thread through mUiThread.
                MCSThreadUtil.invokeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String scopes = "oauth2:https://www.googleapis.com/auth/plus.login";
                            String accessToken = GoogleAuthUtil.getToken(mContext, Plus.AccountApi.getAccountName(apiClient), scopes);
                            MCSUrl url = new MCSUrl("https://www.googleapis.com/plus/v1/people/me/people/visible")
                                    .addParam("access_token", accessToken)
                                    .addParam("fields", "items/id");
                            String json = MCSHttpRequest.get(url.build());
                            JSONArray items = new JSONObject(json).getJSONArray("items");
                            final List<String> friendIds = new ArrayList<String>(items.length());
                            for (int i = 0; i < items.length(); i++) {
                                friendIds.add(items.getJSONObject(i).getString("id"));
                            }
                            mUiThread.invokeUserIdsSuccess(callback, friendIds);
                            // Only the number of friends is sent to the tracker, after the caller
                            // already has the list.
                            MCSocialTracker.instance().sendFriends(MCSGooglePlus.this, friendIds.size(), null);
                        } catch (UserRecoverableAuthException e) {
                            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
                        } catch (Exception e) {
                            mUiThread.invokeUserIdsError(callback, new MCSocialException(e));
                        }
                    }
                });
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGooglePlus.this, new MCSocialException(e));
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                if(connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        connectionResult.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(MCSGooglePlus.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSGoogleConnectionException(connectionResult));
                }
            }
        });
    }

    @Override
    public void getUser(final String userId, final UserCallback callback) {
        // The single id goes through the batch lookup. Anything other than exactly one person, for
        // example an unknown id that returns an empty buffer, becomes MCSNotFoundException for
        // that id.
        getUsers(Arrays.asList(userId), new UserListCallback() {
            @Override
            public void onSuccess(MCSocial social, List<MCSUser> users) {
                if (users.size() == 1) {
                    callback.onSuccess(social, users.get(0));
                } else {
                    callback.onError(social, new MCSNotFoundException(MCSNotFoundException.RESOURCE_USER, userId));
                }
            }

            @Override
            public void onError(MCSocial social, MCSocialException e) {
                callback.onError(social, e);
            }
        });
    }

    @Override
    public void getUsers(final List<String> userIds, final UserListCallback callback) {
        // A null or empty id list succeeds with an empty list without touching the queue, so
        // nothing is asked of Play Services. The result is still delivered through the UI-thread
        // helper.
        if (userIds == null || userIds.size() == 0) {
            mUiThread.invokeUserListSuccess(callback, new ArrayList<MCSUser>(0));
            return;
        }
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()  {
            @Override
            public void execute(GoogleApiClient apiClient) {
                Plus.PeopleApi.load(apiClient, userIds).setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
                    @Override
                    public void onResult(People.LoadPeopleResult peopleResult) {
                        PersonBuffer personBuffer = peopleResult.getPersonBuffer();
                        if (personBuffer != null) {
                            List<MCSUser> users = new ArrayList<MCSUser>(personBuffer.getCount());
                            // The PersonBuffer holds data that must be released. The finally block
                            // closes it even if converting one person throws, and the conversion
                            // finishes before the callback runs because the buffer's data is not
                            // used after close.
                            try {
                                for (int i = 0; i < personBuffer.getCount(); i++) {
                                    Person person = personBuffer.get(i);
                                    users.add(MCSGooglePlusUser.fromPerson(person));
                                }
                            } finally {
                                personBuffer.close();
                            }
                            callback.onSuccess(MCSGooglePlus.this, users);
                        } else {
                            callback.onError(MCSGooglePlus.this, new MCSocialException(-1, "Сервер вернул неожиданный результат"));
                        }
                    }
                });
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGooglePlus.this, e);
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                if(connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        connectionResult.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(MCSGooglePlus.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSGoogleConnectionException(connectionResult));
                }
            }
        });
    }

    @Override
    public void postOnWall(MCSPost post, PostOnWallCallback callback) {
        MCSLog.w("MCSGooglePlus.postOnWall does nothing!");
    }

    @Override
    public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
        // The dialog form is a share with no specific recipient, so the user picks the audience in
        // the Google+ share screen.
        postOnUserWall(post, null, callback);
    }

    @Override
    public void postOnUserWall(final MCSPost post, final String userId, final PostOnWallCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()  {
            @Override
            public void execute(GoogleApiClient apiClient) {
                final Activity activity = MCSLifecycle.currentActivity();
                // The builder is declared final because, when the post has an image, the
                // background runnable below finishes filling it in before the share intent is
                // built.
                final PlusShare.Builder builder = new PlusShare.Builder(activity);
                builder.setType("text/plain");
                if (post.message != null) {
                    builder.setText(post.message);
                }
                if (userId != null && userId.length() > 0) {
                    Person currentPerson = Plus.PeopleApi.getCurrentPerson(apiClient);
                    // The recipient is built from only the id. The "_" display name is a fixed
                    // placeholder, and the current person is passed as the sharer.
                    builder.setRecipients(currentPerson, Arrays.asList(PlusShare.createPerson(userId, "_")));
                }
                // With an image, writing the bitmap to a file and registering it with MediaStore
                // is done off the current thread. The link is ignored in this branch and set only
                // for text shares.
                if (post.image != null) {
                    MCSThreadUtil.invokeInBackground(new Runnable()  {
                        @Override
                        public void run() {
                            File file = bitmapToFile(post.image);
                            // If saving or registering the image fails, the share screen still
                            // opens, with the text only. The file, possibly null, is passed on so
                            // the MediaStore entry can be removed afterwards.
                            if (file != null) {
                                Uri uri = getImageContentUri(mContext, file);
                                if (uri != null) {
                                    // The plain-text type set earlier is replaced by the MIME type
                                    // the content resolver reports for the registered image.
                                    String mime = mContext.getContentResolver().getType(uri);
                                    builder.setType(mime);
                                    builder.addStream(uri);
                                }
                            }
                            startPostActivity(post, activity, callback, builder.getIntent(), file);
                        }
                    });
                } else {
                    if (post.link != null) {
                        builder.setContentUrl(Uri.parse(post.link));
                    }
                    startPostActivity(post, activity, callback, builder.getIntent(), null);
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGooglePlus.this, e);
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                if(connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        connectionResult.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(MCSGooglePlus.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSGoogleConnectionException(connectionResult));
                }
            }
        });
    }

    @Override
    public void sendInvite(final MCSInvite invite, InviteCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()  {
            @Override
            public void execute(GoogleApiClient apiClient) {
                Activity activity = MCSLifecycle.currentActivity();
                PlusShare.Builder builder = new PlusShare.Builder(activity);

                // The invite data URL is used both as the deep link behind the JOIN_ME
                // call-to-action button and as the content URL of the share.
                builder.addCallToAction("JOIN_ME", Uri.parse(invite.data), "");
                builder.setContentUrl(Uri.parse(invite.data));

                if (invite.message != null) {
                    builder.setText(invite.message);
                }

                // When specific users are targeted, each id becomes a recipient with the
                // placeholder name "_". The requested ids are recorded as invited at this point,
                // before the user confirms the share screen.
                if (invite.userIdsToInvite() != null) {
                    List<Person> recipients = new ArrayList<Person>(invite.userIdsToInvite().size());
                    for (String userId : invite.userIdsToInvite()) {
                        recipients.add(PlusShare.createPerson(userId, "_"));
                    }
                    Person currentPerson = Plus.PeopleApi.getCurrentPerson(apiClient);
                    builder.setRecipients(currentPerson, recipients);
                    invite.setInvitedUserIds(invite.userIdsToInvite());
                }

                startInviteActivity(invite, activity, callback, builder.getIntent());
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGooglePlus.this, e);
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                if(connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        connectionResult.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(MCSGooglePlus.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSGoogleConnectionException(connectionResult));
                }
            }
        });
    }

    @Override
    public void sendGameRequest(MCSInvite invite, InviteCallback callback) {
        MCSLog.w("MCSGooglePlus.sendGameRequest does nothing!");
    }

    @Override
    public void sendGift(MCSGift gift, GiftCallback callback) {
        MCSLog.w("MCSGooglePlus.sendGift does nothing!");
    }

    @Override
    public void checkGifts(GiftCheckCallback callback) {
        MCSLog.w("MCSGooglePlus.checkGift does nothing!");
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

    public void isLoggedInAsync(final IsLoggedInCallback callback) {
        // While a logout is in flight, the queue is skipped and false is delivered on the UI
        // thread, since the client is being revoked.
        if(mLoggingOut) {
            mUiThread.invokeCustom(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(false);
                }
            });
            return;
        }
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
            @Override
            public void execute(GoogleApiClient apiClient) {
                String accountName = Plus.AccountApi.getAccountName(apiClient);
                // A signed-in client reports an account name, and null counts as logged out. Any
                // error or connection failure also answers false, so the callback is always
                // called.
                boolean loggedIn = accountName != null;
                callback.onResult(loggedIn);
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onResult(false);
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                callback.onResult(false);
            }
        });
    }

    public void getAuthInfoAsync(final GetAuthInfoCallback callback) {
        // Uses a background operation because getToken blocks. Results are posted back through the
        // supplied UI handler, while onError and onConnectionFailed call the callback directly.
        mQueue.add(new MCSGoogleQueue.GoogleBackgroundOperation() {
            @Override
            public void execute(final GoogleApiClient apiClient, Handler uiHandler) {
                try {
                    final String scopes = "oauth2:https://www.googleapis.com/auth/plus.login";
                    final String accessToken = GoogleAuthUtil.getToken(mContext, Plus.AccountApi.getAccountName(apiClient), scopes);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The token is wrapped with no secret and an expiry of 0L, so holders
                            // of this MCSAuthInfo get no expiry time from it.
                            callback.onResult(new MCSAuthInfo(socialId(), accessToken, null, 0L));
                        }
                    });
                } catch (Exception e) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(null);
                        }
                    });
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onResult(null);
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                callback.onResult(null);
            }
        });
    }

    public void getIdentificationToken(final String account,
                                       final String clientId,
                                       final IdentificationTokenCallback _callback) {
        MCSLog.v(String.format("MCSGooglePlus.getIdentificationToken(%s, %s, %s)", account, clientId, _callback));
        // Wraps the caller's callback so the result is always delivered on the UI thread of the
        // current activity, even though the token is fetched on a background thread.
        final IdentificationTokenCallback callback = new IdentificationTokenCallback() {
            @Override
            public void onResult(final String token) {
                MCSLifecycle.currentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _callback.onResult(token);
                    }
                });
            }
        };
        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The audience scope asks for an ID token issued for the given server client
                    // id. For example, clientId "abc" gives the scope
                    // "audience:server:client_id:abc".
                    final String scopes = String.format("audience:server:client_id:%s", clientId);
                    final String idToken = GoogleAuthUtil.getToken(mContext, account, scopes);
                    MCSLog.v("Google+ identification token successfully obtained");
                    callback.onResult(idToken);
                } catch (Exception e) {
                    MCSLog.v(String.format("Fail to obtain Google+ identification token: %s", e));
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Only problems flagged as service problems are handled. Play Services supplies a pending
     * intent for its error-resolution UI for that error code, and sending it returns true. A
     * missing intent or a cancelled send returns false so the caller can report the error instead.
     */
    public static boolean tryResolveServiceProblem(MCSGoogleConnectionException e){
        if(!e.isServiceProblem())
            return false;
        PendingIntent pendingIntent = GooglePlayServicesUtil.getErrorPendingIntent(
                e.connectionResult().getErrorCode(),
                MCSLifecycle.currentActivity(), 123);
        if(pendingIntent != null){
            try {
                pendingIntent.send();
                return true;
            } catch (PendingIntent.CanceledException e1) {
                MCSLog.error("Fail to resolve Google Play Services problem", e1);
            }
        }
        return false;
    }

    // ================ PRIVATE ================

    private void startPostActivity(final MCSPost post,
                            Activity activity,
                            final PostOnWallCallback callback,
                            Intent intent,
                            final File file) {
        // The listener is registered before the share screen starts, so the result cannot arrive
        // before anything is listening. It unregisters on the first POST_REQUEST result.
        MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                if (requestCode == POST_REQUEST) {
                    MCSLifecycle.unregisterResultListener(this);
                    if (resultCode == Activity.RESULT_OK) {
                        // The temporary image's MediaStore entry is removed on both success and
                        // cancellation. deleteImage does nothing for text-only posts, where the
                        // file is null.
                        deleteImage(activity, file);
                        // The post is tagged with this network before it goes to the caller and
                        // the tracker.
                        post.setSocialId(GOOGLE_PLUS);
                        callback.onSuccess(MCSGooglePlus.this, post);
                        MCSocialTracker.instance().trackPost(MCSGooglePlus.this, post);
                    } else {
                        deleteImage(activity, file);
                        callback.onError(MCSGooglePlus.this, new MCSUserCancelException());
                    }
                }
            }
        });
        activity.startActivityForResult(intent, POST_REQUEST);
    }

    private void startInviteActivity(final MCSInvite invite,
                                     Activity activity,
                                     final InviteCallback callback,
                                     Intent intent) {
        // Works like startPostActivity with INVITE_REQUEST: register first, handle one result,
        // then unregister. Any non-OK result counts as a user cancel.
        MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                if (requestCode == INVITE_REQUEST) {
                    MCSLifecycle.unregisterResultListener(this);
                    if (resultCode == Activity.RESULT_OK) {
                        invite.setSocialId(GOOGLE_PLUS);
                        callback.onSuccess(MCSGooglePlus.this, invite);
                        MCSocialTracker.instance().trackInvite(MCSGooglePlus.this, invite);
                    } else {
                        callback.onError(MCSGooglePlus.this, new MCSUserCancelException());
                    }
                }
            }
        });
        activity.startActivityForResult(intent, INVITE_REQUEST);
    }

    /**
     * Writes the bitmap as a PNG under <external storage>/<package name>/tmp<current millis>.png
     * and returns that file. It returns null when the folder cannot be created, the file is not
     * writable, or an IOException occurs.
     */
    private File bitmapToFile(Bitmap image) {
        try {
            final String appRootDir = Environment.getExternalStorageDirectory().getPath() + "/";
            File file = new File(appRootDir + mContext.getPackageName(), "/tmp" + System.currentTimeMillis() + ".png");
            // Don't forget to check the folder does exist
            if (!file.getParentFile().exists()) {
                if (!file.getParentFile().mkdirs()) {
                    return null;
                }
            }
            file.createNewFile();
            if (!file.exists() || !file.canWrite()) {
                return null;
            }
            // Convert bitmap to byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality argument and 0 does not reduce image
            // quality.
            image.compress(Bitmap.CompressFormat.PNG, 0, bos);
            // The whole image is compressed into memory first and then written in one call. The
            // finally block closes the file stream even if the write fails.
            byte[] bitmapData = bos.toByteArray();

            // Write the bytes in file
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(bitmapData);
            } finally {
                fos.close();
            }
            return file;
        } catch (IOException e) {
            MCSLog.error("Fail to save tweet image to temporary file", e);
            return null;
        }
    }

    /**
     * Resolves a file to a MediaStore content Uri so other apps can read it. An existing row
     * matching the absolute path is reused, and otherwise a new row is inserted if the file
     * exists. It returns null when the file is gone.
     */
    private static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Deletes the MediaStore rows whose data path equals the file's absolute path. It returns true
     * only when at least one row was removed, and false for a null file.
     */
    private static boolean deleteImage(Context context, File imageFile) {
        boolean result = false;
        String filePath;
        if (imageFile == null)
            return false;
        filePath = imageFile.getAbsolutePath();
        int res = context.getContentResolver().delete(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath });
        if (res > 0)
            result = true;
        return result;
    }

    /**
     * The first call stores "" before reading the manifest meta-data, so later calls reuse the
     * cached value instead of querying the package manager again. If the APP_ID key is missing,
     * mAppId stays "" and the integration stays disabled for the whole process.
     */
    static boolean isEnabled() {
        if (mAppId == null) {
            mAppId = "";
            try {
                Context context = getAppContext();
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (appInfo.metaData != null && appInfo.metaData.containsKey("com.google.android.gms.games.APP_ID")) {
                        mAppId = appInfo.metaData.getString("com.google.android.gms.games.APP_ID");
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return mAppId.length() > 0;
    }

    /**
     * Every client asks for the Plus API with the Plus login scope. An explicit account name pins
     * the client to that account, and a null or empty name lets Play Services use the default
     * account.
     */
    private static GoogleApiClient.Builder createApiClientBuilder(Context context, String accountName) {
        Plus.PlusOptions options = Plus.PlusOptions.builder().build();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context).addApi(Plus.API, options)
                .addScope(Plus.SCOPE_PLUS_LOGIN);
        if (accountName != null && accountName.length() > 0) {
            builder.setAccountName(accountName);
        } else {
            builder.useDefaultAccount();
        }
        return builder;
    }

    /**
     * Holds three states: null until isEnabled first runs, then "" when no APP_ID was found, or
     * the APP_ID value from the manifest.
     */
    private static String mAppId;

    /**
     * Receives the answer of isLoggedInAsync, which is always a value and never an exception.
     */
    public interface IsLoggedInCallback {
        void onResult(boolean result);
    }

    /**
     * Receives the access token wrapped in MCSAuthInfo, or null on any failure.
     */
    public interface GetAuthInfoCallback {
        void onResult(MCSAuthInfo result);
    }

    /**
     * Receives the ID token from getIdentificationToken on the UI thread, or null when it could
     * not be obtained.
     */
    public interface IdentificationTokenCallback {
        void onResult(String accessToken);
    }

}
