// Stand-in for the Flurry SDK: keeps the data sale opt-out it is told.
package com.flurry.android;

public class FlurryAgent {
    private static Boolean dataSaleOptOut;

    public static void setDataSaleOptOut(boolean optOut) {
        dataSaleOptOut = optOut;
    }

    /** What the app told it last (null: nothing). */
    public static Boolean dataSaleOptOut() {
        return dataSaleOptOut;
    }
}
