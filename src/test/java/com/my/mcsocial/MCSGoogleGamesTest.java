/*
 * Drives the Google Play Games sign-in, player, achievement and leaderboard calls of
 * MCSGoogleGames end to end, against a GamesService whose achievements, leaderboard and scores
 * each test defines afresh in start(). Sign-in screens are answered through ResultScreen.answer,
 * and asynchronous results are waited for through SocialHost.Outcome or the shared Heard recorder.
 * A final test checks that the older MCSGoogleGamesDeprecated client still signs in after a logout
 * that ran before it could connect.
 */
package com.my.mcsocial;

import static com.my.mcsocial.ResultScreen.answer;
import static com.my.mcsocial.ResultScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.internal.GamesService;
import com.my.evolution2.nativelibrary.Evo2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MCSGoogleGamesTest {
    private ActivityController<Evo2Activity> controller;
    private Activity activity;
    private MCSGoogleGames games;
    /**
     * One recorder serves as every achievement and leaderboard callback, so one queue holds
     * results in the order they arrive, whichever API produced them.
     */
    private final Heard heard = new Heard();

    /** Records what the achievement and leaderboard callbacks hear, in order. */
    @SuppressWarnings("rawtypes")
    static final class Heard implements MCSGoogleGamesAchievements.AchievementCallback,
            MCSGoogleGamesAchievements.AchievementListCallback, MCSGoogleGamesLeaderboards.LeaderboardListCallback,
            MCSGoogleGamesLeaderboards.SubmitScoreCallback, MCSGoogleGamesLeaderboards.GetScoreCallback,
            MCSGoogleGamesLeaderboards.GetScoreListCallback, MCSGoogleGamesLeaderboards.ShowLeaderboardCallback {
        /**
         * Callbacks may land on other threads while the test thread removes entries, so a
         * copy-on-write list is used instead of a plain ArrayList.
         */
        final List<Object> seen = new CopyOnWriteArrayList<>();

        @SuppressWarnings("unchecked")
        <T> T next() {
            await(() -> !seen.isEmpty());
            return (T) seen.remove(0);
        }

        public void onSuccess(String id) { seen.add(id); }
        /**
         * Errors are stored as the exception object itself, which lets tests tell a failure from a
         * success with instanceof.
         */
        public void onError(String id, MCSocialException e) { seen.add(e); }
        public void onSuccess(List list) { seen.add(list); }
        public void onError(MCSocialException e) { seen.add(e); }
        /**
         * Joins the leaderboard id and score into one string, so submitScore("lb", 200) is heard
         * as "lb=200".
         */
        public void onSuccess(String id, long score) { seen.add(id + "=" + score); }
        public void onSuccess(MCSLeaderboardScore score) { seen.add(score); }
        public void onSuccess(MCSLeaderboardScoreList list) { seen.add(list); }
    }

    @Before
    public void start() {
        // Starts the host activity with MCSGoogleGames as the social network under test; the
        // singleton is fetched only after that start.
        controller = SocialHost.start(MCSGoogleGames.class);
        activity = controller.get();
        games = MCSGoogleGames.instance();
        // The game's achievements and leaderboard in Play Games, with two other players' scores
        GamesService.reset();
        GamesService.defineAchievement("first", "First", "Start", 0, false);
        GamesService.defineAchievement("steps", "Steps", "Walk", 5, false);
        // "secret" is the only achievement defined with true as its last argument, and reveal()
        // later moves it to STATE_REVEALED.
        GamesService.defineAchievement("secret", "Secret", "Hidden", 0, true);
        GamesService.defineLeaderboard("lb");
        // Two other scores, 300 and 100, so a player score of 200 lands at rank 2, between them.
        GamesService.submitScore("lb", "p1", 300);
        GamesService.submitScore("lb", "p2", 100);
    }

    @After
    public void stop() {
        // Signing out of GoogleSignIn keeps this test's device sign-in out of the next test, where
        // a signed-in device would make login silent.
        GoogleSignIn.getClient(activity, null).signOut();
        controller.destroy();
    }

    /**
     * Starts a login, answers its sign-in screen with RESULT_OK and the player's fields, and waits
     * for the login callback; photoUrl may be null.
     */
    private void login(String photoUrl) {
        SocialHost.Outcome login = new SocialHost.Outcome();
        games.login(login);
        // answer returns the intent that opened the screen, so the request the library sent can be
        // checked.
        Intent screen = answer(activity, Activity.RESULT_OK, new Intent().putExtra("id", "me")
                .putExtra("displayName", "Me").putExtra("idToken", "id-token").putExtra("photoUrl", photoUrl));
        // The sign-in request must ask for an id token for the server client id configured in the
        // app.
        assertEquals("YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com", screen.getStringExtra("idTokenClientId"));
        // get() waits for the callback and fails if login reported an error.
        login.get();
    }

    @Test
    public void signInPlayerAchievementsAndLeaderboards() {
        login(null);
        assertTrue(games.isLoggedIn());
        // The auth info carries the id token handed back by the sign-in screen as its access
        // token.
        assertEquals("id-token", games.getAuthInfo().accessToken());
        SocialHost.Outcome player = new SocialHost.Outcome();
        games.getCurrentUser(player);
        assertEquals("Me", player.<MCSUser>get().fullName());

        MCSGoogleGamesAchievements achievements = games.achievements();
        // Three requests are sent before any result is read; the next three next() calls expect
        // their answers in the same order.
        achievements.unlock("first", heard);
        achievements.increment("steps", 2, heard);
        achievements.reveal("secret", heard);
        assertEquals("first", heard.next());
        assertEquals("steps", heard.next());
        assertEquals("secret", heard.next());
        achievements.getList(true, heard);
        List<MCSAchievement> list = heard.next();
        // getList gives achievements in definition order: index 0 is "first", 1 is "steps", 2 is
        // "secret".
        assertEquals(MCSAchievement.STATE_UNLOCKED, list.get(0).state());
        // Incrementing by 2 from zero leaves "steps" at 2 of its 5 steps.
        assertEquals(2, list.get(1).currentSteps());
        assertEquals(MCSAchievement.STATE_REVEALED, list.get(2).state());
        // Setting steps to 5, the total defined for "steps", is expected to unlock it, which the
        // getList at 124 confirms.
        achievements.setSteps("steps", 5, heard);
        assertEquals("steps", heard.next());
        // "first" was defined with 0 steps, so setting steps on it must fail.
        achievements.setSteps("first", 5, heard);
        assertTrue(heard.next() instanceof MCSocialException);
        achievements.getList(false, heard);
        assertEquals(MCSAchievement.STATE_UNLOCKED, heard.<List<MCSAchievement>>next().get(1).state());
        // showAll with a null callback still opens the achievements screen; its start is
        // asynchronous, hence the await before reading it.
        achievements.showAll(null);
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The screen is expected to be started with request code 9003.
        assertEquals(9003, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        MCSGoogleGamesLeaderboards leaderboards = games.leaderboards();
        leaderboards.getList(false, heard);
        assertEquals("lb", heard.<List<MCSLeaderboard>>next().get(0).leaderboardId());
        leaderboards.getCurrentPlayerScore("lb", MCSGoogleGamesLeaderboards.TIME_SPAN_ALL_TIME,
                MCSGoogleGamesLeaderboards.COLLECTION_PUBLIC, heard);
        // Before this player submits anything the rank is -1.
        assertEquals(-1, heard.<MCSLeaderboardScore>next().rank());
        leaderboards.submitScore("lb", 200, heard);
        assertEquals("lb=200", heard.next());
        leaderboards.getCurrentPlayerScore("lb", MCSGoogleGamesLeaderboards.TIME_SPAN_ALL_TIME,
                MCSGoogleGamesLeaderboards.COLLECTION_PUBLIC, heard);
        // After submitting 200 against 300 and 100 the player ranks 2.
        assertEquals(2, heard.<MCSLeaderboardScore>next().rank());
        // Two results per page: the top page holds 300 and 200.
        leaderboards.getTopScores("lb", 2, 0, 2, false, heard);
        MCSLeaderboardScoreList top = heard.next();
        assertEquals(300, top.scores().get(0).rawScore());
        assertEquals(2, top.scores().size());
        // The next page of 2 after the top page starts at 100, the lowest score.
        leaderboards.getMoreScores(top, 2, MCSGoogleGamesLeaderboards.PAGE_DIRECTION_NEXT, heard);
        assertEquals(100, heard.<MCSLeaderboardScoreList>next().scores().get(0).rawScore());
        // A player-centered window of 3 covers all three scores on the board.
        leaderboards.getPlayerCenteredScores("lb", 2, 0, 3, false, heard);
        assertEquals(3, heard.<MCSLeaderboardScoreList>next().scores().size());
        leaderboards.show("lb", null);
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        // The leaderboard screen is asked for by its id through the "leaderboardId" extra.
        assertEquals("lb", shown.intent.getStringExtra("leaderboardId"));

        games.logout();
        // Logout finishes asynchronously, so the test waits for isLoggedIn to turn false.
        await(() -> !games.isLoggedIn());
    }

    @Test
    public void cancelledSignInThenSilentSignIn() {
        SocialHost.Outcome notLoggedIn = new SocialHost.Outcome();
        games.getCurrentUser(notLoggedIn);
        // Before any login, getCurrentUser fails with the USER_NOT_LOGGED_IN code instead of
        // returning a user.
        assertEquals(MCSGoogleGames.USER_NOT_LOGGED_IN, notLoggedIn.error().getCode());
        // achievements() gives null while no player is signed in.
        assertNull(games.achievements());
        SocialHost.Outcome cancelled = new SocialHost.Outcome();
        games.login(cancelled);
        answer(activity, Activity.RESULT_CANCELED, null);
        // error() waits for the failure and fails the test if the callback reported success
        // instead.
        cancelled.error();
        assertFalse(games.isLoggedIn());

        login(null);
        // The later successful login must not call the earlier, cancelled login's callback a
        // second time.
        assertEquals("the cancelled login's callback hears only its own result", 1, cancelled.calls);
        // Signed in on the device: the next login is silent, without the sign-in screen
        SocialHost.Outcome silent = new SocialHost.Outcome();
        games.login(silent);
        silent.get();
        // A silent login starts no screen, so nothing is waiting to be answered.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void avatarAskedTwiceAtOnceReachesBothCallbacks() throws Exception {
        // A 4x4 PNG in the cache dir serves as the player's photo, loaded through a file URL.
        File photo = new File(activity.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        login("file://" + photo.getPath());
        SocialHost.Outcome player = new SocialHost.Outcome();
        games.getCurrentUser(player);
        MCSGoogleGamesUser me = player.get();
        List<Drawable> avatars = new CopyOnWriteArrayList<>();
        // Two avatar loads are started before either completes; both callbacks must get a
        // drawable, not just the first.
        me.loadAvatar(50, 50, avatars::add);
        me.loadAvatar(50, 50, avatars::add);
        await(() -> avatars.size() == 2);
        assertNotNull(avatars.get(0));
        assertNotNull(avatars.get(1));
    }

    @Test
    public void stepsShortOfUnlockSucceedAndSignedOutScreensFail() {
        login(null);
        // Setting steps to 3, short of the 5 needed to unlock, still succeeds.
        games.achievements().setSteps("steps", 3, heard);
        assertEquals("steps", heard.next());
        // The leaderboards object is taken while signed in and used after logout.
        MCSGoogleGamesLeaderboards leaderboards = games.leaderboards();
        games.logout();
        await(() -> !games.isLoggedIn());
        // Showing screens while signed out reports an error through the callback.
        leaderboards.showAll(heard);
        assertTrue(heard.next() instanceof MCSocialException);
        leaderboards.show("lb", heard);
        assertTrue(heard.next() instanceof MCSocialException);
        // Neither failed show starts a screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void legacyLogoutThatCannotConnectLetsTheNextLoginShow() {
        // A Google account on the device lets the legacy client find one to sign in with.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("me@gmail.com", "com.google"));
        login(null);
        // Clearing the cached singleton through reflection makes instance() build a fresh legacy
        // client for this test.
        ReflectionHelpers.setStaticField(MCSGoogleGamesDeprecated.class, "mInstance", null);
        // The Google API client starts without a default account, so the legacy client cannot
        // connect yet.
        GoogleApiClient.clearDefaultAccount();
        MCSGoogleGamesDeprecated legacy = MCSGoogleGamesDeprecated.instance();
        legacy.attachGameActivity(activity);
        // No account for the client yet: it cannot connect
        legacy.logout();
        SocialHost.Outcome me = new SocialHost.Outcome();
        legacy.getCurrentUser(me);
        // After that logout the legacy client counts as signed out, failing with
        // MCSNotLoggedInException.
        assertTrue(me.error() instanceof MCSNotLoggedInException);

        SocialHost.Outcome login = new SocialHost.Outcome();
        // The legacy login must still open its screen, which answer finds and accepts with
        // RESULT_OK.
        legacy.login("me@gmail.com", login);
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("id", "me").putExtra("idToken", "id-token"));
        login.get();
        // A one-element array lets the lambda hand back its result; null means no answer yet.
        Boolean[] loggedIn = new Boolean[1];
        legacy.isLoggedInAsync(result -> loggedIn[0] = result);
        await(() -> loggedIn[0] != null);
        assertTrue(loggedIn[0]);
    }
}
