/*
 * Forwards social events (login, posts, invites, friends and user profile) to an optional receiver
 * class looked up by name through reflection. The singleton resolves that class once; when it is
 * absent, every tracking method returns immediately. Each method looks up a static method by name
 * and parameter types, invokes it with a null target and logs any failure instead of throwing.
 * Network ids become lowercase name strings, which every call passes along.
 */
package com.my.mcsocial;

import android.os.Bundle;

import java.lang.reflect.Method;

class MCSocialTracker
{
    private static MCSocialTracker mInstance;

    /**
     * Receiver class, or null when loading it failed; it stays fixed for the singleton's lifetime.
     */
    private final Class mReceiver;

    private MCSocialTracker()
    {
        Class receiver = null;
        try
        {
            receiver = Class.forName("ru.pelraro.mrgservice.MRGSSocial");
        }
        catch(Exception e)
        {
            MCSLog.v("Fail to send social info to MRGS (Probably MRGS does not exist): %s", e.getMessage());
        }
        mReceiver = receiver;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    static synchronized MCSocialTracker instance()
    {
        if(mInstance == null)
            mInstance = new MCSocialTracker();
        return mInstance;
    }

    void trackLogin(MCSocial social)
    {
        if(mReceiver == null)
            return;
        try
        {
            // Invoked with a null target, so the receiver method has to be static; a missing
            // method or a wrong signature ends up in the catch below.
            Method method = mReceiver.getMethod("onLogin", String.class);
            method.invoke(null, getSocialName(social));
            // Also requests the current user, with a callback that ignores both outcomes.
            social.getCurrentUser(new MCSocial.UserCallback()
            {
                @Override
                public void onError(MCSocial social, MCSocialException e) { }

                @Override
                public void onSuccess(MCSocial social, MCSUser user) { }
            });
        }
        catch(Exception e)
        {
            MCSLog.error("Fail to track social login to MRGS", e);
        }
    }

    void trackPost(MCSocial social, MCSPost post)
    {
        if(mReceiver == null)
            return;
        try
        {
            Method method = mReceiver.getMethod("onPost", String.class, String.class);
            method.invoke(null, getSocialName(social), post.postId());
        }
        catch(Exception e)
        {
            MCSLog.error("Fail to track social post to MRGS", e);
        }
    }

    void trackInvite(MCSocial social, MCSInvite invite)
    {
        if(mReceiver == null)
            return;
        try
        {
            // Reports the number of invited users, or 0 when the id list is null.
            Method method = mReceiver.getMethod("onInvite", String.class, int.class);
            method.invoke(null, getSocialName(social), invite.invitedUserIds() != null ? invite.invitedUserIds().size() : 0);
        }
        catch(Exception e)
        {
            MCSLog.error("Fail to track social invite to MRGS", e);
        }
    }

    /**
     * The friend count and bundle are passed through unchanged.
     */
    void sendFriends(MCSocial social, int count, Bundle friends)
    {
        if(mReceiver == null)
            return;
        try
        {
            Method method = mReceiver.getMethod("setFriends", String.class, int.class, Bundle.class);
            method.invoke(null, getSocialName(social), count, friends);
        }
        catch(Exception e)
        {
            MCSLog.error("Fail to track social friends to MRGS", e);
        }

    }

    void sendUserInfo(MCSocial social, MCSUser user)
    {
        if(mReceiver == null)
            return;
        try
        {
            // Only the method lookup is guarded here; building the bundle and invoking the method
            // happen in the private overload.
            Method method = mReceiver.getMethod("setUserInfo", Bundle.class);
            sendUserInfo(method, social, user);
        }
        catch(Exception e)
        {
            MCSLog.error("Fail to send social user info to MRGS", e);
        }
    }

    /**
     * Builds a string bundle from the user and adds auth info before invoking the method. Google
     * Plus and Google Games fetch their auth info asynchronously, so the receiver is called later
     * from their callback. Other networks read auth info synchronously and call the receiver at
     * once.
     */
    private static void sendUserInfo(final Method method, MCSocial social, MCSUser user)
    {
        final Bundle bundle = new Bundle();
        bundle.putString("userId", user.userId());
        bundle.putString("name", user.fullName());
        bundle.putString("nick", user.nick());
        // For a VK user, 150 falls into the bucket that prefers the 200-size photo.
        bundle.putString("avatarUrl", user.getAvatarUrl(150, 150));
        bundle.putString("gender", user.gender());
        if(user.birthDate() != null)
            bundle.putString("birthDate", String.format("%d/%d/%d", user.birthDate().day(), user.birthDate().month(), user.birthDate().year()));
        bundle.putString("social", getSocialName(social));

        if(social instanceof MCSGooglePlus)
        {
            MCSGooglePlus.instance().getAuthInfoAsync(new MCSGooglePlus.GetAuthInfoCallback()
            {
                @Override
                public void onResult(MCSAuthInfo authInfo)
                {
                    addAuthInfoToBundle(authInfo, bundle);
                    invokeMethod(method, bundle);
                }
            });
        }
        else if(social instanceof MCSGoogleGames)
        {
            // Google Games users get no avatar URL in the bundle.
            bundle.remove("avatarUrl");
            MCSGoogleGames.instance().getAuthInfoAsync(new MCSGooglePlus.GetAuthInfoCallback()
            {
                @Override
                public void onResult(MCSAuthInfo authInfo)
                {
                    addAuthInfoToBundle(authInfo, bundle);
                    invokeMethod(method, bundle);
                }
            });
        }
        else
        {
            addAuthInfoToBundle(social.getAuthInfo(), bundle);
            invokeMethod(method, bundle);
        }
    }

    /**
     * Exceptions are discarded here, because this may run inside an async callback that sits
     * outside the caller's try block.
     */
    private static void invokeMethod(Method method, Object... args)
    {
        try
        {
            method.invoke(null, args);
        }
        catch (Exception e) { }
    }

    /**
     * Adds only the fields that are set: a non-null token and secret, and an expiration date above
     * zero. A null authInfo adds nothing.
     */
    private static void addAuthInfoToBundle(MCSAuthInfo authInfo, Bundle bundle)
    {
        if(authInfo != null)
        {
            if(authInfo.accessToken() != null)
                bundle.putString("accessToken", authInfo.accessToken());
            if(authInfo.tokenSecret() != null)
                bundle.putString("tokenSecret", authInfo.tokenSecret());
            if(authInfo.expirationDate() > 0)
                bundle.putLong("expirationDate", authInfo.expirationDate());
        }
    }

    /**
     * Ids without a case here, such as MAILRU_OAUTH, map to "unknown".
     */
    private static String getSocialName(MCSocial social)
    {
        switch(social.socialId())
        {
            case MCSocial.FACEBOOK:
                return "facebook";
            case MCSocial.TWITTER:
                return "twitter";
            case MCSocial.ODNOKLASSNIKI:
                return "odnoklassniki";
            case MCSocial.MAILRU:
                return "mailru";
            case MCSocial.VKONTAKTE:
                return "vkontakte";
            case MCSocial.GOOGLE_PLUS:
                return "google_plus";
            case MCSocial.GOOGLE_GAMES:
                return "google_games";
            case MCSocial.MY_COM:
                return "mycom";
            default:
                return "unknown";
        }
    }
}
