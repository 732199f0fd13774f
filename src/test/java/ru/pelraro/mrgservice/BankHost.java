/*
 * Runs the game's billing against a local HTTP server that plays the MRGS side. Every request's
 * body and query are merged into one field map, and the reply echoes the action. A
 * BankCheckReceipt is recorded and answered with either the refusal text or a payment. The
 * constructor sets up Evo2Activity, restarts MRGS with the server's URL and the chosen billing
 * option, and sets the current user. Tests then read receipts and heard, and await delegate lines
 * through the looper-driving wait.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.my.evolution2.StandInServer;
import com.my.evolution2.nativelibrary.Evo2Activity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;

/**
 * Test helper: the game started as the app does (Evo2Activity, then MRGS again with the "host" and "billing" options
 * pointed at a loopback stand-in of the MRGS server), and the game's billing delegate, which writes down what it
 * hears. The server checks receipts: it accepts them, paying the product's price (its number), unless the test sets a refusal.
 */
final class BankHost implements MRGSBillingDelegateEx, AutoCloseable {
    /** Form fields of each receipt the server checked, with "sq" from the query. */
    final List<Map<String, String>> receipts = new CopyOnWriteArrayList<>();
    /** What the delegate heard, e.g. "success gold chest-7", "failed gold 2". */
    final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * While non-null, every checked receipt is refused with this text instead of being paid. Tests
     * may set it from their thread while the server thread reads it.
     */
    volatile String refusal;
    final ActivityController<Evo2Activity> controller;
    /**
     * User IDs already paid once. The first receipt of a user reports firstPaymentUser 1 and later
     * ones report 0, because Set.add returns false for duplicates.
     */
    private final Set<String> payers = new HashSet<>();
    private final StandInServer server;

    BankHost(String billing) throws Exception {
        server = new StandInServer(exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            // Query fields come after body fields, so a query value overwrites a body field of the
            // same name. An empty body leaves a leading "&", which adds an empty-named field.
            Map<String, String> fields = form((body.hasNext() ? body.next() : "") + "&" + query);
            String answer = "{\"action\":\"" + fields.get("action") + "\"";
            if ("BankCheckReceipt".equals(fields.get("action"))) {
                receipts.add(fields);
                MRGSMap product = MRGSJson.mapWithString(fields.get("product"));
                // Everything except digits and dots is stripped from the product price, so "1.99
                // USD" is paid as 1.99.
                answer += refusal != null ? ",\"errorText\":\"" + refusal + "\""
                        : ",\"paymentAmount\":" + String.valueOf(product.get("price")).replaceAll("[^0-9.]", "") + ",\"firstPaymentUser\":"
                        + (payers.add(fields.get("userId")) ? 1 : 0);
            }
            StandInServer.respond(exchange, 200, answer + "}");
        });
        controller = Robolectric.buildActivity(Evo2Activity.class).setup();
        MRGSSettings settings = new MRGSSettings();
        // The settings are read from the shipped file, and only host and billing are replaced
        // before MRGS starts again.
        settings.readSettingFile(controller.get());
        Bundle options = settings.getOptions();
        options.putString("host", server.url());
        options.putString("billing", billing);
        MRGService.service(controller.get(), settings.getAppId(), settings.getSecret(), options,
                settings.getSdkOptions());
        // The checked receipts' userId values, which feed payers, come after this user is set.
        MRGSUsers.instance().setCurrentUserId("player1");
    }

    private static Map<String, String> form(String encoded) throws java.io.IOException {
        Map<String, String> fields = new HashMap<>();
        for (String field : encoded.split("&")) {
            // The limit of 2 keeps any later "=" inside the value. A field without "=" gets an
            // empty value.
            String[] pair = field.split("=", 2);
            fields.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        return fields;
    }

    /** Runs the main looper until the delegate heard the text (it counts the times: "success gold" twice ...). */
    void await(String text, int times) throws Exception {
        // Lines match by prefix, so await("success gold", 2) waits for two successes of that
        // product, whatever their payloads.
        await(() -> heard.stream().filter(line -> line.startsWith(text)).count() >= times);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of idling the main looper and sleeping 10 ms, about five seconds. The
        // final assertTrue fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private void hear(String what, MRGSBankPurchaseResult result) {
        // The last word is the error code when there is an error, otherwise the developer payload:
        // "failed gold 2" or "success gold chest-7".
        heard.add(what + " " + result.productIdentifier + " "
                + (result.error != null ? result.error.getErrorCode() : result.developerPayload));
    }

    @Override
    public void onReceiveProductsResponce(MRGSBankProductsResponse response) {
        StringBuilder line = new StringBuilder("products");
        for (MRGSPurchaseItem item : response.validItems) {
            // Each valid item is written as sku:type after "products", followed by the invalid
            // items' list.
            line.append(' ').append(item.getSku()).append(':').append(item.getType());
        }
        heard.add(line + " invalid " + response.invalidItems);
    }

    @Override
    public void onReceiveProductsError(MRGSBankProductsResponse response) {
        heard.add("products error " + response.error);
    }

    @Override
    public void onReceiveSuccessfullPurchase(MRGSBankPurchaseResult result) {
        hear("success", result);
    }

    @Override
    public void onReceiveFailedPurchase(MRGSBankPurchaseResult result) {
        hear("failed", result);
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBankPurchaseResult result) {
        hear("cancelled", result);
    }

    @Override
    public void onReceivePendingPurchase(MRGSBankPurchaseResult result) {
        hear("pending", result);
    }

    @Override
    public void onTransactionsRestoreCompleted() {
        heard.add("restored");
    }

    @Override
    public void close() {
        server.close();
    }
}
