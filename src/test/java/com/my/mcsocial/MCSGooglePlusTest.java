package com.my.mcsocial;

import static com.my.mcsocial.ResultScreen.answer;
import static com.my.mcsocial.ResultScreen.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.my.evolution2.StandInServer;
import com.my.evolution2.TlsRoute;
import com.my.evolution2.nativelibrary.Evo2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import ru.pelraro.mrgservice.MRGSSettings;
import ru.pelraro.mrgservice.MRGService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MCSGooglePlusTest {
    /**
     * The auth token type under which the account's Google+ token is stored; it is used both to
     * grant access and, through peekAuthToken, to see it revoked.
     */
    private static final String PLUS_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";
    private static final Account ANN = new Account("ann@gmail.com", "com.google");

    private ActivityController<Evo2Activity> controller;
    private Activity activity;
    private AccountManager accounts;
    private StandInServer googleApis;
    private TlsRoute route;

    @Before
    public void start() throws Exception {
        controller = SocialHost.start(MCSGooglePlus.class);
        activity = controller.get();
        // The device's Google account, and another one that is not Google's
        accounts = AccountManager.get(activity);
        shadowOf(accounts).addAccount(ANN);
        shadowOf(accounts).addAccount(new Account("ann", "com.example"));
        // The Google+ REST API as it answers for the token "gtok"
        googleApis = new StandInServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean signed = exchange.getRequestURI().getQuery().contains("access_token=gtok");
            // The three answers are the signed-in user, their visible people "7" and "8", and
            // person "7".
            String body = !signed ? null
                    : path.endsWith("/people/me") ? "{\"id\":\"1\",\"displayName\":\"Ann\",\"birthday\":\"1990-05-20\",\"gender\":\"female\"}"
                    : path.endsWith("/people/me/people/visible") ? "{\"items\":[{\"id\":\"7\"},{\"id\":\"8\"}]}"
                    : path.endsWith("/people/7") ? "{\"id\":\"7\",\"displayName\":\"Bob\"}" : null;
            StandInServer.respond(exchange, body == null ? 401 : 200, body == null ? "{}" : body);
        });
        route = new TlsRoute(googleApis, "www.googleapis.com");
    }

    @After
    public void stop() throws Exception {
        // The route is closed before the server it points at.
        route.close();
        googleApis.close();
        controller.destroy();
    }

    @Test
    public void googleAccountsOfTheDevice() {
        // Of the two device accounts only the Google one is listed, by its name.
        assertArrayEquals(new String[] {"ann@gmail.com"}, MCSGoogleAccount.getAvailableAccounts());
    }

    @Test
    public void loginUserFriendsPostInviteAndToken() {
        // With a token already stored for the scope, login finishes without any sign-in screen.
        accounts.setAuthToken(ANN, PLUS_SCOPE, "gtok");
        MCSGooglePlus plus = MCSGooglePlus.instance();
        SocialHost.Outcome login = new SocialHost.Outcome();
        plus.login(login);
        login.get();

        SocialHost.Outcome me = new SocialHost.Outcome();
        plus.getCurrentUser(me);
        MCSUser ann = me.get();
        assertEquals("Ann", ann.fullName());
        assertEquals("female", ann.gender());
        // The birthday "1990-05-20" from the API is expected back as day.month.year without
        // padding: "20.5.1990".
        assertEquals("20.5.1990", ann.birthDate().toString());
        SocialHost.Outcome friends = new SocialHost.Outcome();
        plus.getFriendsIds(friends);
        assertEquals(Arrays.asList("7", "8"), friends.get());
        SocialHost.Outcome bob = new SocialHost.Outcome();
        plus.getUser("7", bob);
        assertEquals("Bob", bob.<MCSUser>get().fullName());

        MCSPost post = new MCSPost();
        post.message = "hello";
        SocialHost.Outcome posted = new SocialHost.Outcome();
        // Posting to another user's wall opens a share screen; answering it with RESULT_OK
        // completes the post.
        plus.postOnUserWall(post, "7", posted);
        Intent share = answer(activity, Activity.RESULT_OK, null);
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
        // The target user id goes into the "recipients" extra as a one-item list.
        assertEquals(Collections.singletonList("7"), share.getStringArrayListExtra("recipients"));
        posted.get();
        MCSInvite invite = new MCSInvite();
        invite.data = "https://evolution2.example/join";
        invite.userIdsToInvite().add("8");
        SocialHost.Outcome invited = new SocialHost.Outcome();
        plus.sendInvite(invite, invited);
        // The invite screen's "callToAction" extra is "JOIN_ME", and the invited ids come back as
        // given.
        assertEquals("JOIN_ME", answer(activity, Activity.RESULT_OK, null).getStringExtra("callToAction"));
        assertEquals(Collections.singletonList("8"), invited.<MCSInvite>get().invitedUserIds());

        // A one-element array carries the async auth info out of the lambda.
        final MCSAuthInfo[] token = new MCSAuthInfo[1];
        plus.getAuthInfoAsync(info -> token[0] = info);
        await(() -> token[0] != null);
        assertEquals("gtok", token[0].accessToken());

        // Logging out revokes the token: the account is signed out
        plus.logout();
        // Revocation happens asynchronously, so the test waits until the account holds no token
        // for the scope.
        await(() -> accounts.peekAuthToken(ANN, PLUS_SCOPE) == null);
        final Boolean[] loggedIn = new Boolean[1];
        plus.isLoggedInAsync(result -> loggedIn[0] = result);
        // The wait is for an explicit FALSE, since the callback fills the array later.
        await(() -> Boolean.FALSE.equals(loggedIn[0]));
    }

    @Test
    public void reportsSignInUserFriendsPostsAndInvitesToMrgs() throws Exception {
        // Each request to the MRGS server adds "action decoded-body", so events can be searched as
        // text.
        final List<String> events = new CopyOnWriteArrayList<>();
        try (StandInServer mrgs = new StandInServer(exchange -> {
            // The \A delimiter makes next() return the whole request body as one token.
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            events.add(Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("action") + " "
                    + Uri.decode(body.hasNext() ? body.next() : ""));
            StandInServer.respond(exchange, 200, "{}");
        })) {
            MRGSSettings settings = new MRGSSettings();
            settings.readSettingFile(activity);
            Bundle options = settings.getOptions();
            // Settings come from the app's own settings file; only the host is replaced with the
            // local server's URL.
            options.putString("host", mrgs.url());
            MRGService.service(activity, settings.getAppId(), settings.getSecret(), options, settings.getSdkOptions());
            // The token is stored before login, so every call below completes without a sign-in
            // screen.
            accounts.setAuthToken(ANN, PLUS_SCOPE, "gtok");
            MCSGooglePlus plus = MCSGooglePlus.instance();
            plus.login(new SocialHost.Outcome());
            plus.getFriendsIds(new SocialHost.Outcome());
            MCSPost post = new MCSPost();
            post.message = "hello";
            plus.postOnWallDialog(post, new SocialHost.Outcome());
            answer(activity, Activity.RESULT_OK, null);
            MCSInvite invite = new MCSInvite();
            invite.data = "https://evolution2.example/join";
            invite.userIdsToInvite().add("8");
            plus.sendInvite(invite, new SocialHost.Outcome());
            answer(activity, Activity.RESULT_OK, null);
            try {
                // Five events are expected: login, user info, friends, post and invite; on timeout
                // the error lists what was heard.
                await(() -> events.size() >= 5);
            } catch (AssertionError e) {
                throw new AssertionError("MRGS heard " + events, e);
            }
            String all = events.toString();
            for (String action : new String[] {"socialLogin social=google_plus", "socialFriends social=google_plus",
                    "socialPost social=google_plus", "socialInvite social=google_plus"})
                assertTrue(all, all.contains(action));
            // (?s) lets .* cross line breaks in the joined list; [^,]* keeps accessToken inside
            // the same socialUserInfo entry, since entries are joined by ", ".
            assertTrue(all, all.matches("(?s).*socialUserInfo [^,]*accessToken=gtok.*"));
            assertTrue(all, all.matches("(?s).*socialUserInfo [^,]*name=Ann.*"));
        }
    }

    @Test
    public void accountWithoutAccessNeedsSignIn() {
        MCSGooglePlus plus = MCSGooglePlus.instance();
        SocialHost.Outcome me = new SocialHost.Outcome();
        plus.getCurrentUser(me);
        // With no token stored, getCurrentUser fails as not logged in.
        assertTrue(me.error() instanceof MCSNotLoggedInException);
        SocialHost.Outcome login = new SocialHost.Outcome();
        plus.login(login);
        // No token, so login shows a screen; cancelling it must be reported as
        // MCSUserCancelException.
        answer(activity, Activity.RESULT_CANCELED, null);
        assertTrue(login.error() instanceof MCSUserCancelException);
    }

    @Test
    public void logoutThatCannotConnectLetsTheNextLoginShow() {
        MCSGooglePlus plus = MCSGooglePlus.instance();
        // Logout is called before any login, when the client has nothing to connect with.
        plus.logout();
        SocialHost.Outcome me = new SocialHost.Outcome();
        plus.getCurrentUser(me);
        assertTrue(me.error() instanceof MCSNotLoggedInException);

        accounts.setAuthToken(ANN, PLUS_SCOPE, "gtok");
        SocialHost.Outcome login = new SocialHost.Outcome();
        plus.login(login);
        login.get();
        Boolean[] loggedIn = new Boolean[1];
        plus.isLoggedInAsync(result -> loggedIn[0] = result);
        await(() -> loggedIn[0] != null);
        // Once a token is stored, the next login succeeds silently despite that earlier logout.
        assertTrue(loggedIn[0]);
    }
}
