/*
 * Covers GDPR statistics and CCPA through the app's real launch against a local HTTP server. The
 * server records each gdpr.php request, answers geo.php from a queue of answers, and answers
 * everything else with an empty JSON object. Every test starts with mounted storage, an empty main
 * expansion file, no MRGS host and a route from the host name to the server. tearDown closes these
 * and clears the advertising IDs. Consent events are first kept in preferences and sent once MRGS
 * starts. The geo answer decides the CCPA state, and the do-not-sell choice is pushed to the ad
 * and analytics SDKs.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Privacy.model.CCPA;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.my.evolution2.AppHost;
import com.my.evolution2.StandInServer;
import com.my.evolution2.TlsRoute;
import com.my.evolution2.nativelibrary.Evo2Activity;
import com.my.evolution2.nativelibrary.LoadingActivity;
import com.my.target.common.MyTargetPrivacy;

import global.utility.AppUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mrgservice.ccpa.MRGSCCPAImpl;

/**
 * GDPR statistics and CCPA through the app's launch: LoadingActivity shows the agreement, Evo2Activity starts MRGS
 * with the shipped host, which a loopback stand-in answers (GDPR events and the geo endpoint).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MRGSGDPRTest {
    private static final String GERMANY = "{\"country\":\"DE\",\"region\":\"BE\"}";
    /**
     * Lowercase on purpose: the tests below still see the user as under CCPA with these values.
     */
    private static final String CALIFORNIA = "{\"country\":\"us\",\"region\":\"ca\"}";
    /**
     * Each gdpr.php request's URI with the body appended after "&", so getQueryParameter reads
     * fields from both.
     */
    private final List<Uri> events = new CopyOnWriteArrayList<>();
    /**
     * Answers served in order, falling back to GERMANY when the queue is empty. An empty answer is
     * sent as a 500.
     */
    private final Queue<String> geoAnswers = new ConcurrentLinkedQueue<>();
    private final List<String> geoRequests = new CopyOnWriteArrayList<>();
    /**
     * The status for gdpr.php. Tests change it while the server thread reads it, hence volatile.
     */
    private volatile int gdprStatus = 200;
    private Application app;
    private StandInServer server;
    private TlsRoute route;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Creates the main expansion file, empty, at the path AppUtility reports. launch() expects
        // to reach Evo2Activity after this.
        File obb = new File(AppUtility.getMainObbPath(app));
        obb.getParentFile().mkdirs();
        obb.createNewFile();
        // a new process: MRGS has no host until Evo2Activity starts it
        ReflectionHelpers.setStaticField(MRGService.class, "mrgsHost", null);
        server = new StandInServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/pub/geo.php")) {
                geoRequests.add(path);
                String answer = geoAnswers.isEmpty() ? GERMANY : geoAnswers.poll();
                // An empty queued answer becomes a 500 with no body, which lets a test force a
                // failed geo lookup.
                StandInServer.respond(exchange, answer.isEmpty() ? 500 : 200, answer);
                return;
            }
            if (path.endsWith("/pub/gdpr.php")) {
                Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                events.add(Uri.parse(exchange.getRequestURI() + "&" + (body.hasNext() ? body.next() : "")));
            }
            // gdpr.php gets the current gdprStatus and every other path gets 200. All of them
            // reply with an empty JSON object.
            StandInServer.respond(exchange, path.endsWith("/pub/gdpr.php") ? gdprStatus : 200, "{}");
        });
        route = new TlsRoute(server, "mrgs.example");
    }

    @After
    public void tearDown() throws Exception {
        // The route is closed before the server it points at.
        route.close();
        server.close();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The advertising IDs are static, and clearing them keeps one test's IDs out of the next
        // test's events.
        com.google.android.gms.ads.identifier.AdvertisingIdClient.setAdvertisingIdInfo(null);
        com.huawei.hms.ads.identifier.AdvertisingIdClient.setAdvertisingIdInfo(null);
    }

    private Set<String> kept() {
        // The events MRGS has stored but not yet delivered. When none are stored the result is an
        // empty set, not null.
        return app.getSharedPreferences("mrgs.gdpr", 0).getStringSet("unsent_events", Collections.<String>emptySet());
    }

    /** Launches the app as the launcher would; accepts the agreement once MRGS has kept its two events. */
    private Activity launch(boolean accept) throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        if (accept) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waiting for both events to be stored before following to the game makes them exist
            // before MRGS starts sending.
            AuthHost.await(() -> kept().size() == 2);
        }
        Activity game = AppHost.follow(loading);
        assertEquals(Evo2Activity.class, game.getClass());
        return game;
    }

    private Uri event(String action) {
        // Returns the first recorded event with that action, or fails with the whole list.
        for (Uri event : events) if (action.equals(event.getQueryParameter("action"))) return event;
        throw new AssertionError("no " + action + " in " + events);
    }

    @Test
    public void shownAndAcceptedAgreementEventsReachTheServerOnceMrgsStarts() throws Exception {
        // The IDs are set before launch so that both events can carry them.
        com.google.android.gms.ads.identifier.AdvertisingIdClient.setAdvertisingIdInfo(
                new com.google.android.gms.ads.identifier.AdvertisingIdClient.Info("g-id", false));
        com.huawei.hms.ads.identifier.AdvertisingIdClient.setAdvertisingIdInfo(
                new com.huawei.hms.ads.identifier.AdvertisingIdClient.Info("h-id", false));
        launch(true);
        // Delivery counts only when the server saw both events and the kept set has been emptied.
        AuthHost.await(() -> events.size() == 2 && kept().isEmpty());
        Uri open = event("mrgsgdprOpen");
        Uri accepted = event("mrgsgdpr");
        assertEquals("YOUR_MRGS_APP_ID", open.getQueryParameter("appId"));
        assertEquals("1", open.getQueryParameter("agreementVersion"));
        // Both events share one hash, which ties the agreement's display to its acceptance.
        assertEquals(open.getQueryParameter("hash"), accepted.getQueryParameter("hash"));
        assertEquals("1", accepted.getQueryParameter("agreementVersion"));
        assertEquals("com.my.evolution2", accepted.getQueryParameter("appName"));
        assertEquals(java.util.Locale.getDefault().getLanguage(), accepted.getQueryParameter("language"));
        // The reported time must be within a minute of MRGS's own Unix time.
        assertTrue(Math.abs(MRGS.timeUnix() - Integer.parseInt(accepted.getQueryParameter("time"))) < 60);
        assertEquals("g-id", accepted.getQueryParameter("idfa"));
        assertEquals("g-id", accepted.getQueryParameter("openUDID"));
        assertEquals("h-id", accepted.getQueryParameter("openUDIDHuawei"));
    }

    @Test
    public void refusedEventsStayKeptAndGoOnTheNextStart() throws Exception {
        com.huawei.hms.ads.identifier.AdvertisingIdClient.setAdvertisingIdInfo(
                new com.huawei.hms.ads.identifier.AdvertisingIdClient.Info("h-id", false));
        // With sends answered by 500, the events arrive but must stay stored.
        gdprStatus = 500;
        launch(true);
        AuthHost.await(() -> events.size() == 2);
        // Twenty more rounds of idling give any handling of the failed replies time to run before
        // checking that both events are still kept.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(2, kept().size());

        gdprStatus = 200;
        // A second start without accepting again resends the two kept events, making four in
        // total. A 200 reply then empties the store.
        launch(false);
        AuthHost.await(() -> events.size() == 4 && kept().isEmpty());
        // event() returns the first mrgsgdpr, from the refused round. Without a Google ID, idfa
        // takes the Huawei ID and openUDID stays empty.
        assertEquals("h-id", event("mrgsgdpr").getQueryParameter("idfa"));
        assertEquals("", event("mrgsgdpr").getQueryParameter("openUDID"));
    }

    private MRGSCCPAImpl ccpa(Activity activity) {
        return new MRGSCCPAImpl(activity);
    }

    @Test
    public void theGeoAnswerDecidesWhetherTheUserIsUnderCcpaWithRetries() throws Exception {
        Activity game = launch(true);
        // The first launch makes one geo request and gets GERMANY by default, which is not under
        // CCPA.
        AuthHost.await(() -> geoRequests.size() == 1);
        ShadowLooper.idleMainLooper();
        assertFalse(ccpa(game).isUnderCCPA());

        geoAnswers.add("");
        geoAnswers.add(CALIFORNIA);
        Activity again = launch(false);
        AuthHost.await(() -> ccpa(again).isUnderCCPA());
        // One request from the first launch, then a failed one and its retry on the second launch,
        // make three.
        assertEquals(3, geoRequests.size());
    }

    @Test
    public void doNotSellChosenWhileRunningReachesThePresentSdksAtOnce() {
        // A plain activity with no launch shows that the choice takes effect during the call
        // itself.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ccpa(game).setCCPAUserPreference(1);
        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.doNotSell());
        // The third character follows the preference: Y for 1, N for 0.
        assertEquals("1YY-", PreferenceManager.getDefaultSharedPreferences(app).getString("IABUSPrivacy_String", null));
        ccpa(game).setCCPAUserPreference(0);
        assertEquals(Boolean.FALSE, AppLovinPrivacySettings.doNotSell());
        assertEquals("1YN-", PreferenceManager.getDefaultSharedPreferences(app).getString("IABUSPrivacy_String", null));
    }

    @Test
    public void doNotSellTellsThePresentSdksOnTheNextStartAndBackAgain() throws Exception {
        // CALIFORNIA puts the user under CCPA, so the stored choice is applied on the next launch.
        geoAnswers.add(CALIFORNIA);
        Activity game = launch(true);
        ccpa(game).setCCPAUserPreference(1);
        launch(false);
        assertEquals(Boolean.TRUE, AppLovinPrivacySettings.doNotSell());
        assertTrue(com.appsflyer.AppsFlyerLib.getInstance().isSharingFiltered());
        assertEquals(CCPA.CCPA_CONSENT.OPT_OUT_SALE, Chartboost.dataUseConsent().consent);
        assertEquals("[LDU]", java.util.Arrays.toString(FacebookSdk.dataProcessingOptions));
        assertEquals("false", FirebaseAnalytics.getInstance(app).userProperties.get("allow_personalized_ads"));
        assertEquals(Boolean.TRUE, FlurryAgent.dataSaleOptOut());
        assertEquals("1YY-", InneractiveAdManager.getUSPrivacyString());
        assertEquals("true", IronSource.metaData.get("do_not_sell"));
        assertEquals(Boolean.TRUE, MIntegralSDKFactory.getMIntegralSDK().doNotTrackStatus());
        assertEquals(Boolean.FALSE, MyTargetPrivacy.ccpaUserConsent());

        // Switching back to 0 and launching again reverses every setting checked above.
        ccpa(game).setCCPAUserPreference(0);
        launch(false);
        assertEquals(Boolean.FALSE, AppLovinPrivacySettings.doNotSell());
        assertEquals(CCPA.CCPA_CONSENT.OPT_IN_SALE, Chartboost.dataUseConsent().consent);
        assertEquals(0, FacebookSdk.dataProcessingOptions.length);
        assertEquals("true", FirebaseAnalytics.getInstance(app).userProperties.get("allow_personalized_ads"));
        assertEquals(Boolean.FALSE, FlurryAgent.dataSaleOptOut());
        assertEquals("1YN-", InneractiveAdManager.getUSPrivacyString());
        assertEquals("false", IronSource.metaData.get("do_not_sell"));
        assertEquals(Boolean.FALSE, MIntegralSDKFactory.getMIntegralSDK().doNotTrackStatus());
        assertEquals(Boolean.TRUE, MyTargetPrivacy.ccpaUserConsent());
    }
}
