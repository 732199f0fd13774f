/*
 * Tests the MRGS transfer manager and the recommendations and social modules against a loopback
 * StandInServer. The handler logs each URL-decoded body and answers with the request's action as
 * JSON, at a status the test can change. Setup starts MRGService with "host" pointed at that
 * server. Each test queues requests, polls with BankHost.await until answers or bodies arrive, and
 * then checks the path, query, signature, body and the delegate callbacks.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.my.evolution2.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/** Requests to the MRGS server: a loopback stand-in answers {"action": ...} or the status the test sets. */
@RunWith(RobolectricTestRunner.class)
public class MRGSServerTest {
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * The test thread writes it and the server handler reads it, so it is volatile.
     */
    private volatile int status = 200;
    private StandInServer server;
    private MRGSSettings settings;

    @Before
    public void start() throws Exception {
        server = new StandInServer(exchange -> {
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            bodies.add(Uri.decode(body.hasNext() ? body.next() : ""));
            String action = Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("action");
            StandInServer.respond(exchange, status, "{\"action\":\"" + action + "\"}");
        });
        settings = new MRGSSettings();
        settings.readSettingFile(RuntimeEnvironment.getApplication());
        Bundle options = settings.getOptions();
        options.putString("host", server.url());
        MRGService.service(RuntimeEnvironment.getApplication(), settings.getAppId(), settings.getSecret(), options,
                settings.getSdkOptions());
    }

    @After
    public void stop() {
        server.close();
    }

    private String action(int request) {
        // Each recorded request starts with "POST " followed by the URI, so the prefix is cut off
        // before parsing.
        return Uri.parse(server.requests.get(request).substring("POST ".length())).getQueryParameter("action");
    }

    /**
     * Records each answer with the map it was sent for, so a test can check that the same map
     * comes back.
     */
    private static class Delegate implements MRGSTransferManager.MRGSTransferManagerDelegate {
        final List<String> answers = new CopyOnWriteArrayList<>();
        final List<MRGSMap> sent = new ArrayList<>();

        @Override
        public void uploadFinished(String result, MRGSMap sendInfo) {
            answers.add(result);
            sent.add(sendInfo);
        }

        @Override
        public void uploadFailed(MRGSMap sendInfo, String errorDescription, MRGSMap errorInfo) {
            // A failure is stored as "failed <description> <code>".
            answers.add("failed " + errorDescription + " " + errorInfo.get("code"));
            sent.add(sendInfo);
        }
    }

    @Test
    public void queuedRequestReachesTheHostSignedAndItsAnswerGoesToTheActionsDelegate() throws Exception {
        Delegate delegate = new Delegate();
        MRGService.instance().registerTransferManagerDelegate("testAction", delegate);
        // The GET map becomes query parameters and the POST map becomes body fields. "a b&c"
        // checks that a space and an ampersand survive encoding.
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "testAction"))
                .addObject("POST", new MRGSMap("field", "a b&c"));
        MRGSTransferManager.addToSendingBuffer(request);
        BankHost.await(() -> delegate.answers.size() == 1);

        Uri uri = Uri.parse(server.requests.get(0).substring("POST ".length()));
        assertEquals("/pub/mobile.php", uri.getPath());
        assertEquals("YOUR_MRGS_APP_ID", uri.getQueryParameter("appId"));
        String query = uri.getEncodedQuery();
        // The signature is the MD5 of the encoded query before "&sign=", with the secret appended.
        String signed = query.substring(0, query.indexOf("&sign="));
        assertEquals(MRGS.md5(signed + settings.getSecret()), uri.getQueryParameter("sign"));
        // Uri.decode leaves '+' as is, so form-encoded spaces are turned back by hand.
        assertEquals("field=a b&c", bodies.get(0).replace('+', ' '));
        assertEquals("{\"action\":\"testAction\"}", delegate.answers.get(0));
        // The delegate receives the very map that was queued, not a copy.
        assertSame(request, delegate.sent.get(0));
    }

    @Test
    public void serverErrorGoesToUploadFailed() throws Exception {
        Delegate delegate = new Delegate();
        MRGService.instance().registerTransferManagerDelegate("failingAction", delegate);
        // The handler now answers 500, which must arrive as a description starting "HTTP 500" plus
        // code 500.
        status = 500;
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "failingAction")));
        BankHost.await(() -> delegate.answers.size() == 1);

        assertTrue(delegate.answers.get(0), delegate.answers.get(0).matches("failed HTTP 500 .* 500"));
    }

    @Test
    public void recommendationEventsReachTheServer() throws Exception {
        // The module is added before getInstance is called, and getInstance then returns non-null.
        MRGService.instance().addModule(new MRGSRecommendationsModule());
        MRGSRecommendations recommendations = MRGSRecommendations.getInstance();
        assertNotNull(recommendations);
        // The view's params go into the body as JSON, for example params={"slot":2}. Click and buy
        // pass null params.
        recommendations.offerView("offer1", new MRGSMap("slot", 2));
        recommendations.offerClick("offer1", null);
        recommendations.offerBuy("offer1", null);
        BankHost.await(() -> bodies.size() == 3);

        String[] actions = {"recsys_offer_view", "recsys_offer_click", "recsys_offer_buy"};
        for (int i = 0; i < 3; i++) {
            assertEquals(actions[i], action(i));
            assertTrue(bodies.get(i), bodies.get(i).contains("offerId=offer1"));
        }
        assertTrue(bodies.get(0), bodies.get(0).contains("params={\"slot\":2}"));
    }

    @Test
    public void socialEventsFoundByReflectionReachTheServer() throws Exception {
        // MRGSSocial is looked up by name and its static methods are invoked through reflection.
        // Each call sends one request, in call order.
        Class<?> social = Class.forName("ru.pelraro.mrgservice.MRGSSocial");
        Bundle user = new Bundle();
        user.putString("social", "vk");
        user.putString("nick", "Petya");
        social.getMethod("onLogin", String.class).invoke(null, "vk");
        social.getMethod("onPost", String.class, String.class).invoke(null, "vk", "post7");
        social.getMethod("onInvite", String.class, int.class).invoke(null, "vk", 3);
        social.getMethod("setFriends", String.class, int.class, Bundle.class).invoke(null, "vk", 12, user);
        social.getMethod("setUserInfo", Bundle.class).invoke(null, user);
        BankHost.await(() -> bodies.size() == 5);

        String[] actions = {"socialLogin", "socialPost", "socialInvite", "socialFriends", "socialUserInfo"};
        // fields[i] is a field expected in request i's body, matched by position with actions.
        String[] fields = {"social=vk", "postId=post7", "count=3", "count=12", "nick=Petya"};
        for (int i = 0; i < 5; i++) {
            assertEquals(actions[i], action(i));
            assertTrue(bodies.get(i), bodies.get(i).contains(fields[i]));
        }
        // setFriends also sends the user Bundle as JSON, so the nick appears quoted.
        assertTrue(bodies.get(3), bodies.get(3).contains("\"nick\":\"Petya\""));
    }
}
