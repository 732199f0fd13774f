package ru.pelraro.mrgservice;

/**
 * A request to the MRGS server, built into the transfer manager's map {"GET", "POST", "SENDING_PARAMS"}.
 */
public abstract class MRGSRequest {
    final MRGSMap get = new MRGSMap();
    final MRGSMap post = new MRGSMap();
    final MRGSMap sendingParams = new MRGSMap();

    MRGSRequest(String action) {
        get.put("action", action);
    }

    public MRGSMap build() {
        return new MRGSMap("GET", get).addObject("POST", post).addObject("SENDING_PARAMS", sendingParams);
    }

    /**
     * A Google Play purchase's receipt for the server to check: GET "sq" is the SKU, POST holds the purchase as
     * MRGSSamsungIAP sends its own, SENDING_PARAMS the store's raw product, purchase and signature.
     */
    public static class BankCheckReceipt extends MRGSRequest {
        private final MRGSMap product = new MRGSMap();

        /** SENDING_PARAMS.SEND_NOW is true unless delayed, as MRGSSamsungIAP sends it. */
        public BankCheckReceipt(boolean delayed) {
            super(MRGSBilling.CHECK_RECEIPT);
            sendingParams.put("SEND_NOW", !delayed);
            sendingParams.put("SECURE", true);
            post.put("platform", "Android");
            post.put("product", product);
        }

        public void setGooglePurchaseInfo(String skuDetails, String purchaseData, String signature) {
            sendingParams.put("GOOGLE_ITEM", skuDetails);
            sendingParams.put("GOOGLE_DATA", purchaseData);
            sendingParams.put("GOOGLE_SIGNATURE", signature);
        }

        public void setPrice(double price, String currency) {
            product.put("price", price);
            product.put("currency", currency);
        }

        /** The price as the store shows it, when its amount is not known. */
        public void setPrice(String price) {
            product.put("price", price);
        }

        public BankCheckReceipt setProductDescription(String description) {
            product.put("localizedDescription", description);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            product.put("localizedTitle", title);
            return this;
        }

        public BankCheckReceipt setProductSku(String sku) {
            product.put("productIdentifier", sku);
            get.put("sq", sku);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            post.put("transactionReceipt", receipt);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            post.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String developerPayload) {
            if (developerPayload != null && !developerPayload.isEmpty()) {
                post.put("developerPayload", developerPayload);
            }
            return this;
        }

        public BankCheckReceipt setBilling(String billing) {
            post.put("billing", billing);
            return this;
        }

        public void setUserId(String userId) {
            post.put("userId", userId);
        }

        /** A purchase without an order id: a promo code was redeemed. */
        public void setPromoFlag(boolean promo) {
            post.put("promo", promo);
        }

        public void addOfferPrice(double price, String currency) {
            product.put("offerPrice", price);
            product.put("offerCurrency", currency);
        }

        public void addOfferPrice(String price) {
            product.put("offerPrice", price);
        }

        /** "cons", "noncons" or "subs". */
        public void setProductType(String type) {
            product.put("type", type);
        }
    }
}
