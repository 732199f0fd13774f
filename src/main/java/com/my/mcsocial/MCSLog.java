/*
 * Logs under one tag through android.util.Log. The verbose and info methods check MCSConfig's
 * debug flag on every call, while warnings and errors are always written.
 */
package com.my.mcsocial;

import android.util.Log;

/**
 * Log of the library; verbose and info messages only in debug mode
 *
 * */
class MCSLog {
    private static final String TAG = "MCSocial";

    static void v(String message, Object... args) {
        if (MCSConfig.instance().debug()) Log.v(TAG, format(message, args));
    }

    static void i(String message, Object... args) {
        if (MCSConfig.instance().debug()) Log.i(TAG, format(message, args));
    }

    static void w(String message) {
        Log.w(TAG, message);
    }

    static void error(String message) {
        Log.e(TAG, message);
    }

    static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    /** Logs the name of the calling method. */
    static void function() {
        // Index 3 skips the stack-trace calls themselves and function() on Android, which leaves
        // the method that called function().
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        v(caller.getClassName() + "." + caller.getMethodName());
    }

    private static String format(String message, Object... args) {
        // With no arguments the message is logged as given, so v("100% done") prints literally
        // instead of being parsed as a format string.
        return args.length == 0 ? message : String.format(message, args);
    }
}
