// Stand-in for Google Play Games (com.google.android.gms.games.leaderboard): a page of scores of one leaderboard.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

public final class LeaderboardScoreBuffer {
    private final String mLeaderboardId;
    private final List<LeaderboardScore> mItems;

    public LeaderboardScoreBuffer(String leaderboardId, List<? extends LeaderboardScore> items) {
        mLeaderboardId = leaderboardId;
        mItems = new ArrayList<LeaderboardScore>(items);
    }

    public String getLeaderboardId() { return mLeaderboardId; }

    public int getCount() { return mItems.size(); }

    public LeaderboardScore get(int index) { return mItems.get(index); }

    public void release() { }
}
