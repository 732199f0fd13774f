// Stand-in for the Google Play Billing Library 2.x (com.android.billingclient.api): no Play Store here, so the store answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The store of one account: the products and the purchases that a test sets. With nothing set a SKU is unknown and
 * a purchase flow ends as cancelled by the user; owned purchases are kept until they are consumed.
 */
public class BillingClient {
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, Integer> payments = new HashMap<>();
    private static final List<JSONObject> owned = new ArrayList<>();
    private static int orders;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: forgets the products, payments and purchases set. */
    public static synchronized void reset() {
        products.clear();
        payments.clear();
        owned.clear();
    }

    /** Test hook: the store sells this product (its JSON as Play answers it: productId, type, price, ...). */
    public static synchronized void addProduct(String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        products.put(details.getSku(), details);
    }

    /** Test hook: the user pays the next flow of this SKU, which ends in this Purchase.PurchaseState. */
    public static synchronized void setPayment(String sku, int purchaseState) {
        payments.put(sku, purchaseState);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Reports OK at once on the calling thread; the library instead binds to the Play service and
     * answers asynchronously.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * No purchase screen is shown. A payment set with setPayment is used up by one flow; with none
     * set, the listener hears USER_CANCELED on the main looper while the call itself returns OK.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        final List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            Integer state = payments.remove(params.skuDetails.getSku());
            if (state != null) {
                try {
                    JSONObject purchase = new JSONObject().put("orderId", "GPA.0000-" + ++orders)
                            .put("packageName", activity.getPackageName())
                            .put("productId", params.skuDetails.getSku())
                            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", state)
                            .put("purchaseToken", UUID.randomUUID().toString()).put("acknowledged", false);
                    owned.add(purchase);
                    bought.add(purchase(purchase));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(bought.isEmpty()
                        ? new BillingResult(BillingResponseCode.USER_CANCELED, "user cancelled")
                        : new BillingResult(BillingResponseCode.OK, ""), bought.isEmpty() ? null : bought);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * A purchase is listed only when its SKU was added with addProduct, since its type comes from
     * that product; the library needs no product details for this.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (JSONObject purchase : owned) {
                SkuDetails details = products.get(purchase.optString("productId"));
                if (details != null && details.getType().equals(skuType)) {
                    found.add(purchase(purchase));
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                SkuDetails details = products.get(sku);
                if (details != null && details.getType().equals(params.type)) {
                    found.add(details);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final BillingResult result = ownedChange(params.purchaseToken, true);
        post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener acknowledgeListener) {
        final BillingResult result = ownedChange(params.purchaseToken, false);
        post(new Runnable() {
            @Override
            public void run() {
                acknowledgeListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    /** Consumes (removes) or acknowledges the owned purchase with the token. */
    private static synchronized BillingResult ownedChange(String token, boolean consume) {
        for (JSONObject purchase : owned) {
            if (purchase.optString("purchaseToken").equals(token)) {
                if (consume) {
                    owned.remove(purchase);
                } else {
                    try {
                        purchase.put("acknowledged", true);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return new BillingResult(BillingResponseCode.OK, "");
            }
        }
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned");
    }

    /** The purchase as Play hands it: its JSON and a signature over it. */
    private static Purchase purchase(JSONObject json) {
        try {
            String data = json.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
            return new Purchase(data, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No checks are made here, while the library's build throws unless enablePendingPurchases
         * was called and a listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
