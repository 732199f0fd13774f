/*
 * Tests MRGSGoogleBillingV2 under Robolectric against a scripted BillingClient, with BankHost as
 * the extended delegate and the server side. start loads two store products plus one id the store
 * lacks; each test then sets the store's next payment state with setPayment, calls buyItem, and
 * waits on host for a named event before asserting. host records every delegate callback as a text
 * line in heard and every receipt it receives in receipts, and setting refusal makes it refuse
 * them. The billing singleton, the catalogue, Firebase events and MyTracker purchases outlive a
 * test, so start resets each of them.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.my.tracker.MyTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsRequest;

/** Google Play purchases from the game's start: the Play store stand-in is set by each test, the MRGS server is BankHost. */
@RunWith(RobolectricTestRunner.class)
public class MRGSGoogleBillingV2Test {
    /**
     * Built fresh in start and closed in stop.
     */
    private BankHost host;
    /**
     * One instance serves every test, so start has to reset both delegates each time.
     */
    private final MRGSGoogleBillingV2 billing = MRGSGoogleBillingV2.instance();
    /**
     * Read after purchases to count Firebase events; start clears it so events from earlier tests
     * are not counted.
     */
    private final List<Pair<String, Bundle>> tracked = FirebaseAnalytics.getInstance(null).getLoggedEvents();

    @Before
    public void start() throws Exception {
        // Reset before adding, so the catalogue holds exactly the two products added below.
        BillingClient.reset();
        // price_amount_micros 990000 is 0.99 in USD, the value the Firebase test expects for gold.
        BillingClient.addProduct("{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Gold\"}");
        BillingClient.addProduct("{\"productId\":\"noads\",\"type\":\"inapp\",\"price\":\"$2.99\","
                + "\"price_amount_micros\":2990000,\"price_currency_code\":\"USD\",\"title\":\"No ads\"}");
        tracked.clear();
        MyTracker.purchases().clear();
        // "google" comes back as the billing field of each receipt.
        host = new BankHost("google");
        // The old-style delegate is cleared so only host hears events;
        // oldDelegateAvailabilityAndPromoCode reverses this.
        billing.setDelegate(null);
        billing.setDelegateEx(host);
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        request.add("gold", "cons");
        request.add("noads", "noncons");
        // The store has no "bogus", so the products line reports it under invalid.
        request.add("bogus", "cons");
        billing.requestProductsInfoWithRequest(request);
        // Tests buy only after the products answer has arrived.
        host.await("products", 1);
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * Lists the in-app purchases the store still holds: consumed items are gone and acknowledged
     * ones are marked, e.g. "[noads acknowledged]" once gold is consumed.
     */
    private List<String> owned() {
        List<String> owned = new ArrayList<>();
        for (Purchase purchase : BillingClient.newBuilder(null).build().queryPurchases("inapp").getPurchasesList()) {
            owned.add(purchase.getSku() + (purchase.isAcknowledged() ? " acknowledged" : ""));
        }
        return owned;
    }

    @Test
    public void productsLoadAndBoughtItemsAreCheckedByTheServerThenConsumedOrAcknowledged() throws Exception {
        // Line format: each loaded sku with its requested type, then the ids the store did not
        // know.
        assertEquals("products gold:cons noads:noncons invalid [bogus]", host.heard.get(0));

        // The payment state must be set before each buyItem; without it the purchase ends as
        // cancelled.
        BillingClient.setPayment("gold", Purchase.PurchaseState.PURCHASED);
        // The second argument is the developer payload; it ends the success line and is sent in
        // the receipt.
        billing.buyItem("gold", "chest-7");
        host.await("success gold", 1);
        BillingClient.setPayment("noads", Purchase.PurchaseState.PURCHASED);
        // No payload here, so the success line ends in a space: "success noads ".
        billing.buyItem("noads");
        host.await("success noads", 1);

        assertEquals("[products gold:cons noads:noncons invalid [bogus], success gold chest-7, success noads ]",
                host.heard.toString());
        // Index 0 is gold's receipt, the first one accepted.
        Map<String, String> receipt = host.receipts.get(0);
        assertEquals("gold google player1 chest-7", receipt.get("sq") + " " + receipt.get("billing") + " "
                + receipt.get("userId") + " " + receipt.get("developerPayload"));
        assertTrue(receipt.get("transactionReceipt"), receipt.get("transactionReceipt").contains("\"signature\""));
        // gold, consumable, is consumed after acceptance; noads, non-consumable, stays owned and
        // acknowledged.
        assertEquals("[noads acknowledged]", owned().toString());
        assertTrue(new File(MRGSFileManager.getPastboardPath() + "transactions.dat").isFile());
        // Entry 1 of the first MyTracker purchase is the purchase JSON; its orderId must match the
        // transactionId sent to the server.
        JSONObject gold = new JSONObject(MyTracker.purchases().get(0)[1]);
        assertEquals("YOUR_MYTRACKER_SDK_KEY gold " + receipt.get("transactionId"),
                MyTracker.sdkKey() + " " + gold.getString("productId") + " " + gold.getString("orderId"));
    }

    @Test
    public void firebaseTracksEachAcceptedReceiptAtThePriceThePlayerPaid() throws Exception {
        // The same product is bought twice; awaiting count i makes the second wait hold out for
        // the second success.
        for (int i = 1; i <= 2; i++) {
            BillingClient.setPayment("gold", Purchase.PurchaseState.PURCHASED);
            billing.buyItem("gold");
            host.await("success gold", i);
        }

        // One event per accepted receipt.
        assertEquals(2, tracked.size());
        Bundle first = tracked.get(0).second;
        // 990000 micros gives 0.99; first_payment is true only for the first purchase.
        assertEquals("purchase gold 0.99 USD true", tracked.get(0).first + " " + first.getString("item_id") + " "
                + first.getDouble("value") + " " + first.getString("currency") + " " + first.getBoolean("first_payment"));
        assertFalse(tracked.get(1).second.getBoolean("first_payment"));
    }

    @Test
    public void refusedReceiptsFailAndRestoreSendsEachOwnedItemAgain() throws Exception {
        // With a refusal set, host refuses every receipt, so both purchases fail.
        host.refusal = "receipt forged";
        BillingClient.setPayment("gold", Purchase.PurchaseState.PURCHASED);
        billing.buyItem("gold", "chest-7");
        host.await("failed gold", 1);
        BillingClient.setPayment("noads", Purchase.PurchaseState.PURCHASED);
        billing.buyItem("noads", "ads-off");
        host.await("failed noads", 1);

        assertEquals("[failed gold 55, failed noads 55]", host.heard.subList(1, 3).toString());
        // Refused purchases are neither consumed nor acknowledged.
        assertEquals("[gold, noads]", owned().toString());
        // No Firebase event for a refused receipt.
        assertTrue(tracked.isEmpty());

        // Cleared before restoring so the resent receipts are accepted.
        host.refusal = null;
        // Restore resends each owned purchase with the payload given at purchase time.
        billing.restoreTransaction();
        host.await("restored", 1);

        assertTrue(host.heard.toString(), host.heard.containsAll(
                Arrays.asList("success gold chest-7", "success noads ads-off", "restored")));
        // Two refused plus two resent and accepted.
        assertEquals(4, host.receipts.size());
        // After acceptance gold is consumed and noads acknowledged, as after a direct purchase.
        assertEquals("[noads acknowledged]", owned().toString());
    }

    @Test
    public void purchaseIsRefusedWithoutAUserOrAnActivityAndNothingIsBought() throws Exception {
        BillingClient.setPayment("gold", Purchase.PurchaseState.PURCHASED);
        // No current user: gold fails with code 2.
        MRGSUsers.instance().setCurrentUserId(null);
        billing.buyItem("gold");
        host.await("failed gold", 1);
        MRGSUsers.instance().setCurrentUserId("player1");
        // With the activity paused and stopped, gold fails with code 1.
        host.controller.pause().stop();
        billing.buyItem("gold");
        host.await("failed gold", 2);
        // An id the store lacks fails with code 3.
        billing.buyItem("bogus");
        host.await("failed bogus", 1);

        assertEquals("[failed gold 2, failed gold 1, failed bogus 3]", host.heard.subList(1, 4).toString());
        assertEquals("[]", owned().toString());
        assertTrue(host.receipts.isEmpty());
    }

    @Test
    public void cancelledAndPendingPurchasesReachTheirDelegatesWithoutAReceipt() throws Exception {
        // No payment was set, so the store reports a cancel, which reaches the delegate as code 0.
        billing.buyItem("gold", "chest-7");
        host.await("cancelled", 1);
        // A pending payment reaches the delegate with its payload and sends no receipt.
        BillingClient.setPayment("noads", Purchase.PurchaseState.PENDING);
        billing.buyItem("noads", "ads-off");
        host.await("pending", 1);

        assertEquals("[cancelled gold 0, pending noads ads-off]", host.heard.subList(1, 3).toString());
        assertTrue(host.receipts.isEmpty());
    }

    @Test
    public void oldDelegateAvailabilityAndPromoCode() throws Exception {
        List<String> heard = new ArrayList<>();
        // With the extended delegate cleared, the callbacks go to this MRGSBillingDelegate.
        billing.setDelegateEx(null);
        billing.setDelegate(new MRGSBillingDelegate() {
            public void loadProductsDidFinished(MRGSBilling b, ArrayList<MRGSPurchaseItem> items) {
                heard.add("products " + items.size());
            }

            public void purchaseComplete(MRGSBilling b, MRGSPurchaseItem item, String answer) {
                heard.add("complete " + item.getSku());
            }

            public void purchaseFail(MRGSBilling b, MRGSPurchaseItem item, String error) {
                heard.add("fail " + error);
            }

            public void purchaseIsPending(MRGSBilling b, MRGSPurchaseItem item) {
                heard.add("pending");
            }
        });
        ArrayList<Pair<String, String>> products = new ArrayList<>();
        products.add(Pair.create("noads", "noncons"));
        // Older request form: a list of sku and type pairs.
        billing.getProductsInfoWithTypes(products);
        BillingClient.setPayment("noads", Purchase.PurchaseState.PURCHASED);
        billing.buyItem("noads");
        billing.isBillingAvailable(host.controller.get(), available -> heard.add("available " + available));
        // Waits for the three entries; the assertion below also fixes their order.
        BankHost.await(() -> heard.size() == 3);
        // Redeeming starts a browsing activity whose data is the Play redeem address with the code
        // as its query.
        billing.redeemPromoCode("CODE1");

        assertEquals("[available true, products 1, complete noads]", heard.toString());
        Intent promo = shadowOf(host.controller.get()).getNextStartedActivity();
        assertEquals("https://play.google.com/redeem?code=CODE1", promo.getDataString());
    }
}
