package com.my.mcsocial;

import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Page of scores of a leaderboard of Google Play Games; its buffer stays open to load more scores
 *
 * */
public class MCSLeaderboardScoreList {
    private final String mLeaderboardId;
    private final LeaderboardScoreBuffer mBuffer;
    private final List<MCSLeaderboardScore> mScores = new ArrayList<MCSLeaderboardScore>();

    MCSLeaderboardScoreList(String leaderboardId, LeaderboardScoreBuffer buffer) {
        mLeaderboardId = leaderboardId;
        mBuffer = buffer;
        for (int i = 0; i < buffer.getCount(); i++) mScores.add(new MCSLeaderboardScore(buffer.get(i), leaderboardId));
    }

    public String leaderboardId() { return mLeaderboardId; }

    public List<MCSLeaderboardScore> scores() { return mScores; }

    LeaderboardScoreBuffer buffer() { return mBuffer; }
}
