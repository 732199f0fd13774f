/*
 * Connects the MRGS billing interface to the Samsung in-app purchase helper: product loading,
 * payment, restoring owned items and consumption all go through one shared IapHelper, and results
 * come back through the four listener callbacks this class implements. Loaded products are cached
 * by SKU, and every purchase must find its SKU in that cache, so products have to be loaded before
 * anything is bought. A successful payment is not reported straight away; it is queued for server
 * verification, and the overridden requestSuccess hook later notifies delegates and consumes the
 * item. The item being bought is kept in currentProduct from the payment request through to
 * consumption. When an extended delegate is set, it receives every notification and the plain
 * delegate is skipped.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankTransaction;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Process-wide singleton that acts as the billing backend and also as its own listener for
 * product, payment, owned-list and consume results.
 */
public class MRGSSamsungIAP extends MRGSBilling implements OnGetProductsDetailsListener, OnPaymentListener, OnGetOwnedListListener, OnConsumePurchasedItemsListener {

    /**
     * Returned by getBillingName to identify this backend.
     */
    final static String NAME = "samsung";
    /**
     * Tag used for every MRGSPayLog entry written by this class.
     */
    static final String PAYLOG_TAG = "MRGSSamsungBilling";
    /**
     * Created lazily by instance() and shared from then on.
     */
    private static MRGSSamsungIAP instance;
    /**
     * Assigned only in init, so init must run before any product, purchase or restore call.
     */
    IapHelper iapHelper;
    /**
     * Plain delegate, used only while delegateEx is empty; every notification below checks
     * delegateEx first.
     */
    Optional<MRGSBillingDelegate> delegate = Optional.empty();
    Optional<MRGSBillingDelegateEx> delegateEx = Optional.empty();
    /**
     * Product cache keyed by SKU, refilled on each successful product load. TreeMap keys use
     * natural ordering, so get(null) throws NullPointerException, which requestFail catches.
     */
    Map<String, MRGSPurchaseItem> purchaseItems = new TreeMap<>();
    /**
     * When true, each successful product load is followed by restoreTransaction so owned
     * consumables are sent for verification again.
     */
    private boolean autoRestorTransactions;
    /**
     * The item in flight. It is set by buyItem, and by onPayment or onGetOwnedProducts when empty.
     * requestSuccess reads its transaction id and receipt, consumes it and then clears it.
     */
    private Optional<MRGSPurchaseItem> currentProduct = Optional.empty();

    /**
     * Private so that instance() is the only way to obtain the object.
     */
    private MRGSSamsungIAP() {

    }

    void init(final Context context, final String mode) {
        MRGSLog.v("MRGSSamsungBilling init with mode: " + mode);

        iapHelper = IapHelper.getInstance(context);
        // Only the exact string "test" selects test mode; any other value means production, and a
        // null mode throws here.
        if (mode.equals("test")) {
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST);
        } else {
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
        }
    }

    /**
     * Builds the singleton on first use; init is still needed before billing calls.
     */
    public static MRGSSamsungIAP instance() {
        if (instance == null) {
            instance = new MRGSSamsungIAP();
        }
        return instance;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void setDelegateEx(MRGSBillingDelegateEx delegateEx) {
        this.delegateEx = Optional.ofNullable(delegateEx);
    }

    /**
     * Returns null until onGetProducts has cached the SKU. The returned object is the cached
     * instance, so callers that edit it change the cache.
     */
    @Nullable
    @Override
    public MRGSPurchaseItem getProductInfo(@NonNull final String sku) {
        return purchaseItems.get(sku);
    }

    /**
     * Ignores the requested SKU list; the Samsung request made by getProductsInfoInternal does not
     * depend on it.
     */
    @Override
    public void getProductsInfoWithTypes(final ArrayList<Pair<String, String>> arrayList) {
        getProductsInfoInternal();
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(final ArrayList<MRGSPurchaseItem> currenciesList) {
        getProductsInfoInternal();
    }

    /**
     * Shared by every product-info entry point. Results arrive asynchronously in onGetProducts,
     * which fills purchaseItems.
     */
    private void getProductsInfoInternal() {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();

        MRGSLog.v("MRGSSamsungBilling getProductsInfoInternal");

        // The helper reports back to this object's onGetProducts.
        iapHelper.getProductsDetails("", this);

    }

    /**
     * Defaults the type to "cons" with no developer payload.
     */
    @Override
    public void buyItem(final String sku) {
        buyItem(sku, "cons");
    }

    @Override
    public void buyItem(final String sku, final String type) {
        buyItem(sku, type, null);
    }

    /**
     * Requires a prior product load: an unknown SKU fails with code 3 before any store call.
     */
    @Override
    public void buyItem(final String sku, final String type, final String developerPayload) {

        final MRGSPurchaseItem purchase = getProductInfo(sku);

        if (purchase == null) {
            requestFail(3, "[MRGS] Ошибка при покупке, purchase null", "", null);
            return;
        }

        // These writes change the cached item in place, so its type and payload stay on it for
        // later purchases of the same SKU.
        purchase.sku = sku;
        purchase.type = type;
        purchase.developerPayload = developerPayload;

        buyItem(purchase);

    }

    /**
     * Common purchase path. It checks for a known user (failing with code 2) and then for a null
     * item (failing with code 3), and each failure goes through requestFail to the delegates on
     * the UI thread.
     */
    @Override
    public void buyItem(final MRGSPurchaseItem purchase) {

        // The user check comes before the null check, so a null item with no user reports code 2.
        if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            requestFail(2, "[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }

        if (purchase == null) {
            requestFail(3, "[MRGS] Ошибка при покупке, purchase null", "", null);
            return;
        }

        // Recorded before the store call so that onPayment and requestSuccess can find the item
        // and its transaction fields.
        currentProduct = Optional.of(purchase);

        // Stores the payload by SKU; onPayment reads it back with getOriginalDeveloperPayload and
        // copies it onto the item before verification.
        putDeveloperPayload(purchase.sku, purchase.developerPayload);

        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

        // The payment UI is started on the UI thread, and its result is delivered to onPayment on
        // this object.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {

                // A null developer payload is passed to the store as an empty string.
                iapHelper.startPayment(purchase.sku, purchase.developerPayload != null ? purchase.developerPayload : "", false, MRGSSamsungIAP.this);

            }
        });

    }

    @Override
    public void changeItem(final String oldSKU, final String sku, final String type) {

    }

    @Override
    public void changeItem(final String oldSKU, final String sku, final String type, final String developerPayload) {

    }

    @Override
    public void changeItem(final MRGSPurchaseItem oldPurchase, final MRGSPurchaseItem newPurchase) {

    }

    /**
     * Asks the store for owned items. Results go to onGetOwnedProducts, which queues verification
     * only for consumable items of type "item" that are in the product cache.
     */
    @Override
    public void restoreTransaction() {

        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();

        iapHelper.getOwnedList("all", this);
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestorTransactions) {
        // Only stored here; it takes effect at the end of the next successful onGetProducts.
        this.autoRestorTransactions = autoRestorTransactions;
    }

    /**
     * Overridden success hook. On the UI thread it clears the verification mark, notifies one
     * delegate and then consumes the current item.
     */
    @Override
    void requestSuccess(final String answer, final String itemId, final MRGSMap additionalData) {

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + itemId);

                MRGSPurchaseItem item = getProductInfo(itemId);

                // An unknown item id clears every pending verification mark, not just one, so all
                // SKUs can be sent again.
                if (item != null) {
                    productsOnVerification.remove(item.getSku());
                } else {
                    productsOnVerification.clear();
                }

                if (delegateEx.isPresent()) {
                    MRGSBankTransaction transaction = new MRGSBillingEntities.MRGSBankTransaction();

                    // Transaction id and receipt come from currentProduct, which
                    // sendRequestToServer or onGetOwnedProducts filled, and fall back to empty
                    // strings when no item is in flight.
                    transaction.setTransactionIdentifier(currentProduct.isPresent() ? currentProduct.get().transactionId : "");
                    transaction.setRawPurchaseResult(currentProduct.isPresent() ? currentProduct.get().transactionReceipt : "");

                    MRGSBankPurchaseResult result = new MRGSBankPurchaseResult(itemId, item, transaction, item.getDeveloperPayload());
                    delegateEx.get().onReceiveSuccessfullPurchase(result);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseComplete(MRGSSamsungIAP.this, item, answer);
                }

                // The pay log is cleared only on success; requestFail sends it to the server
                // instead.
                MRGSPayLog.instance().clear();

                // Consumption follows the delegate notification. The receipt (the Samsung purchase
                // id) identifies what to consume, and clearing currentProduct ends this purchase;
                // the result goes to onConsumePurchasedItems.
                if (currentProduct.isPresent()) {
                    iapHelper.consumePurchasedItems(currentProduct.get().transactionReceipt, MRGSSamsungIAP.this);
                    currentProduct = Optional.empty();
                }

            }
        });

    }

    /**
     * Overridden failure hook, also called directly by the buy paths. Posts to the UI thread,
     * clears the verification mark, uploads the pay log and notifies one delegate.
     */
    @Override
    void requestFail(final int errorCode, final String answer, final String itemId, final MRGSMap additionalData) {

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + itemId);

                MRGSPurchaseItem item = null;

                // TreeMap lookup throws NullPointerException for a null itemId. Both that case and
                // an unknown id fall back to a blank MRGSPurchaseItem, so the result below always
                // has an item to read SKU and payload from.
                try {
                    item = getProductInfo(itemId);

                    if (item != null) {
                        productsOnVerification.remove(item.getSku());
                    } else {
                        item = new MRGSPurchaseItem();
                        productsOnVerification.clear();
                    }
                } catch (NullPointerException e) {
                    item = new MRGSPurchaseItem();
                    productsOnVerification.clear();
                }

                // The failure text is sent along with the accumulated pay log.
                MRGSPayLog.instance().sendToServer(answer);

                if (delegateEx.isPresent()) {
                    // The caller's error code is kept. For example, an unknown user gives code 2
                    // and a missing product gives code 3.
                    MRGSError error = MRGSBillingError.MRGSBillingError(errorCode, answer);
                    MRGSBankPurchaseResult result = new MRGSBankPurchaseResult(item.getSku(), item, error, item.getDeveloperPayload());
                    delegateEx.get().onReceiveFailedPurchase(result);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseFail(MRGSSamsungIAP.this, item, answer);
                }
            }
        });

    }

    /**
     * Billing counts as available only when HelperUtil.checkAppsPackage returns 0.
     */
    @Override
    public boolean isBillingAvailable(final Context context) {
        return HelperUtil.checkAppsPackage(context) == 0;
    }

    /**
     * Answers synchronously through the callback; a null callback means nothing is evaluated or
     * reported.
     */
    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    /**
     * The request's contents are not used; it triggers the same product load as the other entry
     * points.
     */
    @Override
    public void requestProductsInfoWithRequest(final MRGSBillingEntities.MRGSBankProductsRequest request) {
        getProductsInfoInternal();
    }

    @Override
    public void redeemPromoCode(String code) {

    }

    /**
     * Same cache requirement as buyItem(sku). A missing payload in the request becomes an empty
     * string on the cached item.
     */
    @Override
    public void buyItem(final MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        final MRGSPurchaseItem purchaseItem = getProductInfo(request.getProductIdentifier());
        if (purchaseItem == null) {
            requestFail(3, "[MRGS] Ошибка при покупке, purchase null", "", null);
            return;
        }
        purchaseItem.developerPayload = request.getDeveloperPayload().orElse("");
        buyItem(purchaseItem);
    }

    /**
     * Handles three cases: a null ErrorVo, a non-zero store error code, and success, which
     * rebuilds the cache and may start an automatic restore. Only success caches products and
     * triggers restoration.
     */
    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> arrayList) {
        MRGSLog.v("MRGSSamsungBilling onGetProducts " + errorVo);

        // A null ErrorVo is treated as an unknown failure with code 0. Legacy delegates get an
        // empty list instead of an error.
        if (errorVo == null) {
            String message = "Unknown error loading products info from Samsung Store";
            MRGSLog.error(message);

            MRGSError error = MRGSBillingError.MRGSBillingError(0, message);
            if (delegateEx.isPresent()) {
                delegateEx.get().onReceiveProductsError(new MRGSBillingEntities.MRGSBankProductsResponse(error));
            }

            if (!delegateEx.isPresent() && delegate.isPresent()) {
                delegate.get().loadProductsDidFinished(this, new ArrayList<MRGSPurchaseItem>());
            }
            return;
        }

        // Store errors keep Samsung's code and string through MRGSBillingError.SamsungError.
        // Legacy delegates again see only an empty product list.
        if (errorVo.getErrorCode() != 0) {
            String message = String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(),
                    errorVo.getErrorCode());
            MRGSLog.error(message);

            MRGSError error = MRGSBillingError.SamsungError(errorVo.getErrorCode(), errorVo.getErrorString());

            if (delegateEx.isPresent()) {
                delegateEx.get().onReceiveProductsError(new MRGSBillingEntities.MRGSBankProductsResponse(error));
            }

            if (!delegateEx.isPresent() && delegate.isPresent()) {
                delegate.get().loadProductsDidFinished(this, new ArrayList<MRGSPurchaseItem>());
            }
            return;
        }

        // Replaces the whole cache before delegates are told, so getProductInfo already works
        // inside their callbacks.
        ArrayList<MRGSPurchaseItem> items = mrgsPurchaseItemsFromSamsungProducts(arrayList);

        if (delegateEx.isPresent()) {
            // No SKUs are reported as invalid; the second argument is always an empty list.
            MRGSBankProductsResponse responce = new MRGSBankProductsResponse(items, Collections.<String>emptyList());
            delegateEx.get().onReceiveProductsResponce(responce);
        }

        if (!delegateEx.isPresent() && delegate.isPresent()) {
            delegate.get().loadProductsDidFinished(this, items);
        }

        // The restore starts only after delegates have the products, because onGetOwnedProducts
        // needs the cache to map owned items.
        if (autoRestorTransactions) {
            restoreTransaction();
        }
    }

    /**
     * Payment callback with four outcomes, checked in order: cancel, missing data, store error,
     * success. Only success leads to server verification through reportPurchase.
     */
    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // error code 1: the user canceled the payment
        if (errorVo != null && errorVo.getErrorCode() == 1) {
            userCanceledPurchases(currentProduct.orElse(null));
        } else if (errorVo == null || purchaseVo == null) {
            String errorMessage = "Unknown error onPayment from Samsung Store";
            MRGSLog.error(errorMessage);
            MRGSError error = MRGSBillingError.MRGSBillingError(0, errorMessage);
            if (delegateEx.isPresent()) {
                String productSku = (currentProduct.isPresent()) ? currentProduct.get().getSku() : "";
                MRGSBankPurchaseResult result = new MRGSBankPurchaseResult(productSku, currentProduct.orElse(null), error, "");
                delegateEx.get().onReceiveFailedPurchase(result);
            }
            if (!delegateEx.isPresent() && delegate.isPresent()) {
                delegate.get().purchaseFail(this, currentProduct.orElse(null), error.getErrorText());
            }
        } else if (errorVo.getErrorCode() != 0) {
            String errorMessage = String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(),
                    errorVo.getErrorCode());
            MRGSError error = MRGSBillingError.MRGSBillingError(0, errorMessage);
            MRGSLog.error(error.getErrorText());

            if (delegateEx.isPresent()) {
                String productSku = (currentProduct.isPresent()) ? currentProduct.get().getSku() : "";
                MRGSBankPurchaseResult result = new MRGSBankPurchaseResult(productSku, currentProduct.orElse(null), error, "");
                delegateEx.get().onReceiveFailedPurchase(result);
            }
            if (!delegateEx.isPresent() && delegate.isPresent()) {
                delegate.get().purchaseFail(this, currentProduct.orElse(null), error.getErrorText());
            }
        } else {
            // With no item in flight, the cache is searched using the PurchaseVo's purchase id. On
            // a hit, its transaction fields are filled and it becomes currentProduct; on a miss, a
            // failure is reported and verification is skipped.
            if (!currentProduct.isPresent()) {
                MRGSPurchaseItem item = getProductInfo(purchaseVo.getPurchaseId());
                if (item == null) {
                    String errorMessage = "Samsung onPayment item is null";
                    MRGSError error = MRGSBillingError.MRGSBillingError(0, errorMessage);
                    if (delegateEx.isPresent()) {
                        String productSku = (currentProduct.isPresent()) ? currentProduct.get().getSku() : "";
                        MRGSBankPurchaseResult result = new MRGSBankPurchaseResult(productSku, currentProduct.orElse(null), error, "");
                        delegateEx.get().onReceiveFailedPurchase(result);
                    }
                    if (!delegateEx.isPresent() && delegate.isPresent()) {
                        delegate.get().purchaseFail(this, currentProduct.orElse(null), error.getErrorText());
                    }
                    return;
                }

                item.transactionId = purchaseVo.getPaymentId();
                item.transactionReceipt = purchaseVo.getPurchaseId();
                currentProduct = Optional.of(item);
            }
            // The payload stored by buyItem for this SKU takes precedence over the one on the
            // item.
            Optional<String> developerPayload = getOriginalDeveloperPayload(currentProduct.get().sku);
            if (developerPayload.isPresent()) {
                currentProduct.get().developerPayload = developerPayload.get();
            }
            reportPurchase(purchaseVo, currentProduct.get());
        }
    }

    /**
     * Builds the cancel result. With a known item it carries the transaction fields and payload;
     * without one it carries an empty SKU and a null item. Both carry a code-0 error.
     */
    private void userCanceledPurchases(@Nullable final MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();

        if (purchaseItem != null) {
            MRGSBankTransaction transaction = new MRGSBankTransaction();
            transaction.setTransactionIdentifier(purchaseItem.transactionId);
            transaction.setRawPurchaseResult(purchaseItem.transactionReceipt);

            MRGSBankPurchaseResult result = new MRGSBankPurchaseResult(purchaseItem.getSku(), purchaseItem, transaction, purchaseItem.getDeveloperPayload());
            result.error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");

            callPurchaseCanceledDelegate(result);
        } else {
            String errorMsg = "User canceled purchase but purchase item is empty";
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0, errorMsg);
            callPurchaseCanceledDelegate(new MRGSBankPurchaseResult("", null, mrgsError, ""));
        }
    }

    /**
     * Extended delegates get a dedicated cancel callback. Legacy delegates only have purchaseFail,
     * so they receive the cancel as a failure with its error text.
     */
    private void callPurchaseCanceledDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveCancelledPurchase(result);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseFail(MRGSSamsungIAP.this, result.getPurchaseItem(), result.getError().getErrorText());
                }
            }
        });
    }

    /**
     * Queues one verification request per SKU. A SKU already in productsOnVerification is skipped
     * until requestSuccess or requestFail removes it, so repeated payment or restore callbacks do
     * not send duplicates.
     */
    private void sendRequestToServer(final String paymentId, final String purchaseId, final MRGSPurchaseItem purchaseItem, Optional<String> verifyUrl) {

        if (!productsOnVerification.contains(purchaseItem.getSku())) {

            MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");

            MRGSMap skuDetails = new MRGSMap();
            skuDetails.put("localizedDescription", purchaseItem.description);
            skuDetails.put("localizedTitle", purchaseItem.title);
            skuDetails.put("price", purchaseItem.price);
            skuDetails.put("productIdentifier", purchaseItem.sku);

            // Store-specific details (SKU, price in micros, currency, type) go in SENDING_PARAMS
            // rather than in the POST body.
            MRGSMap samsungItem = new MRGSMap();
            samsungItem.put("productId", purchaseItem.sku);
            samsungItem.put("price_amount_micros", purchaseItem.getPriceMicros());
            samsungItem.put("price_currency_code", purchaseItem.getCurrency());
            samsungItem.put("type", purchaseItem.type);

            MRGSMap params2Send = new MRGSMap();

            MRGSMap getMap = new MRGSMap();
            getMap.put("action", "BankCheckReceipt");
            getMap.put("sq", purchaseItem.sku);
            params2Send.put("GET", getMap);

            // Written onto the shared item so that requestSuccess later finds the same transaction
            // id and receipt on currentProduct.
            purchaseItem.transactionId = paymentId;
            purchaseItem.transactionReceipt = purchaseId;

            MRGSMap postParams = new MRGSMap();

            postParams.put("transactionReceipt", purchaseId);
            // As built here, transactionIdentifier carries the SKU, while transactionId carries
            // the Samsung payment id and transactionReceipt the purchase id.
            postParams.put("transactionIdentifier", purchaseItem.sku);
            postParams.put("transactionId", purchaseItem.transactionId);
            postParams.put("product", skuDetails);
            postParams.put("platform", "Android");
            postParams.put("billing", "samsung");

            // The payload and verify URL are added only when present and non-empty according to
            // MRGSStringUtils.
            if (!MRGSStringUtils.isEmpty(purchaseItem.developerPayload)) {
                postParams.put("developerPayload", purchaseItem.developerPayload);
            }

            if (verifyUrl.isPresent() && !MRGSStringUtils.isEmpty(verifyUrl.get())) {
                postParams.put("verifyUrl", verifyUrl.get());
            }

            params2Send.put("POST", postParams);

            MRGSMap stuff = new MRGSMap();
            // Marks the request to be sent immediately and securely by the transfer layer.
            stuff.put("SEND_NOW", true);
            stuff.put("SECURE", true);
            stuff.put("SAMSUNG_ITEM", samsungItem);

            params2Send.put("SENDING_PARAMS", stuff);

            MRGSLog.vp("billing params2Send = " + params2Send);

            // The SKU is marked before queuing, so a callback that arrives during the send is
            // already deduplicated.
            productsOnVerification.add(purchaseItem.getSku());

            MRGSTransferManager.addToSendingBuffer(params2Send);

            MRGSLog.v("Product info was send");
        }
    }

    /**
     * Checks that the store reply has both a payment id and a purchase id before verification. A
     * null reply fails with code 0 and an empty id with code 3; any failure goes through
     * requestFail with the item's SKU.
     */
    private void reportPurchase(final PurchaseVo purchaseVo, final MRGSPurchaseItem item) {
        if (purchaseVo == null) {
            requestFail(0, "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", item.sku, null);
        } else if (MRGSStringUtils.isEmpty(purchaseVo.getPaymentId())) {
            requestFail(3, "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", item.sku, null);
        } else if (MRGSStringUtils.isEmpty(purchaseVo.getPurchaseId())) {
            requestFail(3, "[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'", item.sku, null);
        } else {
            sendRequestToServer(purchaseVo.getPaymentId(), purchaseVo.getPurchaseId(), item, Optional.ofNullable(purchaseVo.getVerifyUrl()));
        }
    }

    /**
     * Maps one Samsung product onto an MRGS item. Transaction fields are left unset until a
     * payment or restore fills them.
     */
    private MRGSPurchaseItem mrgsPurchaseItemFromSamsungProduct(ProductVo productVo) {
        MRGSPurchaseItem purchaseItem = new MRGSPurchaseItem();
        purchaseItem.sku = productVo.getItemId();
        purchaseItem.title = productVo.getItemName();
        purchaseItem.description = productVo.getItemDesc();
        purchaseItem.price = productVo.getItemPriceString();
        purchaseItem.currency = productVo.getCurrencyCode();
        // Price in millionths, rounded to absorb floating-point error. For example, 0.99 times
        // 1000000 is about 989999.9999999999, which rounds to "990000".
        purchaseItem.priceMicros = String.valueOf(Math.round(productVo.getItemPrice() * 1000000));
        // Only the exact type "subscription" becomes "subs"; every other type becomes "cons".
        purchaseItem.type = productVo.getType().equals("subscription") ? "subs" : "cons";
        return purchaseItem;
    }

    private ArrayList<MRGSPurchaseItem> mrgsPurchaseItemsFromSamsungProducts(ArrayList<ProductVo> productVos) {
        ArrayList<MRGSPurchaseItem> purchaseItems = new ArrayList<>(productVos.size());
        // Clearing first means SKUs missing from the latest reply are no longer purchasable.
        // Duplicate SKUs in the reply keep the last entry in the cache but appear twice in the
        // returned list.
        this.purchaseItems.clear();
        for (ProductVo vo : productVos) {
            MRGSPurchaseItem item = mrgsPurchaseItemFromSamsungProduct(vo);
            this.purchaseItems.put(item.sku, item);
            purchaseItems.add(item);
        }
        return purchaseItems;
    }

    /**
     * Restore callback. It runs only when an ErrorVo is present, and a non-zero code is logged but
     * the list is still processed.
     */
    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> arrayList) {
        if (errorVo != null) {
            if (errorVo.getErrorCode() != 0) {
                String message = String.format(Locale.US, "Error %s onGetOwnedProducts. %d", errorVo.getErrorString(),
                        errorVo.getErrorCode());
                MRGSLog.error(message);
            }

            for (OwnedProductVo productVo : arrayList) {
                // Only consumable items of type "item" are verified again; other owned types are
                // ignored here.
                if (productVo.getType().equals("item") && productVo.getIsConsumable()) {
                    MRGSPurchaseItem purchaseItem = getProductInfo(productVo.getItemId());
                    if (purchaseItem != null) {
                        purchaseItem.transactionReceipt = productVo.getPurchaseId();
                        purchaseItem.transactionId = productVo.getPaymentId();
                        // Each match overwrites currentProduct, so after the loop it holds the
                        // last matched item. No verify URL is available for restored items.
                        currentProduct = Optional.of(purchaseItem);
                        sendRequestToServer(productVo.getPaymentId(), productVo.getPurchaseId(), purchaseItem, Optional.<String>empty());
                    } else {
                        MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId " + productVo.getItemId());
                    }
                }
            }
        }
    }

    /**
     * Result of the consume step started in requestSuccess. It only logs: the error code on
     * failure, or each consumed item on success.
     */
    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> arrayList) {
        if (errorVo != null) {
            if (errorVo.getErrorCode() != 0) {
                MRGSLog.error("Samsung billing onConsumePurchasedItems eror " + errorVo.getErrorCode());
            } else {
                for (ConsumeVo consumeVo : arrayList) {
                    MRGSLog.v("Samsung billing Consumed item " + consumeVo.dump());
                }
            }
        }
    }

    @Override
    public String getBillingName() {
        return NAME;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
