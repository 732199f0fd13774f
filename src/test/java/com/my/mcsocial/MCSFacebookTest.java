package com.my.mcsocial;

import static com.my.mcsocial.ResultScreen.answer;
import static com.my.mcsocial.ResultScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.login.LoginManager;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MCSFacebookTest {
    private ActivityController<Evo2Activity> controller;
    private Activity activity;
    private StandInServer graph;
    private TlsRoute route;
    private MCSFacebook facebook;

    @Before
    public void start() throws Exception {
        controller = SocialHost.start(MCSFacebook.class);
        activity = controller.get();
        facebook = MCSFacebook.instance();
        // The Graph API as it answers for the signed-in user "42" with two friends
        graph = new StandInServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String body = "GET".equals(method) && path.equals("/me") ? "{\"id\":\"42\",\"name\":\"Ann Lee\",\"birthday\":\"05/20/1990\"}"
                    : path.equals("/me/friends") ? "{\"data\":[{\"id\":\"7\",\"name\":\"Bob\"},{\"id\":\"8\",\"name\":\"Cid\"}]}"
                    : path.equals("/7") ? "{\"id\":\"7\",\"name\":\"Bob\"}"
                    : path.equals("/me/feed") || path.equals("/me/photos") ? "{\"id\":\"42_" + path.substring(4) + "\"}"
                    : path.equals("/me/apprequests") ? "{\"data\":[{\"id\":\"r1\"}]}"
                    : "DELETE".equals(method) ? "{\"success\":true}" : null;
            if (body == null) StandInServer.respond(exchange, 400, "{\"error\":{\"code\":100,\"message\":\"Unknown path\"}}");
            else StandInServer.respond(exchange, 200, body);
        });
        route = new TlsRoute(graph, "graph.facebook.com");
    }

    @After
    public void stop() throws Exception {
        LoginManager.getInstance().logOut();
        route.close();
        graph.close();
        controller.destroy();
    }

    private void login() {
        SocialHost.Outcome login = new SocialHost.Outcome();
        facebook.login(login);
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok").putExtra("user_id", "42"));
        login.get();
    }

    @Test
    public void loginProfileFriendsAndWallPosts() {
        SocialHost.Outcome cancelled = new SocialHost.Outcome();
        facebook.login(cancelled);
        Intent loginScreen = answer(activity, Activity.RESULT_CANCELED, null);
        assertTrue(loginScreen.getStringArrayListExtra("permissions").containsAll(Arrays.asList("user_friends", "public_profile")));
        assertTrue(cancelled.error() instanceof MCSUserCancelException);
        SocialHost.Outcome notLoggedIn = new SocialHost.Outcome();
        facebook.getCurrentUser(notLoggedIn);
        assertTrue(notLoggedIn.error() instanceof MCSNotLoggedInException);

        login();
        assertEquals("tok", facebook.getAuthInfo().accessToken());
        SocialHost.Outcome me = new SocialHost.Outcome();
        facebook.getCurrentUser(me);
        assertEquals("Ann Lee", me.<MCSUser>get().fullName());
        assertEquals("20.5.1990", me.<MCSUser>get().birthDate().toString());
        SocialHost.Outcome bob = new SocialHost.Outcome();
        facebook.getUser("7", bob);
        assertEquals("Bob", bob.<MCSUser>get().fullName());
        SocialHost.Outcome nobody = new SocialHost.Outcome();
        facebook.getUser("99", nobody);
        assertTrue(nobody.error() instanceof MCSNotFoundException);

        // Without the friends cache the requested users come from a fresh friends list
        SocialHost.Outcome users = new SocialHost.Outcome();
        facebook.getUsers(Collections.singletonList("8"), users.users());
        List<MCSUser> cid = users.get();
        assertEquals(1, cid.size());
        assertEquals("Cid", cid.get(0).fullName());
        SocialHost.Outcome friends = new SocialHost.Outcome();
        facebook.getFriendsIds(friends);
        assertEquals(Arrays.asList("7", "8"), friends.get());

        // The first post asks for the publish permission, then goes out
        MCSPost post = new MCSPost();
        post.message = "hello";
        post.link = "https://evolution2.example/";
        SocialHost.Outcome feed = new SocialHost.Outcome();
        facebook.postOnWall(post, feed);
        Intent publishLogin = answer(activity, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok2"));
        assertEquals(Collections.singletonList("publish_actions"), publishLogin.getStringArrayListExtra("permissions"));
        assertEquals("42_feed", feed.<MCSPost>get().postId());
        post.image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        SocialHost.Outcome photo = new SocialHost.Outcome();
        facebook.postOnWall(post, photo);
        assertEquals("42_photos", photo.<MCSPost>get().postId());
        assertTrue(graph.requests.contains("POST /me/photos?access_token=tok2"));

        facebook.logout();
        assertFalse(facebook.isLoggedIn());
        assertNull(facebook.getAuthInfo());
    }

    @Test
    public void dialogsRequestsGiftsAndOpenGraph() {
        login();
        MCSPost post = new MCSPost();
        post.link = "https://evolution2.example/";
        SocialHost.Outcome shared = new SocialHost.Outcome();
        facebook.postOnUserWall(post, "7", shared);
        Intent share = answer(activity, Activity.RESULT_OK, new Intent().putExtra("postId", "p9"));
        assertEquals(Collections.singletonList("7"), share.getStringArrayListExtra("tags"));
        assertEquals("p9", shared.<MCSPost>get().postId());
        SocialHost.Outcome dialogCancelled = new SocialHost.Outcome();
        facebook.postOnWallDialog(post, dialogCancelled);
        answer(activity, Activity.RESULT_CANCELED, null);
        assertTrue(dialogCancelled.error() instanceof MCSUserCancelException);

        MCSInvite invite = new MCSInvite();
        SocialHost.Outcome noMessage = new SocialHost.Outcome();
        facebook.sendGameRequest(invite, noMessage);
        assertTrue(noMessage.error() instanceof MCSIncompleteDataException);
        invite.message = "join";
        invite.userIdsToInvite().add("7");
        SocialHost.Outcome request = new SocialHost.Outcome();
        facebook.sendGameRequest(invite, request);
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("request", "r1").putExtra("to[0]", "7"));
        assertEquals(Collections.singletonList("7"), request.<MCSInvite>get().invitedUserIds());
        invite.data = "https://evolution2.example/app";
        SocialHost.Outcome appInvite = new SocialHost.Outcome();
        facebook.sendInvite(invite, appInvite);
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("request", "r2").putExtra("to[0]", "8"));
        assertEquals("r2", appInvite.<MCSInvite>get().inviteId());
        assertEquals(Collections.singletonList("8"), appInvite.<MCSInvite>get().invitedUserIds());

        final Object[] heard = new Object[1];
        MCSGift gift = new MCSGift();
        gift.setObjectId("gem");
        gift.addUser("7");
        facebook.sendGift(gift, new MCSocial.GiftCallback() {
            public void onSuccess(MCSGift g) { heard[0] = g.getRequestId(); }
            public void onError(MCSocialException e) { heard[0] = e; }
        });
        Intent giftScreen = answer(activity, Activity.RESULT_OK, new Intent().putExtra("request", "r3"));
        assertEquals("send", giftScreen.getStringExtra("action_type"));
        assertEquals("r3", heard[0]);
        facebook.checkGifts(new MCSocial.GiftCheckCallback() {
            public void onSuccess(String json) { heard[0] = json; }
            public void onError(MCSocialException e) { heard[0] = e; }
        });
        await(() -> heard[0].toString().contains("\"r1\""));
        facebook.deleteRequestByRequestId("r1", new MCSocial.DeleteRequestCallback() {
            public void onSuccess(String id) { heard[0] = "deleted " + id; }
            public void onError(MCSocialException e) { heard[0] = e; }
        });
        await(() -> "deleted r1".equals(heard[0]));

        MCSOpenGraphRequest story = new MCSOpenGraphRequest();
        MCSFacebook.OpenGraphCallback published = new MCSFacebook.OpenGraphCallback() {
            public void onSuccess(MCSOpenGraphRequest r) { heard[0] = r; }
            public void onError(MCSocialException e) { heard[0] = e; }
        };
        facebook.publishOpenGraphTimeline(story, published);
        await(() -> heard[0] instanceof MCSIncompleteDataException);
        story.namespace = "evolution";
        story.action = "evolution:send";
        story.params.put("og:title", "Gem");
        facebook.publishOpenGraphTimeline(story, published);
        Intent storyScreen = answer(activity, Activity.RESULT_OK, new Intent().putExtra("postId", "s1"));
        assertEquals("Gem", storyScreen.getBundleExtra("action").getBundle("gift").getString("og:title"));
        assertEquals(story, heard[0]);
    }
}
