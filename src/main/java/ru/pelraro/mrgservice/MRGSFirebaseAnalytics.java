package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase Analytics of the purchases that the MRGS server accepted.
 */
public class MRGSFirebaseAnalytics {
    private FirebaseAnalytics analytics;

    public static MRGSFirebaseAnalytics createInstance() {
        return new MRGSFirebaseAnalytics();
    }

    public void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /** Logs a "purchase" event of the Google product and purchase (their Play JSON) at the price the server paid. */
    public void trackPurchase(String skuDetails, String purchaseData, String signature, double price,
                              boolean firstPayment) {
        MRGSMap product = MRGSJson.mapWithString(skuDetails);
        MRGSMap purchase = MRGSJson.mapWithString(purchaseData);
        if (product == null || purchase == null) {
            MRGSLog.error("MRGSFirebaseAnalytics trackPurchase: bad purchase data");
            return;
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, product.get("productId", ""));
        params.putDouble(FirebaseAnalytics.Param.VALUE, price);
        params.putString(FirebaseAnalytics.Param.CURRENCY, product.get("price_currency_code", ""));
        params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, purchase.get("orderId", ""));
        params.putBoolean("first_payment", firstPayment);
        analytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params);
    }
}
