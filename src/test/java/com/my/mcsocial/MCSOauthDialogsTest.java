/*
 * Tests two authorization-code sign-ins, MCSMailRuOauth and MCSMyCom, against one local server
 * that answers both OAuth2 hosts and tells them apart by the Host header. Each login loads the
 * network's login page in the WebView dialog; SocialHost.redirect then delivers the code, which
 * the client trades at /token for tokens and uses to fetch the current user. Tests also cover a
 * refresh from stored preferences, a refused refresh falling back to the dialog, and a cancel
 * during the code exchange reaching the callback once.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.my.evolution2.StandInServer;
import com.my.evolution2.TlsRoute;
import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Scanner;

/** Mail.ru OAuth2 and My.com: sign-in through their dialogs, code exchange, current user */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MCSOauthDialogsTest {
    private StandInServer server;
    private TlsRoute route;

    @Before
    public void setUp() throws Exception {
        SocialHost.start(MCSMailRuOauth.class);
        // Clearing the cached MCSMyCom singleton makes instance() build a fresh one with this
        // test's params.
        ReflectionHelpers.setStaticField(MCSMyCom.class, "mInstance", null);
        MCSMailRuOauth.setParams("mail-id", "mail-secret", "https://game.example/mailru");
        MCSMyCom.setParams("my-id", "my-secret", "https://game.example/mycom");
        server = new StandInServer(this::oauth);
        // Both OAuth hosts are routed to the one server.
        route = new TlsRoute(server, "o2.pelraro.ru", "o2-ac.my.com");
    }

    @After
    public void tearDown() throws Exception {
        route.close();
        server.close();
    }

    /** The two OAuth2 servers, as the stand-in answers them: the code (or refresh token) for tokens, then the user */
    private void oauth(HttpExchange exchange) throws IOException {
        boolean myCom = exchange.getRequestHeaders().getFirst("Host").startsWith("o2-ac.my.com");
        // The expected Basic header is the Base64 of "client-id:secret" for whichever network the
        // Host header names.
        String basic = "Basic " + Base64.encodeToString((myCom ? "my-id:my-secret" : "mail-id:mail-secret")
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String path = exchange.getRequestURI().getPath();
        String answer = null;
        // Code C1 with the right Basic header gives tokens A1/R1; the refresh branch needs no
        // header, only the exact body with refresh token R0, and gives A2.
        if (path.equals("/token") && basic.equals(authorization) && body.startsWith("grant_type=authorization_code&code=C1"))
            answer = "{\"access_token\":\"A1\",\"refresh_token\":\"R1\",\"expires_in\":3600}";
        else if (path.equals("/token") && body.equals("client_id=mail-id&grant_type=refresh_token&refresh_token=R0"))
            answer = "{\"access_token\":\"A2\",\"refresh_token\":\"R0\",\"expires_in\":3600}";
        else if (basic.equals(authorization) && body.matches("access_token=A[12]"))
            answer = myCom ? "{\"user_id\":\"my-42\",\"username\":\"vanya\"}"
                    : "{\"client_id\":\"mail-42\",\"username\":\"Ivan\",\"email\":\"ivan@mail.ru\",\"image\":\"https://img/ivan\"}";
        // Anything else, including a revoked refresh token, gets 401 invalid_grant.
        StandInServer.respond(exchange, answer == null ? 401 : 200, answer == null ? "{\"error\":\"invalid_grant\"}" : answer);
    }

    private static void signIn(MCSocial social, String loginUrl, String redirect) {
        SocialHost.Outcome login = new SocialHost.Outcome();
        social.login(login);
        assertTrue(shadowOf(SocialHost.webView()).getLastLoadedUrl().startsWith(loginUrl));
        SocialHost.redirect(redirect);
        // Asserts that the login page loaded, fakes the redirect carrying the code, and expects
        // the instance itself as the login result.
        assertEquals(social, login.get());
    }

    @Test
    public void mailRuOauthSignsInExchangesTheCodeAndGivesTheCurrentUser() {
        MCSMailRuOauth mailRu = MCSMailRuOauth.instance();
        signIn(mailRu, "https://o2.pelraro.ru/login?client_id=mail-id&response_type=code",
                "https://game.example/mailru?code=C1&state=mcs");
        assertEquals("A1", mailRu.getAuthInfo().accessToken());

        SocialHost.Outcome user = new SocialHost.Outcome();
        mailRu.getCurrentUser(user);
        MCSUser me = user.get();
        // Mail.ru fields map as client_id to userId, email to nick, username to fullName, and
        // image to the avatar URL, whatever size is asked for.
        assertEquals(Arrays.asList("mail-42", "ivan@mail.ru", "Ivan", "https://img/ivan"),
                Arrays.asList(me.userId(), me.nick(), me.fullName(), me.getAvatarUrl(50, 50)));
    }

    @Test
    public void myComSignsInExchangesTheCodeAndGivesTheCurrentUserWithoutTouchingMailRuOauth() {
        MCSMyCom myCom = MCSMyCom.instance();
        signIn(myCom, "https://account.my.com/oauth2/?client_id=my-id&response_type=code",
                "https://game.example/mycom?code=C1");
        SocialHost.Outcome user = new SocialHost.Outcome();
        myCom.getCurrentUser(user);
        MCSUser me = user.get();
        assertEquals(Arrays.asList("my-42", "vanya"), Arrays.asList(me.userId(), me.nick()));

        // the two networks keep their sessions apart
        assertFalse(MCSMailRuOauth.instance().isLoggedIn());
    }

    @Test
    public void myComCancelledDuringTheCodeExchangeAnswersOnce() throws Exception {
        SocialHost.Outcome login = new SocialHost.Outcome();
        MCSMyCom.instance().login(login);
        // The code redirect starts the exchange; dismissing the dialog while it runs must end the
        // login as cancelled.
        SocialHost.redirect("https://game.example/mycom?code=C1");
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(login.error() instanceof MCSUserCancelException);
        // Two requests, the code exchange and the user call, still reach the server after the
        // cancel.
        ResultScreen.await(() -> server.requests.size() == 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // After waiting for late callbacks, the login has still been answered just once.
        assertEquals(1, login.calls);
    }

    @Test
    public void mailRuOauthRefreshesAStoredSessionAndFallsBackToTheDialogWhenRefusedOrCancelled() {
        MCSocial.getAppContext().getSharedPreferences("my.com.mcsocial.authinfo.mailruoauth", 0).edit()
                .putString("access_token", "A0").putString("refresh_token", "R0").putLong("expiration_date", 1).commit();
        // Dropping the cached instance makes the next instance() read the stored session again.
        ReflectionHelpers.setStaticField(MCSMailRuOauth.class, "mInstance", null);
        MCSMailRuOauth mailRu = MCSMailRuOauth.instance();
        SocialHost.Outcome refreshed = new SocialHost.Outcome();
        mailRu.login(refreshed);
        // The refresh succeeds without opening the dialog and gives the new token A2.
        assertEquals(mailRu, refreshed.get());
        assertEquals("A2", mailRu.getAuthInfo().accessToken());

        MCSocial.getAppContext().getSharedPreferences("my.com.mcsocial.authinfo.mailruoauth", 0).edit()
                .putString("refresh_token", "revoked").putLong("expiration_date", 1).commit();
        ReflectionHelpers.setStaticField(MCSMailRuOauth.class, "mInstance", null);
        SocialHost.Outcome cancelled = new SocialHost.Outcome();
        MCSMailRuOauth.instance().login(cancelled);
        ResultScreen.await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(cancelled.error() instanceof MCSUserCancelException);
        // After the refused refresh and the cancelled dialog, no auth info is kept.
        assertNull(MCSMailRuOauth.instance().getAuthInfo());
    }
}
