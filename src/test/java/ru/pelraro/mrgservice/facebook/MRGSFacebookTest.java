/*
 * Drives Facebook sign-in and Graph calls through MRGSFacebook from game start. A local server
 * answers Graph paths with fixed data for user 42, and TlsRoute sends graph.facebook.com traffic
 * to it. Login dialog redirects are played back through AuthHost. The revoked flag makes every
 * Graph call fail, to test a token that stops working. Tests restart the game through AuthHost to
 * check what persists: the refreshed token, logout, and forced logout.
 */
package ru.pelraro.mrgservice.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.my.evolution2.StandInServer;
import com.my.evolution2.TlsRoute;
import com.my.evolution2.nativelibrary.Evo2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.AuthHost;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.facebook.ui.CustomTabMainActivity;

/** Facebook sign-in from the game's start: the dialogs' redirects are played, the Graph API answers on loopback. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MRGSFacebookTest {
    /**
     * Redirect scheme and host the SDK listens on; the state query value must be copied from the
     * dialog URL, or the redirect is refused.
     */
    private static final String REDIRECT = "fbYOUR_FACEBOOK_APP_ID://authorize";
    /**
     * volatile because the server handler reads it on its own thread while the test thread sets
     * it.
     */
    private volatile boolean revoked;
    private StandInServer server;
    private TlsRoute route;
    private ActivityController<Evo2Activity> controller;

    @Before
    public void start() throws Exception {
        // The Graph API for user 42 (friends 7 and 8, two requests received) and the MRGS server
        server = new StandInServer(exchange -> {
            // Removing the API version prefix lets the path matches below ignore which Graph
            // version the SDK calls.
            String path = exchange.getRequestURI().getPath().replace("/v6.0/", "/");
            // Paths are checked in order; anything unmatched, such as MRGS reports, gets
            // {"action":"ok"}.
            String body = revoked ? null
                    : path.equals("/me/permissions") ? "{\"data\":[{\"permission\":\"user_friends\",\"status\":\"granted\"},"
                    + "{\"permission\":\"email\",\"status\":\"declined\"}]}"
                    : path.equals("/me") ? "{\"id\":\"42\",\"name\":\"Ann Lee\"}"
                    : path.matches("/[78]") ? "{\"id\":\"" + path.charAt(1) + "\",\"name\":\"Friend " + path.charAt(1) + "\"}"
                    : path.equals("/me/friends") ? "{\"data\":[{\"id\":\"7\",\"name\":\"Bob\"},{\"id\":\"8\",\"name\":\"Cid\"}]}"
                    : path.equals("/me/apprequests") ? "{\"data\":[{\"id\":\"r1\"},{\"id\":\"r2\"}]}"
                    : path.equals("/oauth/access_token") ? "{\"access_token\":\"T2\",\"expires_in\":5184000}"
                    : path.equals("/r1") ? "{\"success\":true}" : "{\"action\":\"ok\"}";
            // The picture path sends a 2×2 PNG made at runtime and ignores the body chosen above.
            if (path.equals("/42/picture")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
                exchange.close();
            } else if (body == null) {
                // While revoked, every call fails with Graph error code 190 and status 400.
                StandInServer.respond(exchange, 400, "{\"error\":{\"message\":\"Error validating access token\",\"code\":190}}");
            } else {
                StandInServer.respond(exchange, 200, body);
            }
        });
        route = new TlsRoute(server, "graph.facebook.com");
        // The returned controller is the game activity; the custom tab test needs it to find the
        // started intent.
        controller = AuthHost.start(server.url());
    }

    @After
    public void stop() throws Exception {
        route.close();
        server.close();
    }

    private boolean requested(String request) {
        // Recorded requests start with method and path, so a prefix can check both plus leading
        // query parameters.
        return server.requests.stream().anyMatch(r -> r.startsWith(request));
    }

    /** Logs in through the WebView dialog, whose redirect gives the token. */
    private MRGSCredentials login() throws Exception {
        AuthHost.Outcome login = new AuthHost.Outcome();
        MRGSFacebook.getInstance().loginWithScopes(Arrays.asList("user_friends"), login);
        // The dialog URL is read from the WebView to check the requested scope and to copy the
        // state.
        Uri dialog = Uri.parse(shadowOf(AuthHost.webView()).getLastLoadedUrl());
        assertEquals("m.facebook.com", dialog.getHost());
        assertEquals("user_friends", dialog.getQueryParameter("scope"));
        // The token arrives in the URL fragment, and echoing the dialog's state is what makes the
        // redirect accepted.
        AuthHost.redirect(REDIRECT + "#access_token=T1&expires_in=3600&state=" + dialog.getQueryParameter("state"));
        return login.get();
    }

    @Test
    public void webViewLoginIsReportedKeptAtRestartWithItsTokenRefreshedAndLogoutClearsIt() throws Exception {
        MRGSCredentials credentials = login();
        MRGSFacebook facebook = MRGSFacebook.getInstance();
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook, credentials.getSocialId());
        assertEquals("42", credentials.getUserId());
        assertEquals("Ann Lee", credentials.getUser().fullName());
        assertEquals("T1", credentials.getAuthInfo().accessToken());
        // Granted scopes come from /me/permissions: email is declined there, so only user_friends
        // is kept.
        assertEquals(Arrays.asList("user_friends"), credentials.getAuthInfo().getGrantedScopes());
        AuthHost.await(() -> AuthHost.reported(server, "socialLogin") && AuthHost.reported(server, "socialUserInfo"));

        AuthHost.restart(server.url());
        facebook = MRGSFacebook.getInstance();
        assertTrue(facebook.isLoggedIn());
        // On restart the module swaps T1 for the token from /oauth/access_token, and the test
        // waits because this happens in the background.
        AuthHost.await(() -> "T2".equals(MRGSFacebook.getInstance().getAuthInfo().accessToken()));
        AuthHost.restart(server.url());
        // A second restart calling with T2 shows that the refreshed token was saved, not just kept
        // in memory.
        AuthHost.await(() -> requested("GET /v6.0/me/permissions?access_token=T2"));

        MRGSFacebook.getInstance().logout();
        assertFalse(MRGSFacebook.getInstance().isLoggedIn());
        // Logout clears the token as well as the logged-in flag.
        assertNull(MRGSFacebook.getInstance().getAuthInfo());
        AuthHost.restart(server.url());
        assertFalse(MRGSFacebook.getInstance().isLoggedIn());
    }

    @Test
    public void customTabLoginComesBackThroughTheViewIntent() throws Exception {
        // A browser that handles https views and also offers a custom tabs service makes the SDK
        // use a custom tab instead of the WebView.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.chrome";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://")), browser);
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = "com.android.chrome";
        packages.addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService")
                .setPackage("com.android.chrome"), tabs);
        // Restarting after the packages are registered lets the SDK see the browser when it
        // decides how to log in.
        AuthHost.restart(server.url());

        AuthHost.Outcome login = new AuthHost.Outcome();
        MRGSFacebook.getInstance().login(login);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        // The intent the game started is replayed into CustomTabMainActivity, which in turn starts
        // the browser page.
        ActivityController<CustomTabMainActivity> tab = Robolectric.buildActivity(CustomTabMainActivity.class, started).setup();
        Intent page = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals("com.android.chrome", page.getPackage());
        String callback = page.getData().getQueryParameter("redirect_uri");
        // The custom tab redirect uses the fbconnect scheme with the app's package, not the
        // WebView redirect.
        assertEquals("fbconnect://cct.com.my.evolution2", callback);
        // the browser hands the redirect to the singleTask activity while the tab is in front
        tab.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback + "#access_token=T1&expires_in=3600&state="
                + page.getData().getQueryParameter("state"))));
        // The token from the view intent is enough to finish login and fetch user 42.
        assertEquals("42", login.<MRGSCredentials>get().getUserId());
        // The tab activity finishes once it has passed the redirect on.
        assertTrue(tab.get().isFinishing());
    }

    @Test
    public void profilesFriendsAvatarAndGameRequests() throws Exception {
        MRGSUser me = login().getUser();
        MRGSFacebook facebook = MRGSFacebook.getInstance();
        AuthHost.Outcome seven = new AuthHost.Outcome();
        facebook.getUserWithId("7", seven);
        assertEquals("Friend 7", seven.<MRGSUser>get().fullName());
        AuthHost.Outcome users = new AuthHost.Outcome();
        // users.list() is used for list-result calls; each id is fetched from /7 and /8.
        facebook.getUsersWithId(Arrays.asList("7", "8"), users.list());
        assertEquals(2, users.<List<MRGSUser>>get().size());
        AuthHost.Outcome friends = new AuthHost.Outcome();
        facebook.getFriends(friends.list());
        // Friends keep the server's order, so index 1 is the second entry of /me/friends.
        assertEquals("Cid", friends.<List<MRGSUser>>get().get(1).fullName());
        AuthHost.Outcome avatar = new AuthHost.Outcome();
        facebook.getUserAvatar(me, avatar, 2, 2);
        assertEquals(2, avatar.<Bitmap>get().getWidth());
        // The requested avatar size is passed to Graph as width and height.
        assertTrue(requested("GET /v6.0/42/picture?width=2&height=2"));

        AuthHost.Outcome invite = new AuthHost.Outcome();
        facebook.sendGameRequest("Title", "Play with me", false, Arrays.asList("7", "8"), invite.list());
        // Recipient ids are joined with a comma, URL-encoded as %2C.
        assertTrue(shadowOf(AuthHost.webView()).getLastLoadedUrl().contains("&to=7%2C8"));
        // The redirect lists recipients as to[0], to[1] (brackets encoded), and the callback gets
        // them as a plain list.
        AuthHost.redirect(REDIRECT + "?request=99&to%5B0%5D=7&to%5B1%5D=8");
        assertEquals(Arrays.asList("7", "8"), invite.get());

        AuthHost.Outcome received = new AuthHost.Outcome();
        facebook.getGameRequests(received);
        assertEquals(2, received.<MRGSList>get().size());
        AuthHost.Outcome deleted = new AuthHost.Outcome();
        facebook.deleteGameRequest("r1", deleted);
        assertEquals(Boolean.TRUE, deleted.get());
        // Deleting a request sends an HTTP DELETE with the current token.
        assertTrue(requested("DELETE /v6.0/r1?access_token=T1"));
    }

    @Test
    public void cancelledDialogGivesError51() throws Exception {
        AuthHost.Outcome login = new AuthHost.Outcome();
        MRGSFacebook.getInstance().login(login);
        // Back is pressed on the most recent dialog, and this must end login with code 51.
        AuthHost.webView();
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals(51, login.error().getErrorCode());
        assertFalse(MRGSFacebook.getInstance().isLoggedIn());
    }

    @Test
    public void redirectWithAnotherStateIsRefused() throws Exception {
        AuthHost.Outcome login = new AuthHost.Outcome();
        MRGSFacebook.getInstance().login(login);
        // A state that differs from the one the dialog sent must be refused with code 55 and leave
        // no session.
        AuthHost.redirect(REDIRECT + "#access_token=T1&expires_in=3600&state=forged");
        assertEquals(55, login.error().getErrorCode());
        assertFalse(MRGSFacebook.getInstance().isLoggedIn());
    }

    @Test
    public void revokedTokenAtStartLogsOutThroughTheExternalLogoutCallback() throws Exception {
        login();
        revoked = true;
        // With every Graph call failing, the start-up check logs the user out on its own.
        AuthHost.restart(server.url());
        AuthHost.await(() -> !MRGSFacebook.getInstance().isLoggedIn());
        AuthHost.Outcome logout = new AuthHost.Outcome();
        // The callback is registered after that logout and still gets the network id, so the event
        // is kept until someone listens.
        MRGSFacebook.getInstance().setOnExternalLogoutCallback(logout);
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkFacebook, logout.get());
        revoked = false;
        // Once the server works again, the session is not restored, so the forced logout was
        // persisted.
        AuthHost.restart(server.url());
        assertFalse(MRGSFacebook.getInstance().isLoggedIn());
    }
}
