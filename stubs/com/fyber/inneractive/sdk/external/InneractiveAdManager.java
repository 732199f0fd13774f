// Stand-in for Fyber's Inneractive ad SDK: keeps the US privacy string it is given.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    private static String usPrivacyString;

    public static void setUSPrivacyString(String privacyString) {
        usPrivacyString = privacyString;
    }

    public static String getUSPrivacyString() {
        return usPrivacyString;
    }
}
