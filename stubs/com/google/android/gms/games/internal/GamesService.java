// Stand-in for the Google Play Games service: the game's achievements and leaderboards as the Play Console defines them
// (a test's own call defines them), their progress and the players' scores, kept in memory.
package com.google.android.gms.games.internal;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GamesService {
    private static final Map<String, AchievementEntity> sAchievements = new LinkedHashMap<String, AchievementEntity>();
    private static final Map<String, LeaderboardEntity> sLeaderboards = new LinkedHashMap<String, LeaderboardEntity>();

    public static synchronized void reset() {
        sAchievements.clear();
        sLeaderboards.clear();
    }

    /** totalSteps 0 is a standard achievement. */
    public static synchronized void defineAchievement(String id, String name, String description, int totalSteps, boolean hidden) {
        sAchievements.put(id, new AchievementEntity(id, name, description, totalSteps, hidden));
    }

    public static synchronized void defineLeaderboard(String id) {
        sLeaderboards.put(id, new LeaderboardEntity(id));
    }

    public static Player player(GoogleSignInAccount account) {
        return new PlayerEntity(account.getId(), account.getDisplayName(), account.getPhotoUrl());
    }

    public static synchronized List<Achievement> achievements() {
        return new ArrayList<Achievement>(sAchievements.values());
    }

    public static synchronized boolean unlock(String id) {
        AchievementEntity a = sAchievements.get(id);
        if (a == null) return false;
        a.state = Achievement.STATE_UNLOCKED;
        a.steps = a.total;
        return true;
    }

    public static synchronized boolean reveal(String id) {
        AchievementEntity a = sAchievements.get(id);
        if (a == null) return false;
        if (a.state == Achievement.STATE_HIDDEN) a.state = Achievement.STATE_REVEALED;
        return true;
    }

    /** Raises an incremental achievement's steps to at least the given number; at the total it unlocks. */
    public static synchronized boolean setSteps(String id, int steps) {
        AchievementEntity a = sAchievements.get(id);
        if (a == null || a.total == 0 || steps <= 0) return false;
        a.steps = Math.min(a.total, Math.max(a.steps, steps));
        a.state = a.steps == a.total ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED;
        return true;
    }

    public static synchronized boolean increment(String id, int steps) {
        AchievementEntity a = sAchievements.get(id);
        return a != null && setSteps(id, a.steps + steps);
    }

    public static synchronized List<Leaderboard> leaderboards() {
        return new ArrayList<Leaderboard>(sLeaderboards.values());
    }

    /** Keeps the player's best (highest) score. */
    public static synchronized boolean submitScore(String leaderboardId, String playerId, long score) {
        LeaderboardEntity board = sLeaderboards.get(leaderboardId);
        if (board == null) return false;
        ScoreEntity previous = board.scores.get(playerId);
        if (previous == null || previous.raw < score) board.scores.put(playerId, new ScoreEntity(playerId, score));
        return true;
    }

    /** The ranked scores from index start (0-based), at most max; null for an unknown leaderboard. */
    public static synchronized List<LeaderboardScore> scores(String leaderboardId, int start, int max) {
        List<ScoreEntity> ranked = ranked(leaderboardId);
        if (ranked == null) return null;
        List<LeaderboardScore> page = new ArrayList<LeaderboardScore>();
        for (int i = Math.max(0, start); i < ranked.size() && page.size() < max; i++) page.add(ranked.get(i));
        return page;
    }

    /** The 0-based rank of the player, -1 without a score, -2 for an unknown leaderboard. */
    public static synchronized int indexOf(String leaderboardId, String playerId) {
        List<ScoreEntity> ranked = ranked(leaderboardId);
        if (ranked == null) return -2;
        for (int i = 0; i < ranked.size(); i++) if (ranked.get(i).playerId.equals(playerId)) return i;
        return -1;
    }

    private static List<ScoreEntity> ranked(String leaderboardId) {
        LeaderboardEntity board = sLeaderboards.get(leaderboardId);
        if (board == null) return null;
        List<ScoreEntity> ranked = new ArrayList<ScoreEntity>(board.scores.values());
        Collections.sort(ranked, new Comparator<ScoreEntity>() {
            @Override
            public int compare(ScoreEntity a, ScoreEntity b) {
                return Long.compare(b.raw, a.raw);
            }
        });
        for (int i = 0; i < ranked.size(); i++) ranked.get(i).rank = i + 1;
        return ranked;
    }

    private static final class AchievementEntity implements Achievement {
        final String id, name, description;
        final int total;
        int steps, state;

        AchievementEntity(String id, String name, String description, int total, boolean hidden) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.total = total;
            this.state = hidden ? STATE_HIDDEN : STATE_REVEALED;
        }

        public String getAchievementId() { return id; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public int getType() { return total > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD; }
        public synchronized int getState() { return state; }
        public synchronized int getCurrentSteps() { return steps; }
        public int getTotalSteps() { return total; }
    }

    private static final class LeaderboardEntity implements Leaderboard {
        final String id;
        final Map<String, ScoreEntity> scores = new LinkedHashMap<String, ScoreEntity>();

        LeaderboardEntity(String id) {
            this.id = id;
        }

        public String getLeaderboardId() { return id; }
    }

    private static final class ScoreEntity implements LeaderboardScore {
        final String playerId;
        final long raw;
        long rank;

        ScoreEntity(String playerId, long raw) {
            this.playerId = playerId;
            this.raw = raw;
        }

        public long getRank() { return rank; }
        public long getRawScore() { return raw; }
        public String getDisplayRank() { return String.valueOf(rank); }
        public String getDisplayScore() { return String.valueOf(raw); }
    }

    private static final class PlayerEntity implements Player {
        final String id, name;
        final Uri photo;

        PlayerEntity(String id, String name, Uri photo) {
            this.id = id;
            this.name = name;
            this.photo = photo;
        }

        public String getPlayerId() { return id; }
        public String getDisplayName() { return name; }
        public boolean hasIconImage() { return photo != null; }
        public Uri getIconImageUri() { return photo; }
        public boolean hasHiResImage() { return false; }
        public Uri getHiResImageUri() { return null; }
    }
}
