/*
 * Exercises the Odnoklassniki network class against a scripted REST answer function. Every API
 * request the library makes reaches service, which logs the method and access token in calls and
 * returns JSON chosen by method and parameters. setUp clears the network's static instance, sets
 * its parameters and scripts a sign-in yielding token t1 before reading instance(). The first test
 * signs in and runs each kind of call in turn. The second covers a cancelled sign-in, the retry
 * after the session token changes, and how an empty user list, an API error code and an empty post
 * reach the callbacks.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.ok.android.sdk.Odnoklassniki;

@RunWith(RobolectricTestRunner.class)
public class MCSOdnoklassnikiTest {
    private MCSOdnoklassniki ok;
    /** The session the stand-in service accepts; others get error 102 */
    private String session = "t1";
    /**
     * CopyOnWriteArrayList lets the test thread read entries while service appends them from
     * whichever thread makes the request; entries look like "users.getCurrentUser t1".
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Clears the stored app context and this network's instance, so the instance read below is
        // built after the parameters set next.
        SocialHost.start(MCSOdnoklassniki.class);
        MCSOdnoklassniki.setParams("1000", "PUB", "SECRET");
        // Any later login completes with token t1, which matches the session service accepts at
        // first.
        Odnoklassniki.answerSignIn("t1");
        Odnoklassniki.answerRequests(this::service);
        ok = MCSOdnoklassniki.instance();
    }

    /** The OK REST API, as the stand-in service answers it */
    private String service(String method, Map<String, String> params) {
        // Logged before the session check, so refused calls are kept too; the second test relies
        // on this to see the failed t1 call ahead of the t2 retry.
        calls.add(method + " " + params.get("access_token"));
        // Any token other than session gets error 102, which is how the second test makes the
        // library's token stale.
        if (!session.equals(params.get("access_token"))) return "{\"error_code\":102,\"error_msg\":\"PARAM_SESSION_EXPIRED\"}";
        switch (method) {
            case "users.getCurrentUser":
                return user("500");
            case "users.getInfo":
                // uids 404 gives an empty array, which must become MCSNotFoundException; any other
                // uids get the same two users.
                return params.get("uids").equals("404") ? "[]" : "[" + user("501") + "," + user("502") + "]";
            case "friends.get":
                return "[\"501\",\"502\"]";
            case "share.addLink":
                // The object id echoes comment and linkUrl, so the test sees what was sent; a
                // missing comment concatenates as null.
                return "{\"object_id\":\"" + params.get("comment") + "@" + params.get("linkUrl") + "\"}";
            case "friends.appInvite":
                // uids 9 gets error 100; any other list succeeds but names 502 in errors, so 502
                // must drop out of the invited ids.
                return params.get("uids").equals("9")
                        ? "{\"error_code\":100,\"error_msg\":\"PARAM: uids\"}"
                        : "{\"count\":1,\"errors\":[{\"uid\":\"502\"}]}";
            default:
                return "{\"error_code\":3,\"error_msg\":\"METHOD\"}";
        }
    }

    private static String user(String uid) {
        return "{\"uid\":\"" + uid + "\",\"name\":\"Olga Ivanova\",\"first_name\":\"Olga\",\"last_name\":\"Ivanova\","
                + "\"gender\":\"female\",\"birthday\":\"1991-03-08\",\"pic50x50\":\"small\",\"pic640x480\":\"big\"}";
    }

    private void signIn() {
        SocialHost.Outcome login = new SocialHost.Outcome();
        ok.login(login);
        assertEquals(ok, login.get());
    }

    @Test
    public void signsInAndCallsTheApiThroughTheQueue() {
        signIn();
        assertEquals("t1", ok.getAuthInfo().accessToken());

        SocialHost.Outcome user = new SocialHost.Outcome();
        ok.getCurrentUser(user);
        MCSUser me = user.get();
        // The birthday 1991-03-08 must split into day 8, month 3, year 1991; a 50x50 request gives
        // the small picture and 600x400 the big one.
        assertEquals(Arrays.asList("500", "Olga Ivanova", "female", 8, 3, 1991, "small", "big"), Arrays.asList(me.userId(),
                me.fullName(), me.gender(), me.birthDate().day(), me.birthDate().month(), me.birthDate().year(),
                me.getAvatarUrl(50, 50), me.getAvatarUrl(600, 400)));

        SocialHost.Outcome friends = new SocialHost.Outcome();
        ok.getFriendsIds(friends);
        List<String> ids = friends.get();
        assertEquals(Arrays.asList("501", "502"), ids);

        SocialHost.Outcome users = new SocialHost.Outcome();
        ok.getUsers(ids, users.users());
        assertEquals(2, users.<List<MCSUser>>get().size());

        MCSPost post = new MCSPost();
        post.link = "https://game.example";
        post.message = "hi";
        SocialHost.Outcome posted = new SocialHost.Outcome();
        ok.postOnWall(post, posted);
        assertEquals("hi@https://game.example", posted.<MCSPost>get().postId());
        post.message = null;
        SocialHost.Outcome linkOnly = new SocialHost.Outcome();
        ok.postOnWall(post, linkOnly);
        assertEquals("null@https://game.example", linkOnly.<MCSPost>get().postId());

        MCSInvite invite = new MCSInvite();
        invite.message = "play";
        invite.userIdsToInvite().addAll(ids);
        SocialHost.Outcome invited = new SocialHost.Outcome();
        ok.sendInvite(invite, invited);
        // Both 501 and 502 were asked, and service reports 502 as an error, so only 501 stays
        // invited.
        assertEquals(Arrays.asList("501"), invited.<MCSInvite>get().invitedUserIds());
    }

    @Test
    public void refreshesAnExpiredSessionAndReportsCancelledSignInAndRefusedCalls() {
        // A null token makes the scripted sign-in end as a cancel.
        Odnoklassniki.answerSignIn(null);
        SocialHost.Outcome cancelled = new SocialHost.Outcome();
        ok.login(cancelled);
        assertTrue(cancelled.error() instanceof MCSUserCancelException);
        assertFalse(ok.isLoggedIn());

        Odnoklassniki.answerSignIn("t1");
        signIn();
        // the first call is MCSocialTracker reading the current user for MRGS after the sign-in
        ResultScreen.await(() -> !calls.isEmpty());
        // From here a t1 call gets error 102, and any new sign-in yields t2.
        session = "t2";
        Odnoklassniki.answerSignIn("t2");
        SocialHost.Outcome user = new SocialHost.Outcome();
        ok.getCurrentUser(user);
        assertEquals("500", user.<MCSUser>get().userId());
        // Index 1 is the refused t1 call and index 2 the same method repeated with t2, so the
        // library signed in again after error 102 and retried.
        assertEquals(Arrays.asList("users.getCurrentUser t1", "users.getCurrentUser t2"), calls.subList(1, 3));

        SocialHost.Outcome unknown = new SocialHost.Outcome();
        ok.getUser("404", unknown);
        assertTrue(unknown.error() instanceof MCSNotFoundException);

        MCSInvite invite = new MCSInvite();
        invite.userIdsToInvite().add("9");
        SocialHost.Outcome refused = new SocialHost.Outcome();
        ok.sendInvite(invite, refused);
        assertEquals(100, refused.error().getCode());

        SocialHost.Outcome incomplete = new SocialHost.Outcome();
        ok.postOnWall(new MCSPost(), incomplete);
        // A post with neither message nor link must fail as incomplete data.
        assertTrue(incomplete.error() instanceof MCSIncompleteDataException);
    }
}
