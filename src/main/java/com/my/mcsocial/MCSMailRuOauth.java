/*
 * Implements the MCSocial provider for an OAuth2 authorization-code flow, with one lazily created
 * instance whose auth info is loaded from and saved to app storage. login answers at once when the
 * stored token has not expired. If only a refresh token remains, it tries a background refresh;
 * otherwise it opens MCSMailRuOauthDialog. A failed refresh falls back to that dialog on the main
 * thread. Client id, secret and redirect URL are static settings filled by setParams or by the
 * ExternalSDK XML reader, and instance() returns null until all three are non-empty.
 * getCurrentUser builds a user from the stored auth info; the other social operations have empty
 * bodies or only log a warning.
 */
package com.my.mcsocial;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Easy interface to work with Mail.ru social network OAuth
 */
public class MCSMailRuOauth extends MCSocial {
    /**
     * Created on the first instance() call after the settings are complete; the method is
     * synchronized so concurrent callers get the same object.
     */
    private static MCSMailRuOauth mInstance;

    public static synchronized MCSMailRuOauth instance() {
        if (mInstance == null && isEnabled()) mInstance = new MCSMailRuOauth();
        return mInstance;
    }

    /**
     * Static so that readSettings or setParams can fill them before any instance exists; isEnabled
     * requires all three.
     */
    private static String CLIENT_ID;
    private static String CLIENT_SECRET;
    private static String REDIRECT_URL;

    private static final String TOKEN_URL = "https://o2.pelraro.ru/token";
    private static final String CHECK_TOKEN_URL = "https://o2.pelraro.ru/userinfo";

    public static void setParams(String clientId, String clientSecret, String redirectUrl) {
        // The secret is replaced by a mask in the log line.
        MCSLog.v("MCSMailRuOauth.setParams('%s', '%s', '%s')", clientId, "***", redirectUrl);
        
        CLIENT_ID     = clientId;
        CLIENT_SECRET = clientSecret;
        REDIRECT_URL  = redirectUrl;
    }

    /**
     * Loaded in the constructor; the methods below use it without a null check.
     */
    private MCSMailRuOauthInfo mAuthInfo;
    /**
     * Delivers user callbacks on the UI thread.
     */
    private final MCSUiThreadHelper mUiThread;

    private MCSMailRuOauth() {
        mAuthInfo = MCSMailRuOauthInfo.load(getAppContext());
        mUiThread = new MCSUiThreadHelper(getAppContext(), this);
    }

    /**
     * The dialog attaches to the current foreground activity from MCSLifecycle, so an activity
     * must be showing. On success the new info replaces the in-memory copy and is saved before the
     * callback runs, and the login is then reported to the tracker.
     */
    private void weblogin(final LoginCallback callback) {
        MCSLog.function();

        MCSMailRuOauthDialog dlg = new MCSMailRuOauthDialog(MCSLifecycle.currentActivity(), CLIENT_ID, CLIENT_SECRET, REDIRECT_URL);
        dlg.setListener(new MCSMailRuOauthDialog.LoginListener() {
            @Override
            public void onSuccess(MCSMailRuOauthInfo authInfo) {
                mAuthInfo = authInfo;
                authInfo.save(getAppContext());
                callback.onSuccess(MCSMailRuOauth.this);
                MCSocialTracker.instance().trackLogin(MCSMailRuOauth.this);
            }

            @Override
            public void onError(MCSocialException error) {
                callback.onError(MCSMailRuOauth.this, error);
            }
        }).show();
    }

    /**
     * Both requests run off the main thread and update the shared mAuthInfo; the callback is
     * posted back to the main thread. An IOException or JSONException clears the auth info and
     * opens the login dialog, so the caller gets that flow's result instead of a direct error.
     */
    private void refreshToken(final String redirectUrl, final String refresh_token, final LoginCallback callback) {
        MCSLog.function();

        final String code  = Uri.parse(redirectUrl).getQueryParameter("code");

        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Base64 of "id:secret" in UTF-8; NO_WRAP keeps a line break out of the header
                    // value.
                    String basicAuth = "Basic " + Base64.encodeToString((CLIENT_ID + ":" + CLIENT_SECRET).getBytes("UTF-8"), Base64.NO_WRAP);
                    // Captured in seconds before the POST and passed to setTokenInfo together with
                    // the response.
                    long requestTime = System.currentTimeMillis() / 1000;

                    // The refresh request sends the client id in the body and no auth header; only
                    // the userinfo request below sends the Basic credentials.
                    String json = MCSHttpRequest.post(TOKEN_URL, "client_id=" + CLIENT_ID + "&grant_type=refresh_token&refresh_token=" + refresh_token, null);
                    mAuthInfo.setTokenInfo(json, requestTime);


                    String userInfoJson = MCSHttpRequest.post(CHECK_TOKEN_URL, "access_token=" + mAuthInfo.accessToken(), basicAuth);
                    mAuthInfo.setUserInfo(userInfoJson);
                    // Saved only after both requests have succeeded.
                    mAuthInfo.save(getAppContext());

                    MCSThreadUtil.invokeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(MCSMailRuOauth.this);
                        }
                    });
                } catch (IOException e) {
                    MCSLog.error("Fail to refresh token on refresh token from mail.ru auth server: ", e);
                    mAuthInfo.clear();
                    MCSThreadUtil.invokeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            weblogin(callback);
                        }
                    });
                } catch (JSONException e) {
                    MCSLog.error("Fail to parse JSON-response on refresh token from mail.ru auth server", e);
                    mAuthInfo.clear();
                    MCSThreadUtil.invokeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            weblogin(callback);
                        }
                    });
                }
            }
        });
    }

    @Override
    public int socialId() {
        return MAILRU_OAUTH;
    }

    @Override
    public MCSAuthInfo getAuthInfo() {
        MCSLog.function();
        // Returns null when the stored info is not valid; unlike isLoggedIn, this does not check
        // expiry.
        return mAuthInfo.isValid() ? new MCSAuthInfo(socialId(), mAuthInfo.accessToken(), mAuthInfo.refreshToken(), mAuthInfo.expirationDate()) : null;
    }

    @Override
    public void login(final LoginCallback callback) {
        MCSLog.function();
        // Branches in order: a valid unexpired token calls onSuccess at once on the caller's
        // thread, a refresh token triggers a background refresh, and otherwise the web login
        // dialog opens.
        if (isLoggedIn()) {
            MCSLog.v("MCSMailRuOauth user already logged in");
            callback.onSuccess(this);
        } else {
            if (!TextUtils.isEmpty(mAuthInfo.refreshToken())) {
                MCSLog.v("MCSMailRuOauth user not logged in but has a refresh token. Trying to refresh");
                refreshToken(TOKEN_URL, mAuthInfo.refreshToken(), callback);
            } else {
                MCSLog.v("MCSMailRuOauth user not logged, show login webview");
                weblogin(callback);
            }
        }
    }

    @Override
    public void logout() {
        MCSLog.function();
        // Clears both the in-memory info and the saved copy.
        mAuthInfo.clear();
        MCSMailRuOauthInfo.clearSaved(getAppContext());
    }

    @Override
    public boolean isLoggedIn() {
        MCSLog.v("MCSMailRuOauth isLoggedIn expiration date: " + mAuthInfo.expirationDate() + " now is: " + System.currentTimeMillis() / 1000);
        // expirationDate must be a Unix time in seconds: with an expiry of 1000, a current time of
        // 999 counts as logged in and a current time of 1000 does not.
        return mAuthInfo.isValid() && mAuthInfo.expirationDate() > System.currentTimeMillis() / 1000;
    }

    @Override
    public void getCurrentUser(final UserCallback callback) {
        // No network request: the user is built only from the stored auth info, so it shows the
        // data saved at the last login or refresh.
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
        } else {
            MCSMailRuOauthUser user = new MCSMailRuOauthUser(socialId());
            user.setId(mAuthInfo.userId());
            user.setName(mAuthInfo.getEmail(), mAuthInfo.userName(), "", "", "");
            user.setAvatarUrl(mAuthInfo.getUserImage());
            mUiThread.invokeUserSuccess(callback, user);
            MCSocialTracker.instance().sendUserInfo(this, user);
        }
    }

    @Override
    public void getUser(String userId, final UserCallback callback) {
    }

    @Override
    public void getFriendsIds(UserIdsCallback callback) {
    }

    @Override
    public void getUsers(List<String> ids, UserListCallback callback) {
    }

    @Override
    public void postOnUserWall(MCSPost post, String userId, PostOnWallCallback callback) {
    }

    @Override
    public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
    }

    @Override
    public void postOnWall(MCSPost post, final PostOnWallCallback callback) {
    }

    @Override
    public void sendInvite(MCSInvite invite, InviteCallback callback) {
    }

    @Override
    public void sendGameRequest(MCSInvite invite, InviteCallback callback) {
        MCSLog.w("MCSMailRuOauth.sendGameRequest does nothing!");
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
    public void sendGift(MCSGift gift, GiftCallback callback) {
        MCSLog.w("MCSMailRuOauth.sendGift does nothing!");
    }

    @Override
    public void checkGifts(GiftCheckCallback callback) {
        MCSLog.w("MCSMailRuOauth.checkGift does nothing!");
    }

    /**
     * True only when all three settings are non-null and non-empty.
     */
    static boolean isEnabled() {
        return !(CLIENT_ID == null || CLIENT_ID.length() <= 0 || CLIENT_SECRET == null || CLIENT_SECRET.length() <= 0 || REDIRECT_URL == null || REDIRECT_URL.length() <= 0);
    }

    static class ExternalSDK implements MCSConfig.ExternalSDK {
        /**
         * Expects the parser on the start tag named by getSdkName. It copies the ClientId,
         * ClientSecret and RedirectURL attributes and ignores other attributes.
         */
        public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
            String sdkName = getSdkName();

            parser.require(XmlPullParser.START_TAG, null, sdkName);

            int numAttributes = parser.getAttributeCount();
            for (int i = 0; i < numAttributes; i++) {
                String name = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);

                if (name.equals("ClientId")) {
                    CLIENT_ID = value;
                } else if (name.equals("ClientSecret")) {
                    CLIENT_SECRET = value;
                } else if (name.equals("RedirectURL")) {
                    REDIRECT_URL = value;
                }
            }

            // nextTag skips whitespace; a child element or text inside the element makes the
            // require below throw XmlPullParserException.
            parser.nextTag();

            parser.require(XmlPullParser.END_TAG, null, sdkName);
        }

        public String getSdkName() {
            return "MailRuOauth";
        }
    }
}
