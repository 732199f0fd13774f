/*
 * Adapts the Odnoklassniki Android SDK to the MCSocial interface as a lazily created singleton.
 * The app id and keys come from setParams or from the XML config read by ExternalSDK, and
 * instance() builds the object only once all three are non-empty. Login, logout and token state go
 * straight to the SDK. Data calls first check the login, then wrap an SDK request in an
 * OkOperation added to MCSOkQueue. Each operation's onSuccess or onError turns the JSON reply into
 * models or errors and hands them to the callbacks through MCSUiThreadHelper. The queue starts in
 * the constructor and is then started or stopped as MCSLifecycle reports an activity or none.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;

import com.my.mcsocial.MCSOkQueue.OkOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class MCSOdnoklassniki extends MCSocial {

    /**
     * Created only inside the synchronized instance(), so concurrent first calls build a single
     * object.
     */
    private static MCSOdnoklassniki mInstance;

    private final Context mContext;
    /**
     * Every callback result in this class goes through this helper rather than being invoked
     * directly.
     */
    private final MCSUiThreadHelper mUiThread;
    private final Odnoklassniki mOdnoklassniki;
    /**
     * Each data request is added to this queue instead of calling the SDK directly;
     * ActivityListener starts and stops it.
     */
    private final MCSOkQueue mQueue;

    /**
     * The static keys are shared by ExternalSDK, setParams and isEnabled. They must be set before
     * the first instance() call, because the constructor passes them to
     * Odnoklassniki.createInstance and later changes do not reach the created SDK.
     */
    private static String APP_ID;
    private static String APP_PUBLIC_KEY;
    private static String APP_SECRET_KEY;

    /**
     * Reads the config element named by getSdkName. Its AppId, AppPublicKey and AppSecretKey
     * attributes set the static keys, by exact, case-sensitive name; any other attribute is
     * ignored.
     */
    static class ExternalSDK implements MCSConfig.ExternalSDK {

        @Override
        public String getSdkName() {
            return "Odnoklassniki";
        }

        @Override
        public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
            String sdkName = getSdkName();
            // The parser must be positioned on that element's start tag, or require throws
            // XmlPullParserException.
            parser.require(XmlPullParser.START_TAG, null, sdkName);

            for (int i = 0, count = parser.getAttributeCount(); i < count; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);

                if (attrName.equals("AppId")) {
                    APP_ID = attrValue;
                } else if (attrName.equals("AppPublicKey")) {
                    APP_PUBLIC_KEY = attrValue;
                } else if (attrName.equals("AppSecretKey")) {
                    APP_SECRET_KEY = attrValue;
                }
            }

            /* Tag contents, if any: */
            parser.nextTag();
            // nextTag followed by require(END_TAG) means the element must be empty or hold only
            // whitespace; a child element makes require throw.
            parser.require(XmlPullParser.END_TAG, null, sdkName);
        }
    }

    /**
     * Returns null while isEnabled is false. Once an instance exists it is kept, even if the keys
     * are changed afterwards.
     */
    public static synchronized MCSOdnoklassniki instance() {
        if (mInstance == null && isEnabled()) {
            mInstance = new MCSOdnoklassniki();
        }
        return mInstance;
    }

    private MCSOdnoklassniki() {
        mContext = getAppContext();
        mUiThread = new MCSUiThreadHelper(mContext, this);

        // The argument order here is id, secret key, public key, which differs from the order of
        // setParams and of the config attributes.
        mOdnoklassniki = Odnoklassniki.createInstance(mContext, APP_ID, APP_SECRET_KEY, APP_PUBLIC_KEY);
        mQueue = new MCSOkQueue(mOdnoklassniki, mContext);

        // The queue starts right away, before any activity event arrives from the listener
        // registered below.
        mQueue.start();
        MCSLifecycle.registerListener(new ActivityListener());
    }

    @Override
    public int socialId() {
        return ODNOKLASSNIKI;
    }

    public static void setParams(String appId, String appPublicKey, String appSecretKey) {
        // The secret key is logged as "***"; only the id and public key appear in the log.
        MCSLog.v("MCSOdnoklassniki.setParams('%s', '%s', '%s')", appId, appPublicKey, "***");

        APP_ID = appId;
        APP_PUBLIC_KEY = appPublicKey;
        APP_SECRET_KEY = appSecretKey;
    }

    @Override
    public MCSAuthInfo getAuthInfo() {
        if (mOdnoklassniki == null) {
            return null;
        }
        // Only the SDK's current access token is exposed; the remaining MCSAuthInfo arguments are
        // null and 0.
        return new MCSAuthInfo(socialId(), mOdnoklassniki.getCurrentAccessToken(), null, 0);
    }

    @Override
    public void login(final LoginCallback callback) {
        // Each of the three outcomes removes this listener before calling back, so it serves only
        // this login attempt.
        mOdnoklassniki.setTokenRequestListener(new OkTokenRequestListener() {

            @Override
            public void onSuccess(String token) {
                mOdnoklassniki.removeTokenRequestListener();
                callback.onSuccess(MCSOdnoklassniki.this);
                // The login is tracked after the caller's callback has run, and only on success.
                MCSocialTracker.instance().trackLogin(MCSOdnoklassniki.this);
            }

            @Override
            public void onError() {
                mOdnoklassniki.removeTokenRequestListener();
                callback.onError(MCSOdnoklassniki.this, new MCSocialException());
            }

            @Override
            public void onCancel() {
                mOdnoklassniki.removeTokenRequestListener();
                callback.onError(MCSOdnoklassniki.this, new MCSUserCancelException());
            }
        });

        // When a token is already stored, login refreshes it instead of opening the authorization
        // screen.
        if (isLoggedIn()) {
            mOdnoklassniki.refreshToken(mContext);
        } else {
            // Authorization is started from the activity that MCSLifecycle reports as current at
            // call time.
            mOdnoklassniki.requestAuthorization(MCSLifecycle.currentActivity(), false, "VALUABLE ACCESS");
        }
    }

    @Override
    public void logout() {
        mOdnoklassniki.clearTokens(mContext);
    }

    @Override
    public boolean isLoggedIn() {
        // Being logged in means only that the SDK holds an access token; no request is made to
        // validate it here.
        return mOdnoklassniki.hasAccessToken();
    }

    @Override
    public void getCurrentUser(final UserCallback callback)
    {
            // When not logged in, the error goes to the callback through the UI helper and nothing
            // is queued.
            if (!isLoggedIn()) {
                final MCSNotLoggedInException error = new MCSNotLoggedInException();
                mUiThread.invokeUserError(callback, error);
                return;
            }

            mQueue.add(new OkOperation() {

                @Override
                public String execute(Odnoklassniki okApi) throws IOException {
                    final Map<String,String> params = new Hashtable<String,String>();
                    params.put("fields", USER_FIELDS);
                    // The fields parameter limits the reply to the columns listed in USER_FIELDS.
                    return okApi.request("users.getCurrentUser", params, "get");
                }

                @Override
                public void onSuccess(JSONObject response) throws JSONException {
                    // users.getCurrentUser returns the user as the whole response object, whereas
                    // users.getInfo wraps users in an "array" list.
                    final MCSUser user = MCSOkUser.fromJsonObject(response);
                    mUiThread.invokeUserSuccess(callback, user);
                    // The user is sent to the tracker after the caller's callback.
                    MCSocialTracker.instance().sendUserInfo(MCSOdnoklassniki.this, user);
                }

                @Override
                public void onError(MCSocialException error)  {
                    mUiThread.invokeUserError(callback, error);
                }
            });
    }

    @Override
    public void getFriendsIds(final UserIdsCallback callback) {
        if (!isLoggedIn()) {
            final MCSNotLoggedInException error = new MCSNotLoggedInException();
            mUiThread.invokeUserIdsError(callback, error);
        } else {
            mQueue.add(new OkOperation() {

                @Override
                public String execute(Odnoklassniki okApi) throws IOException {
                    // no need to add any params
                    return okApi.request("friends.get", "get");
                }

                @Override
                public void onSuccess(JSONObject response) throws JSONException {
                    // extractIds throws on a reply without "array", so the tracker is not reached
                    // in that case.
                    final List<String> ids = extractIds(response);
                    mUiThread.invokeUserIdsSuccess(callback, ids);
                    // Only the number of friend ids goes to the tracker.
                    MCSocialTracker.instance().sendFriends(MCSOdnoklassniki.this, ids.size(), null);
                }

                @Override
                public void onError(MCSocialException error)  {
                    mUiThread.invokeUserIdsError(callback, error);
                }
            });
        }
    }

    /**
     * The maximum number of ids per users.getInfo call; getUsers splits longer lists into chunks
     * of this size.
     */
    private static final int USERS_MAX_COUNT = 100;
    /**
     * The field list shared by all user queries, so every parsed MCSUser is built from the same
     * columns.
     */
    private static final String USER_FIELDS = "UID,FIRST_NAME,LAST_NAME,NAME,GENDER,BIRTHDAY,pic50x50,pic128x128,pic190x190,pic640x480,LOCATION";

    @Override
    public void getUser(final String uid, final UserCallback callback) {

        if (!isLoggedIn()) {
            final MCSNotLoggedInException error = new MCSNotLoggedInException();
            mUiThread.invokeUserError(callback, error);
        } else {

            mQueue.add(new OkOperation() {

                @Override
                public String execute(Odnoklassniki okApi) throws IOException {
                    final Map<String,String> params = new Hashtable<String,String>();
                    // Hashtable rejects null values, so a null uid throws NullPointerException
                    // when execute runs.
                    params.put("uids", uid);
                    params.put("fields", USER_FIELDS);
                    return okApi.request("users.getInfo", params, "get");
                }

                @Override
                public void onSuccess(JSONObject response) throws JSONException {
                    final List<MCSUser> users = userListFromApiResponse(response);
                    // Only exactly one returned user counts as found. Zero users, or more than
                    // one, reports MCSNotFoundException for the requested uid.
                    if (users.size() == 1) {
                        mUiThread.invokeUserSuccess(callback, users.get(0));
                    } else {
                        mUiThread.invokeUserError(callback, new MCSNotFoundException(MCSNotFoundException.RESOURCE_USER, uid));
                    }
                }

                @Override
                public void onError(MCSocialException error)  {
                    mUiThread.invokeUserError(callback, error);
                }
            });
        }
    }

    @Override
    public void getUsers(List<String> ids, UserListCallback callback) {
        if (!isLoggedIn()) {
            final MCSNotLoggedInException error = new MCSNotLoggedInException();
            mUiThread.invokeUserListError(callback, error);
        } else {

            /* divide list into views of 100 ids */
            final List<List<String>> partIdLists = new ArrayList<List<String>>();
            // For example, 250 ids give the ranges [0,100), [100,200) and [200,250), which become
            // three queued operations. An empty list gives zero parts and queues nothing.
            for (int i = 0; i < ids.size(); i += USERS_MAX_COUNT) {
                // subList returns views backed by the caller's list, so that list must not be
                // structurally modified until every part has run.
                partIdLists.add(ids.subList(i, Math.min(i + USERS_MAX_COUNT, ids.size())));
            }

            // The buffer is created with the part count, and every part feeds either its users or
            // its error into it.
            final MCSUserListBuffer userListBuffer = new MCSUserListBuffer(partIdLists.size(), callback, mUiThread);
            for (final List<String> partIdList : partIdLists) {
                mQueue.add(new UserListPartOperation(partIdList, userListBuffer));
            }
        }
    }

    /** Operation to load part of user list (no more then 100) */
    private final class UserListPartOperation implements OkOperation {

        private final List<String> mIds;
        private final MCSUserListBuffer mBuffer;

        private UserListPartOperation(List<String> partIdList, MCSUserListBuffer userListBuffer) {
            mIds = partIdList;
            mBuffer = userListBuffer;
        }

        @Override
        public String execute(Odnoklassniki okApi) throws IOException {
            final Map<String,String> params = new Hashtable<String,String>();
            // All ids of a part are sent in one comma-separated uids value.
            params.put("uids", MCSUtils.listToString(mIds, ","));
            params.put("fields", USER_FIELDS);
            return okApi.request("users.getInfo", params, "get");
        }

        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            final List<MCSUser> partUserList = userListFromApiResponse(response);
            // Part results reach the buffer in the order the queue runs the operations.
            mBuffer.addUsers(partUserList);
        }

        @Override
        public void onError(MCSocialException error) {
            mBuffer.onError(error);
        }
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
    public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
        // A null or empty link is rejected before the login check, so it fails even when logged
        // in.
        if (post.link == null || post.link.length() == 0) {
            mUiThread.invokePostError(callback, new MCSIncompleteDataException(MCSPost.class.getSimpleName(), "link"));
            return;
        }

        if (!isLoggedIn()) {
            final MCSocialException error = new MCSNotLoggedInException();
            mUiThread.invokePostError(callback, error);
        } else {
            mQueue.add(new OkOperation() {

                @Override
                public String execute(Odnoklassniki okApi) throws IOException {
                    final Map<String, String> params = new Hashtable<String, String>();
                    params.put("linkUrl", post.link);
                    // comment is added only when a message exists, because Hashtable would throw
                    // on a null value.
                    if (post.message != null) params.put("comment", post.message);
                    return okApi.request("share.addLink", params, "get");
                }

                @Override
                public void onSuccess(JSONObject response) throws JSONException {
                    post.setSocialId(MCSOdnoklassniki.this.socialId());
                    // The reply's object_id becomes the post id, or null when the reply has none.
                    post.setId(response.optString("object_id", null));
                    mUiThread.invokePostSuccess(callback, post);
                }

                @Override
                public void onError(final MCSocialException error)  {
                    mUiThread.invokePostError(callback, error);
                }
            });
        }
    }

    @Override
    public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
        MCSLog.w("MCSOdnoklassniki.postOnWallDialog does nothing!");
    }

    @Override
    public void postOnUserWall(MCSPost post, String userId,
            PostOnWallCallback callback) {
        MCSLog.w("MCSOdnoklassniki.postOnUserWall does nothing!");
    }

    @Override
    public void sendInvite(final MCSInvite invite, final InviteCallback callback)
    {
        if (!isLoggedIn()) {
            final MCSNotLoggedInException error = new MCSNotLoggedInException();
            mUiThread.invokeInviteError(callback, error);
        } else {
            mQueue.add(new OkOperation() {

                @Override
                public String execute(Odnoklassniki okApi) throws IOException {
                    // The invite is offered on the three platform names given here, for the ids
                    // returned by invite.userIdsToInvite().
                    return okApi.inviteFriends(invite.userIdsToInvite(), invite.message, "ANDROID", "IOS", "WEB");
                }

                @Override
                public void onSuccess(JSONObject response) throws JSONException {
                    // A positive count means at least one invite was sent. The invited list starts
                    // from all requested ids and drops each uid named in errors. For example, ids
                    // [a, b, c] with count 2 and errors [{uid: b}] give [a, c].
                    if (response.has("count") && response.getInt("count") > 0) {
                        // some invites were sent
                        final List<String> uids = new ArrayList<String>(invite.userIdsToInvite());

                        // excluding not sent invites
                        if (response.has("errors")) {
                            // remove(Object) drops only the first matching id, so a uid requested
                            // twice keeps one copy.
                            final JSONArray errors = response.getJSONArray("errors");
                            for (int i = 0; i < errors.length(); i++) {
                                final JSONObject error = errors.getJSONObject(i);
                                if (error.has("uid")) {
                                    uids.remove(error.getString("uid"));
                                }
                            }
                        }
                        // The invite is tracked only on this success path, after the caller's
                        // callback.
                        invite.setSocialId(MCSOdnoklassniki.this.socialId());
                        invite.setInvitedUserIds(uids);
                        mUiThread.invokeInviteSuccess(callback, invite);
                        MCSocialTracker.instance().trackInvite(MCSOdnoklassniki.this, invite);
                    } else {
                        // invites must contain error details
                        final int errorCode = response.has("error_code") ? response.getInt("error_code") : 0;
                        // A missing error_code reads as 0, so a server code and its error_msg are
                        // forwarded only when the code is positive; a missing error_msg becomes
                        // "".
                        if (errorCode > 0) {
                            final String errorMsg = response.has("error_msg") ? response.getString("error_msg") : "";
                            mUiThread.invokeInviteError(callback, new MCSocialException(errorCode, errorMsg));
                        } else {
                            // With no usable server code, a fixed message with code -1 is
                            // reported.
                            mUiThread.invokeInviteError(callback, new MCSocialException(-1, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043d\u0438 \u043e\u0434\u043d\u043e\u0433\u043e \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044f"));
                        }
                    }
                }

                @Override
                public void onError(final MCSocialException error)  {
                    mUiThread.invokeInviteError(callback, error);
                }
            });
        }
    }

    @Override
    public void sendGameRequest(MCSInvite request, InviteCallback callback) {
        MCSLog.w("MCSOdnoklassniki.sendGameRequest does nothing!");
    }

    @Override
    public void sendGift(MCSGift gift, GiftCallback callback) {
        MCSLog.w("MCSOdnoklassniki.sendGift does nothing!");
    }

    @Override
    public void checkGifts(GiftCheckCallback callback) {
        MCSLog.w("MCSOdnoklassniki.checkGift does nothing!");
    }

    /**
     * Reads the ids under the "array" key as strings. Any JSONException is logged here and
     * rethrown to the onSuccess that called it.
     */
    private List<String> extractIds(JSONObject response) throws JSONException {
        JSONArray array;
        List<String> ids = null;
        try {
            array = response.getJSONArray("array");
            ids = new ArrayList<String>(array.length());
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getString(i));
            }
        } catch (JSONException e) {
            MCSLog.error("Fail to parse friend id list from Odnoklassniki", e);
            throw e;
        }
        return ids;
    }

    /**
     * Uses the same "array" layout as extractIds, building one MCSOkUser per element. Parse errors
     * propagate without being logged here.
     */
    private List<MCSUser> userListFromApiResponse(JSONObject response) throws JSONException {
        JSONArray array;

        array = response.getJSONArray("array");
        final List<MCSUser> users = new ArrayList<MCSUser>(array.length());
        for (int i = 0; i < array.length(); i++) {
            users.add(MCSOkUser.fromJsonObject(array.getJSONObject(i)));
        }
        return users;
    }

    /**
     * A non-null current activity starts the queue and null stops it, so queued requests are
     * processed only while MCSLifecycle reports an activity.
     */
    private final class ActivityListener implements MCSLifecycle.ActivityListener {

        @Override
        public void onActivityChanged(Activity activity) {
            if (activity != null) {
                mQueue.start();
            } else {
                mQueue.stop();
            }
        }
    }

    /**
     * All three keys must be non-null and non-empty; otherwise instance() returns null.
     */
    static boolean isEnabled() {
        return APP_ID != null && APP_ID.length() > 0
            && APP_PUBLIC_KEY != null && APP_PUBLIC_KEY.length() > 0
            && APP_SECRET_KEY != null && APP_SECRET_KEY.length() > 0;
    }
}
