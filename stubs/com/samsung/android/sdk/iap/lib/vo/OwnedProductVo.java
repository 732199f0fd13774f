// Stand-in for the Samsung IAP SDK 6.x (com.samsung.android.sdk.iap.lib): an item the user owns.
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends PurchaseVo {
    private final String type;
    private final String itemId;

    public OwnedProductVo(String type, String itemId, String paymentId, String purchaseId) {
        super(paymentId, purchaseId);
        this.type = type;
        this.itemId = itemId;
    }

    public String getType() {
        return type;
    }

    public String getItemId() {
        return itemId;
    }

    /** Items are consumable, subscriptions are not. */
    public boolean getIsConsumable() {
        return "item".equals(type);
    }
}
