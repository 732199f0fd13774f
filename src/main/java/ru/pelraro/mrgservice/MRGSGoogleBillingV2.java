/*
 * Bridges the app's billing layer to the Google Play Billing Library through a lazily created
 * singleton that owns one BillingClient, and queues requests made before the connection is ready
 * so they run once setup finishes. Product details are fetched in groups by sku type and cached by
 * sku. Launched purchases come back through onPurchasesUpdated and go through the same path as
 * restored ones: already recorded transactions are reported at once, and others are sent to the
 * server for receipt checks. A server success then leads to a consume or acknowledge call, and the
 * held result goes to delegateEx when set, otherwise to delegate. init must run before anything
 * else because it creates the client and loads the stored transactions.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankTransaction;
import ru.pelraro.mrgservice.billing.internal.google.GoogleTransaction;
import ru.pelraro.mrgservice.billing.internal.google.TransactionStorage;
import ru.pelraro.mrgservice.utils.MRGSCollections;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Implements both Play listener interfaces itself, so purchase updates (registered in init) and
 * connection events (registered in connectToService) all arrive at this one object and update its
 * shared fields.
 */
public class MRGSGoogleBillingV2 extends MRGSBilling implements PurchasesUpdatedListener, BillingClientStateListener {
    static final String NAME = "google";
    /**
     * Created on the first instance() call and reused afterwards, so every caller shares the same
     * connection state, product cache and queues.
     */
    private static MRGSGoogleBillingV2 self;

    /**
     * Null until init runs. isBillingAvailable reads it only after connected is true, and
     * connected can only become true in onBillingSetupFinished, which needs a client that has
     * already started.
     */
    private BillingClient billingClient;

    /**
     * Set only from the setup result and cleared on disconnect or on a SERVICE_DISCONNECTED launch
     * result. Together with isReady it decides whether executeServiceRequest runs a request now or
     * queues it.
     */
    private boolean connected;
    /**
     * Marks a startConnection that has been dispatched but not answered yet, so repeated
     * connectToService calls before the callback don't start a second connection.
     */
    private boolean connecting;
    /**
     * When true, each successful products load calls restoreTransaction. It runs after the load
     * because restoreTransaction does nothing while the product cache is empty.
     */
    private boolean autoRestoreTransactions;
    /**
     * Written on the background runnable in restoreTransaction and on the UI path in
     * callTransactionRestoreCompleteIfNeed, so it is volatile to keep both threads' reads current.
     * While true, further restore calls are ignored.
     */
    private volatile boolean restoreTransactionRunning;

    /**
     * Fallback delegate. Each dispatch method calls it only when delegateEx is absent, so it
     * receives the simpler callbacks with just the item and a text.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Preferred delegate, which receives the full response and result objects. It is the only one
     * told when a restore finishes.
     */
    private Optional<MRGSBillingDelegateEx> delegateEx = Optional.empty();
    //For prevent duplicate rewards
    private TransactionStorage transactions = new TransactionStorage();

    /**
     * Cache of loaded product details keyed by sku, filled by addProductInfo from details
     * responses. Buying, changing and completing a purchase all look items up here and fail when
     * the sku was never loaded. The concurrent map is needed because background threads read it
     * while callbacks write it.
     */
    private final Map<String, MRGSGooglePurchaseItem> products = new ConcurrentHashMap<>();

    //user can make call of method before onBillingSetupFinished
    //so save all calls in queue
    private ConcurrentLinkedQueue<Runnable> googleRequestQueue = new ConcurrentLinkedQueue<>();

    /**
     * Used as a countdown during a restore: it holds every owned purchase found by the query, and
     * each delivered success, failure or pending outcome removes one element until it is empty.
     */
    private final ConcurrentLinkedQueue<Purchase> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * Holds the most recent products request, replaced on every call to
     * requestProductsInfoWithRequest, even one that fails immediately.
     */
    private Optional<MRGSBankProductsRequest> currentProductsRequest = Optional.empty();
    /**
     * Holds the last purchase or change request. Failure and cancel paths read it to name the sku
     * and payload when Play reports an outcome without a purchase list.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Results built in purchaseComplete, keyed by sku, that wait until consume or acknowledge
     * succeeds; the success callback then removes and delivers them. A second purchase of the same
     * sku before that point replaces the entry.
     */
    private final Map<String, MRGSBankPurchaseResult> purchaseResults = new ConcurrentHashMap<>();

    /**
     * A single background thread used only to call startConnection, so that call never runs on the
     * caller's thread.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * synchronized so that two threads racing on the first call still end up with one instance and
     * one BillingClient.
     */
    public static synchronized MRGSGoogleBillingV2 instance() {
        if (self == null) {
            self = new MRGSGoogleBillingV2();
        }
        return self;
    }

    /**
     * Builds the client with pending purchases enabled, which lets PENDING states reach
     * proceedPurchase. It loads stored transactions before connecting so that purchaseComplete's
     * isExist check already sees earlier rewards when the first purchase updates arrive.
     */
    void init(Context context) {
        MRGSLog.v("MRGSGoogleBillingV2 init");

        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        transactions.loadData();
        connectToService();
    }

    /**
     * Does nothing while a connection exists or is in progress. It sets connecting before
     * dispatching, so a call made before onBillingSetupFinished returns at the guard instead of
     * starting another connection.
     */
    private void connectToService() {
        MRGSLog.d("MRGSGoogleBilling connectToService: "
                + "connected=" + connected
                + " connecting=" + connecting
        );

        if (connected || connecting) return;
        connecting = true;

        Log.d("MRGSGoogleBilling", "startConnection");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                billingClient.startConnection(MRGSGoogleBillingV2.this);
            }
        });
    }

    /**
     * Clears connecting first so a later reconnect is possible, then records whether setup
     * returned OK. It drains the request queue in both cases, so queued requests still run after a
     * failed setup and report whatever response code the client gives them, such as a failed
     * launchBillingFlow turned into requestFail.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        connecting = false;
        connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

        if (!connected) {
            MRGSLog.d("MRGSGoogleBilling can not connect to billing service "
                    + billingResult.getDebugMessage());
        } else {
            MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished");
        }
        proceedRequestQueue();
    }


    /**
     * Resets both flags so the next executeServiceRequest queues its work. It reconnects at once
     * only while the app is active; otherwise onResume does the reconnect later.
     */
    @Override
    public void onBillingServiceDisconnected() {
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected");
        connecting = false;
        connected = false;


        if (MRGService.instance()._isAppActive) {
            connectToService();
        }
    }

    /**
     * Posts to the UI thread. delegateEx gets the whole response, including invalid skus, while
     * the fallback delegate gets only validItems. Auto-restore is triggered here because products
     * are cached by now and restoreTransaction needs them.
     */
    private void callLoadProductsFinishedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveProductsResponce(response);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().loadProductsDidFinished(MRGSGoogleBillingV2.this, response.validItems);
                }

                if (autoRestoreTransactions) {
                    restoreTransaction();
                }
            }
        });
    }

    /**
     * The fallback delegate has no error callback, so a failed load reaches it as a normal finish
     * with an empty item list, which it can't tell apart from a request that matched no products.
     */
    private void callLoadProductsFinishedFailedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveProductsError(response);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    ArrayList<MRGSPurchaseItem> items = new ArrayList<>();
                    delegate.get().loadProductsDidFinished(MRGSGoogleBillingV2.this, items);
                }
            }
        });
    }

    /**
     * An empty Optional means purchaseResults had no entry for that sku. In that case nothing is
     * delivered and the restore countdown is not advanced.
     */
    private void callPurchaseSuccessfullDelegate(Optional<MRGSBankPurchaseResult> pResult) {
        if (!pResult.isPresent()) return;

        final MRGSBankPurchaseResult result = pResult.get();
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent())
                    delegateEx.get().onReceiveSuccessfullPurchase(result);

                if (!delegateEx.isPresent() && delegate.isPresent())
                    delegate.get().purchaseComplete(MRGSGoogleBillingV2.this, result.getPurchaseItem(), "OK");

                // Runs after the delegate call on the same UI runnable, so during a restore the
                // completion callback follows the last purchase's own outcome.
                callTransactionRestoreCompleteIfNeed();
            }
        });
    }

    /**
     * Receives every failure built by the private requestFail. The fallback delegate gets the
     * error text as its fail reason, and the restore countdown advances just as it does on
     * success.
     */
    private void callPurchaseFailedDelegate(final MRGSBankPurchaseResult result) {

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent())
                    delegateEx.get().onReceiveFailedPurchase(result);

                if (!delegateEx.isPresent() && delegate.isPresent())
                    delegate.get().purchaseFail(
                            MRGSGoogleBillingV2.this,
                            result.getPurchaseItem(),
                            result.getError().getErrorText()
                    );

                callTransactionRestoreCompleteIfNeed();
            }
        });
    }

    /**
     * Delivers cancellations, which come only from onPurchasesUpdated and not from restore. Unlike
     * the success, failure and pending paths, it does not touch the restore countdown.
     */
    private void callPurchaseCanceledDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent())
                    delegateEx.get().onReceiveCancelledPurchase(result);

                if (!delegateEx.isPresent() && delegate.isPresent())
                    delegate.get().purchaseFail(
                            MRGSGoogleBillingV2.this,
                            result.getPurchaseItem(),
                            result.getError().getErrorText()
                    );
            }
        });
    }

    /**
     * A pending purchase counts as a delivered outcome for restore, so a restore that finds only
     * pending purchases still completes.
     */
    private void callPurchasePendingDelegate(final MRGSBankPurchaseResult result) {

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent())
                    delegateEx.get().onReceivePendingPurchase(result);

                if (!delegateEx.isPresent() && delegate.isPresent())
                    delegate.get().purchaseIsPending(
                            MRGSGoogleBillingV2.this,
                            result.getPurchaseItem()
                    );

                callTransactionRestoreCompleteIfNeed();
            }
        });
    }

    /**
     * Only called from inside UI-thread runnables. poll removes an arbitrary element because the
     * queue only serves as a counter. Example: a restore that finds 3 purchases polls once per
     * outcome, and the third poll empties the queue, clears the flag and fires
     * onTransactionsRestoreCompleted.
     */
    @MainThread
    private void callTransactionRestoreCompleteIfNeed() {
        if (restoreTransactionRunning) {
            purchasesToBeRestored.poll();
            if (purchasesToBeRestored.isEmpty()) {
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    /**
     * Only delegateEx has a restore-complete callback. With just the fallback delegate set, the
     * end of a restore is not reported.
     */
    private void callTransactionRestoreComplete() {

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent())
                    delegateEx.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * Copies the shared queue and empties it once, then posts each copied runnable through
     * invokeInUiThread in the order it was enqueued.
     */
    private void proceedRequestQueue() {
        LinkedList<Runnable> runnables = new LinkedList<>(googleRequestQueue);
        googleRequestQueue.clear();
        while (!runnables.isEmpty()) {
            MRGSThreadUtil.invokeInUiThread(runnables.poll());
        }
    }

    /**
     * Passing null clears the delegate, because ofNullable stores it as empty.
     */
    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    /**
     * Passing null clears the extended delegate, so the dispatch methods fall back to the plain
     * delegate.
     */
    @Override
    public void setDelegateEx(MRGSBillingDelegateEx delegateEx) {
        this.delegateEx = Optional.ofNullable(delegateEx);
    }

    /**
     * Returns the cached item when the sku is loaded, otherwise a bare item holding only the sku,
     * so failure reports still carry an identifier instead of null.
     */
    @Override
    public MRGSPurchaseItem getProductInfo(String productId) {
        Optional<MRGSGooglePurchaseItem> product = getProductInfoInternal(productId);
        if (product.isPresent()) {
            return product.get();
        } else {
            return new MRGSPurchaseItem(productId);
        }
    }
    /**
     * Copies the caller's developer payload onto the cached item and returns that same shared
     * object, so later lookups of this sku also see the new payload. A null item or an unloaded
     * sku gives an empty result.
     */
    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();
        if (purchaseItem != null && products.containsKey(purchaseItem.getSku())) {
            Optional<MRGSGooglePurchaseItem> googlePurchaseItem = getProductInfoInternal(purchaseItem.getSku());
            if (googlePurchaseItem.isPresent()) {
                googlePurchaseItem.get().setDeveloperPayload(purchaseItem.getDeveloperPayload());
                return googlePurchaseItem;
            }
        }
        MRGSLog.d("getProductInfoInternal purchaseItem is: " + null);
        return Optional.empty();
    }
    /**
     * A null or unloaded sku gives an empty result instead of throwing, and callers turn that into
     * an "Invalid SKU" or "Unknown sku" failure.
     */
    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(String sku) {
        MRGSLog.function();
        if (sku != null) {
            if (products.containsKey(sku)) {
                MRGSGooglePurchaseItem item = products.get(sku);
                MRGSLog.d("getProductInfoInternal item is: " + item);

                return Optional.ofNullable(item);
            }
        }
        MRGSLog.d("getProductInfoInternal item is: " + null);

        return Optional.empty();
    }
    /**
     * Keyed by sku, so reloading a product replaces its earlier entry along with any transaction
     * data set on it.
     */
    private void addProductInfo(MRGSGooglePurchaseItem item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * An empty request fails at once with code 3 through the failure delegate and never opens a
     * connection. Otherwise the details query goes through executeServiceRequest, so it waits for
     * setup if billing isn't ready yet.
     */
    @Override
    public void requestProductsInfoWithRequest(final MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();
        currentProductsRequest = Optional.of(productsRequest);

        if (productsRequest.isEmpty()) {
            MRGSBankProductsResponse response = new MRGSBankProductsResponse(
                    MRGSBillingError.MRGSBillingError(
                            3,
                            "productsRequest with empty products"));
            callLoadProductsFinishedFailedDelegate(response);
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The collector queries one sku type at a time and calls back once with all items
                // it collected, or once with the first error.
                new SkuDetailsCollector(productsRequest, billingClient,
                        new SkuDetailsCollector.MRGSSkuDetailsListener() {
                            @Override
                            public void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> items) {
                                // The details are cached before the response is built, so a
                                // delegate that calls buyItem from its callback already finds the
                                // skus.
                                for (MRGSGooglePurchaseItem item: items) {
                                    addProductInfo(item);
                                }

                                // Invalid skus are the requested ones Play returned no details
                                // for. Example: a request for a, b and c that returns details for
                                // a and c gives invalidItems [b].
                                LinkedList<String> invalidItems = new LinkedList<>();
                                HashSet<String> itemSkus = new HashSet<>();
                                for (MRGSGooglePurchaseItem item: items) {
                                    itemSkus.add(item.getSku());
                                }

                                for (MRGSPair<String, String> itemPair: productsRequest.getItems()) {
                                    if (!itemSkus.contains(itemPair.first)) {
                                        invalidItems.add(itemPair.first);
                                    }
                                }

                                MRGSBankProductsResponse productsResponse = new MRGSBankProductsResponse(
                                        items, invalidItems
                                );
                                callLoadProductsFinishedDelegate(productsResponse);

                            }

                            @Override
                            public void onSkuDetailsError(MRGSError error) {
                                MRGSBankProductsResponse response = new MRGSBankProductsResponse(error);
                                callLoadProductsFinishedFailedDelegate(response);
                            }
                }).collect();
            }
        });
    }

    /**
     * Converts platform Pairs of sku and type into a request and sends it through the main loading
     * path, including its check for an empty request.
     */
    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> products) {
        MRGSLog.function();
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        for (Pair<String, String> item : products) {
            request.add(item.first, item.second);
        }
        requestProductsInfoWithRequest(request);
    }

    /**
     * Null or empty input fails with code 3. Otherwise each item's sku and type become a request
     * entry for getProductsInfoWithTypes.
     */
    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> products) {
        MRGSLog.function();

        if (products == null || products.isEmpty()) {
            MRGSBankProductsResponse response = new MRGSBankProductsResponse(
                    MRGSBillingError.MRGSBillingError(
                            3,
                            "getProductsInfoFromPurchaseInfo with empty products"));
            callLoadProductsFinishedFailedDelegate(response);
            return;
        }

        ArrayList<Pair<String, String>> objects = new ArrayList<>(products.size());
        for (MRGSPurchaseItem item : products) {
            objects.add(new Pair<>(item.getSku(), item.getType()));
        }

        getProductsInfoWithTypes(objects);
    }

    /**
     * Buys with no payload; delegates to the two-argument form.
     */
    @Override
    public void buyItem(String productId) {
        MRGSLog.function();
        this.buyItem(productId, null);
    }

    /**
     * Passes null as the old product and keeps the payload.
     */
    @Override
    public void buyItem(String productId, String developerPayload) {
        MRGSLog.function();
        this.buyItem(productId, null, developerPayload);
    }

    /**
     * A null item still goes down the chain with a null sku, so it ends in the "Sku can not be
     * null" failure instead of an exception.
     */
    @Override
    public void buyItem(MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();
        String sku = null;
        String payload = "";
        if (purchaseItem != null) {
            sku = purchaseItem.getSku();
            payload = purchaseItem.getDeveloperPayload();
            this.buyItem(sku, null, payload);
        } else {
            this.buyItem(null, null, payload);
        }
    }

    /**
     * A null productId fails with code 3 and no item. Otherwise a request is built from the sku
     * and payload, and the second argument is not used on this path.
     */
    @Override
    public void buyItem(String productId, String changeOldProductId, String developerPayload) {
        MRGSLog.function();
        if (productId == null) {
            MRGSError mrgsPayError = MRGSBillingError.MRGSBillingError(
                    3,
                    "Sku can not be null");
            requestFail(mrgsPayError, null, false);
            return;
        }
        MRGSBankPurchaseRequest purchaseRequest = new MRGSBankPurchaseRequest(
                productId, developerPayload);

        buyItemInternal(purchaseRequest);
    }

    /**
     * A request with an old subscription id becomes a subscription change through changeItem, with
     * a missing payload replaced by an empty string. Any other request is a plain purchase.
     */
    @Override
    public void buyItem(MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            MRGSError mrgsPayError = MRGSBillingError.MRGSBillingError(
                    3,
                    "MRGSBankPurchaseRequest can not be null");
            requestFail(mrgsPayError, null, false);
            return;
        }

        if (purchaseRequest.oldSubscriptionIdentifier.isPresent()) {
            changeItem(purchaseRequest.productIdentifier,
                    purchaseRequest.oldSubscriptionIdentifier.get(),
                    purchaseRequest.developerPayload.orElse(""));
        } else {
            buyItemInternal(purchaseRequest);
        }
    }

    /**
     * Stores the request first so that later failure callbacks can name the sku. The checks then
     * run in order: the sku must be cached, an activity must exist and a user id must be known,
     * and each failing check reports requestFail with codes 3, 1 and 2. If launchBillingFlow
     * returns OK, the actual result comes later through onPurchasesUpdated.
     */
    private void buyItemInternal(@NonNull final MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();
        this.currentPurchaseRequest = Optional.of(purchaseRequest);

        final Activity activity = MRGService.instance().getCurrentActivity();

        Optional<MRGSGooglePurchaseItem> optionalItem = getProductInfoInternal(purchaseRequest.productIdentifier);
        if (!optionalItem.isPresent()) {
            MRGSError mrgsPayError = MRGSBillingError.MRGSBillingError(
                    3,
                    "Invalid SKU: " + purchaseRequest.productIdentifier);
            MRGSPurchaseItem purchaseItem = new MRGSPurchaseItem(purchaseRequest.productIdentifier);
            requestFail(mrgsPayError, purchaseItem, false);
            return;
        }
        final MRGSGooglePurchaseItem item = optionalItem.get();

        if (activity == null) {
            MRGSError mrgsPayError = MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: activity is null");
            requestFail(mrgsPayError, item, false);
            return;
        }

        if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            MRGSError mrgsPayError = MRGSBillingError.MRGSBillingError(
                    2,
                    "[MRGS] BuyItem: current user is unknown! Payment is not available!");
            requestFail(mrgsPayError, item, false);
            return;
        }

        // Stores the payload by sku so that purchaseComplete, purchasePending and the cancel path
        // can read it back when Play reports this purchase.
        putDeveloperPayload(purchaseRequest.getProductIdentifier(),
                purchaseRequest.getDeveloperPayload().orElse(null));

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                MRGSMetrics.addMetric(-2, 1, 2, 2);

                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(item.getSkuDetails())
                        .build();
                // Only a synchronous launch failure is handled here. OK only means the purchase
                // screen opened.
                BillingResult billingResult = billingClient.launchBillingFlow(activity, purchaseParams);
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    String debugMessage = billingResult.getDebugMessage();

                    String errorString;
                    // The error text prefers Play's debug message. An empty message gives, for
                    // example, "launchBillingFlow with responseCode: 7" when the response code is
                    // 7.
                    if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                        errorString = "launchBillingFlow with debugMessage: " + debugMessage;
                    } else {
                        errorString = "launchBillingFlow with responseCode: " + billingResult.getResponseCode();
                    }
                    MRGSError mrgsPayError = MRGSBillingError.GoogleBillingError(
                            billingResult.getResponseCode(),
                            errorString);

                    requestFail(mrgsPayError, item, false);
                }
            }
        });
    }

    /**
     * Both skus must be cached; if either is missing the failure uses the null-sku message with no
     * item. setSku writes back the same ids used for the lookup.
     */
    @Override
    public void changeItem(String productId, String oldProductId, String developerPayload) {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> optionalNewItem = getProductInfoInternal(productId);
        Optional<MRGSGooglePurchaseItem> optionalOldItem = getProductInfoInternal(oldProductId);

        if (optionalNewItem.isPresent() && optionalOldItem.isPresent()) {
            MRGSGooglePurchaseItem newItem = optionalNewItem.get();
            MRGSGooglePurchaseItem oldItem = optionalOldItem.get();

            newItem.setSku(productId);
            oldItem.setSku(oldProductId);

            changeItemInternal(newItem, oldItem);
        } else {
            MRGSError mrgsPayError = MRGSBillingError.MRGSBillingError(
                    3,
                    "Sku can not be null");
            requestFail(mrgsPayError, null, false);
        }
    }

    /**
     * Writes the given payload onto the cached new item, so changeItemInternal stores it and puts
     * it in the purchase request.
     */
    @Override
    public void changeItem(String productId, String oldProductId, String extra, String developerPayload) {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> optionalNewItem = getProductInfoInternal(productId);
        Optional<MRGSGooglePurchaseItem> optionalOldItem = getProductInfoInternal(oldProductId);

        if (optionalNewItem.isPresent() && optionalOldItem.isPresent()) {
            MRGSGooglePurchaseItem newItem = optionalNewItem.get();
            MRGSGooglePurchaseItem oldItem = optionalOldItem.get();

            newItem.setDeveloperPayload(developerPayload);

            changeItemInternal(newItem, oldItem);
        } else {
            MRGSError mrgsPayError = MRGSBillingError.MRGSBillingError(
                    3,
                    "Sku can not be null");
            requestFail(mrgsPayError, null, false);
        }
    }

    /**
     * The item-based lookup copies each argument's developer payload onto its cached item, so the
     * new product's payload travels with the change.
     */
    @Override
    public void changeItem(MRGSPurchaseItem newProduct, MRGSPurchaseItem oldProduct) {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> optionalNewItem = getProductInfoInternal(newProduct);
        Optional<MRGSGooglePurchaseItem> optionalOldItem = getProductInfoInternal(oldProduct);

        if (optionalNewItem.isPresent() && optionalOldItem.isPresent()) {
            MRGSGooglePurchaseItem newItem = optionalNewItem.get();
            MRGSGooglePurchaseItem oldItem = optionalOldItem.get();

            changeItemInternal(newItem, oldItem);
        } else {
            MRGSError mrgsPayError = MRGSBillingError.MRGSBillingError(
                    3,
                    "Sku can not be null");
            requestFail(mrgsPayError, null, false);
        }
    }

    /**
     * Opens Play's redeem page with the code appended to the query string. Without a current
     * activity nothing starts and no callback is made.
     */
    @Override
    public void redeemPromoCode(String promoCode) {
        final Activity activity = MRGService.instance().getCurrentActivity();
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/redeem?code=" + promoCode)
        );

        if (activity != null)
            activity.startActivity(intent);
    }

    /**
     * Performs a subscription upgrade or downgrade. Unlike buyItemInternal, the activity is
     * checked before currentPurchaseRequest is replaced, so a missing activity leaves the previous
     * request in place.
     */
    private void changeItemInternal(final MRGSGooglePurchaseItem newPurchase, final MRGSGooglePurchaseItem oldPurchase) {
        final Activity activity = MRGService.instance().getCurrentActivity();

        if (activity == null) {
            MRGSError mrgsPayError = MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: activity is null");
            requestFail(mrgsPayError, newPurchase, false);
            return;
        }

        this.currentPurchaseRequest = Optional.of(
                new MRGSBankPurchaseRequest(newPurchase.getSku(), newPurchase.getDeveloperPayload())
        );

        if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            MRGSError mrgsPayError = MRGSBillingError.MRGSBillingError(
                    2,
                    "[MRGS] BuyItem: current user is unknown! Payment is not available!");
            requestFail(mrgsPayError, newPurchase, false);
            return;
        }

        putDeveloperPayload(newPurchase.getSku(), newPurchase.getDeveloperPayload());

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // setOldSku names the subscription being replaced, and the new item's SkuDetails
                // carries the target product.
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(newPurchase.getSkuDetails())
                        .setOldSku(oldPurchase.getSku())
                        .build();

                BillingResult billingResult = billingClient.launchBillingFlow(activity, purchaseParams);
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Clearing connected makes the next executeServiceRequest queue its work and
                    // reconnect instead of calling a dropped service.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        connected = false;
                    }
                    String debugMessage = billingResult.getDebugMessage();

                    String errorString;
                    if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                        errorString = "launchBillingFlow with debugMessage: " + debugMessage;
                    } else {
                        errorString = "launchBillingFlow with responseCode: " + billingResult.getResponseCode();
                    }
                    MRGSError mrgsPayError = MRGSBillingError.GoogleBillingError(
                            billingResult.getResponseCode(),
                            errorString);

                    requestFail(mrgsPayError, newPurchase, false);
                }
            }
        });
    }

    /**
     * Runs the work through invokeInUiThread when the client is connected and ready. Otherwise it
     * queues the work, where onBillingSetupFinished picks it up, and starts connecting (this does
     * nothing if a connection is already in progress).
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isBillingAvailable()) {
            MRGSThreadUtil.invokeInUiThread(runnable);
        } else {
            googleRequestQueue.add(runnable);
            connectToService();
        }
    }

    /**
     * Only stores the flag; it takes effect on the next successful products load.
     */
    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        MRGSLog.v("autoRestoreTransactions is " + (autoRestore ? "enabled" : "disabled"));
        autoRestoreTransactions = autoRestore;
    }

    /**
     * Returns without any callback when no products are cached or a restore is already running.
     * The flag is set before the work is queued, so a second call made before the query runs is
     * ignored as well.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();

        if (products.isEmpty()) {
            MRGSLog.v("restoreTransaction called but products list is empty");
            return;
        }

        if (restoreTransactionRunning) {
            MRGSLog.v("restoreTransaction is already running");
            return;
        }
        restoreTransactionRunning = true;

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // queryPurchases is a synchronous call, so it runs on a background thread after
                // the connection is ready.
                MRGSThreadUtil.invokeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The countdown from any earlier run is cleared before new purchases are
                        // added, so only this query's purchases are counted.
                        purchasesToBeRestored.clear();

                        //Get bought purchases for every skuType.
                        final String []types = {
                                BillingClient.SkuType.INAPP,
                                BillingClient.SkuType.SUBS
                        };
                        // Both in-app products and subscriptions are queried. A failed type is
                        // logged and skipped, so the restore goes on with whatever the other type
                        // returned.
                        for (String type : types) {
                            Purchase.PurchasesResult result = billingClient.queryPurchases(type);
                            if (result.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                purchasesToBeRestored.addAll(result.getPurchasesList());
                            } else {
                                MRGSLog.v("restoreTransaction: " + result.getBillingResult().getDebugMessage());
                            }
                        }

                        // Nothing owned means no outcome callbacks will come, so the flag is
                        // cleared and completion is reported here directly.
                        if (purchasesToBeRestored.isEmpty()) {
                            MRGSLog.v("restoreTransaction list is empty");
                            restoreTransactionRunning = false;
                            callTransactionRestoreComplete();
                            return;
                        }

                        // Each owned purchase goes through the normal purchase path. Already
                        // recorded transactions report success at once, and the rest go to the
                        // server.
                        for (Purchase purchase : purchasesToBeRestored) {
                            proceedPurchase(purchase);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reconnects after the app returns if the service dropped while it was in the background. This
     * does nothing when already connected or connecting.
     */
    @Override
    public void onResume() {
        connectToService();
    }

    @Override
    public void onPause() {
        MRGSLog.function();
    }

    /**
     * Server answer for a receipt check. If no productId comes back, the sku is taken from the
     * GOOGLE_ITEM purchase info in SENDING_PARAMS. A known sku leaves the verification set and
     * goes on to consume or acknowledge. An unknown sku clears the whole set and fails with code
     * 3.
     */
    @Override
    void requestSuccess(String response, String productId, MRGSMap metadata) {
        MRGSLog.function(true);
        MRGSLog.v("MRGSGoogleBilling requestSuccess answer: " + response);

        MRGSMap sendingParams = (MRGSMap) metadata.get("SENDING_PARAMS");
        String sku = productId;

        //If we restored orders with Google billing, then we have a Metadata with a product description
        if (MRGSStringUtils.isEmpty(sku) && sendingParams != null) {
            String purchaseInfo = (String) sendingParams.get("GOOGLE_ITEM");
            if (!MRGSStringUtils.isEmpty(purchaseInfo)) {
                MRGSPurchaseItem purchaseItem = MRGSPurchaseItem.createWithPurchaseInfo(purchaseInfo);
                sku = purchaseItem.getSku();
            }
        }

        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(sku);
        if (item.isPresent()) {
            productsOnVerification.remove(sku);
            requestSuccess(response, item.get());
        } else {
            productsOnVerification.clear();
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    3,
                    "Unknown sku: " + sku);
            MRGSPurchaseItem purchaseItem = new MRGSPurchaseItem(sku);
            requestFail(error, purchaseItem, false);
        }
    }

    /**
     * Items typed "cons" are consumed. Any other type is first written to TransactionStorage under
     * the current user and then acknowledged, so later updates or restores of that transaction
     * report success without going to the server again. A null item is ignored.
     */
    private void requestSuccess(String answer, MRGSGooglePurchaseItem item) {
        MRGSLog.function(true);
        if (item == null) {
            return;
        }

        if (item.getType().equals("cons")) {
            consumeBuyedItemAsync(answer, item);
        } else {
            String transactionIdentifier = item.getTransactionId();
            String userId = MRGSUsers.instance().getCurrentUserIdOptional().orElse("");
            GoogleTransaction googleTransaction = new GoogleTransaction(transactionIdentifier, userId);
            transactions.write(googleTransaction);
            acknowladgeBoughtItemAsync(answer, item);
        }
    }

    /**
     * Server error path. The sku falls back to the current purchase request when the answer has
     * none. A known sku leaves the verification set, while an unknown one clears the set so those
     * skus can be sent again.
     */
    @Override
    void requestFail(int errorCode, String error, String productId, MRGSMap metadata) {
        String sku = null;
        if (productId != null) {
            sku = productId;
        } else if (currentPurchaseRequest.isPresent()) {
            sku = currentPurchaseRequest.get().getProductIdentifier();
        }

        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(sku);
        if (item.isPresent()) {
            productsOnVerification.remove(sku);
        } else {
            productsOnVerification.clear();
        }

        MRGSError err = MRGSBillingError.MRGSBillingError(errorCode, error);
        MRGSGooglePurchaseItem purchaseItem = null;
        if (item.isPresent()) {
            purchaseItem = item.get();
        }
        requestFail(err, purchaseItem, false);
    }

    /**
     * Every failure report goes through here. Because toServer is false in every call shown, the
     * error text is also sent to the pay log server. A null item gives an empty sku and an empty
     * payload in the result passed to the failure delegate.
     */
    private void requestFail(MRGSError error, @Nullable MRGSPurchaseItem purchaseItem, boolean toServer) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), purchaseItem);

        if (!toServer) {
            MRGSPayLog.instance().sendToServer(error.getErrorText());
        }

        String purchaseItemReturnId = purchaseItem != null ? purchaseItem.getSku() : "";
        String developerPayload = getDeveloperPayload(purchaseItem != null ? purchaseItem.getSku() : null)
                .orElse("");

        MRGSBankPurchaseResult failPurchaseResult = new MRGSBankPurchaseResult(
                purchaseItemReturnId,
                purchaseItem,
                error,
                developerPayload);
        this.callPurchaseFailedDelegate(failPurchaseResult);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        return isBillingAvailable();
    }

    /**
     * Both the setup result and the client's own readiness must hold, since connected can still be
     * true for a while after the service drops.
     */
    private boolean isBillingAvailable() {
        boolean result = connected && billingClient.isReady();
        MRGSLog.v("isBillingAvailable: " + result);
        return result;
    }

    /**
     * Answers at once when billing is ready. Otherwise the check is queued until setup finishes,
     * and the callback then gets the state at that moment, which is false if the connection
     * failed.
     */
    @Override
    public void isBillingAvailable(@NonNull Context context, final @Nullable MRGSBillingAvailableCallback callback) {
        if (isBillingAvailable()) {
            if (callback != null) {
                callback.onAvailable(isBillingAvailable());
            }
        } else {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onAvailable(isBillingAvailable());
                            }
                        }
                    });
                }
            });
        }
    }


    /**
     * Routes Play's purchase update by response code. An OK code with a null list matches neither
     * the first nor the second branch, so it reaches proceedPurchasesError with no purchases and
     * response code OK, which fails the current request.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        MRGSLog.function();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            MRGSMetrics.addMetric(-2, 1, 1, 3);
            proceedPurchasesAsync(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            MRGSMetrics.addMetric(-2, 1, 2, 12);
            userCanceledPurchases(Optional.ofNullable(purchases));
        } else {
            MRGSMetrics.addMetric(-2, 1, 2, 4);
            String debugMessage = billingResult.getDebugMessage();

            String errorString;
            if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                errorString = "onPurchasesUpdated with debugMessage: " + debugMessage;
            } else {
                errorString = "onPurchasesUpdated with responseCode: " + billingResult.getResponseCode();
            }
            proceedPurchasesError(Optional.ofNullable(purchases),
                    billingResult.getResponseCode(),
                    errorString);
        }
    }

    /**
     * With a purchase list, each purchase gets its own cancel result with its transaction and
     * stored payload. Without one, the result is built from currentPurchaseRequest with error code
     * 0, and when there is no request the item is null and the sku is empty.
     */
    private void userCanceledPurchases(Optional<List<Purchase>> purchases) {
        MRGSLog.function();
        if (purchases.isPresent()) {
            for (Purchase purchase : purchases.get()) {
                MRGSBankTransaction transaction = MRGSBankTransaction.fromGooglePurchase(purchase);
                Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(purchase.getSku());
                MRGSPurchaseItem purchaseItem;
                if (item.isPresent()) {
                    purchaseItem = item.get();
                } else {
                    purchaseItem = new MRGSPurchaseItem(purchase.getSku());
                }

                String developerPayload = getDeveloperPayload(purchase.getSku())
                        .orElse("");

                callPurchaseCanceledDelegate(new MRGSBankPurchaseResult(
                        purchaseItem.getSku(),
                        purchaseItem,
                        transaction,
                        developerPayload));
            }
        } else {
            MRGSPurchaseItem item = null;
            if (currentPurchaseRequest.isPresent()) {
                item = new MRGSPurchaseItem(currentPurchaseRequest.get().productIdentifier);
            }
            String sku = item != null ? item.getSku() : "";

            MRGSError error = MRGSBillingError.MRGSBillingError(
                    0,
                    "User canceled purchase");

            Optional<String> developerPayload = currentPurchaseRequest.isPresent()?
                    currentPurchaseRequest.get().developerPayload : Optional.of("");
            // Also covers a null payload field on the request, so developerPayload.get() below
            // always has a value to return.
            developerPayload = developerPayload == null || !developerPayload.isPresent() ?
                    Optional.of("") : developerPayload;

            MRGSBankPurchaseResult userCanceledPurchaseResult = new MRGSBankPurchaseResult(
                    sku,
                    item,
                    error,
                    developerPayload.get());
            callPurchaseCanceledDelegate(userCanceledPurchaseResult);
        }
    }

    /**
     * Each reported purchase fails separately with Play's code. With no list, the sku of the
     * current request is used; an empty sku or an uncached one gives a null item.
     */
    private void proceedPurchasesError(Optional<List<Purchase>> purchases, int responseCode, String debugMessage) {
        MRGSLog.function();

        MRGSLog.error("proceedPurchasesError: " + debugMessage);
        if (purchases.isPresent()) {
            for (Purchase purchase : purchases.get()) {
                MRGSError error = MRGSBillingError.GoogleBillingError(responseCode, debugMessage);
                Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(purchase.getSku());
                requestFail(error, item.isPresent() ? item.get() : new MRGSPurchaseItem(purchase.getSku()), false);
            }
        } else {
            Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductIdentifier() : "");
            MRGSError error = MRGSBillingError.GoogleBillingError(responseCode, debugMessage);
            requestFail(error, item.isPresent() ? item.get() : null, false);
        }
    }

    /**
     * The list is copied before the background handoff, so later changes to the caller's list
     * cannot affect the loop.
     */
    private void proceedPurchasesAsync(List<Purchase> purchases) {
        MRGSLog.function();

        final LinkedList<Purchase> purchaseCopy = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : purchaseCopy) {
                    proceedPurchase(purchase);
                }
            }
        });
    }

    /**
     * Only PURCHASED continues to verification and PENDING is reported as pending.
     * UNSPECIFIED_STATE fails with code 0, and any other state is dropped without a callback.
     */
    private void proceedPurchase(@NonNull Purchase purchase) {
        MRGSLog.function();

        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                MRGSError error = MRGSBillingError.MRGSBillingError(
                        0,
                        "proceedPurchase UNSPECIFIED_STATE");
                requestFail(error, getProductInfo(purchase.getSku()), false);
                break;
            case Purchase.PurchaseState.PURCHASED:
                purchaseComplete(purchase);
                break;
            case Purchase.PurchaseState.PENDING:
                purchasePending(purchase);
                break;
            default:
                break;
        }
    }

    /**
     * Needs the cached item, since its details feed the receipt. The transaction id, state and
     * token are written onto that shared item for the later consume or acknowledge step. A
     * transaction already stored for the current user goes straight to success without a consume
     * or acknowledge call. Otherwise the result is held in purchaseResults and the receipt is sent
     * for checking. An uncached sku fails with code 3.
     */
    private void purchaseComplete(@NonNull Purchase purchase) {
        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(purchase.getSku());

        if (item.isPresent()) {
            MRGSGooglePurchaseItem purchaseItem = item.get();
            String purchaseInfo = purchaseItem.rawPurchaseInfo;
            String purchaseData = purchase.getOriginalJson();
            String dataSignature = purchase.getSignature();
            // Uses the original payload stored when the flow was launched. It goes into both the
            // result and the receipt.
            String payload = getOriginalDeveloperPayload(purchase.getSku()).orElse("");


            logPurchase(purchaseInfo, purchaseData, dataSignature, payload);
            sendPurchaseToTracker(purchaseInfo, purchaseData, dataSignature);

            MRGSBankTransaction transaction = MRGSBankTransaction.fromGooglePurchase(purchase);
            //Save extra data into MRGSPurchaseItem
            purchaseItem.transactionId = transaction.getTransactionIdentifier();
            purchaseItem.resultCode = purchase.getPurchaseState();
            purchaseItem.purchaseToken = purchase.getPurchaseToken();

            Optional<MRGSBankPurchaseResult> result = Optional.of(new MRGSBankPurchaseResult(
                    purchaseItem.getSku(),
                    purchaseItem,
                    transaction,
                    payload));

            //Check that user has not this order in File. If user has, then delegate SuccessfullPurchase
            if (transactions.isExist(transaction.getTransactionIdentifier(), MRGSUsers.instance().getCurrentUserIdOptional().orElse(""))) {

                callPurchaseSuccessfullDelegate(result);
            } else {
                // Held until the server answer leads to a consume or acknowledge success, which
                // removes it by sku and delivers it.
                purchaseResults.put(purchaseItem.getSku(), result.get());
                sendRequestToServer(purchase, purchaseItem, payload);
            }
        } else {
            String debugMessage = "[MRGS] purchaseComplete. Ошибка при покупке item is null";
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    3,
                    debugMessage);
            requestFail(error, getProductInfo(purchase.getSku()), false);
        }
    }

    /**
     * Writes the raw purchase fields through MRGSLog.vp, separately from the regular logs.
     */
    private void logPurchase(String purchaseInfo, String purchaseData, String dataSignature, String payload) {
        MRGSLog.vp("purchaseData = " + purchaseData);
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("purchaseInfo = " + purchaseInfo);
        MRGSLog.vp("payload = " + payload);
    }

    /**
     * Skipped when no tracker instance exists or it is disabled.
     */
    private void sendPurchaseToTracker(String purchaseInfo, String purchaseData, String dataSignature) {
        if (MRGSMyTracker.getInstance() != null && MRGSMyTracker.getInstance().isEnable()) {
            MRGSMyTracker.getInstance().trackPurchaseEvent(purchaseInfo, purchaseData, dataSignature);
        }
    }

    /**
     * Skipped while the sku is already being verified, so repeated updates for the same sku send
     * one receipt. The sku is added before queuing and removed by the requestSuccess or
     * requestFail server overrides. Play's price in micros is preferred: 1990000 micros times 1e-6
     * gives 1.99 with its currency code. A zero price or missing currency falls back to the item's
     * price field.
     */
    private void sendRequestToServer(Purchase purchase, MRGSGooglePurchaseItem item, String payload) {

        if (!productsOnVerification.contains(purchase.getSku())) {

            // The receipt is a JSON map holding Play's signature and the original purchase JSON.
            String transactionReceipt = MRGSJson.stringWithMap(
                    new MRGSMap().addObject("signature", purchase.getSignature())
                            .addObject("data", purchase.getOriginalJson()));

            MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(false);

            request.setGooglePurchaseInfo(item.rawPurchaseInfo,
                    purchase.getOriginalJson(),
                    purchase.getSignature());

            if (item.getSkuDetails().getPriceAmountMicros() > 0 &&
                    !MRGSStringUtils.isEmpty(item.getSkuDetails().getPriceCurrencyCode())) {
                double price = item.getSkuDetails().getPriceAmountMicros() * 1e-6;
                request.setPrice(price, item.getSkuDetails().getPriceCurrencyCode());
            } else {
                request.setPrice(item.price);
            }

            request.setProductDescription(item.description)
                    .setProductTitle(item.title)
                    .setProductSku(item.sku)
                    .setTransactionReceipt(transactionReceipt)
                    .setTransactionId(item.transactionId)
                    .setDeveloperPayload(payload)
                    .setBilling(getBillingName());

            // For consumables, the user id stored in the developer payload for this sku wins. The
            // current user id is used otherwise, and an empty string if there is none.
            if(item.type.equals("cons")){
                request.setUserId(getUserFromDeveloperPayload(purchase.getSku())
                        .orElse(MRGSUsers.instance().getCurrentUserIdOptional().orElse("")));
            } else {
                request.setUserId(MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
            }

            // Purchases without an order id are marked with the promo flag in the request.
            if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
                request.setPromoFlag(true);
            }

            // The introductory price uses the same micros-first rule, falling back to Play's
            // formatted introductory price string.
            if (item.hasIntroductoryPrice()) {
                if (item.getSkuDetails().getIntroductoryPriceAmountMicros() > 0 &&
                        !MRGSStringUtils.isEmpty(item.getSkuDetails().getPriceCurrencyCode())) {
                    double price = item.getSkuDetails().getIntroductoryPriceAmountMicros() * 1e-6;
                    request.addOfferPrice(price, item.getSkuDetails().getPriceCurrencyCode());
                } else {
                    request.addOfferPrice(item.getSkuDetails().getIntroductoryPrice());
                }
            }

            request.setProductType(item.type);

            MRGSLog.vp("billing params2Send = " + request.build());

            productsOnVerification.add(purchase.getSku());

            MRGSTransferManager.addToSendingBuffer(request);
            MRGSLog.v("информация о товаре отправлена");
        }
    }

    /**
     * Reports the pending state right away without verification. An uncached sku gets a bare item,
     * and the payload comes from the value stored at launch.
     */
    private void purchasePending(@NonNull Purchase purchase) {
        MRGSBankTransaction transaction = MRGSBankTransaction.fromGooglePurchase(purchase);
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(purchase.getSku());
        MRGSPurchaseItem purchaseItem = item.isPresent() ? item.get() : new MRGSPurchaseItem(purchase.getSku());
        String payload = getDeveloperPayload(purchase.getSku()).orElse("");

        MRGSBankPurchaseResult pendingPurchaseResult = new MRGSBankPurchaseResult(
                purchase.getSku(),
                purchaseItem,
                transaction,
                payload);
        this.callPurchasePendingDelegate(pendingPurchaseResult);
    }


    /**
     * Queries owned in-app purchases again to find the token for this sku; the first match is
     * used. If there is no match it returns without any callback, so the held result stays in
     * purchaseResults. A successful consume removes and delivers that result, and both failures go
     * through requestFail.
     */
    private void consumeBuyedItemAsync(final String answer, final MRGSGooglePurchaseItem item) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                    Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (queryPurchases.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Optional<Purchase> purchase = MRGSCollections.find(queryPurchases.getPurchasesList(), item.sku, new MRGSCollections.Predicate<Purchase, String>() {
                            @Override
                            public boolean match(Purchase purchase, String comparable) {
                                return purchase.getSku().equals(comparable);
                            }
                        });

                        if (!purchase.isPresent()) return;

                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.get().getPurchaseToken())
                                .build();
                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    callPurchaseSuccessfullDelegate(Optional.ofNullable(purchaseResults.remove(item.sku)));
                                } else {
                                    String debugMessage = billingResult.getDebugMessage();

                                    String errorString;
                                    if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                                        errorString = "consumeAsync with debugMessage: " + debugMessage;
                                    } else {
                                        errorString = "consumeAsync with responseCode: " + billingResult.getResponseCode();
                                    }

                                    MRGSError mrgsPayError = MRGSBillingError.GoogleBillingError(
                                            billingResult.getResponseCode(),
                                            errorString);
                                    requestFail(mrgsPayError, item, false);
                                }
                            }
                        });
                    } else {
                        String debugMessage = queryPurchases.getBillingResult().getDebugMessage();

                        String errorString;
                        if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                            errorString = "queryPurchases with debugMessage: " + debugMessage;
                        } else {
                            errorString = "queryPurchases with responseCode: " + queryPurchases.getBillingResult().getResponseCode();
                        }

                        MRGSError mrgsPayError = MRGSBillingError.GoogleBillingError(
                                queryPurchases.getBillingResult().getResponseCode(),
                                errorString);

                        requestFail(mrgsPayError, item, false);
                    }
            }
        });
    }

    /**
     * Queries subscriptions for "subs" items and in-app purchases for everything else. An already
     * acknowledged purchase is reported as successful without another call. If no purchase matches
     * the sku, it returns without a callback.
     */
    private void acknowladgeBoughtItemAsync(final String answer, final MRGSGooglePurchaseItem item) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(
                        item.type.equals("subs") ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);

                if (queryPurchases.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    String debugMessage = queryPurchases.getBillingResult().getDebugMessage();

                    String errorString;
                    if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                        errorString = "queryPurchases with debugMessage: " + debugMessage;
                    } else {
                        errorString = "queryPurchases with responseCode: " + queryPurchases.getBillingResult().getResponseCode();
                    }

                    MRGSError mrgsPayError = MRGSBillingError.GoogleBillingError(
                            queryPurchases.getBillingResult().getResponseCode(),
                            errorString);
                    requestFail(mrgsPayError, item, false);
                    return;
                }

                Optional<Purchase> purchaseOptional = MRGSCollections.find(queryPurchases.getPurchasesList(), item.sku, new MRGSCollections.Predicate<Purchase, String>() {
                    @Override
                    public boolean match(Purchase purchase, String comparable) {
                        return purchase.getSku().equals(comparable);
                    }
                });
                if (!purchaseOptional.isPresent()) return;

                Purchase purchase = purchaseOptional.get();

                if (purchase.isAcknowledged()) {
                    callPurchaseSuccessfullDelegate(Optional.ofNullable(purchaseResults.remove(item.sku)));
                } else {
                    AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

                    // Success removes the held result by sku and delivers it. Failure reports the
                    // acknowledge response code through requestFail.
                    billingClient.acknowledgePurchase(acknowledgeParams,
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        callPurchaseSuccessfullDelegate(Optional.ofNullable(purchaseResults.remove(item.sku)));
                                    } else {
                                        String debugMessage = billingResult.getDebugMessage();

                                        String errorString;
                                        if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                                            errorString = "onAcknowledgePurchaseResponse with debugMessage: " + debugMessage;
                                        } else {
                                            errorString = "onAcknowledgePurchaseResponse with responseCode: " + billingResult.getResponseCode();
                                        }

                                        MRGSError mrgsPayError = MRGSBillingError.GoogleBillingError(
                                                billingResult.getResponseCode(),
                                                errorString);
                                        requestFail(mrgsPayError, item, false);
                                    }
                                }
                            });
                }
            }
        });
    }

    private Optional<String> getPurchaseToken(MRGSGooglePurchaseItem item) {
        MRGSLog.v("getPurchaseToken for sku: " + item.sku + " and type: " + item.type);
        if (!MRGSStringUtils.isEmpty(item.purchaseToken)) {
            return Optional.of(item.purchaseToken);
        }

        Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(
                item.type.equals("subs") ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
        if (queryPurchases.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> purchases = queryPurchases.getPurchasesList();
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(item.sku)) {
                    return Optional.ofNullable(purchase.getPurchaseToken());
                }
            }
        } else {
            MRGSLog.error("getPurchaseToken: " + queryPurchases.getBillingResult().getDebugMessage());
        }

        return Optional.empty();
    }

    private static String getTransactionId(String productId, Purchase purchase) {
        if ("android.test.purchased".equals(productId) || "android.test.reward".equals(productId)) {
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        } else {
            if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
                return MRGS.md5(purchase.getSku() + purchase.getPurchaseTime() + purchase.getPurchaseToken());
            } else return purchase.getOrderId();
        }
    }

    /**
     * Splits the requested skus into a subscription group (type equal to SkuType.SUBS) and an
     * in-app group for every other type, then queries the non-empty groups one after another,
     * in-app first. Each OK response adds its items and starts the next query. The first non-OK
     * response reports an error with code 1, and the groups after it are not queried.
     */
    private static class SkuDetailsCollector implements SkuDetailsResponseListener {

        private BillingClient client;
        private final ArrayList<MRGSGooglePurchaseItem> validItems;
        private final Queue<MRGSPair<String,List<String>>> items;
        /**
         * Keeps the caller's type for each sku, so cached items carry strings such as "cons" that
         * requestSuccess checks, rather than Play's own type. A sku listed twice keeps the last
         * type given.
         */
        private final TreeMap<String, String> skusWithTypes = new TreeMap<>();
        private MRGSSkuDetailsListener listener;

        SkuDetailsCollector(MRGSBankProductsRequest productsRequest, BillingClient client, MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;
            validItems = new ArrayList<>(productsRequest.getItems().size());
            this.items = new LinkedList<>();

            ArrayList<String> inappItems = new ArrayList<>();
            ArrayList<String> subsItems = new ArrayList<>();

            for (MRGSPair<String, String> item: productsRequest.getItems()) {
                skusWithTypes.put(item.first, item.second);
                if (BillingClient.SkuType.SUBS.equals(item.second)) {
                    subsItems.add(item.first);
                } else {
                    inappItems.add(item.first);
                }
            }

            if (inappItems.size() > 0) {
                items.add(new MRGSPair<>(BillingClient.SkuType.INAPP, inappItems));
            }

            if (subsItems.size() > 0) {
                items.add(new MRGSPair<>(BillingClient.SkuType.SUBS, subsItems));
            }
        }

        // Queries the next sku type in turn; reports all collected items once the queue is empty
        void collect() {
            MRGSPair<String, List<String>> items = this.items.poll();
            if (items != null) {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                client.querySkuDetailsAsync(
                        builder.setSkusList(items.second).setType(items.first).build(),
                        this);
            } else {
                listener.onSkuDetailsResponse(validItems);
            }
        }

        /**
         * Play's callback for one group. OK continues the chain through collect, and anything else
         * ends the whole load with an error.
         */
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> detailsList) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                fillResult(detailsList);
                collect();
            } else {
                String errorString = "Error loading skuDetails. Response code: "
                        + billingResult.getResponseCode();
                MRGSLog.error(errorString);
                listener.onSkuDetailsError(
                        MRGSBillingError.GoogleBillingError(
                                1,
                                errorString
                        )
                );
            }
        }

        /**
         * Each details entry becomes a cached-item candidate with the type the caller requested
         * for that sku.
         */
        private void fillResult(List<SkuDetails> detailsList) {
            for (SkuDetails details: detailsList) {
                MRGSGooglePurchaseItem item = MRGSGooglePurchaseItem.fromGoogleDetails(details);
                item.type = skusWithTypes.get(details.getSku());
                validItems.add(item);
            }
        }

        /**
         * Exactly one of the two methods is called per collection, with all valid items or with
         * the first error.
         */
        public interface MRGSSkuDetailsListener {
            void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> items);
            void onSkuDetailsError(MRGSError error);
        }
    }

    /**
     * The name "google" is also sent with each receipt through setBilling.
     */
    @Override
    public String getBillingName() {
        return NAME;
    }
}
