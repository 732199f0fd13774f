// Stand-in for the Google Play Billing Library 2.x (com.android.billingclient.api): a purchase, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String json;
    private final String signature;
    private final JSONObject purchase;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        purchase = new JSONObject(json);
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return purchase.optString("productId");
    }

    public String getOrderId() {
        return purchase.optString("orderId");
    }

    public String getPurchaseToken() {
        return purchase.optString("purchaseToken");
    }

    public long getPurchaseTime() {
        return purchase.optLong("purchaseTime");
    }

    /**
     * Returns the raw "purchaseState" number, 0 when missing, whereas the library maps the JSON
     * value 4 to PENDING and every other value to PURCHASED.
     */
    public int getPurchaseState() {
        return purchase.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return purchase.optBoolean("acknowledged");
    }

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
