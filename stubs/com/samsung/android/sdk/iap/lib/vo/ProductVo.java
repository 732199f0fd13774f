// Stand-in for the Samsung IAP SDK 6.x (com.samsung.android.sdk.iap.lib): a product of the Galaxy Store.
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo {
    private final String itemId;
    private final String itemName;
    private final String itemDesc;
    private final Double itemPrice;
    private final String currencyCode;
    private final String type;

    /** The type is "item" or "subscription"; the price string is made from price and currency. */
    public ProductVo(String itemId, String itemName, String itemDesc, Double itemPrice, String currencyCode,
                     String type) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.itemPrice = itemPrice;
        this.currencyCode = currencyCode;
        this.type = type;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public String getItemPriceString() {
        return itemPrice + " " + currencyCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getType() {
        return type;
    }
}
