package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Galaxy Store purchases from the game's start with "billing" = "samsung"; the store stand-in is set by each test. */
@RunWith(RobolectricTestRunner.class)
public class MRGSSamsungIAPTest {
    private BankHost host;
    private final MRGSSamsungIAP billing = MRGSSamsungIAP.instance();

    @Before
    public void start() throws Exception {
        // The helper's products and payment are static, so they are reset before each test.
        IapHelper.reset();
        IapHelper.addProduct(new ProductVo("crystals", "Crystals", "A bag", 1.49, "EUR", "item"));
        IapHelper.addProduct(new ProductVo("vip", "VIP", "A month", 4.99, "EUR", "subscription"));
        host = new BankHost("samsung");
        billing.setDelegateEx(host);
        // The "item" product maps to "cons" and "subscription" to "subs", as the products line
        // shows, and no id is invalid.
        billing.getProductsInfoWithTypes(new ArrayList<>());
        host.await("products", 1);
    }

    @After
    public void stop() {
        host.close();
    }

    private List<String> owned() throws Exception {
        List<String> owned = new CopyOnWriteArrayList<>();
        List<Boolean> answered = new CopyOnWriteArrayList<>();
        // The callback can arrive later, so the list is returned only after it has answered.
        IapHelper.getInstance(null).getOwnedList("all", (error, items) -> {
            for (OwnedProductVo item : items) {
                owned.add(item.getItemId());
            }
            answered.add(true);
        });
        BankHost.await(() -> !answered.isEmpty());
        return owned;
    }

    @Test
    public void productsLoadAndTheBoughtItemIsCheckedByTheServerThenConsumed() throws Exception {
        // setPayment picks the product the next payment completes. Without it the purchase is
        // cancelled, as the last test shows.
        IapHelper.setPayment("crystals");
        billing.buyItem("crystals", "cons", "bag-3");
        host.await("success crystals", 1);
        IapHelper.setPayment("vip");
        billing.buyItem("vip", "subs");
        host.await("success vip", 1);

        // The purchase without a developer payload reports null.
        assertEquals("[products crystals:cons vip:subs invalid [], success crystals bag-3, success vip null]",
                host.heard.toString());
        Map<String, String> receipt = host.receipts.get(0);
        assertEquals("crystals samsung bag-3", receipt.get("sq") + " " + receipt.get("billing") + " "
                + receipt.get("developerPayload"));
        // After the server accepts the receipt, the consumable is consumed and only the
        // subscription stays owned. The check is polled because consumption finishes later.
        BankHost.await(() -> owned().toString().equals("[vip]"));
    }

    @Test
    public void refusedReceiptFailsAndRestoreSendsTheOwnedItemAgain() throws Exception {
        host.refusal = "receipt forged";
        IapHelper.setPayment("crystals");
        billing.buyItem("crystals", "cons", "bag-3");
        host.await("failed crystals", 1);

        assertEquals("failed crystals 55", host.heard.get(1));
        // A refused receipt leaves the item unconsumed, so it is still owned.
        assertEquals("[crystals]", owned().toString());

        host.refusal = null;
        // Restore sends the still-owned crystals for checking again, giving a second receipt, and
        // this time they get consumed.
        billing.restoreTransaction();
        host.await("success crystals", 1);

        assertEquals(2, host.receipts.size());
        BankHost.await(() -> owned().isEmpty());
    }

    @Test
    public void purchaseIsRefusedWithoutAUserAndCancelledWithoutAPayment() throws Exception {
        MRGSUsers.instance().setCurrentUserId(null);
        billing.buyItem("crystals");
        host.await("failed", 1);
        MRGSUsers.instance().setCurrentUserId("player1");
        billing.buyItem("crystals");
        host.await("cancelled", 1);

        // subList(1, 3) skips the products line. Without a user the purchase fails before any
        // store call, with a null item. With a user but no payment set it is cancelled. Neither
        // sends a receipt.
        assertEquals("[failed null 2, cancelled crystals 0]", host.heard.subList(1, 3).toString());
        assertTrue(host.receipts.isEmpty());
        assertTrue(owned().isEmpty());
    }
}
