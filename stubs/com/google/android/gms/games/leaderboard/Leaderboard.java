// Stand-in for Google Play Games (com.google.android.gms.games.leaderboard): a leaderboard.
package com.google.android.gms.games.leaderboard;

public interface Leaderboard {
    String getLeaderboardId();
    String getDisplayName();
}
