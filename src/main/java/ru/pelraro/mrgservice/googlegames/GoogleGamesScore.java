/*
 * Adapts a Play Games LeaderboardScore to MRGSScore by pairing it with a leaderboard id and a user
 * given by the caller. The rank and score getters read through to the wrapped object on each call.
 */
package ru.pelraro.mrgservice.googlegames;

import androidx.annotation.NonNull;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.games.MRGSScore;

class GoogleGamesScore implements MRGSScore {

    private final LeaderboardScore score;
    private final String leaderBoardId;
    private final MRGSUser player;

    GoogleGamesScore(@NonNull String leaderboardId,
                     @NonNull LeaderboardScore leaderboardScore,
                     @NonNull MRGSUser player) {
        this.leaderBoardId = leaderboardId;
        this.score = leaderboardScore;
        this.player = player;
    }

    @Override
    public String leaderboardId() {
        return leaderBoardId;
    }

    @Override
    public long rank() {
        return score.getRank();
    }

    @Override
    public String displayRank() {
        return score.getDisplayRank();
    }

    @Override
    public long rawScore() {
        return score.getRawScore();
    }

    @Override
    public String displayScore() {
        return score.getDisplayScore();
    }

    @Override
    public MRGSUser player() {
        // Returns the user given at construction. In GoogleGamesLeaderBoards that is the current
        // user for every score, not the score's holder.
        return player;
    }

}
