// Stand-in for the Facebook Android SDK (com.facebook): SDK settings.
package com.facebook;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {
    private static String sApplicationId;
    private static Context sContext;
    private static boolean sDebug;
    private static final Set<LoggingBehavior> sLogging = EnumSet.noneOf(LoggingBehavior.class);

    public static void setApplicationId(String applicationId) { sApplicationId = applicationId; }

    public static void sdkInitialize(Context context) { sContext = context.getApplicationContext(); }

    public static void setIsDebugEnabled(boolean enabled) { sDebug = enabled; }

    public static void addLoggingBehavior(LoggingBehavior behavior) { sLogging.add(behavior); }

    /** The data processing options the app set last ("LDU": limited data use). */
    public static String[] dataProcessingOptions;

    public static void setDataProcessingOptions(String[] options) { dataProcessingOptions = options; }

    /**
     * Country and state are dropped here, while the SDK stores them with the options.
     */
    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
    }
}
