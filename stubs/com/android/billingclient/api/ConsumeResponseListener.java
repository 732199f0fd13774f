// Stand-in for the Google Play Billing Library 2.x (com.android.billingclient.api): a listener of BillingClient.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
