/*
 * Wraps a Play Games Leaderboard for the SDK's leaderboard interface and keeps only the
 * leaderboard's id, which it copies once when it is built.
 */
package ru.pelraro.mrgservice.googlegames;

import androidx.annotation.NonNull;

import com.google.android.gms.games.leaderboard.Leaderboard;

import ru.pelraro.mrgservice.games.MRGSLeaderBoards;

/**
 * A Google Play Games leaderboard as the SDK lists it.
 */
class GoogleGamesLeaderBoard implements MRGSLeaderBoards.MRGSLeaderboard {

    private final String leaderboardId;

    GoogleGamesLeaderBoard(@NonNull Leaderboard leaderboard) {
        this.leaderboardId = leaderboard.getLeaderboardId();
    }

    @Override
    public String leaderboardId() {
        return leaderboardId;
    }
}
