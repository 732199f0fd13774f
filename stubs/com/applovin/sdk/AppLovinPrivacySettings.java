// Stand-in for the AppLovin SDK's privacy settings: keeps the "do not sell" flag it is told.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    private static Boolean doNotSell;

    public static void setDoNotSell(boolean doNotSell, Context context) {
        AppLovinPrivacySettings.doNotSell = doNotSell;
    }

    /** What the app told it last (null: nothing). */
    public static Boolean doNotSell() {
        return doNotSell;
    }
}
