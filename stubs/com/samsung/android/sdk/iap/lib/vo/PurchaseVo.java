// Stand-in for the Samsung IAP SDK 6.x (com.samsung.android.sdk.iap.lib): the purchase that a payment made.
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo {
    private final String paymentId;
    private final String purchaseId;

    public PurchaseVo(String paymentId, String purchaseId) {
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    /** No verification URL: the receipt is checked by the purchase id. */
    public String getVerifyUrl() {
        return null;
    }
}
