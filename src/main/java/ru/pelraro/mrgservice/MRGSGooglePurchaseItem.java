/*
 * Builds a purchase item from a billing-library SkuDetails by copying its fields into the base
 * class. It also parses the details' original JSON into dictionary to pull out a purchase token
 * and a nested developer payload. Items come from live details or from a JSON string; the JSON
 * path returns null when the string cannot be parsed.
 */
package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MRGSGooglePurchaseItem extends MRGSPurchaseItem {
    private final SkuDetails skuDetails;

    @SuppressLint("WrongConstant")
    private MRGSGooglePurchaseItem(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        this.rawPurchaseInfo = skuDetails.getOriginalJson();
        this.dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
        this.sku = skuDetails.getSku();
        this.originalPrice = skuDetails.getOriginalPrice();
        // Micro amounts are stored as decimal strings, e.g. 990000 becomes "990000".
        this.originalPriceMicros = Long.toString(skuDetails.getOriginalPriceAmountMicros());
        this.introductoryPrice = skuDetails.getIntroductoryPrice();
        this.introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
        this.introductoryPriceCycles = skuDetails.getIntroductoryPriceCycles();
        // Long.toString never yields an empty string, so in hasIntroductoryPrice this field always
        // passes and the result rests on price and period.
        this.introductoryPriceMicros = Long.toString(skuDetails.getIntroductoryPriceAmountMicros());
        this.price = skuDetails.getPrice();
        this.type = skuDetails.getType();
        this.title = skuDetails.getTitle();
        this.description = skuDetails.getDescription();
        // dictionary is null when the original JSON fails to parse; purchaseToken,
        // developerPayload and userId then stay unset.
        if (this.dictionary != null && this.dictionary.containsKey("purchaseToken")) {
            this.purchaseToken = (String) this.dictionary.valueForKey("purchaseToken");
        }

        if (this.dictionary != null && this.dictionary.containsKey("developerPayload")) {
            // developerPayload holds a second JSON string whose own developerPayload and userId
            // keys fill these fields. If it is not JSON, both stay unset.
            MRGSMap payload = MRGSJson.mapWithString((String) this.dictionary.valueForKey("developerPayload"));
            if (payload != null) {
                this.developerPayload = (String) payload.objectForKey("developerPayload");
                this.userId = (String) payload.objectForKey("userId");
            }
        }
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public boolean hasIntroductoryPrice() {
        return !MRGSStringUtils.isEmpty(introductoryPrice) &&
                !MRGSStringUtils.isEmpty(introductoryPeriod) &&
                !MRGSStringUtils.isEmpty(introductoryPriceMicros);
    }

    static MRGSGooglePurchaseItem fromGoogleDetails(SkuDetails skuDetails) {
        return new MRGSGooglePurchaseItem(skuDetails);
    }

    /**
     * Returns null on malformed JSON, so callers must check the result.
     */
    static MRGSGooglePurchaseItem fromJson(String json) {
        try {
            SkuDetails skuDetails = new SkuDetails(json);
            return new MRGSGooglePurchaseItem(skuDetails);
        } catch (JSONException e) {
            MRGSLog.error("Can not create MRGSGooglePurchaseItem from json", e);
            return null;
        }
    }
}
