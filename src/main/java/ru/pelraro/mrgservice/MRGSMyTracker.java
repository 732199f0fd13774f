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

    private MRGSMyTracker(Context context, String sdkKey) {
        MyTracker.start(sdkKey, context);
    }

    public static MRGSMyTracker getInstance() {
        return instance;
    }

    static void start(Context context, Bundle section) {
        instance = section == null ? null : new MRGSMyTracker(context, section.getString("sdkKey"));
    }

    /** Always true: an instance exists only once it has started myTracker. */
    public boolean isEnable() {
        return true;
    }

    public void trackPurchaseEvent(String skuDetails, String purchaseData, String signature) {
        MyTracker.trackPurchaseEvent(skuDetails, purchaseData, signature);
    }
}
