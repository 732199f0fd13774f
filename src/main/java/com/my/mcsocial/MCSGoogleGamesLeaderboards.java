/*
 * Wraps the Google Play Games leaderboards client for one signed-in account, turning its
 * asynchronous tasks into calls on small callback interfaces. Each public method builds a fresh
 * leaderboards client from the stored activity and sign-in account, starts one request, and
 * reports back through the matching callback once the task completes. Result buffers are copied
 * into MCSLeaderboard, MCSLeaderboardScore or MCSLeaderboardScoreList objects, and every failure
 * becomes an MCSocialException with code -1 and a fixed message. Paging works by handing a score
 * list from getTopScores or getPlayerCenteredScores back into getMoreScores, which reuses that
 * list's buffer and leaderboard id.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class MCSGoogleGamesLeaderboards {

    /**
     * Receives either the whole converted leaderboard list or one error; getList calls exactly one
     * of the two per request.
     */
    public interface LeaderboardListCallback {
        void onSuccess(List<MCSLeaderboard> list);
        void onError(MCSocialException exception);
    }
    /**
     * Only failures are reported, because a successful show ends by starting the leaderboard
     * screen rather than by returning data; the id is null when every leaderboard was requested.
     */
    public interface ShowLeaderboardCallback {
        void onError(String leaderboardId, MCSocialException exception);
    }
    public interface SubmitScoreCallback {
        void onSuccess(String leaderboardId, long score);
        void onError(String leaderboardId, MCSocialException exception);
    }
    public interface GetScoreCallback {
        void onSuccess(MCSLeaderboardScore score);
        void onError(String leaderboardId, MCSocialException exception);
    }
    public interface GetScoreListCallback {
        void onSuccess(MCSLeaderboardScoreList scoreList);
        void onError(String leaderboardId, MCSocialException exception);
    }

    /**
     * Ready-made values for the timeSpan, collection and pageDirection arguments, passed through
     * unchanged to the leaderboards client.
     */
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;
    public static final int PAGE_DIRECTION_NEXT = 0;

    /**
     * Both fields are fixed at construction and used together to build a client on every call, so
     * no client state is kept between requests.
     */
    private final GoogleSignInAccount signInAccount;
    private final Activity gamesActivity;

    MCSGoogleGamesLeaderboards(Activity activity, GoogleSignInAccount signInAccount) {
        this.gamesActivity = activity;
        this.signInAccount = signInAccount;
    }

    /**
     * forceReload goes straight to the metadata load; with false the client may answer from data
     * it already holds.
     */
    public void getList(boolean forceReload, final LeaderboardListCallback callback) {
        Games.getLeaderboardsClient(gamesActivity, signInAccount)
                .loadLeaderboardMetadata(forceReload)
                .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardBuffer>>() {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<LeaderboardBuffer>> task) {
                        if (task.isSuccessful()) {
                            // Entries are read out of the buffer by index and wrapped one at a
                            // time; an empty buffer gives an empty list, and onSuccess still runs.
                            LeaderboardBuffer buffer = task.getResult().get();
                            List<MCSLeaderboard> list = new ArrayList<>(buffer.getCount());
                            for (int i=0; i<buffer.getCount(); i++) {
                                Leaderboard leaderboard = buffer.get(i);
                                MCSLeaderboard mcsLeaderboard = new MCSLeaderboard(leaderboard);
                                list.add(mcsLeaderboard);
                            }
                            // The buffer is closed only after every entry has been wrapped and
                            // before the callback runs, so it is not read after closing.
                            buffer.close();
                            callback.onSuccess(list);
                        } else {
                            // Any unsuccessful task, whatever its cause, collapses to this single
                            // error with code -1; the task's own exception is not passed on.
                            callback.onError(new MCSocialException(-1, "Не удалось получить список рейтингов игроков"));
                        }
                    }
                });
    }

    /**
     * The intent comes from the client, but it is started from whatever activity MCSLifecycle
     * reports as current at completion time, not from the stored gamesActivity, with request code
     * 2.
     */
    public void showAll(final ShowLeaderboardCallback callback) {
        Games.getLeaderboardsClient(gamesActivity, signInAccount)
                .getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        Activity activity = MCSLifecycle.currentActivity();
                        activity.startActivityForResult(intent, 2);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        callback.onError(null, new MCSocialException(-1, "Не удалось показать рейтинги игроков"));
                    }
                });
    }

    /**
     * Convenience overload that only extracts the id; the same pattern is used by the other
     * MCSLeaderboard overloads below.
     */
    public void show(MCSLeaderboard leaderboard, ShowLeaderboardCallback callback) {
        show(leaderboard.leaderboardId(), callback);
    }

    /**
     * Like showAll but for one leaderboard; the id is captured so a failure can be reported
     * against it.
     */
    public void show(final String leaderboardId, final ShowLeaderboardCallback callback) {
        Games.getLeaderboardsClient(gamesActivity, signInAccount)
                .getLeaderboardIntent(leaderboardId)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        Activity activity = MCSLifecycle.currentActivity();
                        activity.startActivityForResult(intent, 2);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        callback.onError(leaderboardId, new MCSocialException(-1, "Не удалось показать рейтинг игроков"));
                    }
                });
    }

    public void submitScore(MCSLeaderboard leaderboard, long score, SubmitScoreCallback callback) {
        submitScore(leaderboard.leaderboardId(), score, callback);
    }

    /**
     * The submit is issued without waiting for its task, and onSuccess is called straight away on
     * the calling thread with the same id and score; this method never calls onError.
     */
    public void submitScore(String leaderboardId, long score, SubmitScoreCallback callback) {
        Games.getLeaderboardsClient(gamesActivity, signInAccount)
                .submitScore(leaderboardId, score);
        callback.onSuccess(leaderboardId, score);
    }

    public void getCurrentPlayerScore(MCSLeaderboard leaderboard, int timeSpan, int collection, GetScoreCallback callback) {
        getCurrentPlayerScore(leaderboard.leaderboardId(), timeSpan, collection, callback);
    }

    /**
     * timeSpan and collection select which score is loaded, for example TIME_SPAN_ALL_TIME and
     * COLLECTION_PUBLIC.
     */
    public void getCurrentPlayerScore(final String leaderboardId, int timeSpan, int collection, final GetScoreCallback callback) {
        Games.getLeaderboardsClient(gamesActivity, signInAccount)
                .loadCurrentPlayerLeaderboardScore(leaderboardId, timeSpan, collection)
                .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<LeaderboardScore>> task) {
                        if (task.isSuccessful()) {
                            LeaderboardScore score = task.getResult().get();
                            // The leaderboard id is stored beside the score because the loaded
                            // score object is wrapped together with the id that was asked for.
                            MCSLeaderboardScore lbScore = new MCSLeaderboardScore(score, leaderboardId);
                            callback.onSuccess(lbScore);
                        } else {
                            callback.onError(leaderboardId, new MCSocialException(-1, "Не удалось получить результат текущего игрока в рейтинге"));
                        }
                    }
                });
    }

    public void getTopScores(MCSLeaderboard leaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, GetScoreListCallback callback) {
        getTopScores(leaderboard.leaderboardId(), timeSpan, collection, maxResults, forceReload, callback);
    }

    /**
     * Loads up to maxResults scores from the top of the leaderboard; the resulting list can be
     * passed to getMoreScores to page further.
     */
    public void getTopScores(final String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload, final GetScoreListCallback callback) {
        Games.getLeaderboardsClient(gamesActivity, signInAccount)
                .loadTopScores(leaderboardId, timeSpan, collection, maxResults, forceReload)
                .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
                        if (task.isSuccessful()) {
                            LeaderboardsClient.LeaderboardScores scores = task.getResult().get();
                            // A successful task can still yield no scores object; that case is
                            // reported with the same error as a failed task, so callers cannot
                            // tell the two apart.
                            if (scores != null) {
                                MCSLeaderboardScoreList lbScoreList = new MCSLeaderboardScoreList(leaderboardId, scores.getScores());
                                callback.onSuccess(lbScoreList);
                            } else {
                                callback.onError(leaderboardId, new MCSocialException(-1, "Не удалось загрузить результаты игроков"));
                            }
                        } else {
                            callback.onError(leaderboardId, new MCSocialException(-1, "Не удалось загрузить результаты игроков"));
                        }
                    }
                });
    }

    public void getPlayerCenteredScores(MCSLeaderboard leaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, GetScoreListCallback callback) {
        getPlayerCenteredScores(leaderboard.leaderboardId(), timeSpan, collection, maxResults, forceReload, callback);
    }

    /**
     * Same flow as getTopScores, but the page of scores is positioned around the current player
     * rather than at the top.
     */
    public void getPlayerCenteredScores(final String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload, final GetScoreListCallback callback) {
        Games.getLeaderboardsClient(gamesActivity, signInAccount)
                .loadPlayerCenteredScores(leaderboardId, timeSpan, collection, maxResults, forceReload)
                .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
                        if (task.isSuccessful()) {
                            LeaderboardsClient.LeaderboardScores scores = task.getResult().get();
                            if (scores != null) {
                                MCSLeaderboardScoreList lbScoreList = new MCSLeaderboardScoreList(leaderboardId, scores.getScores());
                                callback.onSuccess(lbScoreList);
                            } else {
                                callback.onError(leaderboardId, new MCSocialException(-1, "Не удалось загрузить результаты игроков"));
                            }
                        } else {
                            callback.onError(leaderboardId, new MCSocialException(-1, "Не удалось загрузить результаты игроков"));
                        }
                    }
                });
    }

    /**
     * previousResult supplies both the score buffer to continue from and the leaderboard id for
     * the new list and for errors, so it must come from an earlier successful load of this class.
     */
    public void getMoreScores(final MCSLeaderboardScoreList previousResult, int maxResults, int pageDirection, final GetScoreListCallback callback) {
        Games.getLeaderboardsClient(gamesActivity, signInAccount)
                .loadMoreScores(previousResult.buffer(), maxResults, pageDirection)
                .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
                        if (task.isSuccessful()) {
                            LeaderboardsClient.LeaderboardScores scores = task.getResult().get();
                            if (scores != null) {
                                MCSLeaderboardScoreList lbScoreList = new MCSLeaderboardScoreList(previousResult.leaderboardId(), scores.getScores());
                                callback.onSuccess(lbScoreList);
                            } else {
                                callback.onError(previousResult.leaderboardId(), new MCSocialException(-1, "Не удалось загрузить результаты игроков"));
                            }
                        } else {
                            callback.onError(previousResult.leaderboardId(), new MCSocialException(-1, "Не удалось загрузить результаты игроков"));
                        }
                    }
                });
    }
}
