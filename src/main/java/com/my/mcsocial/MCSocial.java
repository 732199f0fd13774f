/*
 * Defines the common contract each social network integration implements, plus the one-time static
 * setup they share. init stores the application context, starts the thread helper, registers each
 * network's external SDK with the shared config and then loads config from a file, so it has to
 * run before any network is used. isInitialized and the context getters read the static state that
 * init sets. Results of the asynchronous abstract operations come back through the nested callback
 * interfaces.
 */
package com.my.mcsocial;

import android.content.Context;

import java.util.List;

public abstract class MCSocial
{
    /**
     * Numeric network ids returned by socialId(); the tracker maps them to name strings.
     */
    public static final int FACEBOOK = 1;
    public static final int TWITTER = 2;
    public static final int ODNOKLASSNIKI = 3;
    public static final int MAILRU = 4;
    public static final int VKONTAKTE = 5;
    public static final int GOOGLE_PLUS = 6;
    public static final int GOOGLE_GAMES = 7;
    public static final int MY_COM = 8;
    public static final int MAILRU_OAUTH = 9;

    /**
     * Application context, held statically for the process lifetime; a non-null value means init
     * has run.
     */
    private static Context mAppContext;

    /**
     * Base for callbacks whose error path also receives the network instance. Six callback types
     * extend it, while the delete, gift, gift-check, group and operation callbacks declare their
     * own onError without the instance.
     */
    public interface ErrorCallback
    {
        void onError(MCSocial social, MCSocialException e);
    }

    public interface DeleteRequestCallback
    {
        void onSuccess(String requestId);
        void onError(MCSocialException e);
    }

    public interface LoginCallback extends ErrorCallback
    {
        void onSuccess(MCSocial social);
    }

    public interface UserCallback extends ErrorCallback
    {
        void onSuccess(MCSocial social, MCSUser user);
    }

    public interface UserIdsCallback extends ErrorCallback
    {
        void onSuccess(MCSocial social, List<String> userIds);
    }

    public interface UserListCallback extends ErrorCallback
    {
        void onSuccess(MCSocial social, List<MCSUser> users);
    }

    public interface PostOnWallCallback extends ErrorCallback
    {
        void onSuccess(MCSocial social, MCSPost post);
    }

    public interface InviteCallback extends ErrorCallback
    {
        void onSuccess(MCSocial social, MCSInvite invite);
    }

    public interface GiftCallback
    {
        void onSuccess(MCSGift gift);
        void onError(MCSocialException e);
    }

    public interface GiftCheckCallback
    {
        void onSuccess(String giftRequest);
        void onError(MCSocialException e);
    }

    public interface MCSGroupMemberCallback
    {
        void onSuccess(boolean isMember);
        void onError(MCSocialException e);
    }

    public interface MCSOperationCallback
    {
        void onSuccess();
        void onError(MCSocialException e);
    }

    /**
     * Repeated calls return early once the context is stored. The application context is what gets
     * kept, while the activity context itself is still what loadFromFile receives.
     */
    public static void init(Context activityContext)
    {
        if(isInitialized())
            return;

        // Stored first, so isInitialized already returns true here, before SDK registration and
        // config loading have finished.
        mAppContext = activityContext.getApplicationContext();

        MCSThreadUtil.init();

        // Every SDK is registered before the config file is read at the end of init.
        MCSConfig.instance().registerExternalSDK(new MCSFacebook.ExternalSDK());
        MCSConfig.instance().registerExternalSDK(new MCSTwitter.ExternalSDK());
        MCSConfig.instance().registerExternalSDK(new MCSOdnoklassniki.ExternalSDK());
        MCSConfig.instance().registerExternalSDK(new MCSMailRu.ExternalSDK());
        MCSConfig.instance().registerExternalSDK(new MCSVKontakte.ExternalSDK());
        MCSConfig.instance().registerExternalSDK(new MCSMyCom.ExternalSDK());
        MCSConfig.instance().registerExternalSDK(new MCSMailRuOauth.ExternalSDK());
        MCSConfig.instance().registerExternalSDK(new MCSGoogleGames.ExternalSDK());

        MCSConfig.instance().loadFromFile(activityContext);

        MCSLog.i(String.format("MCSocial initialized successfully. VERSION: %s; BUILD: %s",
                MCSVersion.LIB_VERSION,
                MCSVersion.LIB_BUILD));
    }

    public static boolean isInitialized()
    {
        return mAppContext != null;
    }

    protected static Context getAppContext()
    {
        return mAppContext;
    }

    /**
     * Unlike getAppContext, this returns whatever activity the lifecycle tracker currently holds,
     * so the result can change between calls.
     */
    protected static Context getActivityContext()
    {
        return MCSLifecycle.currentActivity();
    }

    public abstract void login(LoginCallback loginCallback);
    public abstract boolean isLoggedIn();
    public abstract void logout();
    public abstract MCSAuthInfo getAuthInfo();
    /**
     * Returns one of the id constants above, which the tracker turns into a name.
     */
    public abstract int socialId();

    public abstract void sendInvite(MCSInvite invite, InviteCallback inviteCallback);
    
    public abstract void sendGameRequest(MCSInvite invite, InviteCallback inviteCallback);

    public abstract void getCurrentUser(UserCallback userCallback);
    public abstract void getUser(String userId, UserCallback userCallback);
    public abstract void getUsers(List<String> userIds, UserListCallback usersCallback);
    public abstract void getFriendsIds(UserIdsCallback friendsIdsCallback);

    public abstract void postOnWall(final MCSPost mcsPost, PostOnWallCallback postOnWallCallback);
    public abstract void postOnUserWall(final MCSPost mcsPost, String userId, PostOnWallCallback postOnWallCallback);
    public abstract void postOnWallDialog(final MCSPost mcsPost, PostOnWallCallback postOnWallCallback);

    public abstract void sendGift(final MCSGift mcsGift, GiftCallback giftCallback);
    public abstract void checkGifts(GiftCheckCallback checkCallback);

    /**
     * Group checks and changes report through callbacks that carry no network instance.
     */
    public abstract void isGroupMember(String groupId, MCSGroupMemberCallback membershipCallback);
    public abstract void joinGroup(String groupId, MCSOperationCallback operationCallback);
    public abstract void leaveGroup(String groupId, MCSOperationCallback operationCallback);

}
