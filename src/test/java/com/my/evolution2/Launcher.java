/*
 * Launches the app from its launcher intent and lets AppHost carry the flow to where it rests.
 */
package com.my.evolution2;

import android.content.Intent;
import android.os.Environment;

import com.my.evolution2.nativelibrary.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the app in Robolectric as the Android launcher would and prints its log (README: start). */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // Sending ShadowLog to System.out is what makes the app's log visible in the test output.
        ShadowLog.stream = System.out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoadingActivity.class);
        // setup runs the activity through create, start and resume before AppHost follows what it
        // started.
        AppHost.follow(Robolectric.buildActivity(LoadingActivity.class, main).setup().get());
    }
}
