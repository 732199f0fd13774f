// Stand-in for Google Play Games (com.google.android.gms.games): the game's achievements (GamesService).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.internal.GamesService;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.stand_in.SHOW_ACHIEVEMENTS";

    AchievementsClient() {
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<AchievementBuffer>(new AchievementBuffer(GamesService.achievements())));
    }

    /**
     * The intent carries an action of this stub's own, not the one Play Games opens its
     * achievements screen with.
     */
    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    public void unlock(String id) {
        GamesService.unlock(id);
    }

    public void increment(String id, int numSteps) {
        GamesService.increment(id, numSteps);
    }

    public Task<Void> revealImmediate(String id) {
        return GamesService.reveal(id) ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(notFound(id));
    }

    /** The result is true when this call unlocked the achievement. */
    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        boolean unlocked = isUnlocked(id);
        if (!GamesService.setSteps(id, numSteps))
            return Tasks.forException(new ApiException(new Status(3002, "no incremental achievement " + id)));
        return Tasks.forResult(!unlocked && isUnlocked(id));
    }

    private static boolean isUnlocked(String id) {
        for (Achievement a : GamesService.achievements())
            if (a.getAchievementId().equals(id)) return a.getState() == Achievement.STATE_UNLOCKED;
        return false;
    }

    static ApiException notFound(String id) {
        return new ApiException(new Status(3001, "unknown id " + id));
    }
}
