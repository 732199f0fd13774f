// Stand-in for the Google Play Billing Library 2.x (com.android.billingclient.api): a listener of BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
