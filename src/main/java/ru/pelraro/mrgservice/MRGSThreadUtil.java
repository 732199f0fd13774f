package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's work on the UI thread or on background threads.
 */
public class MRGSThreadUtil {
    private static final ExecutorService background = Executors.newCachedThreadPool();

    public static void invokeInUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void invokeInBackground(Runnable runnable) {
        background.execute(runnable);
    }
}
