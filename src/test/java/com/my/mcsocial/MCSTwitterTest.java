/*
 * Runs the Twitter network class's OAuth 1.0a sign-in and REST calls over HTTPS to an in-process
 * HTTP server that TlsRoute places behind api.twitter.com. api answers by request path and by
 * substrings of the Authorization header, query and body, so a wrong consumer key, a missing
 * access token or a wrong verifier each end in a 401. Sign-in fetches a request token, opens a
 * dialog whose WebView loads the authenticate URL, takes the callback redirect that signIn hands
 * to the dialog's WebViewClient, then exchanges the verifier for an access token. tearDown closes
 * the route before the server.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;

import com.my.evolution2.StandInServer;
import com.my.evolution2.TlsRoute;
import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MCSTwitterTest {
    private StandInServer server;
    private TlsRoute route;
    private MCSTwitter twitter;

    @Before
    public void setUp() throws Exception {
        SocialHost.start(MCSTwitter.class);
        // api checks every request for consumer key ck; the callback URL is the prefix the
        // redirects in the tests start with.
        MCSTwitter.setParams("ck", "cs", "https://game.example/twitter");
        server = new StandInServer(this::api);
        route = new TlsRoute(server, "api.twitter.com");
        twitter = MCSTwitter.instance();
    }

    @After
    public void tearDown() throws Exception {
        route.close();
        server.close();
    }

    /** The Twitter OAuth 1.0a and REST 1.1 endpoints, as the stand-in answers them */
    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        // Header, raw query and body are joined so each check below is one substring test wherever
        // the client put a parameter; the \A delimiter reads the whole body as one token.
        String request = auth + exchange.getRequestURI().getRawQuery() + (body.hasNext() ? body.next() : "");
        String answer = null;
        // Order matters: the consumer key is checked first, then the two token endpoints that need
        // no access token, and every later branch needs access token AT.
        if (!request.contains("oauth_consumer_key=\"ck\"")) answer = null;
        else if (path.equals("/oauth/request_token")) answer = "oauth_token=RT&oauth_token_secret=RTS&oauth_callback_confirmed=true";
        else if (path.equals("/oauth/access_token") && request.contains("V1"))
            answer = "oauth_token=AT&oauth_token_secret=ATS&user_id=42&screen_name=vanya";
        else if (!request.contains("oauth_token=\"AT\"")) answer = null;
        else if (path.equals("/1.1/users/show.json") && request.contains("user_id=42")) answer = user(42);
        else if (path.equals("/1.1/users/lookup.json")) answer = "[" + user(7) + "," + user(8) + "]";
        else if (path.equals("/1.1/followers/ids.json")) answer = "{\"ids\":[7,8],\"next_cursor\":0}";
        else if (path.equals("/1.1/friends/ids.json")) answer = "{\"ids\":[8,9],\"next_cursor\":0}";
        else if (path.equals("/1.1/statuses/update_with_media.json") && request.contains("name=\"media[]\""))
            answer = "{\"id\":99,\"text\":\"hi\",\"user\":" + user(42) + "}";
        else if (path.equals("/1.1/users/show.json")) {
            // Code 34 with status 404 is what the library must turn into MCSNotFoundException.
            StandInServer.respond(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist\"}]}");
            return;
        }
        if (answer == null) StandInServer.respond(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid token\"}]}");
        else StandInServer.respond(exchange, 200, answer);
    }

    private static String user(long id) {
        // The _normal image URL is expected back unchanged for a 48x48 avatar.
        return "{\"id\":" + id + ",\"screen_name\":\"user" + id + "\",\"name\":\"User " + id + "\",\"location\":\"Moscow\","
                + "\"profile_image_url\":\"http://pbs.twimg.com/u" + id + "_normal.png\"}";
    }

    private SocialHost.Outcome signIn(String callback) {
        SocialHost.Outcome login = new SocialHost.Outcome();
        twitter.login(login);
        // The dialog loads its URL only after the request token arrives, so the test waits for a
        // loaded URL before checking it.
        ResultScreen.await(() -> shadowOf(SocialHost.webView()).getLastLoadedUrl() != null);
        assertEquals("https://api.twitter.com/oauth/authenticate?oauth_token=RT", shadowOf(SocialHost.webView()).getLastLoadedUrl());
        SocialHost.redirect(callback);
        return login;
    }

    @Test
    public void signsInThroughTheDialogThenReadsUsersAndFriendsAndTweetsAnImage() {
        assertEquals(twitter, signIn("https://game.example/twitter?oauth_token=RT&oauth_verifier=V1").get());
        // The signed-in screen name must persist in the network's own preferences file.
        assertEquals("vanya", MCSocial.getAppContext().getSharedPreferences("my.com.mcsocial.authinfo.twitter",
                Context.MODE_PRIVATE).getString("screen_name", null));

        SocialHost.Outcome user = new SocialHost.Outcome();
        twitter.getCurrentUser(user);
        MCSUser me = user.get();
        assertEquals(Arrays.asList("42", "user42", "User 42", "http://pbs.twimg.com/u42_normal.png"),
                Arrays.asList(me.userId(), me.nick(), me.fullName(), me.getAvatarUrl(48, 48)));

        SocialHost.Outcome users = new SocialHost.Outcome();
        twitter.getUsers(Arrays.asList("7", "8"), users.users());
        assertEquals("8", users.<List<MCSUser>>get().get(1).userId());

        SocialHost.Outcome friends = new SocialHost.Outcome();
        twitter.getFriendsIds(friends);
        assertEquals(Arrays.asList("7", "8", "9"), friends.get());

        MCSPost post = new MCSPost();
        post.message = "hi";
        // Attaching a 4x4 bitmap sends the post to update_with_media.json, the only path answering
        // a tweet here.
        post.image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        SocialHost.Outcome posted = new SocialHost.Outcome();
        twitter.postOnWall(post, posted);
        assertEquals("99", posted.<MCSPost>get().postId());
    }

    @Test
    public void reportsDeniedSignInAndUnknownUsers() {
        // A denied callback must end sign-in as a user cancel and leave the network signed out.
        assertTrue(signIn("https://game.example/twitter?denied=RT").error() instanceof MCSUserCancelException);
        assertTrue(!twitter.isLoggedIn());

        signIn("https://game.example/twitter?oauth_token=RT&oauth_verifier=V1").get();
        SocialHost.Outcome unknown = new SocialHost.Outcome();
        // Id 13 lacks user_id=42, so show.json answers 404.
        twitter.getUser("13", unknown);
        assertTrue(unknown.error() instanceof MCSNotFoundException);
    }
}
