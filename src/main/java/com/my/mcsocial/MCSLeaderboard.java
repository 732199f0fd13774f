/*
 * Keeps only the leaderboard id, read from the Play Games Leaderboard when the object is
 * constructed.
 */
package com.my.mcsocial;

import com.google.android.gms.games.leaderboard.Leaderboard;

/**
 * Leaderboard of Google Play Games
 *
 * */
public class MCSLeaderboard {
    private final String mId;

    MCSLeaderboard(Leaderboard leaderboard) {
        mId = leaderboard.getLeaderboardId();
    }

    public String leaderboardId() { return mId; }
}
