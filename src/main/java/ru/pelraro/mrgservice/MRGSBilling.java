package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseRequest;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * A store's billing (Google Play, Galaxy Store): the game loads products, buys and restores through it. Each
 * purchase's receipt is checked by the MRGS server (action BankCheckReceipt); the server's answer comes back here,
 * as the transfer manager's delegate for that action, and goes on to requestSuccess or requestFail.
 */
public abstract class MRGSBilling implements MRGSTransferManager.MRGSTransferManagerDelegate {
    static final String CHECK_RECEIPT = "BankCheckReceipt";
    /** Error code of a receipt that the server refused. */
    static final int RECEIPT_REFUSED = 55;

    /** The SKUs whose receipt the server is checking. */
    final Set<String> productsOnVerification = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** SKU to the payload the game gave when buying it and the user who bought it. */
    private final Map<String, String[]> developerPayloads = new ConcurrentHashMap<>();

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract void setDelegateEx(MRGSBillingDelegateEx delegate);

    public abstract MRGSPurchaseItem getProductInfo(String sku);

    public abstract void getProductsInfoWithTypes(ArrayList<Pair<String, String>> skuAndType);

    public abstract void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> items);

    public abstract void requestProductsInfoWithRequest(MRGSBankProductsRequest request);

    public abstract void buyItem(String sku);

    /** Google: (sku, developer payload); Samsung: (sku, type). */
    public abstract void buyItem(String sku, String second);

    /** Google: (sku, old subscription's sku, developer payload); Samsung: (sku, type, developer payload). */
    public abstract void buyItem(String sku, String second, String third);

    public abstract void buyItem(MRGSPurchaseItem item);

    public abstract void buyItem(MRGSBankPurchaseRequest request);

    public abstract void changeItem(String first, String second, String third);

    public abstract void changeItem(String first, String second, String third, String fourth);

    public abstract void changeItem(MRGSPurchaseItem first, MRGSPurchaseItem second);

    public abstract void redeemPromoCode(String code);

    public abstract void autoRestoreTransactions(boolean autoRestore);

    public abstract void restoreTransaction();

    public abstract void onResume();

    public abstract void onPause();

    public abstract boolean isBillingAvailable(Context context);

    public abstract void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback);

    /** "google" or "samsung": the value of the option "billing" that starts it. */
    public abstract String getBillingName();

    abstract void requestSuccess(String answer, String productId, MRGSMap metadata);

    abstract void requestFail(int errorCode, String error, String productId, MRGSMap metadata);

    void putDeveloperPayload(String sku, String payload) {
        if (sku != null) {
            developerPayloads.put(sku, new String[]{payload, MRGSUsers.instance().getCurrentUserId()});
        }
    }

    Optional<String> getDeveloperPayload(String sku) {
        return getOriginalDeveloperPayload(sku);
    }

    /** The payload as the game gave it. */
    Optional<String> getOriginalDeveloperPayload(String sku) {
        String[] stored = sku == null ? null : developerPayloads.get(sku);
        return Optional.ofNullable(stored == null ? null : stored[0]);
    }

    /** The user who was current when the SKU was bought. */
    Optional<String> getUserFromDeveloperPayload(String sku) {
        String[] stored = sku == null ? null : developerPayloads.get(sku);
        return Optional.ofNullable(stored == null ? null : stored[1]);
    }

    /** The server's answer: {"action": ...} accepts the receipt, an "errorText" refuses it. */
    @Override
    public void uploadFinished(String result, MRGSMap sendInfo) {
        if (sentHere(sendInfo)) {
            MRGSMap answer = MRGSJson.mapWithString(result);
            if (answer != null && answer.get("action") != null && answer.get("errorText") == null) {
                requestSuccess(result, productId(sendInfo), sendInfo);
            } else {
                requestFail(RECEIPT_REFUSED, answer == null ? "Bad answer: " + result
                        : String.valueOf(answer.get("errorText")), productId(sendInfo), sendInfo);
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap sendInfo, String errorDescription, MRGSMap errorInfo) {
        if (sentHere(sendInfo)) {
            requestFail(errorInfo.get("code", 0), errorDescription, productId(sendInfo), sendInfo);
        }
    }

    private boolean sentHere(MRGSMap sendInfo) {
        return getBillingName().equals(sendInfo.get("POST", new MRGSMap()).get("billing"));
    }

    private static String productId(MRGSMap sendInfo) {
        return sendInfo.get("GET", new MRGSMap()).get("sq", "");
    }
}
