// Stand-in for the Chartboost SDK: keeps the CCPA consent it is given.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.Privacy.model.CCPA;

public class Chartboost {
    private static CCPA consent;

    public static void addDataUseConsent(Context context, CCPA dataUseConsent) {
        consent = dataUseConsent;
    }

    /** The consent given last (null: none). */
    public static CCPA dataUseConsent() {
        return consent;
    }
}
