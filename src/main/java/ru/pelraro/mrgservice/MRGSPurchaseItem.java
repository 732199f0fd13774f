/*
 * Holds a store product and, after a purchase, its transaction data in package-visible fields, so
 * classes in this package can set them without setters. createWithPurchaseInfo fills only SKU,
 * type, title, description and price from the store's JSON; the other prices, currency and
 * transaction data come from elsewhere.
 */
package ru.pelraro.mrgservice;

/**
 * A product of the store and, once bought, its purchase: SKU, MRGS type ("cons", "noncons", "subs"), texts,
 * prices and the purchase's transaction.
 */
public class MRGSPurchaseItem {
    String sku;
    String type;
    String title;
    String description;
    String price;
    String currency;
    String priceMicros;
    String developerPayload;
    String userId;
    String transactionId;
    String transactionReceipt;
    String purchaseToken;
    String rawPurchaseInfo;
    String originalPrice;
    String originalPriceMicros;
    String introductoryPrice;
    String introductoryPeriod;
    String introductoryPriceMicros;
    String introductoryPriceCycles;
    /**
     * The parsed form of rawPurchaseInfo; null when MRGSJson.mapWithString gave no map.
     */
    MRGSMap dictionary;
    int resultCode;

    public MRGSPurchaseItem() {
    }

    public MRGSPurchaseItem(String sku) {
        this.sku = sku;
    }

    /** The product described by the store's JSON (as Google Play answers it: productId, type, price, ...). */
    public static MRGSPurchaseItem createWithPurchaseInfo(String purchaseInfo) {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        // The raw string is kept even when it does not parse.
        item.rawPurchaseInfo = purchaseInfo;
        item.dictionary = MRGSJson.mapWithString(purchaseInfo);
        // On unparsable input, every String field except rawPurchaseInfo stays null.
        if (item.dictionary != null) {
            // A key missing from the JSON leaves its field null; currency, priceMicros and the
            // offer prices are not read here.
            item.sku = item.dictionary.get("productId", null);
            item.type = item.dictionary.get("type", null);
            item.title = item.dictionary.get("title", null);
            item.description = item.dictionary.get("description", null);
            item.price = item.dictionary.get("price", null);
        }
        return item;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getType() {
        return type;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPriceMicros() {
        return priceMicros;
    }

    @Override
    public String toString() {
        // Only SKU, type and price appear; the purchase token, receipt and payload are left out of
        // the text.
        return "MRGSPurchaseItem{sku=" + sku + ", type=" + type + ", price=" + price + "}";
    }
}
