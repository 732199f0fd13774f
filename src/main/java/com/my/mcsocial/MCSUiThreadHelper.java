/*
 * Delivers results to the game's callbacks by posting them to a Handler on the main looper. Each
 * callback runs later on the UI thread, even when the call is made from the UI thread, and
 * receives the MCSocial given at construction. Every success method posts its own Runnable, and
 * every error method goes through invokeError.
 */
package com.my.mcsocial;

import android.content.Context;
import android.os.Handler;

import java.util.List;

/**
 * Calls the game's callbacks on the UI thread, with the network as the first argument
 *
 * */
class MCSUiThreadHelper {
    private final Handler mHandler;
    private final MCSocial mSocial;

    MCSUiThreadHelper(Context context, MCSocial social) {
        mHandler = new Handler(context.getMainLooper());
        mSocial = social;
    }

    /**
     * Every other method posts through this one, so the game callbacks all run in posting order on
     * the main looper.
     */
    void invokeCustom(Runnable runnable) {
        mHandler.post(runnable);
    }

    void invokeLoginSuccess(final MCSocial.LoginCallback callback) {
        invokeCustom(new Runnable() { public void run() { callback.onSuccess(mSocial); } });
    }

    void invokeLoginError(MCSocial.LoginCallback callback, MCSocialException e) {
        invokeError(callback, e);
    }

    void invokeUserSuccess(final MCSocial.UserCallback callback, final MCSUser user) {
        invokeCustom(new Runnable() { public void run() { callback.onSuccess(mSocial, user); } });
    }

    void invokeUserError(MCSocial.UserCallback callback, MCSocialException e) {
        invokeError(callback, e);
    }

    void invokeUserIdsSuccess(final MCSocial.UserIdsCallback callback, final List<String> userIds) {
        invokeCustom(new Runnable() { public void run() { callback.onSuccess(mSocial, userIds); } });
    }

    void invokeUserIdsError(MCSocial.UserIdsCallback callback, MCSocialException e) {
        invokeError(callback, e);
    }

    void invokeUserListSuccess(final MCSocial.UserListCallback callback, final List<MCSUser> users) {
        invokeCustom(new Runnable() { public void run() { callback.onSuccess(mSocial, users); } });
    }

    void invokeUserListError(MCSocial.UserListCallback callback, MCSocialException e) {
        invokeError(callback, e);
    }

    void invokePostSuccess(final MCSocial.PostOnWallCallback callback, final MCSPost post) {
        invokeCustom(new Runnable() { public void run() { callback.onSuccess(mSocial, post); } });
    }

    void invokePostError(MCSocial.PostOnWallCallback callback, MCSocialException e) {
        invokeError(callback, e);
    }

    void invokeInviteSuccess(final MCSocial.InviteCallback callback, final MCSInvite invite) {
        invokeCustom(new Runnable() { public void run() { callback.onSuccess(mSocial, invite); } });
    }

    void invokeInviteError(MCSocial.InviteCallback callback, MCSocialException e) {
        invokeError(callback, e);
    }

    /**
     * This one method serves every error variant, because each callback type that is passed here
     * is accepted as an MCSocial.ErrorCallback.
     */
    private void invokeError(final MCSocial.ErrorCallback callback, final MCSocialException e) {
        invokeCustom(new Runnable() { public void run() { callback.onError(mSocial, e); } });
    }
}
