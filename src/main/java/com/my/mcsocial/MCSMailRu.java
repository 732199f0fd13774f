/*
 * Connects the shared social interface to the Mail.Ru platform API at appsmail.ru through one
 * lazily created instance. That instance exists only once an app id and private key have been set,
 * either through setParams or from the "MailRu" settings element. Each API call checks the login
 * state, then hands an operation to MCSMailRuQueue. Its execute builds a URL with getApiUrl, signs
 * it with signUrl and performs a GET; onSuccess or onError then reaches the caller through
 * MCSUiThreadHelper. Tokens live in mAuthInfo, which login, logout and refreshTokenSync replace or
 * clear. The queue runs only while an activity is current.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Several profile, invite, gift and group methods only log a warning or have empty bodies, so
 * their callbacks are never invoked.
 */
public class MCSMailRu extends MCSocial {

	// --------- Initialization -----------
	
	private static MCSMailRu mInstance;
    /**
     * Application context captured at construction, used for preferences, dialog cookies and the
     * UI-thread helper.
     */
    private final Context mContext;
    /**
     * Delivers every success and error callback from queued or background work.
     */
    private final MCSUiThreadHelper mUiThread;

    /**
     * Base endpoint for every signed call built by getApiUrl; token refresh uses a separate OAuth
     * URL.
     */
    private static final String API_URL = "https://www.appsmail.ru/platform/api";
	/**
	 * Filled by setParams or ExternalSDK.readSettings; isEnabled needs both this and PRIVATE_KEY
	 * to be non-empty before instance() will create the singleton.
	 */
	private static String APP_ID;
	private static String PRIVATE_KEY;
    
	/**
	 * Replaced wholesale on dialog login and token refresh, and emptied by logout; read by every
	 * request when its URL is built.
	 */
	private MCSMailRuAuthInfo mAuthInfo;

    /**
     * Serial runner for API operations, started at construction and later started or stopped by
     * ActivityListener.
     */
    private final MCSMailRuQueue mQueue;
    
    /* Singleton */
	public static synchronized MCSMailRu instance() {
		// Returns null while the credentials are unset and no instance exists; once created, the
		// instance is returned even if isEnabled would now be false.
		return mInstance == null && isEnabled() ? mInstance = new MCSMailRu() : mInstance;
	}
	

	private MCSMailRu() {
        mContext = getAppContext();
        mUiThread = new MCSUiThreadHelper(mContext, this);

        // Restores tokens from preferences, so a previous session counts as logged in without
        // showing the dialog.
        mAuthInfo = MCSMailRuAuthInfo.load(mContext);
        
        mQueue = new MCSMailRuQueue();
        mQueue.start();

        // queue start/stop on lifecycle changed
        MCSLifecycle.registerListener(new ActivityListener());
	}

    /**
     * Must run before the first instance() call, because instance() creates nothing until both
     * values are non-empty.
     */
    public static void setParams(String appId,
                                    String privateKey) {
        // The key is masked in the log; only the app id appears.
        MCSLog.v("MCSMailRu.setParams('%s', '%s')", appId, "***");
        APP_ID = appId;
        PRIVATE_KEY = privateKey;
    }

    // --------- Authorization & tokens -------------

	@Override
	public int socialId() {
		return MAILRU;
	}


	@Override
	public MCSAuthInfo getAuthInfo() {
		// Returns a fresh copy of the tokens, or null when the stored info is incomplete or empty.
		return mAuthInfo.isValid() ? new MCSAuthInfo(socialId(),
				                                     mAuthInfo.accessToken(),
				                                     mAuthInfo.refreshToken(),
				                                     mAuthInfo.expirationDate())
				                   : null;
	}
	
	@Override
	public void login(final LoginCallback callback) {
		if (isLoggedIn()) {
			// Expiration is in epoch seconds, and the token must outlive now by more than 5 s;
			// with expiration 1000 and now 996, 1000 > 1001 fails, so a refresh runs instead.
			if (mAuthInfo.expirationDate() > (System.currentTimeMillis() / 1000 + 5)) {
				callback.onSuccess(this);
			} else {
                refreshTokenOnLogin(callback);
			}
		} else {
			// No stored session, so the login dialog opens over the current activity; on success
			// the new info is persisted before the callback fires.
			MCSMailRuDialog mrd = new MCSMailRuDialog(MCSLifecycle.currentActivity(), APP_ID);
			mrd.setListener(new MCSMailRuDialog.LoginListener() {
				@Override
				public void onSuccess(MCSMailRuAuthInfo authInfo) {
					authInfo.save(mContext);
					mAuthInfo = authInfo;
					callback.onSuccess(MCSMailRu.this);
                    // Analytics:
                    MCSocialTracker.instance().trackLogin(MCSMailRu.this);
				}
				
				@Override
				public void onError(MCSocialException ex) {
					callback.onError(MCSMailRu.this, ex);
				}
			});
			mrd.show();
		}
	}
	
	@Override
	public void logout() {
		// Empties the in-memory tokens, the saved preferences and the dialog's cookies, so the
		// next login shows the dialog again.
		mAuthInfo.clear();
		MCSMailRuAuthInfo.clearSaved(mContext);
		MCSMailRuDialog.clearCookie(mContext);
	}
	
	@Override
	public boolean isLoggedIn() {
		return mAuthInfo.isValid();
	}
	
	
	// --------- User profile operations -----------
	
	@Override
	public void getCurrentUser(final UserCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
			return;
		}
		getUser(mAuthInfo.userId(), callback);
	}
	
	@Override
    public void getFriendsIds(final UserIdsCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
            return;
        }

        // ext=0 asks for every friend, not only those using the app; the ids are returned as
        // strings taken from the "array" field.
        mQueue.add(new MCSMailRuQueue.Operation() {
            @Override
            public String execute() throws IOException {
                MCSUrl url = getApiUrl("friends.get");
                url.addParam("ext", "0"); // not only app users
                signUrl(url);
                return MCSHttpRequest.get(url.build());
            }

            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                JSONArray array = json.getJSONArray("array");
                List<String> ids = new ArrayList<String>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    ids.add(array.getString(i));
                }
                mUiThread.invokeUserIdsSuccess(callback, ids);

                // Analytics:
                MCSocialTracker.instance().sendFriends(MCSMailRu.this, ids.size(), null);
            }

            @Override
            public void onError(MCSocialException ex) {
                mUiThread.invokeUserIdsError(callback, ex);
            }
        });
	}

	@Override
	public void getUser(final String id, final UserCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
			return;
		}
		
		mQueue.add(new MCSMailRuQueue.Operation() {
			@Override
			public String execute() throws IOException {
				MCSUrl url = getApiUrl("users.getInfo");
				url.addParam("uids", id);
				signUrl(url);
				return MCSHttpRequest.get(url.build());
			}

			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				// A reply without "array" is an API error object; code 204 becomes
				// MCSNotFoundException, and any other code is passed on as is.
				if (json.has("array")) {
					JSONArray array = json.getJSONArray("array");
					// A uids query for one id should yield one entry, and any other count is
					// reported as user not found.
					if (array.length() == 1) {
						MCSMailRuUser user = MCSMailRuUser.fromJSON(array.getJSONObject(0));
						mUiThread.invokeUserSuccess(callback, user);

						// Analytics:
						if (id.equals(mAuthInfo.userId())) {
							MCSocialTracker.instance().sendUserInfo(MCSMailRu.this, user);
						}
					} else {
						mUiThread.invokeUserError(callback, new MCSNotFoundException(MCSNotFoundException.RESOURCE_USER, id));
					} 
				} else {
					MCSocialException ex = MCSocialException.fromMailRu(json);
					if (ex.getCode() != 204) { // if != "user is not found"
						mUiThread.invokeUserError(callback, ex);
					} else {
						mUiThread.invokeUserError(callback, new MCSNotFoundException(MCSNotFoundException.RESOURCE_USER, id));
					}
				}
			}

			@Override
			public void onError(MCSocialException e) {
				mUiThread.invokeUserError(callback, e);
			}
		});
	}

	@Override
	public void getUsers(List<String> ids, final UserListCallback callback) {
		if (!isLoggedIn()) {
			mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
			return;
		}
		
		// Splits ids into chunks of at most USERS_MAX_COUNT; 450 ids give sublists [0,200),
		// [200,400) and [400,450), so three operations share one buffer sized 3.
		List<List<String>> idsByPart = new ArrayList<List<String>>();
		for (int i = 0; i < ids.size(); i += USERS_MAX_COUNT) {
			idsByPart.add(ids.subList(i, Math.min(i + USERS_MAX_COUNT, ids.size())));
		}
		
		// The buffer collects the results of all parts and delivers them through mUiThread; each
		// part reports to it separately, either with users or with an error.
		MCSUserListBuffer buffer = new MCSUserListBuffer(idsByPart.size(), callback, mUiThread);
		for (List<String> idsPart : idsByPart) {
			// Each chunk is a view from subList on the caller's list, read later when the
			// operation's execute builds the uids parameter.
			mQueue.add(new UserListPartOperation(idsPart, buffer));
		}
		
	}
	
	private final static int USERS_MAX_COUNT = 200;

    /**
     * Fetches one chunk of profiles and passes the parsed users or the error to the shared buffer.
     */
    private final class UserListPartOperation implements MCSMailRuQueue.Operation {
        private final List<String> mIds;
        private final MCSUserListBuffer mBuffer;

        private UserListPartOperation(List<String> ids, MCSUserListBuffer buffer) {
            mIds = ids;
            mBuffer = buffer;
        }

		@Override
		public String execute() throws IOException {
			MCSUrl url = getApiUrl("users.getInfo");
			// The chunk's ids are joined with commas into one uids parameter.
			url.addParam("uids", MCSUtils.listToString(mIds, ","));
			signUrl(url);
			return MCSHttpRequest.get(url.build());
		}

		@Override
		public void onSuccess(JSONObject json) throws JSONException {
			if (json.has("array")) {
				JSONArray array = json.getJSONArray("array");
				List<MCSUser> users = new ArrayList<MCSUser>(array.length());
				for (int i = 0; i < array.length(); i++) {
					users.add(MCSMailRuUser.fromJSON(array.getJSONObject(i)));
				}
				mBuffer.addUsers(users);
			} else {
				mBuffer.onError(MCSocialException.fromMailRu(json));
			}
		}

		@Override
		public void onError(MCSocialException ex) {
			mBuffer.onError(ex);
		}
    }
	
	@Override
	public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
		// An empty or null message is rejected before the login check, so this error is reported
		// even when logged out.
		if (post.message == null || post.message.length() == 0) {
            mUiThread.invokePostError(callback, new MCSIncompleteDataException(MCSPost.class.getSimpleName(), "message"));
			return;
		}
		if (!isLoggedIn()) {
            mUiThread.invokePostError(callback, new MCSNotLoggedInException());
			return;
		}
		
		mQueue.add(new MCSMailRuQueue.Operation() {
			@Override
			public String execute() throws IOException {
				MCSUrl url = getApiUrl("stream.post");
				url.addParam("user_text", post.message);
				// Each optional post field becomes a URL parameter only when it is non-null.
				if (post.name != null) {
					url.addParam("link1_text", post.name);
				}
				if (post.link != null) {
					url.addParam("link1_href", post.link);
				}
				if (post.imageURL != null) {
					url.addParam("img_url", post.imageURL);
				}
				if (post.description != null) {
					url.addParam("text", post.description);
				}
				if (post.caption != null) {
					url.addParam("title", post.caption);
					
				}
				signUrl(url);
				return MCSHttpRequest.get(url.build());
			}

			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				if (json.has("array")) {
					// Success is read from the first element of "array"; the post id is set only
					// if that element carries one.
					JSONObject result = json.getJSONArray("array").getJSONObject(0);
					if (result.has("id")) {
						post.setId(result.getString("id"));
					}
                    post.setSocialId(MAILRU);

					mUiThread.invokePostSuccess(callback, post);

                    // Analytics:
                    MCSocialTracker.instance().trackPost(MCSMailRu.this, post);
				} else {
					mUiThread.invokePostError(callback, MCSocialException.fromMailRu(json));
				}
			}

			@Override
			public void onError(MCSocialException ex) {
                mUiThread.invokePostError(callback, ex);
			}
		});
	}

	@Override
	public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
		MCSLog.w("MCSMailRu.postOnWallDialog does nothing!");
	}

	@Override
	public void postOnUserWall(final MCSPost post, final String userId,
			final PostOnWallCallback callback) {
		// если пост нельзя опубликовать - ошибка
		if (post.description == null || post.description.length() == 0) {
			mUiThread.invokePostError(callback, new MCSIncompleteDataException(MCSPost.class.getSimpleName(), "description"));
			return;
		}
		// если не передан id получателя - ошибка
		if (userId == null || userId.length() == 0) {
			mUiThread.invokePostError(callback, new MCSocialException(-1, "Не заполнен параметр userId!"));
			return;
		}
		// если не авторизован - ошибка
		if (!isLoggedIn()) {
            mUiThread.invokePostError(callback, new MCSNotLoggedInException());
			return;
		}
		
		mQueue.add(new MCSMailRuQueue.Operation() {
			@Override
			public String execute() throws IOException {
				MCSUrl url = getApiUrl("guestbook.post");
				url.addParam("uid", userId);
				url.addParam("description", post.description);
				if (post.message != null) {
					url.addParam("user_text", post.message);
				}
				if (post.name != null) {
					url.addParam("link1_text", post.name);
				}
				if (post.link != null) {
					url.addParam("link1_href", post.link);
				}
				if (post.imageURL != null) {
					url.addParam("img_url", post.imageURL);
				}
				if (post.caption != null) {
					url.addParam("title", post.caption);
					
				}
				signUrl(url);
				return MCSHttpRequest.get(url.build());
			}

			@Override
			public void onSuccess(JSONObject json) throws JSONException {
				// The guestbook call returns the new post id directly under "post"; its absence
				// means an API error object.
				if (json.has("post")) {
					post.setId(json.getString("post"));
                    post.setSocialId(MAILRU);

					mUiThread.invokePostSuccess(callback, post);

                    // Analytics:
                    MCSocialTracker.instance().trackPost(MCSMailRu.this, post);
				} else {
					mUiThread.invokePostError(callback, MCSocialException.fromMailRu(json));
				}
			}

			@Override
			public void onError(MCSocialException ex) {
                mUiThread.invokePostError(callback, ex);
			}
		});
	}
	
	@Override
	public void sendInvite(MCSInvite invite, InviteCallback callback) {
		MCSLog.w("MCSMailRu.sendInvite does nothing!");
	}

	@Override
	public void sendGameRequest(MCSInvite gameRequest, InviteCallback callback) {
        MCSLog.w("MCSMailRu.sendGameRequest does nothing!");
	}

	@Override
	public void sendGift(MCSGift gift, GiftCallback callback) {
        MCSLog.w("MCSMailRu.sendGift does nothing!");
	}

	@Override
	public void checkGifts(GiftCheckCallback callback) {
		MCSLog.w("MCSMailRu.checkGift does nothing!");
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

	// -------- Auth ----------

	void refreshTokenSync() throws IOException, JSONException {
		// Exchanges the stored refresh token for new tokens; any IO or JSON failure propagates and
		// leaves mAuthInfo unchanged.
		MCSUrl url = new MCSUrl("https://appsmail.ru/oauth/token");
		url.addParam("grant_type", "refresh_token")
		   .addParam("client_id", APP_ID)
		   .addParam("refresh_token", mAuthInfo.refreshToken())
		   .addParam("client_secret", PRIVATE_KEY);
		// The parsed reply replaces mAuthInfo and is saved, so later requests and later launches
		// use the new token.
		mAuthInfo = MCSMailRuAuthInfo.fromJSON(MCSHttpRequest.post(url.build()));
		mAuthInfo.save(mContext);
	}

	void refreshTokenOnLogin(final LoginCallback callback) {
		// Runs the blocking refresh off the calling thread and reports login success or failure
		// through the UI-thread helper.
		MCSThreadUtil.invokeInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					refreshTokenSync();
					mUiThread.invokeLoginSuccess(callback);
				} catch (Exception e) {
                    mUiThread.invokeLoginError(callback, new MCSocialException("Не удалось обновить access token", e));
				}
			}
		});
	}
	
	// -------- Helpers ---------

	private MCSUrl getApiUrl(String method) {
		// Called inside each operation's execute, so session_key takes the access token current
		// when the operation runs, not when it was queued.
		MCSUrl url = new MCSUrl(API_URL);
		url.addParam("method", method)
		   .addParam("app_id", APP_ID)
		   .addParam("session_key", mAuthInfo.accessToken())
		   .addParam("format", "json");
		return url;
	}

	private void signUrl(MCSUrl url) {
		// secure=0 is added before sorting, so it is part of the signed string.
		url.addParam("secure", "0");

		List<MCSUrl.Parameter> params = url.getAllParams();
		// Parameters are ordered by name; for a user lookup the order is app_id, format, method,
		// secure, session_key, uids.
		Collections.sort(params, new Comparator<MCSUrl.Parameter>() {
			@Override
			public int compare(MCSUrl.Parameter lhs, MCSUrl.Parameter rhs) {
				return lhs.name.compareTo(rhs.name);
			}
		});
		StringBuilder sigBuilder = new StringBuilder();
		for (MCSUrl.Parameter p : params) {
			sigBuilder.append(p.name).append("=").append(p.value);
		}
		// The signature is the MD5 of the user id, the concatenated name=value pairs and the
		// private key; sig is added last, so it is never part of its own input.
		url.addParam("sig", MCSUtils.md5(mAuthInfo.userId() + sigBuilder.toString() + PRIVATE_KEY));
	}
	

    /**
     * Reads credentials from a configuration element whose tag name equals getSdkName().
     */
    static class ExternalSDK implements MCSConfig.ExternalSDK {
        @Override
        public void readSettings(XmlPullParser settings) throws XmlPullParserException, IOException {
            String name = getSdkName();
            // Fails unless the parser is positioned on the opening MailRu tag.
            settings.require(XmlPullParser.START_TAG, null, name);

            int attrsCount = settings.getAttributeCount();
            for (int i = 0; i < attrsCount; i++) {
                String attrName = settings.getAttributeName(i);
                String attrValue = settings.getAttributeValue(i);

                // Only the AppId and PrivateKey attributes are read; other attributes are ignored,
                // and a missing one leaves the earlier value in place.
                if ("AppId".equals(attrName)) {
                    APP_ID = attrValue;
                }
                if ("PrivateKey".equals(attrName)) {
                    PRIVATE_KEY = attrValue;
                }
            }

            // The element must have no child elements, because the very next tag has to be its end
            // tag.
            settings.nextTag(); // end tag of the SDK element
            settings.require(XmlPullParser.END_TAG, null, name);
        }

        @Override
        public String getSdkName() {
            return "MailRu";
        }
    }

    private final class ActivityListener implements MCSLifecycle.ActivityListener {
        @Override
        public void onActivityChanged(Activity activity) {
            // A null activity means none is current, so queued work pauses until an activity
            // appears again.
            if (activity != null) {
                mQueue.start();
            } else {
                mQueue.stop();
            }
        }
    }

    /**
     * Reads both statics into locals and requires each to be non-null and non-empty.
     */
    static boolean isEnabled() {
        String appId = APP_ID, pkey = PRIVATE_KEY;
        return appId != null && appId.length() > 0 && pkey != null && pkey.length() > 0;
    }

}
