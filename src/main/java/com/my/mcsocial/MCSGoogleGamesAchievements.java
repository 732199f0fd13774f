/*
 * Wraps the Google Play Games achievements client for one signed-in account. Each public method
 * builds a client from the stored activity and account, issues a request, and reports the outcome
 * through one of the three callback interfaces declared at the end. Every operation first checks
 * that both the activity and the account are non-null, and otherwise returns silently without
 * invoking the callback. Listing converts the loaded buffer into MCSAchievement objects, showing
 * launches the Play Games achievements screen on the activity MCSLifecycle reports as current, and
 * the overloads taking an MCSAchievement only forward its id.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class MCSGoogleGamesAchievements {
    /**
     * Used to build each client; the achievements screen is started on MCSLifecycle's current
     * activity, which may be a different one.
     */
    private final Activity gamesActivity;
    private final GoogleSignInAccount signInAccount;

    /**
     * Package-private, so instances are created by code in this package; a null activity or
     * account turns every operation into a no-op.
     */
    MCSGoogleGamesAchievements(Activity activity, GoogleSignInAccount account) {
        gamesActivity = activity;
        signInAccount = account;
    }

    private boolean isLoggedIn() {
        return (gamesActivity != null && signInAccount != null);
    }

    /**
     * forceReload is passed straight to load. The callback receives the achievements in buffer
     * order, or an error if the task failed or its result held no buffer.
     */
    public void getList(boolean forceReload, final AchievementListCallback callback) {
        if (!isLoggedIn()) return;

        AchievementsClient client = Games.getAchievementsClient(gamesActivity, signInAccount);
        Task<AnnotatedData<AchievementBuffer>> task = client.load(forceReload);
        task.addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            @Override
            public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                if (task.isSuccessful()) {
                    AchievementBuffer achievements = task.getResult().get();
                    if (achievements != null) {
                        // Presized to the buffer count; a count of zero yields an empty list,
                        // delivered through onSuccess rather than as an error.
                        List<MCSAchievement> fetchedAchievements = new ArrayList<>(achievements.getCount());
                        for (int i = 0; i < achievements.getCount(); i++) {
                            Achievement achievement = achievements.get(i);
                            MCSAchievement loadedAchievement = new MCSAchievement(achievement);
                            fetchedAchievements.add(loadedAchievement);
                        }
                        callback.onSuccess(fetchedAchievements);
                    } else {
                        MCSocialException error = new MCSocialException(-1, "Не удалось получить ачивки");
                        callback.onError(error);
                    }
                } else {
                    MCSocialException error = new MCSocialException(-1, "Не удалось получить ачивки");
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * The callback has only onError, so a successful launch of the screen produces no
     * notification.
     */
    public void showAll(final ShowAchievementsCallback callback) {
        if (!isLoggedIn()) return;

        AchievementsClient client = Games.getAchievementsClient(gamesActivity, signInAccount);
        client.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // The screen is hosted by the lifecycle's current activity rather than the stored
                // one, and a null current activity is reported as an error.
                Activity activity = MCSLifecycle.currentActivity();
                if (activity == null) {
                    callback.onError(new MCSocialException(-1, "Не удалось показать ачивки"));
                    return;
                }
                // Registered before the activity is started so the result is caught. It removes
                // itself only when a result with request code 9003 arrives; results with other
                // codes leave it registered.
                MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {
                    @Override
                    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                        if (requestCode == 9003) {
                            MCSLifecycle.unregisterResultListener(this);
                        }
                    }
                });

                // This request code must match the one the listener above checks, or the listener
                // is never removed.
                activity.startActivityForResult(intent, 9003);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                callback.onError(new MCSocialException(-1, "Не удалось показать ачивки"));
            }
        });
    }

    public void unlock(MCSAchievement achievement, final AchievementCallback callback) {
        if (isLoggedIn()) unlock(achievement.achievementId(), callback);
    }

    /**
     * The unlock request is not awaited: onSuccess runs right after it is issued, so it only means
     * the request was handed to the client.
     */
    public void unlock(final String achievementId, final AchievementCallback callback) {
        if (!isLoggedIn()) return;

        AchievementsClient client = Games.getAchievementsClient(gamesActivity, signInAccount);
        client.unlock(achievementId);
        callback.onSuccess(achievementId);
    }

    public void reveal(MCSAchievement achievement, final AchievementCallback callback) {
        if (isLoggedIn()) reveal(achievement.achievementId(), callback);
    }

    /**
     * Unlike unlock, the revealImmediate task is awaited, so the callback reflects the actual
     * outcome, and failures carry the achievement id.
     */
    public void reveal(final String achievementId, final AchievementCallback callback) {
        if (!isLoggedIn()) return;

        AchievementsClient client = Games.getAchievementsClient(gamesActivity, signInAccount);
        Task<Void> task = client.revealImmediate(achievementId);
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    callback.onSuccess(achievementId);
                } else {
                    MCSocialException error = new MCSocialException(-1,
                            "Не удалось ачивку сделать видимой для игрока");
                    callback.onError(achievementId, error);
                }
            }
        });
    }

    public void increment(MCSAchievement achievement, int numSteps, final AchievementCallback callback) {
        if (isLoggedIn())  increment(achievement.achievementId(), numSteps, callback);
    }

    /**
     * As with unlock, the increment is not awaited and onSuccess follows immediately, whatever
     * numSteps is.
     */
    public void increment(final String achievementId, int numSteps, final AchievementCallback callback) {
        if (!isLoggedIn()) return;

        AchievementsClient client = Games.getAchievementsClient(gamesActivity, signInAccount);
        client.increment(achievementId, numSteps);
        callback.onSuccess(achievementId);
    }

    public void setSteps(MCSAchievement achievement, int steps, final AchievementCallback callback) {
        if (isLoggedIn()) setSteps(achievement.achievementId(), steps, callback);
    }

    /**
     * The Boolean result of setStepsImmediate is never read; any successful task leads to
     * onSuccess.
     */
    public void setSteps(final String achievementId, int steps, final AchievementCallback callback) {
        if (!isLoggedIn()) return;

        AchievementsClient client = Games.getAchievementsClient(gamesActivity, signInAccount);
        Task<Boolean> task = client.setStepsImmediate(achievementId, steps);
        task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                if (task.isSuccessful()) {
                    callback.onSuccess(achievementId);
                } else {
                    MCSocialException error = new MCSocialException(-1,
                            "Не удалось установить значение многоэтапной ачивки");
                    callback.onError(achievementId, error);
                }
            }
        });
    }


    /**
     * Only failures are reported: the screen cannot be shown, either because there is no current
     * activity or because the intent request failed.
     */
    public interface ShowAchievementsCallback {
        void onError(MCSocialException error);
    }

    public interface AchievementListCallback {
        void onSuccess(List<MCSAchievement> achievements);
        void onError(MCSocialException error);
    }

    /**
     * Both methods carry the achievement id, so one callback instance can serve requests for
     * several achievements.
     */
    public interface AchievementCallback {
        void onSuccess(String achievementId);
        void onError(String achievementId, MCSocialException error);
    }
}
