/*
 * Tests the Mail.ru REST client MCSMailRu against a local server reached under the appsmail.ru
 * host names, which checks each request's MD5 signature and session and answers by method. Sign-in
 * runs through the WebView dialog, with SocialHost.redirect feeding it the success page and its
 * tokens, which MCSMailRu stores in its SharedPreferences file. An expired session is answered
 * with error 102 so the client's one-time token refresh can be traced, and a last test drives
 * MCSMailRuQueue's single worker thread through idle and stop/start races.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.my.evolution2.StandInServer;
import com.my.evolution2.TlsRoute;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MCSMailRuTest {
    /**
     * Passed to setParams as the app's private key and appended to every signature the server
     * checks.
     */
    private static final String KEY = "private-key";
    private StandInServer server;
    private TlsRoute route;
    private MCSMailRu mailRu;
    /** The session that the stand-in platform accepts; any other gets error 102 */
    private volatile String session = "token1";

    @Before
    public void setUp() throws Exception {
        SocialHost.start(MCSMailRu.class);
        // The app id "701" must show up as client_id in the authorize and refresh URLs.
        MCSMailRu.setParams("701", KEY);
        server = new StandInServer(this::platform);
        route = new TlsRoute(server, "www.appsmail.ru", "appsmail.ru");
        mailRu = MCSMailRu.instance();
    }

    @After
    public void tearDown() throws Exception {
        route.close();
        server.close();
    }

    /** The Mail.ru REST platform and its token endpoint, as the stand-in answers them */
    private void platform(HttpExchange exchange) throws java.io.IOException {
        Uri uri = Uri.parse(exchange.getRequestURI().toString());
        // Any token refresh makes "token2" the only accepted session and returns it with user id
        // 42.
        if (uri.getPath().equals("/oauth/token")) {
            session = "token2";
            StandInServer.respond(exchange, 200, "{\"access_token\":\"token2\",\"refresh_token\":\"refresh2\",\"expires_in\":3600,\"x_mailru_vid\":\"42\"}");
            return;
        }
        // A TreeMap sorts the parameters by name, the order the signature is built in.
        TreeMap<String, String> params = new TreeMap<>();
        for (String name : uri.getQueryParameterNames()) params.put(name, uri.getQueryParameter(name));
        // The signed string is the user id 42, then each name=value pair except sig in sorted
        // order, then the key; e.g. just method=friends.get and session_key=token1 give
        // "42method=friends.getsession_key=token1" followed by KEY.
        StringBuilder signed = new StringBuilder("42");
        for (String name : params.keySet()) if (!name.equals("sig")) signed.append(name).append('=').append(params.get(name));
        String answer;
        // Checks run in order: a bad signature gives 104 before the session is looked at, and a
        // wrong session gives 102 before the method is.
        if (!md5(signed + KEY).equals(params.get("sig"))) answer = "{\"error\":{\"error_code\":104,\"error_msg\":\"bad sig\"}}";
        else if (!session.equals(params.get("session_key"))) answer = "{\"error\":{\"error_code\":102,\"error_msg\":\"expired\"}}";
        else if (params.get("method").equals("friends.get")) answer = "[\"7\",\"8\"]";
        else if (params.get("method").equals("stream.post")) answer = "[{\"id\":\"post-" + params.get("user_text") + "\"}]";
        else if (params.get("uids").equals("42")) answer = "[{\"uid\":\"42\",\"nick\":\"vanya\",\"first_name\":\"Ivan\",\"last_name\":\"Petrov\","
                + "\"sex\":0,\"birthday\":\"15.04.1990\",\"location\":{\"country\":{\"name\":\"Russia\"},\"city\":{\"name\":\"Moscow\"}}}]";
        else if (params.get("uids").equals("500")) answer = "<html>Server busy</html>";
        else answer = "{\"error\":{\"error_code\":204,\"error_msg\":\"no user\"}}";
        StandInServer.respond(exchange, 200, answer);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger(1, …) reads the digest as positive, and %032x pads it with leading zeros
            // to 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the login dialog, checks it loaded the authorize page with client_id 701 and
     * response_type token, then fakes the success redirect whose fragment carries the tokens and
     * user id 42.
     */
    private void signIn(String accessToken) {
        SocialHost.Outcome login = new SocialHost.Outcome();
        mailRu.login(login);
        assertTrue(shadowOf(SocialHost.webView()).getLastLoadedUrl()
                .startsWith("https://connect.pelraro.ru/oauth/authorize?client_id=701&response_type=token"));
        SocialHost.redirect("http://connect.pelraro.ru/oauth/success.html#access_token=" + accessToken
                + "&refresh_token=refresh1&expires_in=86400&x_mailru_vid=42");
        // A successful login hands back the MCSMailRu instance itself.
        assertEquals(mailRu, login.get());
    }

    @Test
    public void signsInThroughTheDialogThenReadsAndPostsThroughTheSignedApi() {
        signIn("token1");
        assertEquals("token1", prefs().getString("access_token", null));
        assertEquals("42", prefs().getString("user_id", null));
        // The refresh token from the redirect is exposed as the auth info's token secret.
        assertEquals("refresh1", mailRu.getAuthInfo().tokenSecret());

        SocialHost.Outcome user = new SocialHost.Outcome();
        mailRu.getCurrentUser(user);
        MCSUser me = user.get();
        // sex 0 is expected as "male", first and last names are joined with a space, and
        // "15.04.1990" gives the year 1990.
        assertEquals(Arrays.asList("42", "vanya", "Ivan Petrov", "male", 1990),
                Arrays.asList(me.userId(), me.nick(), me.fullName(), me.gender(), me.birthDate().year()));

        SocialHost.Outcome friends = new SocialHost.Outcome();
        mailRu.getFriendsIds(friends);
        assertEquals(Arrays.asList("7", "8"), friends.get());

        MCSPost post = new MCSPost();
        post.message = "hello";
        SocialHost.Outcome posted = new SocialHost.Outcome();
        mailRu.postOnWall(post, posted);
        // The server builds the post id from user_text, so the message "hello" comes back as
        // "post-hello".
        assertEquals("post-hello", posted.<MCSPost>get().postId());
    }

    @Test
    public void refreshesAnExpiredSessionOnError102AndRetriesOnce() {
        // The stale token is not the server's session, so the first signed call fails with 102.
        signIn("stale");
        SocialHost.Outcome user = new SocialHost.Outcome();
        mailRu.getUser("42", user);
        // The user still arrives, because the client refreshed the session and retried the call.
        assertEquals("42", user.<MCSUser>get().userId());
        // The refreshed token replaces the stored one.
        assertEquals("token2", prefs().getString("access_token", null));
        List<String> requests = server.requests;
        // after the sign-in MCSocialTracker also reads the current user for MRGS, with the refreshed token
        assertTrue(requests.get(1).startsWith("POST /oauth/token?grant_type=refresh_token&client_id=701&refresh_token=refresh1"));
        // Both that call and the test's own getUser run into the stale session, yet only one
        // refresh request is sent.
        assertEquals(1, requests.stream().filter(r -> r.startsWith("POST /oauth/token")).count());
    }

    @Test
    public void reportsCancelledSignInUnknownUsersIncompletePostsAndBrokenAnswersOnce() throws Exception {
        SocialHost.Outcome cancelled = new SocialHost.Outcome();
        mailRu.login(cancelled);
        // Dismissing the dialog without a redirect counts as a cancel.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        assertTrue(cancelled.error() instanceof MCSUserCancelException);

        SocialHost.Outcome denied = new SocialHost.Outcome();
        mailRu.login(denied);
        // An error=access_denied redirect is also reported as a user cancel.
        SocialHost.redirect("http://connect.pelraro.ru/oauth/success.html#error=access_denied&error_description=user+denied");
        assertTrue(denied.error() instanceof MCSUserCancelException);

        signIn("token1");
        SocialHost.Outcome unknown = new SocialHost.Outcome();
        mailRu.getUser("13", unknown);
        // Error 204 for an unknown uid becomes MCSNotFoundException.
        assertTrue(unknown.error() instanceof MCSNotFoundException);

        SocialHost.Outcome incomplete = new SocialHost.Outcome();
        mailRu.postOnWall(new MCSPost(), incomplete);
        // A post with no message fails as incomplete data.
        assertTrue(incomplete.error() instanceof MCSIncompleteDataException);

        // an answer that is not JSON is one error, and no token refresh
        SocialHost.Outcome broken = new SocialHost.Outcome();
        mailRu.getUser("500", broken);
        broken.error();
        // The pause and the main-looper idle let any late second callback arrive before calls is
        // counted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broken.calls);
        // An answer that is not JSON must not set off a token refresh.
        assertFalse(server.requests.toString().contains("/oauth/token"));
    }

    @Test
    public void theQueueRunsWhatComesAsItGoesIdleAndKeepsOneWorkerAcrossStopAndStart() throws Exception {
        MCSMailRuQueue queue = new MCSMailRuQueue();
        // Reflection reaches the lock the worker waits on while its list is empty, so the test can
        // hold it.
        Object idle = ReflectionHelpers.getField(queue, "mEmptyLock");
        Semaphore finish = new Semaphore(0);
        List<Thread> ran = new CopyOnWriteArrayList<>();
        queue.start();
        // The first operation blocks on finish, which has no permits yet.
        queue.add(operation(ran, finish));
        ResultScreen.await(() -> ran.size() == 1);
        // Holding the lock: after finish.release the worker ends operation 1, finds the list empty
        // and stops BLOCKED on this lock; the add inside the block must still be picked up once
        // the lock is released.
        synchronized (idle) {
            // the worker has seen an empty list and waits for the lock when the next operation comes
            finish.release();
            while (ran.get(0).getState() != Thread.State.BLOCKED) Thread.sleep(1);
            queue.add(operation(ran, finish));
        }
        ResultScreen.await(() -> ran.size() == 2);

        // stopped and started again while an operation runs: the old worker ends after it, the new one runs the rest
        Thread old = ran.get(1);
        queue.stop();
        queue.start();
        Semaphore busy = new Semaphore(0);
        // Operation 3 starts while the old worker is still stuck in operation 2, so a new worker
        // must be running it.
        queue.add(operation(ran, busy));
        ResultScreen.await(() -> ran.size() == 3);
        // Operation 4's semaphore already holds a permit, so it returns as soon as it runs.
        queue.add(operation(ran, new Semaphore(1)));
        finish.release();
        // Releasing finish lets operation 2 end, after which the stopped old worker must exit.
        old.join(2000);
        busy.release();
        ResultScreen.await(() -> ran.size() == 4);
        // Operation 4 ran on the new worker after busy was released, not on the old one.
        assertNotSame(old, ran.get(3));
        queue.stop();
    }

    /** An operation that notes its thread, then runs until the test lets it finish */
    private static MCSMailRuQueue.Operation operation(List<Thread> ran, Semaphore finish) {
        return new MCSMailRuQueue.Operation() {
            // execute records its thread, then blocks until finish gives a permit; its "{}" result
            // is ignored.
            @Override public String execute() { ran.add(Thread.currentThread()); finish.acquireUninterruptibly(); return "{}"; }
            @Override public void onError(MCSocialException exc) { }
            @Override public void onSuccess(JSONObject response) { }
        };
    }

    private SharedPreferences prefs() {
        // The preferences file in which MCSMailRu keeps its access token, refresh token and user
        // id.
        return MCSocial.getAppContext().getSharedPreferences("my.com.mcsocial.authinfo.mailru", Context.MODE_PRIVATE);
    }
}
