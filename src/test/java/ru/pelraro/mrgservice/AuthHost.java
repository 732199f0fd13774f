package ru.pelraro.mrgservice;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.my.evolution2.StandInServer;
import com.my.evolution2.nativelibrary.Evo2Activity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.social.MRGSSocial;

/**
 * Test helper for the sign-in modules: starts the game's activity as the launcher would, (re)starts MRGS from the
 * shipped settings with the host option pointed at a loopback stand-in, waits for callbacks and plays the latest
 * web dialog's redirect.
 */
public final class AuthHost {
    private AuthHost() {
    }

    public static ActivityController<Evo2Activity> start(String host) {
        ActivityController<Evo2Activity> controller = Robolectric.buildActivity(Evo2Activity.class).setup();
        restart(host);
        return controller;
    }

    /** The app's next start of MRGS: the sign-in modules are made anew from what they stored. */
    public static void restart(String host) {
        MRGSSettings settings = new MRGSSettings();
        settings.readSettingFile(RuntimeEnvironment.getApplication());
        Bundle options = settings.getOptions();
        options.putString("host", host);
        MRGService.service(RuntimeEnvironment.getApplication(), settings.getAppId(), settings.getSecret(), options,
                settings.getSdkOptions());
    }

    /** Whether the MRGS stand-in server got the action (MRGSSocial's reports). */
    public static boolean reported(StandInServer server, String action) {
        for (String request : server.requests)
            if (request.startsWith("POST /pub/mobile.php?") && request.contains("action=" + action)) return true;
        return false;
    }

    /** Runs the main looper until the condition holds (the modules' background threads post to it). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** The WebView of the dialog shown last. */
    public static WebView webView() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(ru.pelraro.mrgservice.authentication.R.id.webview);
    }

    /** Hands the shown dialog the redirect the service would send. */
    public static void redirect(String url) {
        WebView view = webView();
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
    }

    /** What one call's callback heard: a result or an error. */
    public static class Outcome implements MRGSLoginCallback, MRGSAuthentication.UserCallback,
            MRGSAuthentication.ExternalLogoutCallback, MRGSAvatarCallback, MRGSSocial.GameRequestCallback,
            MRGSSocial.GameRequestDeleteCallback {
        volatile Object result;
        volatile MRGSError error;
        public volatile int calls;

        private void heard(Object value, MRGSError e) {
            calls++;
            result = value;
            error = e;
        }

        @Override public void onSuccess(MRGSCredentials credentials) { heard(credentials, null); }
        @Override public void onSuccess(MRGSUser user) { heard(user, null); }
        @Override public void onSuccess(Bitmap avatar) { heard(avatar, null); }
        @Override public void onSuccess(MRGSList requests) { heard(requests, null); }
        @Override public void onSuccess() { heard(Boolean.TRUE, null); }
        @Override public void onUserLogout(MRGSAuthenticationNetwork network) { heard(network, null); }
        @Override public void onError(MRGSError e) { heard(null, e); }

        /** The same outcome as a callback of a list (users or ids). */
        public ListCallback list() {
            return new ListCallback(this);
        }

        @SuppressWarnings("unchecked")
        public <T> T get() throws Exception {
            awaitHeard();
            if (error != null) fail("error " + error);
            return (T) result;
        }

        public MRGSError error() throws Exception {
            awaitHeard();
            if (error == null) fail("no error but " + result);
            return error;
        }

        private void awaitHeard() throws Exception {
            await(() -> calls > 0);
            shadowOf(Looper.getMainLooper()).idle();
            if (calls != 1) fail("callback heard " + calls + " times");
        }
    }

    public static class ListCallback implements MRGSSocial.FriendsCallback, MRGSSocial.GameRequestResultCallback {
        private final Outcome outcome;

        ListCallback(Outcome outcome) {
            this.outcome = outcome;
        }

        @Override public void onSuccess(List list) { outcome.heard(list, null); }
        @Override public void onError(MRGSError e) { outcome.heard(null, e); }
    }
}
