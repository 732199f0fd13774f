// Stand-in for the Samsung IAP SDK 6.x (com.samsung.android.sdk.iap.lib): an item that was consumed.
package com.samsung.android.sdk.iap.lib.vo;

public class ConsumeVo {
    private final String purchaseId;

    public ConsumeVo(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public String dump() {
        return "purchaseId: " + purchaseId;
    }
}
