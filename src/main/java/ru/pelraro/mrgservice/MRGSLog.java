package ru.pelraro.mrgservice;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log with one tag.
 */
public class MRGSLog {
    public static final String LOG_TAG = "MRGService";

    public static void v(String message) {
        Log.v(LOG_TAG, message);
    }

    public static void d(String message) {
        Log.d(LOG_TAG, message);
    }

    /** Logs values that are private to the user (tokens, purchase data). */
    public static void vp(String message) {
        Log.v(LOG_TAG, message);
    }

    public static void error(String message) {
        Log.e(LOG_TAG, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(LOG_TAG, message, error);
    }

    public static void error(Throwable error) {
        Log.e(LOG_TAG, String.valueOf(error.getMessage()), error);
    }

    /** Logs the name of the calling method. */
    public static void function() {
        function(false);
    }

    public static void function(boolean isPrivate) {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        if ("function".equals(caller.getMethodName())) {
            caller = new Throwable().getStackTrace()[2];
        }
        String message = caller.getClassName() + "." + caller.getMethodName();
        if (isPrivate) {
            vp(message);
        } else {
            v(message);
        }
    }
}
