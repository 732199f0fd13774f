package com.my.mcsocial;

import com.google.android.gms.games.achievement.Achievement;

/**
 * Achievement<br/><br/>
 * Details here - <a href="https://developers.google.com/android/reference/com/google/android/gms/games/achievement/Achievement">...</a>
 * */
public class MCSAchievement {
    /**
     * These mirror the Play Games state values, so the result of state() can be compared against
     * them directly.
     */
    public static final int STATE_UNLOCKED = Achievement.STATE_UNLOCKED;
    public static final int STATE_REVEALED = Achievement.STATE_REVEALED;
    public static final int STATE_HIDDEN = Achievement.STATE_HIDDEN;

    private final Achievement mAchievement;

    MCSAchievement(Achievement achievement) {
        mAchievement = achievement;
    }

    /** *
     * Fetch Achievement ID.
     * @return Achievement ID.
     */
    public String achievementId() {
        return mAchievement.getAchievementId();
    }

    /**
     * Fetch Name of Achievement.
     * @return Name of Achievement.
     */
    public String name() {
        return mAchievement.getName();
    }

    /**
     * Fetch Description of Achievement.
     * @return Description of Achievement.
     */
    public String description() {
        return mAchievement.getDescription();
    }

    /**
     * Check if achievement is incremental. <br/>
     * If state is incremental - increase the value of current steps. <br/>
     * If state isn't incremental - unlock the achievement.
     * @return TRUE if achievement is incremental
     */
    public boolean isIncremental() {
        return mAchievement.getType() == Achievement.TYPE_INCREMENTAL;
    }

    /**
     * Fetch State of Achievement.
     * @return STATE_UNLOCKED, STATE_REVEALED, or STATE_HIDDEN.
     */
    public int state() {
        return mAchievement.getState();
    }

    /**
     * Returns achievement's current number of steps completed.
     * @return 0 if achievement is not incremental.
     */
    public int currentSteps() {
        // Non-incremental achievements report 0 here and do not ask the underlying achievement for
        // its steps.
        if (!isIncremental()) {
            return 0;
        }

        return mAchievement.getCurrentSteps();
    }

    /**
     * Returns the number of steps to completion for this
     * achievement.
     * @return 0 if achievement is not incremental.
     */
    public int totalSteps() {
        if (!isIncremental()) {
            return 0;
        }

        return mAchievement.getTotalSteps();
    }

    /**
     * Returns the completion percent of this achievement.
     * @return Completion fraction; 1 or 0 for a non-incremental achievement
     * depending on whether it is unlocked, -1 if total steps is 0.
     */
    public double completionPercent() {
        // A non-incremental achievement has no steps, so its completion is all or nothing: 1 when
        // unlocked, and 0 when revealed or hidden.
        if (!isIncremental()) return state() == STATE_UNLOCKED ? 1 : 0;

        // This avoids dividing by zero: -1 stands for an unknown completion instead of NaN or
        // infinity.
        if (totalSteps() == 0) return -1;

        // The result is a fraction, not a percent: 3 of 10 steps gives 0.3.
        return (double) currentSteps() / (double) totalSteps();
    }
}
