/*
 * Connects the shared social layer to the VKontakte SDK. A lazily created singleton restores a
 * saved access token, initializes the SDK with an app id from the XML config or from setParams,
 * and mirrors SDK token changes into mAccessToken and shared preferences. Operations that talk to
 * the server first call isLoggedIn, which also refreshes mAccessToken from the SDK. They then
 * build a VKRequest, start it on the main thread through executeRequestUiIfNeeded, and turn the
 * JSON or parsed-model response into a callback result or an MCSocialException. Wall posts with an
 * image take two steps: a background photo upload, then a wall.post whose attachments name the
 * uploaded photo.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ID сети: 5
 *
 * <p>Возможности:</p>
 * <ul>
 *     <li>Чтение данных</li>
 *     <li>{@link #postOnWallDialog}: Не поддерживается</li>
 *     <li>{@link #postOnWall}: Постинг только на стену текущего пользователя</li>
 *     <li>{@link #sendInvite}: Не поддерживается</li>
 *     <li>{@link #sendGameRequest}: Поддерживается</li>
 *     <li>{@link #sendGift}: Не поддерживаются</li>
 *     <li>{@link #checkGifts}: Не поддерживается</li>
 *     <li>{@link #joinGroup}, {@link #leaveGroup}, {@link #isGroupMember}: Поддерживаются</li>
 * </ul>
 *
 * <p>Настройки в конфигурационном файле:</p>
 * <ul>
 *     <li>AppId (private): ID приложения из настроек VKontakte</li>
 * </ul>
 */
public class MCSVKontakte extends MCSocial {

    /**
     * Extra profile fields passed as the fields parameter of users.get in getUsers; a field not
     * listed here is not requested, so MCSVkUser.fromVKUser cannot fill it.
     */
    private static final String USER_FIELDS = "id,first_name,last_name,sex,bdate,country,city,photo_50," +
            "photo_100,photo_200,photo_max,nickname,screen_name";
    /**
     * Preference key shared by the token tracker, login, logout and the constructor; all four must
     * use the same key, or a saved token will not be found on the next start.
     */
    private static final String TOKEN_PREFERENCE_NAME = "com.my.mcsocial.vk.token";

    /**
     * Lazily created singleton; it stays null for as long as APP_ID is 0.
     */
    private static MCSVKontakte mInstance = null;
    /**
     * Application id, where 0 means VKontakte support is disabled (see isEnabled). It is set by
     * setParams or ExternalSDK.readSettings and must be set before the first instance() call,
     * because the constructor hands it to VKSdk.customInitialize.
     */
    private static int APP_ID = 0;

    /**
     * Keeps mAccessToken in step with the SDK's current token and saves each non-null new token. A
     * null new token only clears the field and leaves the copy in preferences as it was. The
     * callback reads mContext, which the constructor sets before tracking starts.
     */
    private VKAccessTokenTracker mVKAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(@Nullable VKAccessToken oldToken, @Nullable VKAccessToken newToken) {
            mAccessToken = newToken;
            if (mAccessToken != null) {
                mAccessToken.saveTokenToSharedPreferences(mContext, TOKEN_PREFERENCE_NAME);
            }
        }
    };

    private final MCSUiThreadHelper mUiThread;
    private Context mContext;
    private VKAccessToken mAccessToken;

    /**
     * The order of steps matters. mContext must exist before the saved token is read. Tracking
     * starts before VKSdk.customInitialize, so a token change the SDK reports while it initializes
     * already reaches the tracker.
     */
    private MCSVKontakte() {
        super();
        mContext = getAppContext();
        // Restores the token saved by an earlier session; this is null when none was saved.
        mAccessToken = VKAccessToken.tokenFromSharedPreferences(mContext, TOKEN_PREFERENCE_NAME);
        mVKAccessTokenTracker.startTracking();
        VKSdk.customInitialize(mContext, APP_ID, null);
        mUiThread = new MCSUiThreadHelper(mContext, this);
    }

    /**
     * Creates nothing and returns null while APP_ID is 0. It is synchronized so that concurrent
     * first calls build only one object.
     */
    public static synchronized MCSVKontakte instance() {
        if (mInstance == null && isEnabled()) {
            mInstance = new MCSVKontakte();
        }

        return mInstance;
    }

    /**
     * An alternative to the XML AppId attribute; it only takes effect if called before instance()
     * first creates the object.
     */
    public static void setParams(int appId) {
        MCSLog.v("MCSVKontakte.setParams('%s')", appId);
        APP_ID = appId;
    }

    public int socialId() {
        return VKONTAKTE;
    }

    /**
     * Returns null when no token is held; it does not consult the SDK. The expiry is an absolute
     * time in seconds: created is divided by 1000 and expiresIn is added. For example, created
     * 5,000,000 and expiresIn 3600 give 5000 + 3600 = 8600. An expiresIn of 0 is passed through as
     * 0 instead of becoming the creation time.
     */
    @Override
    public MCSAuthInfo getAuthInfo() {
        if (mAccessToken == null) {
            return null;
        }

        final long expTtl = mAccessToken.expiresIn == 0 ? 0 : mAccessToken.created / 1000 + mAccessToken.expiresIn;
        return new MCSAuthInfo(socialId(), mAccessToken.accessToken, mAccessToken.secret, expTtl);
    }

    /**
     * If the SDK already has a session, this succeeds at once with the SDK's current token and
     * shows no UI. Otherwise it registers an activity-result listener before VKSdk.login opens the
     * authorization screen on the current activity, so the result is forwarded to
     * VKSdk.onActivityResult. The listener unregisters itself in both outcomes. A null token and
     * any SDK error are both reported as MCSUserCancelException.
     */
    public void login(final LoginCallback callback) {
        if (isLoggedIn()) {
            mAccessToken = VKAccessToken.currentToken();
            callback.onSuccess(this);
            return;
        }

        MCSLifecycle.ActivityResultListener l = new MCSLifecycle.ActivityResultListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // The anonymous listener keeps a reference to itself here so that the nested VK
                // callback can unregister it.
                final MCSLifecycle.ActivityResultListener listener = this;
                VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
                    @Override
                    public void onResult(VKAccessToken res) {
                        MCSLifecycle.unregisterResultListener(listener);
                        mAccessToken = res;
                        if (mAccessToken != null) {
                            mAccessToken.saveTokenToSharedPreferences(mContext, TOKEN_PREFERENCE_NAME);
                            // Login is tracked only after an interactive login, not on the fast
                            // path at the top of the method.
                            MCSocialTracker.instance().trackLogin(MCSVKontakte.this);
                            callback.onSuccess(MCSVKontakte.this);
                        } else {
                            callback.onError(instance(), new MCSUserCancelException());
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        MCSLifecycle.unregisterResultListener(listener);
                        callback.onError(instance(), new MCSUserCancelException());
                    }
                });
            }
        };
        MCSLifecycle.registerResultListener(l);
        // Permissions for the operations below: wall posting, photo upload, group join, leave and
        // membership, and the friends list.
        String[] scopes = {"wall", "photos", "groups", "friends"};
        VKSdk.login(MCSLifecycle.currentActivity(), scopes);
    }

    /**
     * Ends the SDK session first. If a token is held, it is saved once more with created and
     * expiresIn set to -1 and then dropped, so the stored copy no longer carries the old timing
     * values. Without a token, only the SDK logout runs.
     */
    public void logout() {
        VKSdk.logout();
        if (mAccessToken == null)
            return;
        mAccessToken.created = -1;
        mAccessToken.expiresIn = -1;
        mAccessToken.saveTokenToSharedPreferences(mContext, TOKEN_PREFERENCE_NAME);
        mAccessToken = null;
    }

    /**
     * On each successful check, mAccessToken is refreshed from the SDK, so code that follows this
     * check reads the SDK's current token, including userId. When the SDK reports no session,
     * mAccessToken is left unchanged.
     */
    public boolean isLoggedIn() {
        boolean isLogged = VKSdk.isLoggedIn();
        if (isLogged) {
            mAccessToken = VKAccessToken.currentToken();
        }
        return isLogged;
    }

    /**
     * Loads the profile of the token's own user; because the call goes through getUser, the result
     * is also sent to analytics.
     */
    public void getCurrentUser(final UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
            return;
        }

        getUser(mAccessToken.userId, callback);
    }

    /**
     * Calls friends.get without parameters and returns the items array as strings in server order;
     * optString turns ids such as [1, 2, 3] into "1", "2", "3". The friend count is sent to
     * MCSocialTracker after the caller's onSuccess. A response without response or items becomes a
     * generic MCSocialException that carries the JSON exception as its cause.
     */
    public void getFriendsIds(final UserIdsCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
            return;
        }

        VKRequest friendsGetRequest = new VKRequest("friends.get");
        friendsGetRequest.useSystemLanguage = true;
        executeRequestUiIfNeeded(friendsGetRequest, new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject jsonFriends = response.json.getJSONObject("response");
                    JSONArray jsonFriendsItems = jsonFriends.getJSONArray("items");
                    List<String> userIds = new ArrayList<String>(jsonFriendsItems.length());
                    for (int i = 0; i < jsonFriendsItems.length(); ++i) {
                        userIds.add(jsonFriendsItems.optString(i));
                    }

                    callback.onSuccess(MCSVKontakte.this, userIds);
                    MCSocialTracker.instance().sendFriends(MCSVKontakte.this, userIds.size(), null);
                } catch (JSONException e) {
                    callback.onError(MCSVKontakte.this, new MCSocialException("Неожиданный ответ от сервера", e));
                }
            }

            @Override
            public void onError(VKError error) {
                callback.onError(MCSVKontakte.this, MCSocialException.fromVKontakte(error));
            }
        });
    }

    /**
     * Wraps getUsers with a one-element list. Exactly one result counts as success. Zero or
     * several results, or server error code 113, become MCSNotFoundException for this id, and
     * other errors pass through unchanged. Analytics receives the profile only when id equals the
     * token's userId, compared as strings.
     */
    public void getUser(final String id, final UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
            return;
        }

        getUsers(Arrays.asList(id), new UserListCallback() {
            @Override
            public void onSuccess(MCSocial social, List<MCSUser> results) {
                if (results.size() == 1) {
                    MCSUser result = results.get(0);
                    callback.onSuccess(social, result);

                    // Отсылаем данные в аналитику только для текущего пользователя
                    if (id.equals(mAccessToken.userId)) {
                        MCSocialTracker.instance().sendUserInfo(social, result);
                    }
                } else {
                    callback.onError(social, new MCSNotFoundException(MCSNotFoundException.RESOURCE_USER, id));
                }
            }

            @Override
            public void onError(MCSocial social, MCSocialException e) {
                if (e.getCode() == 113) {
                    callback.onError(social, new MCSNotFoundException(MCSNotFoundException.RESOURCE_USER, id));
                } else {
                    callback.onError(social, e);
                }
            }
        });
    }

    /**
     * Joins ids with commas into user_ids, so ["1", "5"] becomes "1,5". The SDK parses the
     * response into VKApiUserFull models, which are mapped to MCSUser one by one in response
     * order. Results are not matched against the requested ids.
     */
    public void getUsers(List<String> ids, final UserListCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
            return;
        }

        VKParameters params = new VKParameters();
        params.put("user_ids", MCSUtils.listToString(ids, ","));
        params.put("fields", USER_FIELDS);
        VKRequest call = VKApi.users().get(params);
        VKRequest.VKRequestListener listener = new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // The unchecked cast relies on users().get producing a parsed VKList of full user
                // models.
                VKList<VKApiUserFull> vkusers = (VKList<VKApiUserFull>) response.parsedModel;
                List<MCSUser> users = new ArrayList<MCSUser>(vkusers.size());
                for (int i = 0; i < vkusers.size(); ++i) {
                    VKApiUserFull vkuser = vkusers.get(i);
                    users.add(MCSVkUser.fromVKUser(vkuser));
                }

                callback.onSuccess(MCSVKontakte.this, users);
            }

            @Override
            public void onError(VKError error) {
                callback.onError(MCSVKontakte.this, MCSocialException.fromVKontakte(error));
            }
        };
        call.useSystemLanguage = true;
        executeRequestUiIfNeeded(call, listener);
    }

    @Override
    public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokePostError(callback, new MCSNotLoggedInException());
            return;
        }

        if (post.image != null) {
            uploadWallImageAndPost(post, callback, 0L);
        } else {
            postOnWallInternal(post, callback, null, 0);
        }
    }

    @Override
    public void postOnWallDialog(MCSPost post, final PostOnWallCallback callback) {
        MCSLog.w("MCSVKontakte.postOnWallDialog does nothing!");
    }

    @Override
    public void postOnUserWall(final MCSPost post, String userId, final PostOnWallCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokePostError(callback, new MCSNotLoggedInException());
            return;
        }

        if (post.image != null) {
            uploadWallImageAndPost(post, callback, Long.parseLong(userId));
        } else {
            postOnWallInternal(post, callback, null, Long.parseLong(userId));
        }
    }

    @Override
    public void sendInvite(MCSInvite invite, InviteCallback callback) {
        MCSLog.w("MCSVKontakte.sendInvite does nothing!");
    }

    @Override
    public void sendGameRequest(final MCSInvite invite, final InviteCallback callback) {
        if (!isLoggedIn()) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    callback.onError(MCSVKontakte.this, new MCSNotLoggedInException());
                }
            };
            mUiThread.invokeCustom(r);
            return;
        }

        VKParameters params = new VKParameters();
        params.put("user_id", invite.userIdsToInvite().get(0));
        params.put("type", "invite");
        params.put("text", invite.message);
        params.put("separate", 1);
        VKRequest call = new VKRequest("apps.sendRequest", params);
        VKRequest.VKRequestListener listener = new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // A completed response may still hold an error object, whose error_code becomes
                // the MCSocialException code. On success, the numeric request id becomes the
                // invite id, and the invited list is set to that single user.
                if (!response.json.has("error")) {
                    try {
                        int id = response.json.getInt("response");
                        invite.setInviteId(String.valueOf(id));
                        invite.setInvitedUserIds(Arrays.asList(invite.userIdsToInvite().get(0)));
                        callback.onSuccess(MCSVKontakte.this, invite);
                    } catch (JSONException e) {
                        callback.onError(MCSVKontakte.this, new MCSocialException("Неожиданный ответ от сервера", e));
                    }

                    return;
                }

                try {
                    JSONObject error = response.json.getJSONObject("error");
                    int errCode = (int) error.getLong("error_code");
                    callback.onError(MCSVKontakte.this, new MCSocialException(errCode, "Can not send invite"));
                } catch (JSONException e) {
                    callback.onError(MCSVKontakte.this, new MCSocialException("Неожиданный ответ от сервера", e));
                }
            }

            @Override
            public void onError(VKError error) {
                callback.onError(MCSVKontakte.this, MCSocialException.fromVKontakte(error));
            }
        };
        call.useSystemLanguage = true;
        executeRequestUiIfNeeded(call, listener);
    }

    @Override
    public void sendGift(MCSGift gift, GiftCallback callback) {
        MCSLog.w("MCSVKontakte.sendGift does nothing!");
    }

    @Override
    public void checkGifts(GiftCheckCallback callback) {
        MCSLog.w("MCSVKontakte.checkGifts does nothing!");
    }

    /**
     * Builds the wall.post parameters: the message, owner_id only when it is positive, and
     * attachments only when getAttachmentsParameter returns non-empty text. On success, the
     * returned post_id and the network id are written into the same MCSPost object before the
     * caller's onSuccess runs, and analytics tracking follows.
     */
    private void postOnWallInternal(final MCSPost post, final PostOnWallCallback callback,
                                    MediaInfo img, long ownerId) {
        VKParameters params = new VKParameters();
        params.put("message", post.message);
        if (ownerId > 0) {
            params.put("owner_id", ownerId);
        }

        // img is null for text-only posts, so only the link can become an attachment.
        String attachments = getAttachmentsParameter(post, img);
        if (attachments.length() > 0) {
            params.put("attachments", attachments);
        }

        VKRequest call = VKApi.wall().post(params);
        VKRequest.VKRequestListener l = new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject wallResponse = response.json.getJSONObject("response");
                    long postId = wallResponse.getLong("post_id");

                    post.setId(String.valueOf(postId));
                    post.setSocialId(VKONTAKTE);
                    callback.onSuccess(MCSVKontakte.this, post);
                    MCSocialTracker.instance().trackPost(MCSVKontakte.this, post);
                } catch (JSONException e) {
                    callback.onError(MCSVKontakte.this, new MCSocialException("Неожиданный ответ от сервера", e));
                }
            }

            @Override
            public void onError(VKError error) {
                callback.onError(MCSVKontakte.this, MCSocialException.fromVKontakte(error));
            }
        };
        call.useSystemLanguage = true;
        executeRequestUiIfNeeded(call, l);
    }

    /**
     * Calls groups.join and treats a response value of exactly 1 as success; any other integer
     * becomes the code of an MCSocialException. An error object in a completed response is mapped
     * through its error_code. The not-logged-in error is posted through mUiThread.
     */
    public void joinGroup(final String groupId, final MCSOperationCallback callback) {
        if (!isLoggedIn()) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    callback.onError(new MCSNotLoggedInException());
                }
            };
            mUiThread.invokeCustom(r);
            return;
        }

        VKParameters params = new VKParameters();
        params.put("group_id", groupId);
        VKRequest call = VKApi.groups().join(params);
        VKRequest.VKRequestListener l = new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (!response.json.has("error")) {
                    try {
                        int value = response.json.getInt("response");
                        if (value == 1) {
                            callback.onSuccess();
                        } else {
                            callback.onError(new MCSocialException(value, "Can not join group"));
                        }
                    } catch (JSONException e) {
                        callback.onError(new MCSocialException("Неожиданный ответ от сервера", e));
                    }

                    return;
                }

                try {
                    JSONObject error = response.json.getJSONObject("error");
                    int errCode = (int) error.getLong("error_code");
                    callback.onError(new MCSocialException(errCode, "Can not join group"));
                } catch (JSONException e) {
                    callback.onError(new MCSocialException("Неожиданный ответ от сервера", e));
                }
            }

            @Override
            public void onError(VKError error) {
                callback.onError(MCSocialException.fromVKontakte(error));
            }
        };
        call.useSystemLanguage = true;
        executeRequestUiIfNeeded(call, l);
    }

    /**
     * Mirrors joinGroup, using groups.leave: a response of 1 is success, and any other value or an
     * error object's error_code becomes the MCSocialException code.
     */
    public void leaveGroup(final String groupId, final MCSOperationCallback callback) {
        if (!isLoggedIn()) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    callback.onError(new MCSNotLoggedInException());
                }
            };
            mUiThread.invokeCustom(r);
            return;
        }

        VKParameters params = new VKParameters();
        params.put("group_id", groupId);
        VKRequest call = VKApi.groups().leave(params);
        VKRequest.VKRequestListener l = new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (!response.json.has("error")) {
                    try {
                        int value = response.json.getInt("response");
                        if (value == 1) {
                            callback.onSuccess();
                        } else {
                            callback.onError(new MCSocialException(value, "Can not join group"));
                        }
                    } catch (JSONException e) {
                        callback.onError(new MCSocialException("Неожиданный ответ от сервера", e));
                    }

                    return;
                }

                try {
                    JSONObject error = response.json.getJSONObject("error");
                    int errCode = (int) error.getLong("error_code");
                    callback.onError(new MCSocialException(errCode, "Can not join group"));
                } catch (JSONException e) {
                    callback.onError(new MCSocialException("Неожиданный ответ от сервера", e));
                }
            }

            @Override
            public void onError(VKError error) {
                callback.onError(MCSocialException.fromVKontakte(error));
            }
        };
        call.useSystemLanguage = true;
        executeRequestUiIfNeeded(call, l);
    }

    @Override
    public void isGroupMember(final String groupId, final MCSGroupMemberCallback callback) {
        if (!isLoggedIn()) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    callback.onError(new MCSNotLoggedInException());
                }
            };
            mUiThread.invokeCustom(r);
            return;
        }

        VKParameters params = new VKParameters();
        params.put("group_id", groupId);
        params.put("user_id", mAccessToken.userId);
        VKRequest call = VKApi.groups().isMember(params);
        VKRequest.VKRequestListener l = new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (!response.json.has("error")) {
                    try {
                        int value = response.json.getInt("response");
                        callback.onSuccess(value == 1);
                    } catch (JSONException e) {
                        callback.onError(new MCSocialException("Неожиданный ответ от сервера", e));
                    }

                    return;
                }

                try {
                    JSONObject error = response.json.getJSONObject("error");
                    int errCode = (int) error.getLong("error_code");
                    callback.onError(new MCSocialException(errCode, "Can not join group"));
                } catch (JSONException e) {
                    callback.onError(new MCSocialException("Неожиданный ответ от сервера", e));
                }
            }

            @Override
            public void onError(VKError error) {
                callback.onError(MCSocialException.fromVKontakte(error));
            }
        };
        call.useSystemLanguage = true;
        executeRequestUiIfNeeded(call, l);
    }

    /**
     * Builds the comma-separated attachments value: the uploaded photo as photo<owner>_<id> when
     * both ids are positive, followed by the link. Owner 12, photo 34 and link "L" give
     * "photo12_34,L". With no photo, the link stands alone with no leading comma. With neither,
     * the result is empty and the caller leaves out the parameter.
     */
    private String getAttachmentsParameter(MCSPost post, MediaInfo img) {
        String result = "";
        String sep = "";
        if (img != null && img.ownerId > 0 && img.mediaId > 0) {
            result += String.format("photo%d_%d", img.ownerId, img.mediaId);
            sep = ",";
        }

        if (post.link != null && post.link.length() > 0) {
            result += sep + post.link;
        }

        return result;
    }

    /**
     * Starts the upload from a background thread. The upload uses the token's userId, and ownerId
     * is used only for the wall post itself. From the upload's onComplete, the first photo of the
     * parsed array is passed as MediaInfo to postOnWallInternal, whose request goes back to the UI
     * thread. If the upload fails, the error goes to the caller's callback and nothing is posted.
     */
    private void uploadWallImageAndPost(final MCSPost post, final PostOnWallCallback callback, final long ownerId) {
        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                VKRequest photoReq = VKApi.uploadWallPhotoRequest(new VKUploadImage(post.image, new VKImageParameters()),
                        Long.parseLong(mAccessToken.userId), 0);
                photoReq.useSystemLanguage = true;
                photoReq.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        VKApiPhoto photo = ((VKPhotoArray) response.parsedModel).get(0);
                        postOnWallInternal(post, callback, new MediaInfo(photo), ownerId);
                    }

                    @Override
                    public void onError(VKError error) {
                        callback.onError(MCSVKontakte.this, MCSocialException.fromVKontakte(error));
                    }
                });
            }
        });
    }

    /**
     * Runs the request at once when the current thread is the main looper's thread, and otherwise
     * posts it through mUiThread. As a result, every request in this class except the photo upload
     * is started from the UI thread.
     */
    private void executeRequestUiIfNeeded(final VKRequest request, final VKRequest.VKRequestListener listener) {
        // Запрос всегда запускается из UI-потока
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            request.executeWithListener(listener);
        } else {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    request.executeWithListener(listener);
                }
            };
            mUiThread.invokeCustom(r);
        }
    }

    /**
     * Enabled exactly when a non-zero app id has been configured.
     */
    static boolean isEnabled() {
        return APP_ID != 0;
    }

    /**
     * Keeps only the owner id and photo id of an uploaded photo, which is all
     * getAttachmentsParameter needs.
     */
    private static class MediaInfo {

        final long ownerId;
        final long mediaId;

        MediaInfo(VKApiPhoto photo) {
            ownerId = photo.owner_id;
            mediaId = photo.id;
        }
    }

    static final class ExternalSDK implements MCSConfig.ExternalSDK {

        /**
         * Expects the parser to be on a start tag named VKontakte. Only the AppId attribute is
         * read, parsed as a decimal int into APP_ID, and other attributes are skipped. A
         * non-numeric AppId throws NumberFormatException. The element must have no child elements:
         * after nextTag the parser must be on the matching end tag, or require throws
         * XmlPullParserException.
         */
        public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
            final String sdkName = getSdkName();
            parser.require(XmlPullParser.START_TAG, null, sdkName);

            int attrCount = parser.getAttributeCount();
            for (int i = 0; i < attrCount; ++i) {
                String attrName = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);

                if ("AppId".equals(attrName)) {
                    APP_ID = Integer.valueOf(value);
                    MCSLog.i("Init VK");
                }
            }

            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, sdkName);
        }

        public String getSdkName() {
            return "VKontakte";
        }
    }
}
