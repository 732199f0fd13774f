/*
 * Drives the VKontakte network class through the VK SDK's scripted hooks: VKSdk.answerSignIn sets
 * the token sign-in yields, and VKRequest.answerRequests routes each API request to service, which
 * stores the latest parameters per method and answers JSON by method. Sign-in completes only after
 * the activity gets a result back, which ResultScreen.answer delivers with the chosen code. setUp
 * logs the SDK out first and keeps the started activity to receive those results. The tests cover
 * user, friend, wall, group and request calls, then how a cancelled sign-in and API errors reach
 * the callbacks.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.my.evolution2.nativelibrary.Evo2Activity;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class MCSVKontakteTest {
    private Evo2Activity activity;
    private MCSVKontakte vk;
    /**
     * Keyed by method, so a repeated method keeps only its latest parameters.
     */
    private final Map<String, VKParameters> calls = new TreeMap<>();

    @Before
    public void setUp() {
        // Logs out first so the SDK starts each test without a token from an earlier one.
        VKSdk.logout();
        // The activity is kept because sign-in results must be handed back to it.
        activity = SocialHost.start(MCSVKontakte.class).get();
        MCSVKontakte.setParams(5000);
        VKRequest.answerRequests(this::service);
        vk = MCSVKontakte.instance();
    }

    /** The VK API, as the stand-in service answers it */
    private String service(String method, VKParameters params) {
        calls.put(method, params);
        switch (method) {
            case "users.get":
                // Id 13 gets error 113, which must become MCSNotFoundException.
                if (params.get("user_ids").equals("13")) return "{\"error\":{\"error_code\":113,\"error_msg\":\"Invalid user id\"}}";
                StringBuilder users = new StringBuilder();
                // One user object per comma-separated id, so "7,8" yields ids 7 and 8; the length
                // check keeps a comma off the first entry.
                for (String id : params.get("user_ids").toString().split(","))
                    users.append(users.length() == 0 ? "" : ",").append("{\"id\":").append(id).append(",\"first_name\":\"Ivan\",")
                            .append("\"last_name\":\"Petrov\",\"sex\":2,\"bdate\":\"1.2.1990\",\"country\":{\"title\":\"Russia\"},")
                            .append("\"photo_50\":\"p50\",\"photo_200\":\"p200\"}");
                return "{\"response\":[" + users + "]}";
            case "friends.get":
                return "{\"response\":{\"count\":2,\"items\":[7,8]}}";
            case "photos.saveWallPhoto":
                // Photo id 5 with owner 42 must become the attachment photo42_5.
                return "{\"response\":[{\"id\":5,\"owner_id\":42}]}";
            case "wall.post":
                return "{\"response\":{\"post_id\":77}}";
            case "apps.sendRequest":
                return "{\"response\":123}";
            case "groups.join":
                // Group closed gets error 15; any other group succeeds.
                return params.get("group_id").equals("closed")
                        ? "{\"error\":{\"error_code\":15,\"error_msg\":\"Access denied\"}}" : "{\"response\":1}";
            default:
                // Methods without a case, such as the member check and leaving a group, get
                // response 1.
                return "{\"response\":1}";
        }
    }

    private SocialHost.Outcome signIn(int resultCode) {
        SocialHost.Outcome login = new SocialHost.Outcome();
        vk.login(login);
        // login starts a screen for result; this waits for it and returns the given code to the
        // activity.
        ResultScreen.answer(activity, resultCode, new Intent());
        return login;
    }

    @Test
    public void signsInThroughTheActivityResultThenReadsPostsJoinsAndInvites() {
        VKAccessToken token = new VKAccessToken();
        token.accessToken = "vk1";
        token.userId = "42";
        VKSdk.answerSignIn(token);
        assertEquals(vk, signIn(Activity.RESULT_OK).get());
        // The token must be saved in default preferences under the network's key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("com.my.mcsocial.vk.token", "").contains("vk1"));
        assertEquals("vk1", vk.getAuthInfo().accessToken());

        SocialHost.Outcome user = new SocialHost.Outcome();
        vk.getCurrentUser(user);
        MCSUser me = user.get();
        // sex 2 must read as male and bdate 1.2.1990 as year 1990; 50 and 200 pixel avatars pick
        // photo_50 and photo_200.
        assertEquals(Arrays.asList("42", "Ivan Petrov", "male", 1990, "p50", "p200"), Arrays.asList(me.userId(),
                me.fullName(), me.gender(), me.birthDate().year(), me.getAvatarUrl(50, 50), me.getAvatarUrl(200, 200)));

        SocialHost.Outcome users = new SocialHost.Outcome();
        vk.getUsers(Arrays.asList("7", "8"), users.users());
        assertEquals("8", users.<List<MCSUser>>get().get(1).userId());

        SocialHost.Outcome friends = new SocialHost.Outcome();
        vk.getFriendsIds(friends);
        assertEquals(Arrays.asList("7", "8"), friends.get());

        MCSPost post = new MCSPost();
        post.message = "hi";
        post.link = "https://game.example";
        post.image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        SocialHost.Outcome posted = new SocialHost.Outcome();
        vk.postOnWall(post, posted);
        assertEquals("77", posted.<MCSPost>get().postId());
        // The saved photo comes first, then the link, joined by a comma.
        assertEquals("photo42_5,https://game.example", calls.get("wall.post").get("attachments"));

        SocialHost.Outcome member = new SocialHost.Outcome();
        vk.isGroupMember("1", member);
        assertEquals(true, member.get());
        SocialHost.Outcome joined = new SocialHost.Outcome();
        vk.joinGroup("1", joined);
        assertEquals(true, joined.get());
        SocialHost.Outcome left = new SocialHost.Outcome();
        vk.leaveGroup("1", left);
        assertEquals(true, left.get());

        MCSInvite invite = new MCSInvite();
        invite.message = "play";
        invite.userIdsToInvite().addAll(Arrays.asList("7", "8"));
        SocialHost.Outcome invited = new SocialHost.Outcome();
        vk.sendGameRequest(invite, invited);
        // Although 7 and 8 were listed, only 7 is reported invited, and the stored request names
        // user 7.
        assertEquals(java.util.Collections.singletonList("7"), invited.<MCSInvite>get().invitedUserIds());
        assertEquals("7", calls.get("apps.sendRequest").get("user_id"));
    }

    @Test
    public void reportsCancelledSignInUnknownUsersAndRefusedCalls() {
        VKSdk.answerSignIn(null);
        // With a null token and a cancelled result, sign-in must end as a user cancel.
        assertTrue(signIn(Activity.RESULT_CANCELED).error() instanceof MCSUserCancelException);
        assertFalse(vk.isLoggedIn());

        VKAccessToken token = new VKAccessToken();
        // A token with only a user id is enough for the calls below.
        token.userId = "42";
        VKSdk.answerSignIn(token);
        signIn(Activity.RESULT_OK).get();
        SocialHost.Outcome unknown = new SocialHost.Outcome();
        vk.getUser("13", unknown);
        assertTrue(unknown.error() instanceof MCSNotFoundException);

        SocialHost.Outcome refused = new SocialHost.Outcome();
        vk.joinGroup("closed", refused);
        // The VK error code must carry through to the callback's exception.
        assertEquals(15, refused.error().getCode());
    }
}
