package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * The game's first listener of a billing (MRGSBillingDelegateEx replaces it; it is called when no Ex delegate is set).
 */
public interface MRGSBillingDelegate {
    void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> items);

    void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer);

    void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String error);

    void purchaseIsPending(MRGSBilling billing, MRGSPurchaseItem item);
}
