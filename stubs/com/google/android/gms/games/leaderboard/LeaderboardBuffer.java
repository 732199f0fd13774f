// Stand-in for Google Play Games (com.google.android.gms.games.leaderboard): loaded leaderboards.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

public final class LeaderboardBuffer {
    private final List<Leaderboard> mItems;

    public LeaderboardBuffer(List<? extends Leaderboard> items) {
        mItems = new ArrayList<Leaderboard>(items);
    }

    public int getCount() { return mItems.size(); }

    public Leaderboard get(int index) { return mItems.get(index); }

    /**
     * No-op here; real buffers release their data.
     */
    public void close() { }
}
