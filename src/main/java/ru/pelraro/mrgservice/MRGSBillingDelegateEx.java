package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;

/**
 * The game's listener of a billing: products loaded, and how each purchase and a restore ended.
 */
public interface MRGSBillingDelegateEx {
    void onReceiveProductsResponce(MRGSBankProductsResponse response);

    void onReceiveProductsError(MRGSBankProductsResponse response);

    void onReceiveSuccessfullPurchase(MRGSBankPurchaseResult result);

    void onReceiveFailedPurchase(MRGSBankPurchaseResult result);

    void onReceiveCancelledPurchase(MRGSBankPurchaseResult result);

    void onReceivePendingPurchase(MRGSBankPurchaseResult result);

    void onTransactionsRestoreCompleted();
}
