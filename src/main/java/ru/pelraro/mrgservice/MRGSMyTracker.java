package ru.pelraro.mrgservice;

/**
 * The maker's myTracker analytics. Its SDK and the module that would start it are not part of these sources, so
 * there is no instance: getInstance() answers null and purchases are not tracked there.
 */
public class MRGSMyTracker {
    public static MRGSMyTracker getInstance() {
        return null;
    }

    public boolean isEnable() {
        return false;
    }

    public void trackPurchaseEvent(String skuDetails, String purchaseData, String signature) {
    }
}
