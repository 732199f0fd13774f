package ru.pelraro.mrgservice;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * What the game and a billing hand each other: product requests and their answers, purchase requests, results and
 * transactions.
 */
public class MRGSBillingEntities {

    /** The SKUs to load, each with its MRGS type. */
    public static class MRGSBankProductsRequest {
        private final List<MRGSPair<String, String>> items = new ArrayList<>();

        public void add(String sku, String type) {
            items.add(new MRGSPair<>(sku, type));
        }

        public List<MRGSPair<String, String>> getItems() {
            return items;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }
    }

    /** The products found and the SKUs the store does not know, or the error of the request. */
    public static class MRGSBankProductsResponse {
        public final ArrayList<MRGSPurchaseItem> validItems = new ArrayList<>();
        public final List<String> invalidItems = new ArrayList<>();
        public final MRGSError error;

        public MRGSBankProductsResponse(MRGSError error) {
            this.error = error;
        }

        public MRGSBankProductsResponse(List<? extends MRGSPurchaseItem> validItems, List<String> invalidItems) {
            this.validItems.addAll(validItems);
            this.invalidItems.addAll(invalidItems);
            this.error = null;
        }
    }

    /** A purchase the game asks for, with its payload; a subscription change names the old subscription. */
    public static class MRGSBankPurchaseRequest {
        public final String productIdentifier;
        public final Optional<String> developerPayload;
        public final Optional<String> oldSubscriptionIdentifier = Optional.empty();

        public MRGSBankPurchaseRequest(String productIdentifier, String developerPayload) {
            this.productIdentifier = productIdentifier;
            this.developerPayload = Optional.ofNullable(developerPayload);
        }

        public String getProductIdentifier() {
            return productIdentifier;
        }

        public Optional<String> getDeveloperPayload() {
            return developerPayload;
        }
    }

    /** How a purchase ended: with its transaction, or with an error. */
    public static class MRGSBankPurchaseResult {
        public final String productIdentifier;
        public final MRGSPurchaseItem purchaseItem;
        public final MRGSBankTransaction transaction;
        public final String developerPayload;
        public MRGSError error;

        public MRGSBankPurchaseResult(String productIdentifier, MRGSPurchaseItem purchaseItem,
                                      MRGSBankTransaction transaction, String developerPayload) {
            this.productIdentifier = productIdentifier;
            this.purchaseItem = purchaseItem;
            this.transaction = transaction;
            this.developerPayload = developerPayload;
        }

        public MRGSBankPurchaseResult(String productIdentifier, MRGSPurchaseItem purchaseItem, MRGSError error,
                                      String developerPayload) {
            this(productIdentifier, purchaseItem, (MRGSBankTransaction) null, developerPayload);
            this.error = error;
        }

        public MRGSPurchaseItem getPurchaseItem() {
            return purchaseItem;
        }

        public MRGSError getError() {
            return error;
        }
    }

    /** The store's transaction of a purchase: its id and the store's raw answer. */
    public static class MRGSBankTransaction {
        private String transactionIdentifier;
        private String rawPurchaseResult;

        /** The order id of the Google purchase, or for a purchase without one (promo code) an id made from it. */
        static MRGSBankTransaction fromGooglePurchase(Purchase purchase) {
            MRGSBankTransaction transaction = new MRGSBankTransaction();
            transaction.transactionIdentifier = MRGSStringUtils.isEmpty(purchase.getOrderId())
                    ? MRGS.md5(purchase.getSku() + purchase.getPurchaseTime() + purchase.getPurchaseToken())
                    : purchase.getOrderId();
            transaction.rawPurchaseResult = purchase.getOriginalJson();
            return transaction;
        }

        public String getTransactionIdentifier() {
            return transactionIdentifier;
        }

        public void setTransactionIdentifier(String transactionIdentifier) {
            this.transactionIdentifier = transactionIdentifier;
        }

        public String getRawPurchaseResult() {
            return rawPurchaseResult;
        }

        public void setRawPurchaseResult(String rawPurchaseResult) {
            this.rawPurchaseResult = rawPurchaseResult;
        }
    }
}
