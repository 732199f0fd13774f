// Stand-in for the myTarget SDK's privacy settings: keeps the CCPA consent it is told.
package com.my.target.common;

public class MyTargetPrivacy {
    private static Boolean ccpaUserConsent;

    public static void setCcpaUserConsent(boolean consent) {
        ccpaUserConsent = consent;
    }

    /** What the app told it last (null: nothing). */
    public static Boolean ccpaUserConsent() {
        return ccpaUserConsent;
    }
}
