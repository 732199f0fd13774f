/*
 * Holds one main-thread Handler and one cached thread pool, which creates threads on demand and
 * reuses idle ones. init() must run before either invoke method, because both fields are null
 * until then.
 */
package com.my.mcsocial;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a background thread or on the main thread
 *
 * */
class MCSThreadUtil {
    private static Handler mMainHandler;
    private static ExecutorService mBackground;

    static void init() {
        mMainHandler = new Handler(Looper.getMainLooper());
        mBackground = Executors.newCachedThreadPool();
    }

    static void invokeInBackground(Runnable runnable) {
        mBackground.execute(runnable);
    }

    static void invokeOnMainThread(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}
