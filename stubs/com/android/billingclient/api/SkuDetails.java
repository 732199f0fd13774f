// Stand-in for the Google Play Billing Library 2.x (com.android.billingclient.api): a product, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String json;
    private final JSONObject details;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        details = new JSONObject(json);
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSku() {
        return details.optString("productId");
    }

    public String getType() {
        return details.optString("type");
    }

    public String getPrice() {
        return details.optString("price");
    }

    public long getPriceAmountMicros() {
        return details.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return details.optString("price_currency_code");
    }

    public String getOriginalPrice() {
        return details.optString("original_price", getPrice());
    }

    public long getOriginalPriceAmountMicros() {
        return details.optLong("original_price_micros", getPriceAmountMicros());
    }

    public String getIntroductoryPrice() {
        return details.optString("introductoryPrice");
    }

    public long getIntroductoryPriceAmountMicros() {
        return details.optLong("introductoryPriceAmountMicros");
    }

    public String getIntroductoryPricePeriod() {
        return details.optString("introductoryPricePeriod");
    }

    public String getIntroductoryPriceCycles() {
        return details.optString("introductoryPriceCycles");
    }

    public String getTitle() {
        return details.optString("title");
    }

    public String getDescription() {
        return details.optString("description");
    }
}
