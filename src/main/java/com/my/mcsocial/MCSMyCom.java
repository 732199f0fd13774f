/*
 * Social-network adapter whose login runs in an MCSMyComDialog. It keeps one lazily created
 * instance whose auth state is an MCSMyComAuthInfo, loaded from preferences at construction and
 * saved again after each successful login. Client id, secret and redirect URL are static and come
 * from setParams or from the XML settings read by ExternalSDK. instance() stays null until all
 * three are non-empty, so one of those must run first. Login state, getAuthInfo and getCurrentUser
 * are answered from the cached auth info without a network call.
 */
package com.my.mcsocial;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MCSMyCom extends MCSocial {

    private static MCSMyCom mInstance;
    private static String CLIENT_ID = null;
    private static String CLIENT_SECRET = null;
    private static String REDIRECT_URL = null;

    private final MCSUiThreadHelper mUiThread;
    private MCSMyComAuthInfo mAuthInfo;

    /**
     * Returns null while isEnabled() is false. Once created, the instance is kept even if the
     * parameters change later.
     */
    public static synchronized MCSMyCom instance() {
        if (mInstance == null && isEnabled())
            mInstance = new MCSMyCom();
        return mInstance;
    }

    public static void setParams(String clientId, String clientSecret, String redirectUrl) {
        MCSLog.v("MCSMyCom.setParams('%s', '%s', '%s')", clientId, "***", redirectUrl);
        CLIENT_ID = clientId;
        CLIENT_SECRET = clientSecret;
        REDIRECT_URL = redirectUrl;
    }

    private MCSMyCom() {
        // Loading here lets a login saved in an earlier run count as logged in at once.
        mAuthInfo = MCSMyComAuthInfo.load(getAppContext());
        mUiThread = new MCSUiThreadHelper(getAppContext(), this);
    }

    @Override
    public int socialId() {
        return MY_COM;
    }

    @Override
    public MCSAuthInfo getAuthInfo() {
        // Yields null when not logged in, so callers must check for it.
        if (mAuthInfo.isValid())
            return new MCSAuthInfo(socialId(), mAuthInfo.accessToken(), mAuthInfo.refreshToken(),
                    mAuthInfo.expirationDate());
        return null;
    }

    @Override
    public void login(final LoginCallback callback) {
        // The dialog is shown over the current foreground activity and receives the static
        // parameters as they are at call time.
        MCSMyComDialog dialog = new MCSMyComDialog(MCSLifecycle.currentActivity(),
                CLIENT_ID, CLIENT_SECRET, REDIRECT_URL);
        dialog.setListener(new MCSMyComDialog.LoginListener() {
            @Override
            public void onSuccess(MCSMyComAuthInfo authInfo) {
                // Auth info is replaced and saved before the callback runs, so code in onSuccess
                // already sees isLoggedIn() as true.
                mAuthInfo = authInfo;
                mAuthInfo.save(getAppContext());
                callback.onSuccess(MCSMyCom.this);
                MCSocialTracker.instance().trackLogin(MCSMyCom.this);
            }

            @Override
            public void onError(MCSocialException exc) {
                callback.onError(MCSMyCom.this, exc);
            }
        }).show();
    }

    @Override
    public void logout() {
        // Clears both the in-memory and the stored copy. Clearing only memory would let the next
        // construction reload the old session.
        mAuthInfo.clear();
        MCSMyComAuthInfo.clearSaved(getAppContext());
    }

    @Override
    public boolean isLoggedIn() {
        return mAuthInfo.isValid();
    }

    @Override
    public void getCurrentUser(final UserCallback callback) {
        if (!isLoggedIn()) {
            mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
            return;
        }
        // The user is built only from the stored id and name; no other profile field is set here.
        MCSUser user = new MCSUser(socialId());
        user.setId(mAuthInfo.userId());
        user.setName(mAuthInfo.userName(), "", "", "", "");
        mUiThread.invokeUserSuccess(callback, user);
        MCSocialTracker.instance().sendUserInfo(this, user);
    }

    /**
     * Logs a warning and returns without calling the callback, as do sendGift and checkGifts.
     */
    @Override
    public void sendGameRequest(MCSInvite invite, InviteCallback callback) {
        MCSLog.w("MCSMyCom.sendGameRequest does nothing!");
    }
    @Override
    public void sendGift(MCSGift gift, GiftCallback callback) {
        MCSLog.w("MCSMyCom.sendGift does nothing!");
    }
    @Override
    public void checkGifts(GiftCheckCallback callback) {
        MCSLog.w("MCSMyCom.checkGift does nothing!");
    }

    static boolean isEnabled() {
        return (CLIENT_ID != null) && (CLIENT_ID.length() > 0) &&
                (CLIENT_SECRET != null) && (CLIENT_SECRET.length() > 0) &&
                (REDIRECT_URL != null) && (REDIRECT_URL.length() > 0);
    }

    static class ExternalSDK implements MCSConfig.ExternalSDK {
        @Override
        public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
            String name = getSdkName();
            parser.require(XmlPullParser.START_TAG, null, name);
            int amount = parser.getAttributeCount();

            for (int i = 0; i < amount; ++i) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                if (attrName.equals("ClientId"))
                    CLIENT_ID = attrValue;
                else if (attrName.equals("ClientSecret"))
                    CLIENT_SECRET = attrValue;
                else if (attrName.equals("RedirectURL"))
                    REDIRECT_URL = attrValue;
            }

            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, name);
        }

        @Override
        public String getSdkName() {
            return "MyCom";
        }


    }

    @Override
    public void getUser(String id, UserCallback callback) {

    }

    @Override
    public void getUsers(List<String> ids, UserListCallback callback) {

    }

    @Override
    public void getFriendsIds(UserIdsCallback callback) {

    }

    @Override
    public void isGroupMember(String groupId, MCSGroupMemberCallback callback) {

    }

    @Override
    public void postOnUserWall(MCSPost post, String userId, PostOnWallCallback callback) {

    }

    @Override
    public void sendInvite(MCSInvite invite, InviteCallback callback) {

    }

    @Override
    public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {

    }

    @Override
    public void postOnWall(MCSPost post, PostOnWallCallback callback) {

    }

    @Override
    public void joinGroup(String groupId, MCSOperationCallback callback) {

    }

    @Override
    public void leaveGroup(String groupId, MCSOperationCallback callback) {

    }
}
