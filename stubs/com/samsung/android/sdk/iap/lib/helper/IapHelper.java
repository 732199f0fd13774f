// Stand-in for the Samsung IAP SDK 6.x (com.samsung.android.sdk.iap.lib): no Galaxy Store here, so the store answers unpaid.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The Galaxy Store of one account: the products and the payments that a test sets. With nothing set there are no
 * products and a payment ends as cancelled (error 1); items bought stay owned until they are consumed.
 */
public class IapHelper {
    private static final IapHelper instance = new IapHelper();
    private static final Map<String, ProductVo> products = new LinkedHashMap<>();
    private static final Set<String> payments = new HashSet<>();
    private static final List<OwnedProductVo> owned = new ArrayList<>();
    private static final ErrorVo NO_ERROR = new ErrorVo(0, "");

    private HelperDefine.OperationMode mode;

    /** Test hook: forgets the products, payments and purchases set. */
    public static synchronized void reset() {
        products.clear();
        payments.clear();
        owned.clear();
    }

    /** Test hook: the store sells this product. */
    public static synchronized void addProduct(ProductVo product) {
        products.put(product.getItemId(), product);
    }

    /** Test hook: the user pays the next payment of this item. */
    public static synchronized void setPayment(String itemId) {
        payments.add(itemId);
    }

    public static IapHelper getInstance(Context context) {
        return instance;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        this.mode = mode;
    }

    /** The products with the given comma-separated ids; all of them for "". */
    public void getProductsDetails(String itemIds, final OnGetProductsDetailsListener listener) {
        List<String> ids = Arrays.asList(itemIds.split(","));
        final ArrayList<ProductVo> found = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (ProductVo product : products.values()) {
                if (itemIds.isEmpty() || ids.contains(product.getItemId())) {
                    found.add(product);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetProducts(NO_ERROR, found);
            }
        });
    }

    public boolean startPayment(String itemId, String passThroughParam, boolean showErrorDialog,
                                final OnPaymentListener listener) {
        PurchaseVo purchase = null;
        synchronized (IapHelper.class) {
            ProductVo product = products.get(itemId);
            if (product != null && payments.remove(itemId)) {
                OwnedProductVo item = new OwnedProductVo(product.getType(), itemId,
                        "TPMT" + UUID.randomUUID().toString().substring(0, 8), UUID.randomUUID().toString());
                owned.add(item);
                purchase = item;
            }
        }
        final PurchaseVo paid = purchase;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(paid == null ? new ErrorVo(1, "payment cancelled") : NO_ERROR, paid);
            }
        });
        return true;
    }

    /** The owned items of the type ("item", "subscription" or "all"). */
    public boolean getOwnedList(String productType, final OnGetOwnedListListener listener) {
        final ArrayList<OwnedProductVo> found = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (OwnedProductVo item : owned) {
                if ("all".equals(productType) || item.getType().equals(productType)) {
                    found.add(item);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetOwnedProducts(NO_ERROR, found);
            }
        });
        return true;
    }

    /** Consumes the owned items with the given comma-separated purchase ids; subscriptions are not consumable. */
    public boolean consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        final ArrayList<ConsumeVo> consumed = new ArrayList<>();
        List<String> ids = Arrays.asList(purchaseIds.split(","));
        synchronized (IapHelper.class) {
            for (OwnedProductVo item : new ArrayList<>(owned)) {
                if (ids.contains(item.getPurchaseId()) && item.getIsConsumable() && owned.remove(item)) {
                    consumed.add(new ConsumeVo(item.getPurchaseId()));
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumePurchasedItems(NO_ERROR, consumed);
            }
        });
        return true;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
