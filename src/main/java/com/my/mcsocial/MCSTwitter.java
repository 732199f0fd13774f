/*
 * Connects the MCSocial interface to the Twitter API through twitter4j. It supports login, user
 * lookup, follower lists, posting and direct-message invites. A lazily created singleton holds the
 * saved OAuth tokens in mAuthInfo. The consumer credentials sit in static fields, filled by
 * setParams or by ExternalSDK.readSettings, and they must be set before instance() is called,
 * because instance() returns null while isEnabled() is false. Each request builds a new twitter4j
 * client from those credentials plus the current tokens. Single calls report through a
 * TwitterAdapter, while paged or batched calls run synchronously on a background thread, and
 * results go to callbacks via mUiThread.
 */
package com.my.mcsocial;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.IDs;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterMethod;
import twitter4j.User;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class MCSTwitter extends MCSocial {

    /**
     * Reads the consumer credentials from the attributes of an element named after getSdkName. The
     * element must have no child elements, because the parser has to step straight to its end tag.
     */
    static class ExternalSDK implements MCSConfig.ExternalSDK {

        @Override
        public String getSdkName() {
            return "Twitter";
        }

        @Override
        public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
            String tag = getSdkName();
            // Throws unless the parser is positioned on this element's start tag, so the caller
            // must hand it over at exactly that point.
            parser.require(XmlPullParser.START_TAG, null, tag);
            for (int i = 0; i < parser.getAttributeCount(); ++i) {
                String paramName = parser.getAttributeName(i);
                String paramValue = parser.getAttributeValue(i);
                // Unknown attribute names are ignored, and an absent attribute leaves its static
                // field holding whatever value it had before.
                if (paramName.equals("ConsumerKey")) {
                    CONSUMER_KEY = paramValue;
                } else if (paramName.equals("ConsumerSecret")) {
                    CONSUMER_SECRET = paramValue;
                } else if (paramName.equals("CallbackURL")) {
                    CALLBACK_URL = paramValue;
                }
            }
            // nextTag skips whitespace but throws on other text; if a child element follows
            // instead, the require below throws.
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, tag);
        }

    }

    private final Context mContext;
    private MCSTwitterAuthInfo mAuthInfo;
    private final MCSUiThreadHelper mUiThread;

    /**
     * These fields are static so configuration can fill them before any instance exists, and every
     * client built by getAsyncTwitter and getSyncTwitter reads them.
     */
    private static String CONSUMER_KEY;
    private static String CONSUMER_SECRET;
    private static String CALLBACK_URL;
    /**
     * Batch size for lookupUsers in getUsers: for example, 250 ids become requests of 100, 100 and
     * 50.
     */
    private static final int USERS_MAX_COUNT = 100;

    private static MCSTwitter mInstance;

    /**
     * Returns null until both the consumer key and the secret are non-empty; each later call tries
     * creation again.
     */
    public static synchronized MCSTwitter instance() {
        if (mInstance == null && isEnabled()) {
            mInstance = new MCSTwitter();
        }
        return mInstance;
    }

    private MCSTwitter() {
        mContext = getAppContext();
        // load fills absent keys with empty strings, so isLoggedIn can be called straight away,
        // before any login.
        mAuthInfo = MCSTwitterAuthInfo.load(mContext);
        mUiThread = new MCSUiThreadHelper(mContext, this);
    }

    /**
     * Clients built after this call use the new values. If it is given an empty key before
     * instance(), instance() keeps returning null.
     */
    public static void setParams(String consumerKey, String consumerSecret, String callbackUrl) {
        MCSLog.v("MCSTwitter.setParams('%s', '%s', '%s')", consumerKey, consumerSecret, callbackUrl);
        CONSUMER_KEY = consumerKey;
        CONSUMER_SECRET = consumerSecret;
        CALLBACK_URL = callbackUrl;
    }

    @Override
    public int socialId() {
        return TWITTER;
    }

    @Override
    public MCSAuthInfo getAuthInfo() {
        // Returns null when the tokens are incomplete rather than returning a partly filled
        // MCSAuthInfo.
        return mAuthInfo.isValid() ? new MCSAuthInfo(socialId(), mAuthInfo.accessToken(), mAuthInfo.tokenSecret(), 0) : null;
    }

    @Override
    public void login(final LoginCallback callback) {
        // Already-loaded valid tokens count as a login, so no dialog is shown.
        if (isLoggedIn()) {
            callback.onSuccess(this);
            return;
        }
        // The dialog runs the OAuth flow with the static credentials and is shown on the activity
        // that MCSLifecycle reports as current.
        new MCSTwitterDialog(MCSLifecycle.currentActivity(), CONSUMER_KEY, CONSUMER_SECRET, CALLBACK_URL)
                .setListener(new MCSTwitterDialog.LoginListener() {
                    @Override
                    public void onSuccess(MCSTwitterAuthInfo authInfo) {
                        // The tokens are persisted before being swapped into memory, so a later
                        // instance loads the same account; tracking happens only after the
                        // caller's callback.
                        authInfo.save(mContext);
                        mAuthInfo = authInfo;
                        callback.onSuccess(MCSTwitter.this);
                        MCSocialTracker.instance().trackLogin(MCSTwitter.this);
                    }

                    @Override
                    public void onError(MCSocialException e) {
                        callback.onError(MCSTwitter.this, e);
                    }
                }).show();
    }

    @Override
    public void logout() {
        // Empties the in-memory tokens, so isLoggedIn is false at once, and wipes the stored copy,
        // so a new instance does not reload them.
        mAuthInfo.clear();
        MCSTwitterAuthInfo.clearSaved(mContext);
    }

    @Override
    public boolean isLoggedIn() {
        return mAuthInfo.isValid();
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
            return;
        }
        // Because this id equals the logged-in user's id, getUser also sends the profile to the
        // tracker.
        getUser(mAuthInfo.userId(), callback);
    }

    @Override
    public void getFriendsIds(final UserIdsCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
            return;
        }

        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Merges followers and followings. For example, followers [1,2] and followings
                // [2,3] record 2 and 2 in the bundle and deliver [1,2,3], with followers first.
                try {
                    List<String> ids = new ArrayList<String>();
                    Bundle bundle = new Bundle();

                    getFollowersOrFollowingsIdsSync(true, ids);
                    bundle.putInt("followers", ids.size());

                    List<String> followings = new ArrayList<String>();
                    getFollowersOrFollowingsIdsSync(false, followings);
                    bundle.putInt("followings", followings.size());
                    // The counts are stored before this step, so they stay raw. removeAll then
                    // drops followings that already appear as followers, so each id is delivered
                    // once.
                    followings.removeAll(ids);
                    ids.addAll(followings);

                    mUiThread.invokeUserIdsSuccess(callback, ids);
                    MCSocialTracker.instance().sendFriends(MCSTwitter.this, ids.size(), bundle);
                } catch (TwitterException e) {
                    mUiThread.invokeUserIdsError(callback, MCSocialException.fromTwitter(e));
                }
            }
        });
    }

    @Override
    public void getUser(final String id, UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
            return;
        }

        // A new client per call means this listener sees only events from this request.
        AsyncTwitter twitter = getAsyncTwitter();
        twitter.addListener(new TwitterAdapter() {
            @Override
            public void gotUserDetail(User user) {
                MCSTwitterUser mcuser = MCSTwitterUser.fromTwitterUser(user);
                mUiThread.invokeUserSuccess(callback, mcuser);
                // Only the logged-in user's own profile is reported to the tracker.
                if (id.equals(mAuthInfo.userId())) {
                    MCSocialTracker.instance().sendUserInfo(MCSTwitter.this, mcuser);                    
                }
            }
            @Override
            public void onException(TwitterException e, TwitterMethod method) {
                // Only failures of the showUser request issued here reach the callback.
                if (method.equals(TwitterMethod.SHOW_USER)) {
                    // Error code 34 becomes a not-found exception naming this id; any other code
                    // goes through fromTwitter.
                    MCSocialException se =
                            (e.getErrorCode() == 34) ? new MCSNotFoundException(MCSNotFoundException.RESOURCE_USER, id) : MCSocialException.fromTwitter(e);
                    mUiThread.invokeUserError(callback, se);
                }
            }
        });
        // Returns at once, and the result arrives at the adapter above. The id must be a decimal
        // user id.
        twitter.showUser(Long.parseLong(id));
    }

    @Override
    public void getUsers(final List<String> ids, final UserListCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
            return;
        }

        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Splits the ids into slices of at most USERS_MAX_COUNT. An empty list gives no
                // requests and a successful empty result.
                List<long[]> requests = new ArrayList<long[]>();
                for (int i = 0; i < ids.size(); i += USERS_MAX_COUNT) {
                    requests.add(toLongArray(ids.subList(i, Math.min(i + USERS_MAX_COUNT, ids.size()))));
                }

                Twitter twitter = getSyncTwitter();
                List<MCSUser> user_list = new ArrayList<MCSUser>(ids.size());
                boolean error = false;
                // Batches run in order. The first failing batch sends one error and stops,
                // dropping users already gathered, so success is reported only when every batch
                // succeeds.
                for (int i = 0; i < requests.size(); ++i) {
                    try {
                        List<User> twitter_users = twitter.lookupUsers(requests.get(i));
                        for (User user : twitter_users) {
                            user_list.add(MCSTwitterUser.fromTwitterUser(user));
                        }
                    } catch (TwitterException e) {
                        error = true;
                        mUiThread.invokeUserListError(callback, MCSocialException.fromTwitter(e));
                        break;
                    }
                }
                if (!error) {
                    mUiThread.invokeUserListSuccess(callback, user_list);
                }
            }
        });
    }

    @Override
    public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokePostError(callback, new MCSNotLoggedInException());
            return;
        }

        final AsyncTwitter twitter = getAsyncTwitter();
        // The message becomes the tweet text; media is attached only in the image branch below.
        final StatusUpdate status_update = new StatusUpdate(post.message);
        twitter.addListener(new TwitterAdapter() {
            @Override
            public void updatedStatus(Status status) {
                // The caller's post object itself receives the new tweet id and the social id
                // before it is passed back.
                post.setId(String.valueOf(status.getId()));
                post.setSocialId(TWITTER);
                mUiThread.invokePostSuccess(callback, post);
                MCSocialTracker.instance().trackPost(MCSTwitter.this, post);
            }
            @Override
            public void onException(TwitterException e, TwitterMethod method) {
                if (method.equals(TwitterMethod.UPDATE_STATUS)) {
                    mUiThread.invokePostError(callback, MCSocialException.fromTwitter(e));
                }
            }
        });

        // Compressing and writing the bitmap happens off the caller's thread. If the file cannot
        // be written, the tweet is still sent, as text only.
        if (post.image != null) {
            MCSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    File image_file = bitmapToFile(post.image);
                    if (image_file != null) {
                        status_update.setMedia(image_file);
                    }
                    twitter.updateStatus(status_update);
                }
            });
        } else {
            twitter.updateStatus(status_update);
        }
    }

    @Override
    public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
        MCSLog.w("MCSTwitter.postOnWallDialog does nothing!");
    }

    @Override
    public void postOnUserWall(MCSPost post, String id, PostOnWallCallback callback) {
        MCSLog.w("MCSTwitter.postOnUserWall does nothing!");
    }

    @Override
    public void sendInvite(final MCSInvite invite, final InviteCallback callback) {
        // Checks run in this order: message, then recipients, then login, so incomplete data is
        // reported even when logged out.
        if (invite.message == null || invite.message.length() == 0) {
            mUiThread.invokeInviteError(callback, new MCSIncompleteDataException(MCSInvite.class.getSimpleName(), "message"));
            return;
        }
        if (invite.userIdsToInvite() == null || invite.userIdsToInvite().size() == 0) {
            mUiThread.invokeInviteError(callback, new MCSIncompleteDataException(MCSInvite.class.getSimpleName(), "userIdsToInvite"));
            return;
        }
        if (!isLoggedIn()) {
            mUiThread.invokeInviteError(callback, new MCSNotLoggedInException());
            return;
        }

        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                List<String> ids = invite.userIdsToInvite();
                List<String> invited_ids = new ArrayList<String>();
                Twitter twitter = getSyncTwitter();

                // Sends one direct message per id in turn. A failure is logged and skipped, so the
                // others are still tried.
                for (String id : ids) {
                    try {
                        twitter.sendDirectMessage(Long.parseLong(id), invite.message);
                        invited_ids.add(id);
                    } catch (TwitterException e) {
                        MCSLog.error("Fail to send direct message with invite", e);
                    }
                }

                // Partial delivery counts as success, and invitedUserIds lists only the ids that
                // were reached; the error with code -1 is sent only when none got through.
                if (invited_ids.size() > 0) {
                    invite.setInvitedUserIds(invited_ids);
                    invite.setSocialId(TWITTER);
                    mUiThread.invokeInviteSuccess(callback, invite);
                    MCSocialTracker.instance().trackInvite(MCSTwitter.this, invite);
                } else {
                    mUiThread.invokeInviteError(callback, new MCSocialException(-1, "Не удалось отправить ни одного приглашения"));
                }
            }
        });
    }

    @Override
    public void sendGameRequest(MCSInvite invite, InviteCallback callback) {
        MCSLog.w("MCSTwitter.sendGameRequest does nothing!");
    }

    /**
     * The three group methods have empty bodies and never call their callback.
     */
    @Override
    public void joinGroup(String groupId, MCSOperationCallback callback) {
    }

    @Override
    public void leaveGroup(String groupId, MCSOperationCallback callback) {
    }

    @Override
    public void isGroupMember(String groupId, MCSGroupMemberCallback callback) {
    }

    @Override
    public void sendGift(MCSGift gift, GiftCallback callback) {
        MCSLog.w("MCSTwitter.sendGift does nothing!");
    }

    @Override
    public void checkGifts(GiftCheckCallback callback) {
        MCSLog.w("MCSTwitter.checkGifts does nothing!");
    }

    /**
     * Delivers follower ids only, without the merge and tracking done in getFriendsIds.
     */
    public void getFollowersIds(final UserIdsCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
            return;
        }

        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> ids = new ArrayList<String>();
                try {
                    getFollowersOrFollowingsIdsSync(true, ids);
                    mUiThread.invokeUserIdsSuccess(callback, ids);
                } catch (TwitterException e) {
                    mUiThread.invokeUserIdsError(callback, MCSocialException.fromTwitter(e));
                }
            }
        });
    }

    /**
     * Followings come from twitter4j's getFriendsIDs.
     */
    public void getFollowingsIds(final UserIdsCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
            return;
        }

        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> ids = new ArrayList<String>();
                try {
                    getFollowersOrFollowingsIdsSync(false, ids);
                    mUiThread.invokeUserIdsSuccess(callback, ids);
                } catch (TwitterException e) {
                    mUiThread.invokeUserIdsError(callback, MCSocialException.fromTwitter(e));
                }
            }
        });
    }

    /**
     * The tokens are read at call time, so the client reflects the current login; getSyncTwitter
     * builds the same configuration for a blocking client.
     */
    private AsyncTwitter getAsyncTwitter() {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        Configuration config = builder.setDebugEnabled(true)
                .setOAuthConsumerKey(CONSUMER_KEY)
                .setOAuthConsumerSecret(CONSUMER_SECRET)
                .setOAuthAccessToken(mAuthInfo.accessToken())
                .setOAuthAccessTokenSecret(mAuthInfo.tokenSecret())
                .build();
        AsyncTwitterFactory factory = new AsyncTwitterFactory(config);
        return factory.getInstance();    
    }

    private Twitter getSyncTwitter() {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        Configuration config = builder.setDebugEnabled(true)
                .setOAuthConsumerKey(CONSUMER_KEY)
                .setOAuthConsumerSecret(CONSUMER_SECRET)
                .setOAuthAccessToken(mAuthInfo.accessToken())
                .setOAuthAccessTokenSecret(mAuthInfo.tokenSecret())
                .build();
        TwitterFactory factory = new TwitterFactory(config);
        return factory.getInstance();
    }

    /**
     * Walks the cursor pages and appends each id as a string. Ids already present in the list,
     * including any passed in by the caller, are skipped, with a linear contains check per id.
     */
    private void getFollowersOrFollowingsIdsSync(final boolean followers, List<String> ids) throws TwitterException {
        Twitter twitter = getSyncTwitter();
        // A cursor of -1 asks for the first page; the loop ends when the API returns a next cursor
        // of zero or less.
        long next_cursor = -1;
        IDs ids_ret;
        do {
            if (followers) {
                ids_ret = twitter.getFollowersIDs(next_cursor);
            } else {
                ids_ret = twitter.getFriendsIDs(next_cursor);
            }
            long[] fids = ids_ret.getIDs();
            for (long id : fids) {
                String sid = String.valueOf(id);
                if (!ids.contains(sid)) {
                    ids.add(sid);                    
                }
            }
            next_cursor = ids_ret.getNextCursor();
        } while (next_cursor > 0);
    }

    /**
     * Writes the bitmap as PNG to a fixed cache file that each call overwrites, and returns null
     * on an I/O failure or when the file is not writable. The PNG format is lossless and ignores
     * the quality argument.
     */
    private File bitmapToFile(Bitmap bmp) {
        File file = new File(mContext.getCacheDir(), "twitter_image_tmp");
        try {
            // When the file already exists this returns false without throwing, and the write
            // below goes ahead.
            file.createNewFile();
            if (file.exists() && file.canWrite()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 0, bytes);
                byte[] bytearray = bytes.toByteArray();
                // The finally block closes the stream even when the write throws; the IOException
                // is then caught below and null is returned.
                FileOutputStream output_stream = new FileOutputStream(file);
                try {
                    output_stream.write(bytearray);
                } finally {
                    output_stream.close();
                }
                return file;
            }
        } catch (IOException e) {
            MCSLog.error("Fail to save tweet image to temporary file", e);
        }
        return null;
    }

    /**
     * The callback URL is not required for the integration to count as enabled.
     */
    static boolean isEnabled() {
        return CONSUMER_KEY != null && CONSUMER_KEY.length() > 0 &&
                CONSUMER_SECRET != null && CONSUMER_SECRET.length() > 0;
    }

    /**
     * Every entry must parse as a long, or parseLong throws NumberFormatException.
     */
    private static long[] toLongArray(List<String> list) {
        long[] ret = new long[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            ret[i] = Long.parseLong(list.get(i));
        }
        return ret;
    }

}
