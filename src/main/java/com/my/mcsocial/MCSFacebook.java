/*
 * Connects a social-network abstraction to the Facebook SDK for login, user and friend lookups,
 * wall posts, share dialogs, game requests, app invites, gifts and Open Graph stories. One lazily
 * created singleton holds the SDK's CallbackManager, and every dialog or login registers its SDK
 * callback there. Each dialog or login also registers a one-shot ActivityResultListener, so the
 * next activity result reaches the SDK and is then dropped. Login results come back through this
 * class's own FacebookCallback methods, which either answer the stored login callback or run the
 * Graph requests that were waiting for publish permission. APP_ID must be set, by setParams or the
 * XML settings reader, before instance() is first called.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as its own login callback: onSuccess, onCancel and onError below receive every LoginManager
 * result, whether it comes from login() or from a publish-permission request.
 */
public class MCSFacebook extends MCSocial implements FacebookCallback<LoginResult> {

    private final Context mContext;

    /**
     * Helper that error and success callbacks, and runnables that must show dialogs or start
     * requests, are passed to so they run outside the caller's thread.
     */
    private final MCSUiThreadHelper mUiThread;

    /**
     * Shared by the login flow and every dialog; ActivityResultListener forwards activity results
     * into it, and it then calls whichever SDK callbacks are registered.
     */
    private CallbackManager mCallbackManager;

    /**
     * Set by login() and read by the login result methods when no delayed request is pending; a
     * later login() call replaces it.
     */
    private LoginCallback mLoginCallback;

    /**
     * Created once by instance(); remains null while isEnabled() is false.
     */
    private static MCSFacebook mInstance;

    /**
     * Set by setParams or ExternalSDK.readSettings; isEnabled() treats null or empty as Facebook
     * being turned off.
     */
    private static String APP_ID;

    /**
     * Extra read permissions asked for at login; getLoginPermissions adds public_profile if it is
     * absent.
     */
    private static String[] APP_ADDITIONAL_PERMISSIONS;

    /**
     * Cache of the last friends list keyed by user id, filled by getFriendsIds and read by
     * getUsers; null means not loaded, and logout or a new fetch resets it.
     */
    private Map<String, MCSUser> mFriends;

    // Requests waiting for the publish permission login to finish
    private List<Pair<GraphRequest, ErrorCallback>> mDelayedRequests = new CopyOnWriteArrayList<>();

    /**
     * Reads the static APP_ID, so it must be set first; otherwise the SDK is initialised without
     * an application id.
     */
    private MCSFacebook() {
        mContext = getAppContext();
        mUiThread = new MCSUiThreadHelper(mContext, this);
        // The application id is set before sdkInitialize so the SDK starts with it in place.
        FacebookSdk.setApplicationId(APP_ID);
        FacebookSdk.sdkInitialize(mContext);
        // In debug configuration the SDK logs requests, raw responses and access tokens, which is
        // meant for development builds only.
        if (MCSConfig.instance().debug()) {
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        }
        mCallbackManager = CallbackManager.Factory.create();
        // Registers this object with the global LoginManager, so every login started anywhere
        // through LoginManager reports back to the three callback methods below.
        LoginManager.getInstance().registerCallback(mCallbackManager, this);
        MCSLog.v("Facebook instance created");
    }

    /**
     * Synchronized so concurrent first calls build only one instance; returns null, and builds
     * nothing, while no app id is configured.
     */
    public static synchronized MCSFacebook instance() {
        if (mInstance == null && isEnabled()) {
            mInstance = new MCSFacebook();
        }
        return mInstance;
    }

    /**
     * Copies the permissions array so later changes by the caller do not affect it; permissions
     * must not be null, since Arrays.copyOf would throw.
     */
    public static void setParams(String appId, String[] permissions) {
        MCSLog.v("MCSFacebook.setParams('%s', %s)", appId, permissions);
        APP_ID = appId;
        APP_ADDITIONAL_PERMISSIONS = Arrays.copyOf(permissions, permissions.length);
    }

    /**
     * Returns null when no current access token exists; expiry is returned in seconds.
     */
    @Override
    public MCSAuthInfo getAuthInfo() {
        AccessToken token = getAccessToken();
        if (token == null) {
            return null;
        }
        // Token expiry is in milliseconds and is divided down to seconds, for example 5,000,000 ms
        // becomes 5,000.
        long expire = token.getExpires().getTime() / 1000;
        return new MCSAuthInfo(socialId(), token.getToken(), null, expire);
    }

    /**
     * When already logged in, success is reported at once on the caller's thread; otherwise the
     * SDK login activity starts and the result arrives later in onSuccess, onCancel or onError.
     */
    @Override
    public void login(LoginCallback callback) {
        mLoginCallback = callback;
        if (isLoggedIn()) {
            MCSLog.v("Facebook login success");
            mLoginCallback.onSuccess(this);
        } else {
            MCSLog.v("Facebook login async");
            // The listener must be registered before the login activity starts so its result is
            // forwarded to mCallbackManager and then to this class.
            MCSLifecycle.registerResultListener(new ActivityResultListener());
            LoginManager.getInstance()
                    .logInWithReadPermissions(
                            MCSLifecycle.currentActivity(),
                            getLoginPermissions());
        }
    }

    @Override
    public void logout() {
        LoginManager.getInstance().logOut();
        // Clearing the friends cache stops getUsers from returning another account's friends after
        // a new login.
        mFriends = null;
    }

    /**
     * Has a side effect: an expired token triggers logout(), which also clears the friends cache.
     */
    @Override
    public boolean isLoggedIn() {
        AccessToken token = getAccessToken();
        if (token == null) {
            return false;
        } else if (token.isExpired()) {
            logout();
            return false;
        }
        return true;
    }

    /**
     * Asks the Graph "me" endpoint for id, name and birthday; on success the user is passed to the
     * callback and then reported to the tracker.
     */
    @Override
    public void getCurrentUser(final UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
            return;
        }
        GraphRequest request = GraphRequest.newMeRequest(
                getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject userObject, GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        // SDK errors are converted with MCSocialException.fromFacebook; a response
                        // with neither an error nor a user object calls neither callback method.
                        if (error != null) {
                            callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
                        } else if (userObject != null) {
                            MCSFbUser user = MCSFbUser.fromGraphUser(userObject);
                            callback.onSuccess(MCSFacebook.this, user);
                            MCSocialTracker.instance().sendUserInfo(MCSFacebook.this, user);
                        }
                    }
                }
        );
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,birthday");
        request.setParameters(parameters);
        executeRequestUiIfNeeded(request);
    }

    /**
     * Loads up to 5000 friends in one request, fills mFriends and returns their ids in response
     * order.
     */
    @Override
    public void getFriendsIds(final UserIdsCallback callback) {
        // Clears the cache before the request, so after a failed fetch mFriends stays null and
        // getUsers will fetch again.
        mFriends = null;
        if (!isLoggedIn()) {
            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
            return;
        }
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                getAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray friendsArray, GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
                        } else if (friendsArray != null) {
                            List<String> friendsIds = new ArrayList<>(friendsArray.length());
                            // A fresh table is built for each successful response, so friends that
                            // no longer appear are not kept from an earlier fetch.
                            MCSFacebook.this.mFriends = new Hashtable<>();
                            for (int i = 0; i < friendsArray.length(); i++) {
                                MCSUser friend = MCSFbUser.fromGraphUser(
                                        friendsArray.optJSONObject(i));
                                MCSFacebook.this.mFriends.put(friend.userId(), friend);
                                friendsIds.add(friend.userId());
                            }
                            callback.onSuccess(MCSFacebook.this, friendsIds);
                            MCSocialTracker.instance().sendFriends(MCSFacebook.this, friendsIds.size(), null);
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "name, first_name, last_name, middle_name");
        // The limit is sent as one page; friends beyond 5000 are not requested.
        parameters.putString("limit", "5000");
        request.setParameters(parameters);
        executeRequestUiIfNeeded(request);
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

    /**
     * Fetches a single Graph object at "/" + userId with default fields and maps it to a user.
     */
    @Override
    public void getUser(String userId, final UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
            return;
        }
        final GraphRequest request = new GraphRequest(
                getAccessToken(),
                "/" + userId,
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(final GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            // HTTP 400 with Graph error code 100 is reported as a user-not-found
                            // error carrying the requested id; every other error goes through
                            // fromFacebook.
                            if (error.getRequestStatusCode() == 400 && error.getErrorCode() == 100) {
                                callback.onError(
                                        MCSFacebook.this,
                                        new MCSNotFoundException(MCSNotFoundException.RESOURCE_USER, userId));
                            } else {
                                callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
                            }
                        } else if (response.getJSONObject() != null) {
                            // Mapping failures from MCSFbUser.fromGraphUser are caught and passed
                            // to the callback instead of escaping the SDK callback.
                            try {
                                JSONObject graphUser = response.getJSONObject();
                                MCSUser user = MCSFbUser.fromGraphUser(graphUser);
                                callback.onSuccess(MCSFacebook.this, user);
                            } catch (Exception ex) {
                                MCSLog.error("Fail to cast GraphObject to GraphUser inside getUser()", ex);
                                callback.onError(
                                        MCSFacebook.this,
                                        new MCSocialException("Не удалось получить пользователя", ex));
                            }
                        }
                    }
                });
        executeRequestUiIfNeeded(request);
    }

    /**
     * Users are served only from the friends cache, so ids that are not friends of the current
     * user are left out of the result rather than looked up.
     */
    @Override
    public void getUsers(final List<String> userIds, final UserListCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
            return;
        }
        // With a cached list the answer goes through mUiThread; without one, getFriendsIds fills
        // the cache first and the callback is answered from its response handler.
        if (mFriends != null) {
            List<MCSUser> usersToReturn = getCachedFriends(userIds);
            mUiThread.invokeUserListSuccess(callback, usersToReturn);
        } else {
            getFriendsIds(new UserIdsCallback() {
                @Override
                public void onSuccess(MCSocial social, List<String> friendsIds) {
                    // getCachedFriends reads mFriends, which getFriendsIds has just replaced, not
                    // the ids list it passed in.
                    List<MCSUser> users = getCachedFriends(userIds);
                    callback.onSuccess(social, users);
                }

                @Override
                public void onError(MCSocial social, MCSocialException ex) {
                    callback.onError(social, ex);
                }
            });
        }
    }

    /**
     * Posts directly through the Graph API without a dialog; a post with a bitmap goes to
     * /me/photos, otherwise to /me/feed.
     */
    @Override
    public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokePostError(callback, new MCSNotLoggedInException());
            return;
        }

        // Shared by both request kinds; on success the Graph id is stored on the post together
        // with the FACEBOOK social id before the callback and tracker are called.
        final GraphRequest.Callback requestCallback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {

                FacebookRequestError error = response.getError();
                if (error != null) {
                    callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
                } else if (response.getJSONObject() != null) {
                    post.setId(response.getJSONObject().optString("id"));
                    post.setSocialId(FACEBOOK);
                    callback.onSuccess(MCSFacebook.this, post);
                    MCSocialTracker.instance().trackPost(MCSFacebook.this, post);
                }
            }
        };

        // Request building compresses the bitmap to PNG, which can be slow, so it runs in the
        // background; sending is then moved back by executeRequestUiIfNeeded or by the login flow.
        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                GraphRequest request = null;
                if (post.image != null) {
                    request = getPostWithImageRequest(getAccessToken(), post, requestCallback);
                } else {
                    request = getPostWithUrlRequest(getAccessToken(), post, requestCallback);
                }
                // Without publish_actions on the current token the request is queued and a
                // publish-permission login starts; onSuccess runs the queued request once
                // permission is granted.
                if (getAccessToken().getPermissions().contains("publish_actions")) {
                    executeRequestUiIfNeeded(request);
                } else {
                    executeRequestWithPublishPermission(request, callback);
                }
            }
        });

    }

    /**
     * Uses the share dialog with no target user.
     */
    @Override
    public void postOnWallDialog(final MCSPost post, final PostOnWallCallback callback) {
        postOnUserWall(post, null, callback);
    }

    /**
     * Shows a share dialog with the post's link and, when userIdToPost is set, that user tagged;
     * the post's other fields are not part of the dialog content.
     */
    @Override
    public void postOnUserWall(final MCSPost post, String userIdToPost, final PostOnWallCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokePostError(callback, new MCSNotLoggedInException());
            return;
        }

        final ShareDialog shareDialog = new ShareDialog(MCSLifecycle.currentActivity());
        final ShareContent<?, ?> content = getPostContent(post, userIdToPost);

        shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                String postId = result.getPostId();
                // A dialog result without a post id is reported as a user cancel rather than a
                // success.
                if (postId == null) {
                    callback.onError(MCSFacebook.this, new MCSUserCancelException());
                } else {
                    post.setId(postId);
                    post.setSocialId(FACEBOOK);
                    callback.onSuccess(MCSFacebook.this, post);
                    MCSocialTracker.instance().trackPost(MCSFacebook.this, post);
                }
            }

            @Override
            public void onCancel() {
                callback.onError(MCSFacebook.this, new MCSUserCancelException());
            }

            @Override
            public void onError(FacebookException error) {
                // The SDK can report a cancel through onError, so
                // FacebookOperationCanceledException is mapped to a cancel like onCancel.
                if (error instanceof FacebookOperationCanceledException) {
                    callback.onError(MCSFacebook.this, new MCSUserCancelException());
                } else {
                    callback.onError(MCSFacebook.this, new MCSocialException(
                            "Не удалось отправить пост. Возможно возникли проблемы с сетью.", error));
                }
            }
        });

        // Registered before the dialog shows so the dialog's activity result reaches
        // mCallbackManager and then the callback above.
        final ActivityResultListener resultListener = new ActivityResultListener();
        MCSLifecycle.registerResultListener(resultListener);
        mUiThread.invokeCustom(new Runnable() {
            @Override
            public void run() {
                if (shareDialog.canShow(content)) {
                    shareDialog.show(content);
                } else {
                    // When the dialog cannot show, no activity result will follow, so the listener
                    // is removed here to keep it from catching an unrelated later result.
                    MCSLifecycle.unregisterResultListener(resultListener);
                    callback.onError(MCSFacebook.this, new MCSocialException(-1, "Не удалось показать диалог публикации"));
                }
            }
        });

    }

    /**
     * Message presence is checked before login, so an empty message is reported even when logged
     * out.
     */
    @Override
    public void sendGameRequest(MCSInvite invite, final InviteCallback callback) {
        if (invite.message == null || invite.message.length() == 0) {
            mUiThread.invokeInviteError(callback, new MCSIncompleteDataException(MCSInvite.class.getSimpleName(), "message"));
            return;
        }
        if (!isLoggedIn()) {
            mUiThread.invokeInviteError(callback, new MCSNotLoggedInException());
            return;
        }

        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        builder.setMessage(invite.message);
        builder.setData(invite.data);
        builder.setRecipients(invite.userIdsToInvite());
        // With nonUsers set the request dialog offers only friends who have not yet used the app.
        if (invite.nonUsers) {
            builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
        }

        final GameRequestContent content = builder.build();
        final GameRequestDialog dialog = new GameRequestDialog(MCSLifecycle.currentActivity());
        MCSLifecycle.registerResultListener(new ActivityResultListener());
        dialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // The request id and the recipients chosen in the dialog are written back onto the
                // invite before it is returned.
                invite.setInviteId(result.getRequestId());
                invite.setInvitedUserIds(result.getRequestRecipients());
                callback.onSuccess(MCSFacebook.this, invite);
            }

            @Override
            public void onCancel() {
                callback.onError(MCSFacebook.this, new MCSUserCancelException());
            }

            @Override
            public void onError(FacebookException e) {
                callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(e));
            }
        });
        mUiThread.invokeCustom(new Runnable() {
            @Override
            public void run() {
                dialog.show(content);
            }
        });
    }

    /**
     * Fetches the current user's pending app requests and returns the raw JSON text unparsed; the
     * not-logged-in error is delivered through mUiThread.invokeCustom.
     */
    @Override
    public void checkGifts(final GiftCheckCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeCustom(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new MCSNotLoggedInException());
                }
            });
            return;
        }

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/apprequests",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            callback.onError(MCSocialException.fromFacebook(error));
                        } else if (response.getJSONObject() != null) {
                            callback.onSuccess(response.getJSONObject().toString());
                        }
                    }
                }
        );
        // Started directly with executeAsync on the calling thread instead of going through
        // executeRequestUiIfNeeded.
        request.executeAsync();
    }

    /**
     * Deletes one app request by its Graph id; success reports back the same id and needs a JSON
     * body in the response.
     */
    public void deleteRequestByRequestId(final String requestId, final DeleteRequestCallback callback) {

        if (!isLoggedIn()) {
            mUiThread.invokeCustom(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new MCSNotLoggedInException());
                }
            });
            return;
        }

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + requestId,
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            callback.onError(MCSocialException.fromFacebook(error));
                        } else if (response.getJSONObject() != null) {
                            callback.onSuccess(requestId);
                        }
                    }
                }
        );
        request.executeAsync();
    }

    /**
     * Opens the app invite dialog with invite.data as the app link and the invite's preview image.
     */
    @Override
    public void sendInvite(final MCSInvite invite, final InviteCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeInviteError(callback, new MCSNotLoggedInException());
            return;
        }
        final AppInviteContent.Builder appInviteBuilder = new AppInviteContent.Builder();
        appInviteBuilder.setApplinkUrl(invite.data);
        appInviteBuilder.setPreviewImageUrl(invite.previewImageUrl);

        final AppInviteDialog dialog = new AppInviteDialog(MCSLifecycle.currentActivity());
        dialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
            @Override
            public void onSuccess(AppInviteDialog.Result appInviteResult) {
                // The dialog's result bundle holds the request id under "request"; when it is
                // missing the user is taken to have closed the dialog without sending.
                String requestId = appInviteResult.getData().getString("request");
                if (requestId != null) {
                    invite.setInviteId(requestId);
                    // Recipient ids are read from the same bundle by parseInvitedUserIds.
                    invite.setInvitedUserIds(parseInvitedUserIds(appInviteResult.getData()));
                    invite.setSocialId(FACEBOOK);
                    callback.onSuccess(MCSFacebook.this, invite);
                    MCSocialTracker.instance().trackInvite(MCSFacebook.this, invite);
                } else {
                    callback.onError(
                            MCSFacebook.this,
                            new MCSUserCancelException());
                }
            }

            @Override
            public void onCancel() {
                callback.onError(
                        MCSFacebook.this,
                        new MCSUserCancelException());
            }

            @Override
            public void onError(FacebookException error) {
                if (error instanceof FacebookOperationCanceledException) {
                    callback.onError(
                            MCSFacebook.this,
                            new MCSUserCancelException(error));
                } else {
                    callback.onError(
                            MCSFacebook.this,
                            new MCSocialException("Ошибка сети", error));
                }
            }
        });
        MCSLifecycle.registerResultListener(new ActivityResultListener());
        mUiThread.invokeCustom(new Runnable() {
            @Override
            public void run() {
                dialog.show(appInviteBuilder.build());
            }
        });
    }

    /**
     * Shows a game request dialog with the SEND action for the gift's object; the returned request
     * id is stored on the gift.
     */
    @Override
    public void sendGift(final MCSGift gift, final GiftCallback callback) {
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(gift.message)
                .setTitle(gift.title)
                .setActionType(GameRequestContent.ActionType.SEND)
                .setRecipients(gift.userList)
                .setObjectId(gift.objectId)
                .setData("frictionless:1")
                .build();

        final GameRequestDialog dialog = new GameRequestDialog(MCSLifecycle.currentActivity());
        MCSLifecycle.registerResultListener(new ActivityResultListener());
        dialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                gift.requestId = result.getRequestId();
                callback.onSuccess(gift);
            }

            @Override
            public void onCancel() {
                callback.onError(new MCSUserCancelException());
            }

            @Override
            public void onError(FacebookException e) {
                callback.onError(MCSocialException.fromFacebook(e));
            }
        });

        mUiThread.invokeCustom(new Runnable() {
            @Override
            public void run() {
                dialog.show(content);
            }
        });
    }

    /**
     * Result listener for publishOpenGraphTimeline; success hands back the same request object.
     */
    public interface OpenGraphCallback {

        void onSuccess(MCSOpenGraphRequest request);

        void onError(MCSocialException ex);
    }

    /**
     * Checks are made in order namespace, action, then login, and only the first failure is
     * reported; each failure reaches the callback through mUiThread.
     */
    public void publishOpenGraphTimeline(
            final MCSOpenGraphRequest request,
            final OpenGraphCallback callback) {
        if (request.namespace == null || request.namespace.length() == 0) {
            invokeOpenGraphErrorUIIfNeeded(callback,
                    new MCSIncompleteDataException(
                            MCSOpenGraphRequest.class.getSimpleName(),
                            "namespace"
                    )
            );
            return;
        }
        if (request.action == null || request.action.length() == 0) {
            invokeOpenGraphErrorUIIfNeeded(callback,
                    new MCSIncompleteDataException(
                            MCSOpenGraphRequest.class.getSimpleName(),
                            "action"
                    )
            );
            return;
        }
        if (!isLoggedIn()) {
            invokeOpenGraphErrorUIIfNeeded(callback, new MCSNotLoggedInException());
            return;
        }

        ShareOpenGraphObject.Builder shareOpenGraphObjectBuilder = new ShareOpenGraphObject.Builder();
        // Every params entry becomes a string property on the Open Graph object; an empty map
        // gives an object with no properties.
        for (Map.Entry<String, String> entry : request.params.entrySet()) {
            shareOpenGraphObjectBuilder.putString(entry.getKey(), entry.getValue());
        }
        ShareOpenGraphObject shareOpenGraphObject = shareOpenGraphObjectBuilder.build();

        // The object is always attached under the property name "gift" of the requested action
        // type.
        ShareOpenGraphAction shareOpenGraphAction = new ShareOpenGraphAction.Builder()
                .setActionType(request.action)
                .putObject("gift", shareOpenGraphObject)
                .build();

        ShareOpenGraphContent shareOpenGraphContent = new ShareOpenGraphContent.Builder()
                .setAction(shareOpenGraphAction)
                .build();

        final ShareDialog dialog = new ShareDialog(MCSLifecycle.currentActivity());

        dialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                callback.onSuccess(request);
            }

            @Override
            public void onCancel() {
                callback.onError(new MCSUserCancelException());
            }

            @Override
            public void onError(FacebookException e) {
                callback.onError(MCSocialException.fromFacebook(e));
            }
        });
        MCSLifecycle.registerResultListener(new ActivityResultListener());
        mUiThread.invokeCustom(new Runnable() {
            @Override
            public void run() {
                dialog.show(shareOpenGraphContent);
            }
        });
    }

    /**
     * Always reads the SDK's current token, so results reflect any login or logout done since the
     * last call.
     */
    private AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    /**
     * On the main thread the request starts at once; on any other thread the start is passed to
     * mUiThread.invokeCustom instead.
     */
    private void executeRequestUiIfNeeded(final GraphRequest request) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            request.executeAsync();
        } else {
            mUiThread.invokeCustom(new Runnable() {
                @Override
                public void run() {
                    request.executeAsync();
                }
            });
        }
    }

    /**
     * Queues the request together with its error callback and starts a publish-permission login;
     * the login result methods run the queue or fail every entry in it.
     */
    private void executeRequestWithPublishPermission(final GraphRequest request, ErrorCallback callback) {
        Pair<GraphRequest, ErrorCallback> task = new Pair<>(request, callback);
        mDelayedRequests.add(task);
        LoginManager.getInstance().logInWithPublishPermissions(MCSLifecycle.currentActivity(), Arrays.asList("publish_actions"));
        // The listener is registered after the login activity is started; its activity result
        // still arrives later, so it gets forwarded.
        MCSLifecycle.registerResultListener(new MCSFacebook.ActivityResultListener());
    }

    /**
     * Despite the name, the error is always handed to mUiThread, even when the caller is already
     * on the main thread.
     */
    private void invokeOpenGraphErrorUIIfNeeded(final OpenGraphCallback callback, final MCSocialException ex) {
        mUiThread.invokeCustom(new Runnable() {
            @Override
            public void run() {
                callback.onError(ex);
            }
        });
    }

    /**
     * Only fields that are non-null are added, so the Graph API applies its own defaults for the
     * rest; userId set to null leaves out the "to" target.
     */
    private static Bundle getPostParameters(MCSPost post, String userId) {
        Bundle parameters = new Bundle();
        if (post.message != null) {
            parameters.putString("message", post.message);
        }
        if (post.name != null) {
            parameters.putString("name", post.name);
        }
        if (post.caption != null) {
            parameters.putString("caption", post.caption);
        }
        if (post.description != null) {
            parameters.putString("description", post.description);
        }
        if (post.link != null) {
            parameters.putString("link", post.link);
        }
        if (post.imageURL != null) {
            parameters.putString("picture", post.imageURL);
        }
        if (post.image != null) {
            // The bitmap is sent as PNG bytes under "photo" in addition to any picture URL.
            parameters.putByteArray("photo", getImageBytes(post.image));
        }
        if (userId != null) {
            parameters.putString("to", userId);
        }
        return parameters;
    }

    /**
     * Builds link share content; with a null link the content has no URL.
     */
    private static ShareContent<?, ?> getPostContent(MCSPost post, final String userId) {

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        if (post.link != null) {
            builder.setContentUrl(Uri.parse(post.link));
        }
        if (userId != null) {
            // Anonymous ArrayList subclass holding just the one tagged user id.
            builder.setPeopleIds(new ArrayList<String>() {{
                add(userId);
            }});
        }
        return builder.build();
    }

    /**
     * Reads indexed keys "to[0]", "to[1]" and so on until the first missing key; with to[0] and
     * to[1] present and to[2] absent it returns two ids, and a missing to[0] gives an empty list.
     */
    private static List<String> parseInvitedUserIds(Bundle data) {
        List<String> ids = new ArrayList<>();
        for (;;) {
            String id = data.getString("to[" + ids.size() + "]");
            if (id == null) {
                break;
            }
            ids.add(id);
        }
        return ids;
    }

    /**
     * Feed post built from all the post's optional fields, without a target user.
     */
    private GraphRequest getPostWithUrlRequest(
            AccessToken accessToken,
            MCSPost post,
            GraphRequest.Callback callback) {
        Bundle parameters = getPostParameters(post, null);
        return new GraphRequest(accessToken, "/me/feed", parameters, HttpMethod.POST, callback);
    }

    /**
     * Photo upload uses only the message and the image bytes, sent under "picture"; link, name,
     * caption and description are not included.
     */
    private GraphRequest getPostWithImageRequest(
            AccessToken accessToken,
            MCSPost post,
            GraphRequest.Callback callback) {
        Bundle parameters = new Bundle();
        if (post.message != null) {
            parameters.putString("message", post.message);
        }
        if (post.image != null) {
            parameters.putByteArray("picture", getImageBytes(post.image));
        }
        return new GraphRequest(accessToken, "/me/photos", parameters, HttpMethod.POST, callback);
    }

    /**
     * Keeps the order of the requested ids and skips ids that are not cached; with ids a, b, c and
     * only a and c cached it returns two users. A null cache gives an empty list.
     */
    private List<MCSUser> getCachedFriends(List<String> ids) {
        List<MCSUser> users = new ArrayList<>(ids.size());
        if (mFriends != null) {
            for(String id : ids) {
                if (mFriends.containsKey(id)) {
                    users.add(mFriends.get(id));
                }
            }
        }
        return users;
    }

    @Override
    public int socialId() {
        return FACEBOOK;
    }

    private static byte[] getImageBytes(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Decides whether instance() builds anything; an empty app id counts as disabled.
     */
    static boolean isEnabled() {
        return APP_ID != null && APP_ID.length() > 0;
    }

    /**
     * Returns a new mutable list each time; with no extra permissions it is just public_profile,
     * and extra ["email"] gives email then public_profile.
     */
    static List<String> getLoginPermissions() {
        List<String> permissions = APP_ADDITIONAL_PERMISSIONS != null ?
                new ArrayList<>(Arrays.asList(APP_ADDITIONAL_PERMISSIONS)) :
                new ArrayList<String>(2);
        if (!permissions.contains("public_profile")) {
            permissions.add("public_profile");
        }
        return permissions;
    }


    /**
     * A login with queued publish requests runs them instead of calling mLoginCallback; otherwise
     * the login success goes to the stored login callback.
     */
    @Override
    public void onSuccess(LoginResult result) {
        MCSLog.v("Facebook login success" + result);
        if (mDelayedRequests.isEmpty()) {
            mLoginCallback.onSuccess(this);
        } else {
            for (Pair<GraphRequest, ErrorCallback> task : mDelayedRequests) {
                // Each queued request starts here without a new permission check; their results go
                // to the GraphRequest callbacks given when they were built.
                task.first.executeAsync();
            }
            // Cleared after the loop so requests queued before this login are not run again;
            // CopyOnWriteArrayList lets the loop iterate over a snapshot while entries are added.
            mDelayedRequests.clear();
        }
    }

    /**
     * A cancel fails every queued publish request with a user cancel; with nothing queued it fails
     * the login callback instead.
     */
    @Override
    public void onCancel() {
        MCSLog.v("Facebook login canceled");
        if (mDelayedRequests.isEmpty()) {
            mLoginCallback.onError(this, new MCSUserCancelException());
        } else {
            for (Pair<GraphRequest, ErrorCallback> task : mDelayedRequests) {
                task.second.onError(this, new MCSUserCancelException());
            }
            mDelayedRequests.clear();
        }
    }

    /**
     * Maps FacebookOperationCanceledException to a user cancel and any other SDK error to a
     * general social error, sent to the queued requests when there are any, else to the login
     * callback.
     */
    @Override
    public void onError(FacebookException error) {
        MCSLog.v("Facebook login error" + error);
        error.printStackTrace();
        if (mDelayedRequests.isEmpty()) {
            mLoginCallback.onError(this, (error instanceof FacebookOperationCanceledException) ?
                    new MCSUserCancelException(error) : new MCSocialException(error));
        } else {
            for (Pair<GraphRequest, ErrorCallback> task : mDelayedRequests) {
                task.second.onError(this, (error instanceof FacebookOperationCanceledException) ?
                        new MCSUserCancelException(error) : new MCSocialException(error));
            }
            mDelayedRequests.clear();
        }
    }

    /**
     * Reads Facebook settings from the library's XML configuration and writes them straight into
     * the static fields that instance() and login use.
     */
    static class ExternalSDK implements MCSConfig.ExternalSDK {

        @Override
        public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
            String sdkName = getSdkName();
            // The parser must be on a start tag named by getSdkName(), with all settings held as
            // attributes of that element.
            parser.require(XmlPullParser.START_TAG, null, sdkName);
            int attributeCount = parser.getAttributeCount();
            for (int i = 0; i < attributeCount; i++) {
                String attributeName = parser.getAttributeName(i);
                String attributeValue = parser.getAttributeValue(i);
                if ("AppId".equals(attributeName)) {
                    MCSFacebook.APP_ID = attributeValue;
                }
                if ("AdditionalPermissions".equals(attributeName)) {
                    // The attribute is split on commas with no trimming, so "email,user_friends"
                    // gives two permissions.
                    MCSFacebook.APP_ADDITIONAL_PERMISSIONS = attributeValue.split(",");
                }
            }
            // Expects the closing tag next, so the element must have no child elements; attributes
            // other than AppId and AdditionalPermissions are ignored.
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, sdkName);
        }

        @Override
        public String getSdkName() {
            return "Facebook";
        }
    }

    /**
     * One-shot bridge from activity results to the SDK: each instance handles the next activity
     * result it receives and then removes itself.
     */
    private final class ActivityResultListener implements MCSLifecycle.ActivityResultListener {

        @Override
        public void onActivityResult(Activity self, int requestCode, int resultCode, Intent data) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
            // Unregistering after the first result keeps listeners from building up across
            // repeated logins and dialogs, each of which registers a new one.
            MCSLifecycle.unregisterResultListener(this);
        }
    }
}
