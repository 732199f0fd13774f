/*
 * Tracks the host activities on a stack and fans out lifecycle events to registered listeners. The
 * host calls onCreate and onDestroy to push and pop itself, and currentActivity() returns the top
 * of the stack. After each change, every ActivityListener is told the new current activity, and
 * every activity result is passed to every ActivityResultListener.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host activities of the library: the host hands in its lifecycle and every activity result
 *
 * */
public class MCSLifecycle {
    public interface ActivityResultListener {
        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    public interface ActivityListener {
        void onActivityChanged(Activity activity);
    }

    private static final MCSActivityStack mActivities = new MCSActivityStack();
    /**
     * Copy-on-write lists let dispatch run without a lock while listeners register or unregister.
     * A listener added during a dispatch does not receive that dispatch.
     */
    private static final List<ActivityResultListener> mResultListeners = new CopyOnWriteArrayList<ActivityResultListener>();
    private static final List<ActivityListener> mListeners = new CopyOnWriteArrayList<ActivityListener>();

    public static synchronized Activity currentActivity() {
        return mActivities.peek();
    }

    public static void onCreate(Activity activity) {
        Activity current;
        synchronized (MCSLifecycle.class) {
            mActivities.push(activity);
            // The current activity is read inside the lock, but listeners are notified outside it.
            // A listener can then call currentActivity() or take other locks without running
            // inside this class's monitor.
            current = mActivities.peek();
        }
        notifyChanged(current);
    }

    public static void onDestroy(Activity activity) {
        Activity current;
        synchronized (MCSLifecycle.class) {
            mActivities.pop(activity);
            current = mActivities.peek();
        }
        notifyChanged(current);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityResultListener listener : mResultListeners)
            listener.onActivityResult(activity, requestCode, resultCode, data);
    }

    static void registerResultListener(ActivityResultListener listener) {
        mResultListeners.add(listener);
    }

    static void unregisterResultListener(ActivityResultListener listener) {
        mResultListeners.remove(listener);
    }

    static void registerListener(ActivityListener listener) {
        mListeners.add(listener);
    }

    private static void notifyChanged(Activity current) {
        for (ActivityListener listener : mListeners)
            listener.onActivityChanged(current);
    }
}
