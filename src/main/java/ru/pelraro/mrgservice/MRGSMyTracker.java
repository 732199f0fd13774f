package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import com.my.tracker.MyTracker;

/**
 * The maker's myTracker analytics: MRGService.service starts it with the SDK key ("sdkKey") of the sdkOptions
 * section "MyTracker"; without the section there is no instance. Google purchases are handed to it.
 */
public class MRGSMyTracker {
    private static volatile MRGSMyTracker instance;
    private boolean enabled;

    public static MRGSMyTracker getInstance() {
        return instance;
    }

    static void start(Context context, Bundle section) {
        if (section == null) {
            instance = null;
            return;
        }
        MRGSMyTracker tracker = new MRGSMyTracker();
        MyTracker.start(section.getString("sdkKey"), context);
        tracker.enabled = true;
        instance = tracker;
    }

    public boolean isEnable() {
        return enabled;
    }

    public void trackPurchaseEvent(String skuDetails, String purchaseData, String signature) {
        MyTracker.trackPurchaseEvent(skuDetails, purchaseData, signature);
    }
}
