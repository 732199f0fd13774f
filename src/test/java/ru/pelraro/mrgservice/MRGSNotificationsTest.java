/*
 * Robolectric tests that drive the notification centre through a started Evo2Activity and a
 * loopback StandInServer. The test object is the local, group and remote delegate, and it records
 * each callback as one line in calls; the server handler records each request as "action body" in
 * events. Each test schedules local pushes or feeds messages to the Huawei push service, then
 * fires alarms, taps notifications or restarts MRGS through the helpers. It then compares calls,
 * events and the shadow alarm and notification managers with expected strings. The centre is a
 * singleton, so setup clears leftover pushes and teardown resets enabled state, delegates and
 * static tokens.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.RemoteMessage;
import com.my.evolution2.StandInServer;
import com.my.evolution2.nativelibrary.Evo2Activity;
import com.my.evolution2.nativelibrary.LoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/** Notifications from the app's start (Evo2Activity): local ones, channels, on/off, remote push and taps. */
@RunWith(RobolectricTestRunner.class)
public class MRGSNotificationsTest implements MRGSPushNotificationHandler.MRGSPushNotificationExDelegate,
        MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate {
    /**
     * One hour in milliseconds. Alarm times are now plus multiples of it, so every push lies in
     * the future and pushes 1, 2 and 3 in the first test get different times.
     */
    private static final long HOUR = 3_600_000L;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, so the test thread can read them while other threads append without
     * extra locking.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ActivityController<Evo2Activity> game;
    private MRGSNotificationCenter center;
    private StandInServer server;

    @Override
    public void clickOnNotification(int id, String title, String message, MRGSMap data, boolean isLocal) {
        // Unlike the received line, the click line carries the payload, so a test can check that
        // developerPayload or params survived. For example, "click 7 T7 M7 {"n":7} true".
        calls.add("click " + id + " " + title + " " + message + " " + data.asJsonString() + " " + isLocal);
    }

    @Override
    public void receivedNotification(int id, String title, String message, MRGSMap data, boolean isLocal) {
        // The payload is left out, for example "received 3 T3 M3 true".
        calls.add("received " + id + " " + title + " " + message + " " + isLocal);
    }

    @Override
    public void clickOnNotificationGroup(int groupId, List<Integer> ids, List<MRGSMap> notifications, boolean isLocal) {
        // Only the second notification's payload is logged, so the group needs at least two
        // members or get(1) throws. For group 9 with ids [3, 4] this gives {"n":4}.
        calls.add("group " + groupId + " " + ids + " " + notifications.get(1).asJsonString() + " " + isLocal);
    }

    @Before
    public void startGame() throws Exception {
        // The "\A" delimiter makes the whole body one token, and an empty body gives "". The reply
        // echoes the action as JSON with status 200.
        server = new StandInServer(exchange -> {
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String action = Uri.parse(exchange.getRequestURI().toString()).getQueryParameter("action");
            events.add(action + " " + Uri.decode(body.hasNext() ? body.next() : ""));
            StandInServer.respond(exchange, 200, "{\"action\":\"" + action + "\"}");
        });
        // setup() runs create, start and resume, so the game is in front until a test calls
        // pause().stop(); foreground and background delivery differ below.
        game = Robolectric.buildActivity(Evo2Activity.class).setup();
        center = MRGSNotificationCenterImpl.getInstance();
        for (Object left : center.getAllLocalPushes()) { // the centre outlives a test
            center.removeLocalPush(((MRGSPushNotification) left).getId());
        }
        // The same object serves all three roles; the old-delegate test replaces them with its
        // own.
        center.setLocalDelegate(this);
        center.setLocalGroupDelegate(this);
        center.setRemoteDelegate(this);
    }

    @After
    public void stop() {
        // Re-enabling and clearing the delegates here keeps a disabled type or a handler from one
        // test out of the next, since the centre persists.
        center.enableNotifications(0);
        center.setLocalDelegate((MRGSPushNotificationHandler.MRGSPushNotificationExDelegate) null);
        center.setLocalGroupDelegate((MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate) null);
        MRGSPushNotificationHandler.setDelegate(null);
        // The tokens are static on the HMS and Firebase classes, so they are cleared for the next
        // test.
        HmsInstanceId.setToken(null);
        FirebaseInstanceId.setToken(null);
        server.close();
    }

    /** MRGS started again (as the game does at its next start) with the loopback server and the billing given. */
    private void restartMrgs(String billing) {
        // Reads the packaged settings, then points "host" at the loopback server and sets
        // "billing". The billing value decides which token source gets reported: "huawei" for HMS,
        // "google" for Firebase.
        MRGSSettings settings = new MRGSSettings();
        settings.readSettingFile(app);
        Bundle options = settings.getOptions();
        options.putString("host", server.url());
        options.putString("billing", billing);
        MRGService.service(app, settings.getAppId(), settings.getSecret(), options, settings.getSdkOptions());
    }

    private void await(int eventCount) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so
        // posted work runs.
        for (int i = 0; i < 500 && events.size() < eventCount; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The count must match exactly, so extra requests fail too; the message shows the events
        // seen.
        assertEquals(events.toString(), eventCount, events.size());
    }

    private static MRGSPushNotification local(int id, int group, long at) {
        // For example, local(2, 7, at) gives id 2, group 7, title T2, message M2, group title Base
        // and payload {"n":2}.
        return MRGSPushNotification.create("{\"id\":" + id + ",\"groupId\":" + group + ",\"date\":" + at
                + ",\"title\":\"T" + id + "\",\"message\":\"M" + id + "\",\"groupTitle\":\"Base\""
                + ",\"developerPayload\":{\"n\":" + id + "}}");
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager statusBar() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Alarm time of each scheduled local notification, by id. */
    private Map<Integer, Long> scheduled() {
        Map<Integer, Long> times = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Keyed by the MRGSNotificationId extra of each alarm's saved intent, with -1 when it
            // is absent; a repeated id keeps its last alarm.
            times.put(shadowOf(alarm.operation).getSavedIntent().getIntExtra("MRGSNotificationId", -1),
                    alarm.triggerAtTime);
        }
        return times;
    }

    private void fire(int id) {
        // Iterates over a copy, so the scheduled list can change while alarms fire. Idling
        // afterwards runs the broadcasts the alarms sent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms())) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("MRGSNotificationId", -1) == id) {
                alarms().fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(PendingIntent intent) throws Exception {
        // Idling after the send lets the receiver of the delete intent run before the next
        // assertion.
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MRGSGCMActivity tap(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // Building MRGSGCMActivity with the notification's content intent and running its
        // lifecycle stands in for a user tap.
        return Robolectric.buildActivity(MRGSGCMActivity.class, intent).setup().get();
    }

    private RemoteMessage message(int ref, String title) {
        Map<String, String> data = new HashMap<>();
        // "aps" gives the title and alert text, "ref" becomes the id (41 shows up as
        // pushArtikulId=41 and as status-bar id 41), and "params" becomes the payload {"gift":5}.
        data.put("aps", "{\"title\":\"" + title + "\",\"alert\":\"Come back\"}");
        data.put("ref", String.valueOf(ref));
        data.put("params", "{\"gift\":5}");
        return new RemoteMessage(data);
    }

    @Test
    public void localNotificationsAreScheduledKeptAndShownOneGroupAsOneSummary() {
        long at = System.currentTimeMillis() + HOUR;
        // Pushes 1 and 2 share group 7, and pushes 3 and 4 are ungrouped. Removing 4 leaves three
        // alarms, with push 2's alarm at at + HOUR.
        center.addLocalPush(local(1, 7, at));
        center.addLocalPush(local(2, 7, at + HOUR));
        center.addLocalPush(local(3, 0, at + 2 * HOUR));
        center.addLocalPush(local(4, 0, at));
        center.removeLocalPush(4);
        assertNull(center.getLocalPush(4));
        assertEquals("M2", center.getLocalPush(2).getMessage());
        Map<Integer, Long> times = scheduled();
        assertEquals(3, times.size());
        assertEquals(at + HOUR, (long) times.get(2));

        // after a reboot the alarms are gone; the centre's next start reloads and schedules them again
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        // A second activity start makes the centre reload the stored pushes. The rebuilt
        // id-to-time map must equal the one saved before the alarms were cancelled.
        game = Robolectric.buildActivity(Evo2Activity.class).setup();
        assertEquals(times, scheduled());
        assertEquals(3, center.getAllLocalPushes().size());

        fire(3); // in front: the delegate gets it, nothing in the status bar, it is done
        assertEquals("[received 3 T3 M3 true]", calls.toString());
        assertEquals(0, statusBar().size());
        assertNull(center.getLocalPush(3));

        // From here the game is in the background, so fired pushes go to the status bar.
        game.pause().stop();
        fire(1);
        // The first push of group 7 is shown alone, under notification id 1 with its own title.
        assertEquals("T1", statusBar().getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        fire(2);
        // The second push of group 7 doesn't add an entry. Entry 1 turns into a summary titled
        // with the group title "Base" and holding two text lines.
        assertEquals(1, statusBar().size());
        Notification summary = statusBar().getNotification(1);
        assertEquals("Base", summary.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // Shown pushes leave the centre's store too. The three calls are received 3 plus one per
        // background push.
        assertEquals(0, center.getAllLocalPushes().size());
        assertEquals(3, calls.size());
    }

    @Test
    public void channelsAndGroupsAreCreatedListedAndDeleted() {
        MRGSPushNotification.MRGSPushNotificationChannelsGroup group =
                new MRGSPushNotification.MRGSPushNotificationChannelsGroup();
        group.Id = "events";
        group.Name = "Events";
        center.createNotificationChannelGroup(app, group);
        MRGSPushNotification.MRGSPushNotificationChannel channel = new MRGSPushNotification.MRGSPushNotificationChannel();
        channel.Id = "raids";
        channel.Name = "Raids";
        channel.Group = "events";
        channel.Sound = "horn";
        center.createNotificationChannel(app, channel);

        assertTrue(center.isNotificationGroupExists(app, "events"));
        assertTrue(center.isNotificationChannelExists(app, "raids"));
        MRGSPushNotification.MRGSPushNotificationChannel listed = center.getNotificationChannels(app).get(0);
        assertEquals("Raids events android.resource://" + app.getPackageName() + "/raw/horn",
                listed.Name + " " + listed.Group + " " + listed.Sound);
        assertEquals("Events", center.getNotificationChannelGroups(app).get(0).Name);

        center.deleteNotificationChannel(app, "raids");
        assertFalse(center.isNotificationChannelExists(app, "raids"));
        // The answer follows the system flag, which the shadow turns off here.
        assertTrue(center.areNotificationsEnabled(app));
        statusBar().setNotificationsEnabled(false);
        assertFalse(center.areNotificationsEnabled(app));
    }

    @Test
    public void disabledTypeShowsNothingAndStaysDisabledAtTheNextStart() {
        long at = System.currentTimeMillis() + HOUR;
        // Push 4 is scheduled before type 2 is disabled and push 5 after it. Only 4 has an alarm,
        // so disabling blocks new scheduling but keeps alarms already set.
        center.addLocalPush(local(4, 0, at));
        center.disableNotifications(2);
        center.addLocalPush(local(5, 0, at));
        assertEquals("[4]", scheduled().keySet().toString());

        MRGSNotificationCenterImpl.getInstance().enableNotifications(2); // a fresh process reads the saved state
        MRGS.setUserDefaults("MRGSLocalPushService.STATE", false);
        // After the saved state is set and the game starts again, type 2 is still disabled and
        // type 3 is not.
        game = Robolectric.buildActivity(Evo2Activity.class).setup();
        assertFalse(center.isNotificationsEnabled(2));
        assertTrue(center.isNotificationsEnabled(3));

        game.pause().stop();
        // In the background, firing the old alarm for 4 shows nothing. With type 3 also disabled,
        // a remote message shows nothing either. The delegate hears neither.
        fire(4);
        center.disableNotifications(3);
        Robolectric.buildService(MRGSHuaweiPushMessageService.class).create().get().onMessageReceived(message(8, "T"));
        assertEquals(0, statusBar().size());
        assertEquals("[]", calls.toString());
    }

    @Test
    public void huaweiTokensAndMessagesReachTheServer() throws Exception {
        // Both sources hold a token, but with billing "huawei" only the HMS token is reported at
        // start.
        HmsInstanceId.setToken("hms-1");
        FirebaseInstanceId.setToken("fcm-1");
        restartMrgs("huawei");
        await(1);
        assertEquals("PushNotificationToken token=hms-1", events.get(0));
        HmsInstanceId.setToken(null); // from now on HMS gives its tokens through the service only

        MRGSHuaweiPushMessageService service =
                Robolectric.buildService(MRGSHuaweiPushMessageService.class).create().get();
        service.onNewToken("hms-2"); // in front: sent at once
        await(2);
        assertEquals("PushNotificationToken token=hms-2", events.get(1));

        service.onMessageReceived(message(41, "Raid")); // in front: to the delegate only
        await(3);
        // The delivery report carries the message's ref as pushArtikulId.
        assertEquals("PushNotificationDidDelivered pushArtikulId=41", events.get(2));
        assertEquals("[received 41 Raid Come back false]", calls.toString());
        assertEquals(0, statusBar().size());

        game.pause().stop();
        service.onNewToken("hms-3"); // in the background: kept for the next start
        service.onMessageReceived(new RemoteMessage(new HashMap<>())); // not an MRGS message: skipped
        service.onMessageReceived(message(42, "Raid"));
        await(4);
        assertEquals("PushNotificationDidDelivered pushArtikulId=42", events.get(3));
        // The status-bar id is the message's ref, 42.
        assertEquals("Raid", statusBar().getNotification(42).extras.getString(Notification.EXTRA_TITLE));

        // The restart reports the token kept in the background. With billing "google" the Firebase
        // token is sent instead.
        restartMrgs("huawei");
        await(5);
        assertEquals("PushNotificationToken token=hms-3", events.get(4));
        restartMrgs("google");
        await(6);
        assertEquals("PushNotificationToken token=fcm-1", events.get(5));
    }

    @Test
    public void tapsReachTheDelegatesTheServerAndOpenTheApp() throws Exception {
        // With the game in the background, the message is shown and reported as delivered
        // (events[0]). calls[0] is its received line, so the tap's click is calls[1].
        restartMrgs("huawei");
        game.pause().stop();
        Robolectric.buildService(MRGSHuaweiPushMessageService.class).create().get().onMessageReceived(message(43, "Gift"));
        MRGSGCMActivity opened = tap(statusBar().getNotification(43));
        await(2);
        assertEquals("clickPushNotification pushArtikulId=43", events.get(1));
        assertEquals("click 43 Gift Come back {\"gift\":5} false", calls.get(1));
        // The tap opens LoadingActivity and finishes the GCM activity.
        assertEquals(LoadingActivity.class.getName(),
                shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        assertTrue(opened.isFinishing());

        long at = System.currentTimeMillis() + HOUR;
        // All six pushes are in group 9, and each group run is shown under the id of its first
        // member. Ids 1 and 2 are under 1 until the summary is dismissed. Ids 3 and 4 are then
        // under 3 until tapped, and ids 5 and 6 are under 5.
        for (int id = 1; id <= 6; id++) {
            center.addLocalPush(local(id, 9, at));
            fire(id);
            if (id == 2) { // dismissing the summary starts the group anew
                send(statusBar().getNotification(1).deleteIntent);
            } else if (id == 4) {
                // Tapping the group summary reports the group id, its member ids and their
                // payloads.
                tap(statusBar().getNotification(3));
                assertEquals("group 9 [3, 4] {\"n\":4} true", calls.get(calls.size() - 1));
            }
        }
        tap(statusBar().getNotification(5)); // the tapped group started anew too: 5 and 6 are its summary
        assertEquals("group 9 [5, 6] {\"n\":6} true", calls.get(calls.size() - 1));
        // An ungrouped push is tapped under its own id and reaches the click callback with its
        // payload.
        center.addLocalPush(local(7, 0, at));
        fire(7);
        tap(statusBar().getNotification(7));
        assertEquals("click 7 T7 M7 {\"n\":7} true", calls.get(calls.size() - 1));
        // Exactly nine requests are awaited. The tap on local push 7 is expected among them as a
        // Metrics request with objectId=7.
        await(9);
        assertTrue(events.toString(), events.contains("Metrics metricId=-6&level=0&value=1&objectId=7"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void oldDelegatesHandedToTheCentreHearNotificationsAndTaps() throws Exception {
        List<String> old = new ArrayList<>();
        // The old delegate types get no payload, and the group callback gets no notification list.
        MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate =
                new MRGSPushNotificationHandler.MRGSPushNotificationDelegate() {
                    public void clickOnNotification(int id, String title, String message, boolean isLocal) {
                        old.add("click " + id + " " + message + " " + isLocal);
                    }

                    public void receivedNotification(int id, String title, String message, boolean isLocal) {
                        old.add("received " + id + " " + message + " " + isLocal);
                    }
                };
        center.setLocalDelegate(delegate);
        center.setRemoteDelegate(delegate);
        center.setLocalGroupDelegate((groupId, ids, isLocal) -> old.add("group " + groupId + " " + ids));
        game.pause().stop();
        long at = System.currentTimeMillis() + HOUR;
        for (int id = 1; id <= 3; id++) {
            // Push 1 is ungrouped, and pushes 2 and 3 form group 5, shown under id 2.
            center.addLocalPush(local(id, id == 1 ? 0 : 5, at));
            fire(id);
        }
        tap(statusBar().getNotification(1));
        tap(statusBar().getNotification(2));
        Robolectric.buildService(MRGSHuaweiPushMessageService.class).create().get().onMessageReceived(message(45, "R"));
        tap(statusBar().getNotification(45));

        // Every delivery is heard in order, then the taps; the remote message uses the same
        // delegate with isLocal false.
        assertEquals("[received 1 M1 true, received 2 M2 true, received 3 M3 true, click 1 M1 true, group 5 [2, 3], "
                + "received 45 Come back false, click 45 Come back false]", old.toString());
        // The old delegates replaced the test's own, so nothing reached calls.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void clicksAndDeliveriesFromBeforeTheAppIdIsKnownAreSentWhenTheCentreStarts() throws Exception {
        game.pause().stop();
        MRGService.appId = null; // a process started by the push service or a tap, before the game starts MRGS
        Robolectric.buildService(MRGSHuaweiPushMessageService.class).create().get().onMessageReceived(message(44, "X"));
        // The delivery and the tap happen while appId is null.
        tap(statusBar().getNotification(44));
        restartMrgs("google");
        // Both reports are sent once MRGS starts, delivery first and then click.
        await(2);
        assertEquals("[PushNotificationDidDelivered pushArtikulId=44, clickPushNotification pushArtikulId=44]",
                events.toString());
    }
}
