/*
 * Declares the leaderboard operations that a games-service module offers. Each operation reports
 * back through its own callback interface, which has one success method and one error method. Five
 * operations (show, submitScore, getCurrentPlayerScore, getTopScores and getPlayerCenteredScores)
 * come in two forms: one takes an MRGSLeaderboard from getList, the other takes a bare id string,
 * which is the value that leaderboardId() returns. Each error callback except the list's names the
 * leaderboard that failed.
 */
package ru.pelraro.mrgservice.games;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;

/**
 * Leaderboards of a games service: the list, its screens, submitting scores and reading them back.
 */
public interface MRGSLeaderBoards {
    interface MRGSLeaderboard {
        String leaderboardId();
    }

    interface MRGSLeaderboardListCallback {
        void onSuccess(List<MRGSLeaderboard> leaderboards);

        void onError(MRGSError error);
    }

    interface MRGSShowLeaderboardCallback {
        void onSuccess();

        /**
         * Only the error side carries the id, so a callback shared by several requests can tell
         * which leaderboard failed.
         */
        void onError(String leaderboardId, MRGSError error);
    }

    interface MRGSSubmitScoreCallback {
        void onSuccess(String leaderboardId, long rawScore);

        void onError(String leaderboardId, MRGSError error);
    }

    interface MRGSGetScoreCallback {
        void onSuccess(MRGSScore score);

        void onError(String leaderboardId, MRGSError error);
    }

    interface MRGSGetScoreListCallback {
        void onSuccess(List<MRGSScore> scores);

        void onError(String leaderboardId, MRGSError error);
    }

    void getList(boolean forceReload, MRGSLeaderboardListCallback callback);

    void showAll(MRGSShowLeaderboardCallback callback);

    void show(MRGSLeaderboard leaderboard, MRGSShowLeaderboardCallback callback);

    void show(String leaderboardId, MRGSShowLeaderboardCallback callback);

    void submitScore(MRGSLeaderboard leaderboard, long score, MRGSSubmitScoreCallback callback);

    void submitScore(String leaderboardId, long rawScore, MRGSSubmitScoreCallback callback);

    void getCurrentPlayerScore(MRGSLeaderboard leaderboard, int timeSpan, int collection, MRGSGetScoreCallback callback);

    void getCurrentPlayerScore(String leaderboardId, int timeSpan, int collection, MRGSGetScoreCallback callback);

    void getTopScores(MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResult, boolean forceReload,
                      MRGSGetScoreListCallback callback);

    void getTopScores(String leaderboardId, int timeSpan, int collection, int maxResult, boolean forceReload,
                      MRGSGetScoreListCallback callback);

    void getPlayerCenteredScores(MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResult,
                                 boolean forceReload, MRGSGetScoreListCallback callback);

    void getPlayerCenteredScores(String leaderboardId, int timeSpan, int collection, int maxResult,
                                 boolean forceReload, MRGSGetScoreListCallback callback);

    /**
     * Unlike the other score reads, this has no form that takes an MRGSLeaderboard, and it takes
     * no time span or collection.
     */
    void getMoreScores(String leaderboardId, int maxResults, int pageDirection, MRGSGetScoreListCallback callback);
}
