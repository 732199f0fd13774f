package com.my.mcsocial;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.shadows.ShadowActivity;

/** Test helper: plays the screens that the library starts for result (sign-in, dialogs), and waits for callbacks. */
public final class ResultScreen {
    private ResultScreen() {
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds (the library's background threads post to it). */
    public static void await(Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start a screen for result, hands the result back to the activity, returns the screen's intent. */
    public static Intent answer(Activity activity, int resultCode, Intent data) {
        final ShadowActivity shadow = shadowOf(activity);
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
        shadow.receiveResult(started[0].intent, resultCode, data);
        return started[0].intent;
    }
}
