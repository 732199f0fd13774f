/*
 * Implements the leaderboard operations on top of the Play Games LeaderboardsClient, using the
 * sign-in account and authentication object handed to the constructor. Each public call first
 * checks isLoggedIn, then builds a client from the current activity and that account, and reports
 * asynchronously through the caller's callback. Failures become an MRGSError with code 53 when not
 * logged in, or code 55 when the request or its data fails. Score queries fetch the current user
 * first and wrap every returned LeaderboardScore with it. The last non-empty score buffer per
 * leaderboard id is kept so that getMoreScores can page from it, which means paging must follow a
 * top, player-centered or earlier paging load for the same id.
 */
package ru.pelraro.mrgservice.googlegames;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.games.MRGSLeaderBoards;
import ru.pelraro.mrgservice.games.MRGSScore;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The implementation of [GoogleGames Leaderboards](https://developers.google.com/games/services/android/leaderboards) functionality
 */
public class GoogleGamesLeaderBoards implements MRGSLeaderBoards {

    private final MRGSAuthentication authentication;
    /**
     * An empty Optional makes isLoggedIn false, so every operation then ends in a code 53 error
     * without contacting Play Games.
     */
    private final Optional<GoogleSignInAccount> signInAccount;
    /**
     * Maps a leaderboard id to the last non-empty score buffer returned for it. getMRGSScores
     * writes it and getMoreScores reads it, and the buffers stay open here because loadMoreScores
     * pages from them.
     */
    private final HashMap<String, LeaderboardScoreBuffer> prevResult;

    /**
     * Paging state starts empty, so getMoreScores fails with code 55 until a score list has been
     * loaded for the requested id.
     */
    GoogleGamesLeaderBoards(@NonNull MRGSAuthentication authentication,
                            Optional<GoogleSignInAccount> signAccount) {
        this.authentication = authentication;
        this.signInAccount = signAccount;
        this.prevResult = new HashMap<>();
    }

    @Override
    public void getList(boolean forceReload, final MRGSLeaderboardListCallback callback) {
        if (isLoggedIn()) {
            Games.getLeaderboardsClient(MRGService.instance().getCurrentActivity(), signInAccount.get())
                    .loadLeaderboardMetadata(forceReload)
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardBuffer>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<LeaderboardBuffer>> task) {
                            // A successful task can still carry no result or empty data, so both a
                            // null task result here and a null buffer below are turned into the
                            // same code 55 error.
                            if (task.isSuccessful() && task.getResult() != null) {
                                LeaderboardBuffer buffer = task.getResult().get();
                                if (buffer != null) {
                                    // Presized to the buffer count. For a buffer holding 4
                                    // leaderboards the loop runs for i = 0 to 3 and yields a list
                                    // of 4 wrappers.
                                    List<MRGSLeaderboard> list = new ArrayList<>(buffer.getCount());
                                    for (int i = 0; i < buffer.getCount(); i++) {
                                        Leaderboard leaderboard = buffer.get(i);
                                        list.add(new GoogleGamesLeaderBoard(leaderboard));
                                    }
                                    // The buffer is closed after the copy loop and before the
                                    // callback, so it is released even if the callback throws.
                                    buffer.close();
                                    callback.onSuccess(list);
                                } else {
                                    callback.onError(new MRGSError(55, "Can not get leaderboards list"));
                                }
                            } else {
                                MRGSError mrgsError = new MRGSError(55, "Can not get leaderboards list");
                                callback.onError(mrgsError);
                            }
                        }
                    });
        } else {
            MRGSError mrgsError = new MRGSError(53, "Not logged in");
            callback.onError(mrgsError);
        }
    }

    @Override
    public void showAll(final MRGSShowLeaderboardCallback callback) {
        if (isLoggedIn()) {
            final Activity gamesActivity = MRGService.instance().getCurrentActivity();
            Games.getLeaderboardsClient(gamesActivity, signInAccount.get())
                    .getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // onSuccess is reported once the screen is launched, not when the user
                            // leaves it. Any result comes back through the activity's own
                            // onActivityResult with request code 2.
                            gamesActivity.startActivityForResult(intent, 2);
                            callback.onSuccess();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The exception is dropped, and the id argument is null because no
                            // single leaderboard is involved.
                            callback.onError(null, new MRGSError(55, "Can not show leaderboards"));
                        }
                    });
        } else {
            MRGSLog.error("GoogleGamesLeaderBoards showAll");
            callback.onError(null, new MRGSError(53, "Not logged in"));
        }
    }

    @Override
    public void show(MRGSLeaderboard leaderboard, final MRGSShowLeaderboardCallback callback) {
        show(leaderboard.leaderboardId(), callback);
    }

    @Override
    public void show(final String leaderboardId, final MRGSShowLeaderboardCallback callback) {
        if (isLoggedIn()) {
            final Activity gamesActivity = MRGService.instance().getCurrentActivity();
            // Same flow as showAll, but for one leaderboard. Every error passes the requested id
            // back to the caller.
            Games.getLeaderboardsClient(gamesActivity, signInAccount.get())
                    .getLeaderboardIntent(leaderboardId)
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            gamesActivity.startActivityForResult(intent, 2);
                            callback.onSuccess();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            callback.onError(leaderboardId, new MRGSError(55, "Can not show leaderboard"));
                        }
                    });
        } else {
            MRGSError mrgsError = new MRGSError(53, "Not logged in");
            callback.onError(leaderboardId, mrgsError);
        }
    }

    @Override
    public void submitScore(MRGSLeaderboard leaderboard, long score, final MRGSSubmitScoreCallback callback) {
        submitScore(leaderboard.leaderboardId(), score, callback);
    }

    @Override
    public void submitScore(final String leaderboardId, long rawScore, final MRGSSubmitScoreCallback callback) {
        if (isLoggedIn()) {
            Games.getLeaderboardsClient(MRGService.instance().getCurrentActivity(), signInAccount.get())
                    .submitScore(leaderboardId, rawScore);
            callback.onSuccess(leaderboardId, rawScore);
        } else {
            MRGSError mrgsError = new MRGSError(53, "Not logged in");
            callback.onError(leaderboardId, mrgsError);
        }
    }

    @Override
    public void getCurrentPlayerScore(MRGSLeaderboard leaderboard, int timeSpan, int collection,
                                      MRGSGetScoreCallback callback) {
        getCurrentPlayerScore(leaderboard.leaderboardId(), timeSpan, collection, callback);
    }

    @Override
    public void getCurrentPlayerScore(final String leaderboardId, final int timeSpan, final int collection,
                                      final MRGSGetScoreCallback callback) {
        if (isLoggedIn()) {
            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(final MRGSUser user) {
                    Games.getLeaderboardsClient(MRGService.instance().getCurrentActivity(), signInAccount.get())
                            .loadCurrentPlayerLeaderboardScore(leaderboardId, timeSpan, collection)
                            .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
                                @Override
                                public void onComplete(@NonNull Task<AnnotatedData<LeaderboardScore>> task) {
                                    // Both an unsuccessful task and a successful one with no score
                                    // data for the player end in the code 55 error below.
                                    LeaderboardScore leaderboardScore = task.isSuccessful() ? task.getResult().get() : null;
                                    if (leaderboardScore != null) {
                                        callback.onSuccess(new GoogleGamesScore(leaderboardId, leaderboardScore, user));
                                    } else {
                                        MRGSError mrgsError = new MRGSError(55, "Не удалось получить результат текущего игрока в рейтинге");
                                        callback.onError(leaderboardId, mrgsError);
                                    }
                                }
                            });
                }

                @Override
                public void onError(MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        } else {
            MRGSError mrgsError = new MRGSError(53, "Not logged in");
            callback.onError(leaderboardId, mrgsError);
        }
    }

    @Override
    public void getTopScores(MRGSLeaderboard leaderboard, int timeSpan, int leaderboardCollection,
                             @IntRange(from = 1, to = 25) int maxResult, boolean forceReload, final MRGSGetScoreListCallback callback) {
        getTopScores(leaderboard.leaderboardId(), timeSpan, leaderboardCollection, maxResult, forceReload, callback);
    }

    @Override
    public void getTopScores(final String leaderboardId, final int timeSpan, final int leaderboardCollection,
                             @IntRange(from = 1, to = 25) final int maxResult, final boolean forceReload, final MRGSGetScoreListCallback callback) {
        if (isLoggedIn()) {
            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(final MRGSUser user) {
                    Games.getLeaderboardsClient(MRGService.instance().getCurrentActivity(), signInAccount.get())
                            .loadTopScores(leaderboardId, timeSpan, leaderboardCollection, maxResult, forceReload)
                            .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                                @Override
                                public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
                                    if (task.isSuccessful()) {
                                        LeaderboardsClient.LeaderboardScores results = task.getResult().get();
                                        if (results != null) {
                                            // getMRGSScores also stores the returned buffer, or
                                            // removes the stored one if the buffer is empty, so
                                            // this call sets the starting point for getMoreScores.
                                            callback.onSuccess(getMRGSScores(leaderboardId, results.getScores(), user));
                                        } else {
                                            MRGSError mrgsError = new MRGSError(55, "Не удалось загрузить результаты игроков");
                                            callback.onError(leaderboardId, mrgsError);
                                        }
                                    } else {
                                        MRGSError mrgsError = new MRGSError(55, "Не удалось загрузить результаты игроков");
                                        callback.onError(leaderboardId, mrgsError);
                                    }
                                }
                            });
                }

                @Override
                public void onError(MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        } else {
            MRGSError mrgsError = new MRGSError(53, "Not logged in");
            callback.onError(leaderboardId, mrgsError);
        }
    }

    @Override
    public void getPlayerCenteredScores(MRGSLeaderboard leaderboard, int timeSpan,
                                        int leaderboardCollection, int maxResult, boolean forceReload, MRGSGetScoreListCallback callback) {
        getPlayerCenteredScores(leaderboard.leaderboardId(), timeSpan, leaderboardCollection, maxResult, forceReload, callback);
    }

    @Override
    public void getPlayerCenteredScores(final String leaderboardId, final int timeSpan,
                                        final int leaderboardCollection, final int maxResult, final boolean forceReload,
                                        final MRGSGetScoreListCallback callback) {
        if (isLoggedIn()) {
            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(final MRGSUser user) {
                    Games.getLeaderboardsClient(MRGService.instance().getCurrentActivity(), signInAccount.get())
                            .loadPlayerCenteredScores(leaderboardId, timeSpan, leaderboardCollection, maxResult, forceReload)
                            .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                                @Override
                                public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
                                    if (task.isSuccessful()) {
                                        LeaderboardsClient.LeaderboardScores results = task.getResult().get();
                                        if (results != null) {
                                            callback.onSuccess(getMRGSScores(leaderboardId, results.getScores(), user));
                                        } else {
                                            MRGSError mrgsError = new MRGSError(55, "Не удалось загрузить результаты игроков");
                                            callback.onError(leaderboardId, mrgsError);
                                        }
                                    } else {
                                        MRGSError mrgsError = new MRGSError(55, "Не удалось загрузить результаты игроков");
                                        callback.onError(leaderboardId, mrgsError);
                                    }
                                }
                            });
                }

                @Override
                public void onError(MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        } else {
            MRGSError mrgsError = new MRGSError(53, "Not logged in");
            callback.onError(leaderboardId, mrgsError);
        }
    }

    /**
     * Converts every entry of the buffer into a GoogleGamesScore and updates the paging state as a
     * side effect. For example, a buffer with 3 entries gives 3 scores and is stored under the id.
     * An empty buffer gives an empty list and clears the id.
     */
    private List<MRGSScore> getMRGSScores(String leaderboardId, LeaderboardScoreBuffer scoreBuffer, MRGSUser user) {
        List<MRGSScore> scores = new ArrayList<>(scoreBuffer.getCount());
        if (scoreBuffer.getCount() == 0) {
            // Any buffer stored earlier for this id is dropped, so a following getMoreScores for
            // it fails with code 55.
            this.prevResult.remove(leaderboardId);
        } else {
            for (int i = 0; i < scoreBuffer.getCount(); i++) {
                // Every score in the list gets the same user object, the current user passed in,
                // whoever the score's holder is.
                scores.add(new GoogleGamesScore(leaderboardId, scoreBuffer.get(i), user));
            }
            // Replaces any earlier buffer for the same id. The buffer is kept open because
            // loadMoreScores needs it.
            this.prevResult.put(leaderboardId, scoreBuffer);
        }

        return scores;
    }

    @Override
    public void getMoreScores(final String leaderboardId, @IntRange(from = 1, to = 25) final int maxResults,
                              final int pageDirection, final MRGSGetScoreListCallback callback) {
        if (isLoggedIn()) {
            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(final MRGSUser user) {
                    Activity activity = MRGService.instance().getCurrentActivity();
                    // Present only after a top, player-centered or paging call for this id
                    // returned at least one score. Otherwise the code 55 error below is reported
                    // without a request.
                    LeaderboardScoreBuffer leaderboardScoreBuffer = prevResult.get(leaderboardId);
                    if (leaderboardScoreBuffer != null) {
                        Games.getLeaderboardsClient(activity, signInAccount.get())
                                .loadMoreScores(leaderboardScoreBuffer, maxResults, pageDirection)
                                .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                                    @Override
                                    public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
                                        if (task.isSuccessful() && task.getResult() != null) {
                                            LeaderboardsClient.LeaderboardScores results = task.getResult().get();
                                            if (results != null) {
                                                // The new page replaces the stored buffer through
                                                // getMRGSScores. An empty page removes it, which
                                                // stops further paging for this id.
                                                callback.onSuccess(getMRGSScores(leaderboardId, results.getScores(), user));
                                            } else {
                                                MRGSError mrgsError = new MRGSError(55, "Не удалось загрузить результаты игроков");
                                                callback.onError(leaderboardId, mrgsError);
                                            }
                                        } else {
                                            MRGSError mrgsError = new MRGSError(55, "Не удалось загрузить результаты игроков");
                                            callback.onError(leaderboardId, mrgsError);
                                        }
                                    }
                                });
                    } else {
                        MRGSError mrgsError = new MRGSError(55, "Не удалось загрузить результаты игроков");
                        callback.onError(leaderboardId, mrgsError);
                    }
                }

                @Override
                public void onError(MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        } else {
            MRGSError mrgsError = new MRGSError(53, "Not logged in");
            callback.onError(leaderboardId, mrgsError);
        }
    }

    private boolean isLoggedIn() {
        // Needs both a current activity and a sign-in account, since every client is built from
        // the activity and the account.
        return MRGService.instance().getCurrentActivity() != null && signInAccount.isPresent();
    }

}
