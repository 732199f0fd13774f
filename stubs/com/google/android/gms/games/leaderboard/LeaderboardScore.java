// Stand-in for Google Play Games (com.google.android.gms.games.leaderboard): a player's score and rank.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
    long getRank();
    long getRawScore();
    String getDisplayRank();
    String getDisplayScore();
}
