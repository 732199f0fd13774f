/*
 * Drives an activity flow as the system would. follow drains the main looper and takes the next
 * activity the current one started. If that activity is in the app's package, it builds it and
 * either hands its result back to the caller or continues from it. It stops once an activity
 * starts nothing more or starts something outside the app.
 */
package com.my.evolution2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test helper doing the host's part: starts each activity of the app that an activity starts, hands results
 * back to callers that asked for them, and returns the activity where the flow rests.
 */
public class AppHost {
    private static final String TAG = "AppHost";

    public static Activity follow(Activity activity) throws ClassNotFoundException {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the entry consumes it, so no start is handled twice.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next == null) {
                return activity;
            }
            ComponentName component = next.intent.getComponent();
            if (component == null || !component.getPackageName().equals(activity.getPackageName())) {
                Log.i(TAG, "started outside the app: " + next.intent);
                return activity;
            }
            Log.i(TAG, "starting " + component.getClassName());
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(type, next.intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // A plain start has requestCode -1. Only a caller that asked for a result, and whose
            // target finished at once, receives that result and stays the current activity.
            if (started.isFinishing() && next.requestCode >= 0) {
                ShadowActivity shadow = shadowOf(started);
                shadowOf(activity).receiveResult(next.intent, shadow.getResultCode(), shadow.getResultIntent());
            } else {
                activity = started;
            }
        }
    }
}
