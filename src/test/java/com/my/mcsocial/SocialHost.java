package com.my.mcsocial;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.my.evolution2.nativelibrary.Evo2Activity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Test helper: starts the game's activity as the launcher would, after clearing what the library's statics keep from
 * an earlier test; records what a callback hears and waits for it; drives the latest sign-in dialog's WebView.
 */
final class SocialHost {
    private SocialHost() {
    }

    static ActivityController<Evo2Activity> start(Class<? extends MCSocial> network) {
        ReflectionHelpers.setStaticField(MCSocial.class, "mAppContext", null);
        ReflectionHelpers.setStaticField(network, "mInstance", null);
        return Robolectric.buildActivity(Evo2Activity.class).setup();
    }

    /** The WebView of the dialog shown last. */
    static WebView webView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return find(dialog.getWindow().getDecorView());
    }

    /** Hands the dialog the redirect that the service would send. */
    static void redirect(String url) {
        WebView view = webView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** What one call's callback heard: a result, or an error. */
    static class Outcome implements MCSocial.LoginCallback, MCSocial.UserCallback, MCSocial.UserIdsCallback,
            MCSocial.PostOnWallCallback, MCSocial.InviteCallback,
            MCSocial.MCSGroupMemberCallback, MCSocial.MCSOperationCallback {
        volatile Object result;
        volatile MCSocialException error;
        int calls;

        private void heard(Object value, MCSocialException e) {
            calls++;
            result = value;
            error = e;
        }

        @Override public void onError(MCSocial social, MCSocialException e) { heard(null, e); }
        @Override public void onError(MCSocialException e) { heard(null, e); }
        @Override public void onSuccess(MCSocial social) { heard(social, null); }
        @Override public void onSuccess() { heard(Boolean.TRUE, null); }
        @Override public void onSuccess(boolean isMember) { heard(isMember, null); }
        @Override public void onSuccess(MCSocial social, MCSUser user) { heard(user, null); }
        @Override public void onSuccess(MCSocial social, List<String> ids) { heard(ids, null); }
        @Override public void onSuccess(MCSocial social, MCSPost post) { heard(post, null); }
        @Override public void onSuccess(MCSocial social, MCSInvite invite) { heard(invite, null); }

        /** The same outcome as a user list callback (whose erasure clashes with the user ids one). */
        MCSocial.UserListCallback users() {
            return new MCSocial.UserListCallback() {
                @Override public void onSuccess(MCSocial social, List<MCSUser> users) { heard(users, null); }
                @Override public void onError(MCSocial social, MCSocialException e) { heard(null, e); }
            };
        }

        /** Runs the main looper until the callback is heard; returns the result, failing on an error. */
        @SuppressWarnings("unchecked")
        <T> T get() {
            awaitHeard();
            if (error != null) throw new AssertionError("error " + error.getCode() + ": " + error.getMessage(), error);
            return (T) result;
        }

        MCSocialException error() {
            awaitHeard();
            if (error == null) fail("no error but " + result);
            return error;
        }

        private void awaitHeard() {
            ResultScreen.await(() -> calls > 0);
            shadowOf(Looper.getMainLooper()).idle();
            if (calls != 1) fail("callback heard " + calls + " times");
        }

    }
}
