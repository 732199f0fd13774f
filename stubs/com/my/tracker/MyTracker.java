// Stand-in for the myTracker SDK (com.my.tracker): no tracker server here, so it keeps the key it was started with and each purchase it is told.
package com.my.tracker;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyTracker {
    private static volatile String sdkKey;
    private static final List<String[]> purchases = new CopyOnWriteArrayList<>();

    public static void start(String sdkKey, Context context) {
        MyTracker.sdkKey = sdkKey;
    }

    public static void trackPurchaseEvent(String skuDetails, String purchaseData, String signature) {
        purchases.add(new String[]{skuDetails, purchaseData, signature});
    }

    /** Test hook: the key it was started with last (null: never started). */
    public static String sdkKey() {
        return sdkKey;
    }

    /** Test hook: each purchase it was told, as {SKU details, purchase data, signature}. */
    public static List<String[]> purchases() {
        return purchases;
    }
}
