/*
 * Drives Play Games sign-in, avatar and leaderboards through MRGSGoogleGames, with GoogleSignIn
 * and GamesService set to known state before each test. Heard implements every callback interface
 * involved and queues what it hears, and next blocks until an entry arrives, so asynchronous
 * results are read in order. login starts sign-in and answers the sign-in screen with an account
 * intent. The tests cover success paths, scores that do not exist, and every call made while
 * signed out.
 */
package ru.pelraro.mrgservice.googlegames;

import static com.my.mcsocial.ResultScreen.answer;
import static com.my.mcsocial.ResultScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.internal.GamesService;
import com.my.evolution2.nativelibrary.Evo2Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.games.MRGSLeaderBoards;
import ru.pelraro.mrgservice.games.MRGSScore;

@RunWith(RobolectricTestRunner.class)
public class MRGSGoogleGamesTest {
    private Activity activity;
    private final Heard heard = new Heard();

    /** Records what the module's callbacks hear, in order; an error as "code@leaderboard". */
    @SuppressWarnings("rawtypes")
    static final class Heard implements MRGSLoginCallback, MRGSAuthentication.UserCallback, MRGSAvatarCallback,
            MRGSLeaderBoards.MRGSLeaderboardListCallback, MRGSLeaderBoards.MRGSShowLeaderboardCallback,
            MRGSLeaderBoards.MRGSSubmitScoreCallback, MRGSLeaderBoards.MRGSGetScoreCallback,
            MRGSLeaderBoards.MRGSGetScoreListCallback {
        /**
         * next removes from the head while callbacks may append at the same time, so a
         * copy-on-write list is used.
         */
        final List<Object> seen = new CopyOnWriteArrayList<>();

        @SuppressWarnings("unchecked")
        <T> T next() {
            // Waits until a callback has delivered something instead of failing on an empty queue.
            await(() -> !seen.isEmpty());
            return (T) seen.remove(0);
        }

        public void onSuccess(MRGSCredentials credentials) { seen.add(credentials); }
        public void onSuccess(MRGSUser user) { seen.add(user); }
        public void onSuccess(Bitmap avatar) { seen.add(avatar); }
        public void onSuccess(List list) { seen.add(list); }
        public void onSuccess() { seen.add("shown"); }
        public void onSuccess(String id, long score) { seen.add(id + "=" + score); }
        public void onSuccess(MRGSScore score) { seen.add(score); }
        /**
         * Errors without an id are recorded as "code@" and those with an id as "code@id", so a
         * test can tell the two callback forms apart.
         */
        public void onError(MRGSError error) { seen.add(error.getErrorCode() + "@"); }
        public void onError(String id, MRGSError error) { seen.add(error.getErrorCode() + "@" + id); }
    }

    @Before
    public void start() {
        // Signing out first stops an account kept from an earlier test from being found at start.
        GoogleSignIn.getClient(null, null).signOut();
        activity = Robolectric.buildActivity(Evo2Activity.class).setup().get();
        // the game's leaderboards in Play Games, one with two other players' scores
        GamesService.reset();
        GamesService.defineLeaderboard("weekly");
        GamesService.defineLeaderboard("total");
        // Only "total" gets scores: p1 900 and p2 100, so a later 500 ranks second; "weekly" stays
        // empty.
        GamesService.submitScore("total", "p1", 900);
        GamesService.submitScore("total", "p2", 100);
    }

    private MRGSGoogleGames login(Intent account) {
        MRGSGoogleGames games = MRGSGoogleGames.getInstance();
        games.login(heard);
        // The account extras become the signed-in player; an intent with no id stands for a
        // cancelled sign-in.
        Intent screen = answer(activity, Activity.RESULT_OK, account);
        // The sign-in screen must request an ID token for the configured server client id.
        assertEquals("YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com", screen.getStringExtra("idTokenClientId"));
        return games;
    }

    @Test
    public void signInPlayerAvatarAndLeaderboards() throws Exception {
        // The photo is a 4×4 PNG on disk, reached through a file URL, so the avatar width can be
        // checked.
        File photo = File.createTempFile("player", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MRGSGoogleGames games = login(new Intent().putExtra("id", "me").putExtra("displayName", "Me")
                .putExtra("idToken", "id-token").putExtra("photoUrl", "file://" + photo.getPath()));
        MRGSCredentials credentials = heard.next();
        assertEquals(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkGoogleGames, credentials.getSocialId());
        assertEquals("me", credentials.getUserId());
        assertEquals("id-token", credentials.getAuthInfo().accessToken());
        assertEquals("Me", credentials.getUser().fullName());
        games.getUserAvatar(credentials.getUser(), heard);
        assertEquals(4, heard.<Bitmap>next().getWidth());

        MRGSLeaderBoards leaderboards = games.getLeaderBoards();
        leaderboards.getList(true, heard);
        List<MRGSLeaderBoards.MRGSLeaderboard> list = heard.next();
        assertEquals(2, list.size());
        // Leaderboards come back in the order they were defined, so "total" is second.
        assertEquals("total", list.get(1).leaderboardId());
        ShadowActivity shadow = shadowOf(activity);
        leaderboards.showAll(heard);
        assertEquals("shown", heard.next());
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        // The leaderboards screen is started for a result with request code 2.
        assertEquals(2, screen.requestCode);
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, screen.intent.getAction());
        leaderboards.show(list.get(1), heard);
        assertEquals("shown", heard.next());
        assertEquals("total", shadow.getNextStartedActivityForResult().intent.getStringExtra("leaderboardId"));

        leaderboards.submitScore(list.get(1), 500, heard);
        assertEquals("total=500", heard.next());
        // 500 is between 900 and 100, so the player's rank is 2.
        leaderboards.getCurrentPlayerScore(list.get(1), 2, 0, heard);
        MRGSScore mine = heard.next();
        assertEquals(2, mine.rank());
        assertEquals("500", mine.displayScore());
        assertEquals("me", mine.player().userId());
        leaderboards.getTopScores(list.get(1), 2, 0, 2, true, heard);
        List<MRGSScore> top = heard.next();
        // The top page holds two scores, 900 and 500, with 500 shown as rank "2".
        assertEquals(900, top.get(0).rawScore());
        assertEquals("2", top.get(1).displayRank());
        assertEquals("total", top.get(1).leaderboardId());
        // This continues after the previous top page, so it yields the third score, 100.
        leaderboards.getMoreScores("total", 2, 0, heard);
        assertEquals(100, heard.<List<MRGSScore>>next().get(0).rawScore());
        leaderboards.getPlayerCenteredScores(list.get(1), 2, 0, 1, true, heard);
        assertEquals(500, heard.<List<MRGSScore>>next().get(0).rawScore());

        // the next start finds the account signed in
        activity = Robolectric.buildActivity(Evo2Activity.class).setup().get();
        assertTrue(MRGSGoogleGames.getInstance().isLoggedIn());
        MRGSGoogleGames.getInstance().logout();
        assertFalse(MRGSGoogleGames.getInstance().isLoggedIn());
        assertNull(MRGSGoogleGames.getInstance().getAuthInfo());
    }

    @Test
    public void scoresThatAreNotThereEndInErrors() {
        MRGSGoogleGames games = login(new Intent().putExtra("id", "me"));
        // The credentials are taken off the queue so the next reads get only score results.
        heard.next();
        MRGSLeaderBoards leaderboards = games.getLeaderBoards();
        // Asking for more scores before any page was loaded has nothing to continue from and ends
        // with code 55 for that board.
        leaderboards.getMoreScores("total", 2, 0, heard);
        assertEquals("55@total", heard.next());
        // an empty leaderboard leaves no page to go on from
        leaderboards.getTopScores("weekly", 2, 0, 2, true, heard);
        assertTrue(heard.<List<MRGSScore>>next().isEmpty());
        leaderboards.getMoreScores("weekly", 2, 0, heard);
        assertEquals("55@weekly", heard.next());
        // the player has no score yet
        leaderboards.getCurrentPlayerScore("weekly", 2, 0, heard);
        assertEquals("55@weekly", heard.next());
        games.logout();
    }

    @Test
    public void cancelledSignInAndSignedOutCallsEndInErrors() {
        // An intent with no account ends sign-in with code 51.
        login(new Intent());
        assertEquals("51@", heard.next());
        MRGSGoogleGames games = MRGSGoogleGames.getInstance();
        assertFalse(games.isLoggedIn());
        games.getCurrentUser(heard);
        assertEquals("53@", heard.next());

        MRGSLeaderBoards leaderboards = games.getLeaderBoards();
        leaderboards.getList(false, heard);
        leaderboards.showAll(heard);
        leaderboards.show("total", heard);
        leaderboards.submitScore("total", 1, heard);
        leaderboards.getCurrentPlayerScore("total", 2, 0, heard);
        leaderboards.getTopScores("total", 2, 0, 5, false, heard);
        leaderboards.getPlayerCenteredScores("total", 2, 0, 5, false, heard);
        leaderboards.getMoreScores("total", 5, 0, heard);
        // Eight calls give eight errors in call order: getList uses the error without an id,
        // showAll reports a null id, and the rest report "total".
        assertEquals("[53@, 53@null, 53@total, 53@total, 53@total, 53@total, 53@total, 53@total]",
                heard.seen.toString());
        // None of the signed-out calls may open a screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
