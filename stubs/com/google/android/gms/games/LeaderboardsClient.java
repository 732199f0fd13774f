// Stand-in for Google Play Games (com.google.android.gms.games): the game's leaderboards (GamesService), all-time and
// public whatever span or collection is asked for.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.internal.GamesService;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.stand_in.SHOW_LEADERBOARDS";

    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer mScores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            mScores = scores;
        }

        public LeaderboardScoreBuffer getScores() { return mScores; }
    }

    private final GoogleSignInAccount mAccount;

    LeaderboardsClient(GoogleSignInAccount account) {
        mAccount = account;
    }

    public Task<AnnotatedData<LeaderboardBuffer>> loadLeaderboardMetadata(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<LeaderboardBuffer>(new LeaderboardBuffer(GamesService.leaderboards())));
    }

    /**
     * The intent's action is this stub's own, not the one Play Games opens its leaderboards screen
     * with.
     */
    public Task<Intent> getAllLeaderboardsIntent() {
        return screen(new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return screen(new Intent(ACTION_SHOW_LEADERBOARDS).putExtra("leaderboardId", leaderboardId));
    }

    /** The screens need the player signed in. */
    private static Task<Intent> screen(Intent intent) {
        if (GoogleSignIn.getLastSignedInAccount(null) == null)
            return Tasks.forException(new ApiException(new Status(ConnectionResult.SIGN_IN_REQUIRED)));
        return Tasks.forResult(intent);
    }

    public void submitScore(String leaderboardId, long score) {
        // A higher score always ranks first here, while Play Games leaderboards can also be set so
        // that lower scores are better.
        GamesService.submitScore(leaderboardId, mAccount.getId(), score);
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int collection) {
        int index = GamesService.indexOf(leaderboardId, mAccount.getId());
        if (index == -2) return Tasks.forException(AchievementsClient.notFound(leaderboardId));
        LeaderboardScore score = index < 0 ? null : GamesService.scores(leaderboardId, index, 1).get(0);
        return Tasks.forResult(new AnnotatedData<LeaderboardScore>(score));
    }

    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int collection, int maxResults, boolean forceReload) {
        return page(leaderboardId, 0, maxResults);
    }

    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int collection, int maxResults, boolean forceReload) {
        int index = GamesService.indexOf(leaderboardId, mAccount.getId());
        return page(leaderboardId, index < 0 ? 0 : index - maxResults / 2, maxResults);
    }

    /** pageDirection 0 is the next page, 1 the previous one. */
    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        int first = buffer.getCount() == 0 ? 0 : (int) buffer.get(0).getRank() - 1;
        int start = pageDirection == 0 ? first + buffer.getCount() : Math.max(0, first - maxResults);
        return page(buffer.getLeaderboardId(), start, pageDirection == 0 ? maxResults : Math.min(maxResults, first));
    }

    private Task<AnnotatedData<LeaderboardScores>> page(String leaderboardId, int start, int max) {
        List<LeaderboardScore> scores = GamesService.scores(leaderboardId, start, max);
        if (scores == null) return Tasks.forException(AchievementsClient.notFound(leaderboardId));
        return Tasks.forResult(new AnnotatedData<LeaderboardScores>(
                new LeaderboardScores(new LeaderboardScoreBuffer(leaderboardId, scores))));
    }
}
