package com.my.mcsocial;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

/**
 * Player's score in a leaderboard of Google Play Games; a player without a score has rank -1
 *
 * */
public class MCSLeaderboardScore {
    private final String mLeaderboardId;
    private final long mRank;
    private final long mRawScore;

    MCSLeaderboardScore(LeaderboardScore score, String leaderboardId) {
        mLeaderboardId = leaderboardId;
        mRank = score != null ? score.getRank() : -1;
        mRawScore = score != null ? score.getRawScore() : 0;
    }

    public String leaderboardId() { return mLeaderboardId; }

    public long rank() { return mRank; }

    public long rawScore() { return mRawScore; }
}
