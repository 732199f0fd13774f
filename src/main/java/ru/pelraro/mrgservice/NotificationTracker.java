/*
 * Reports push notification deliveries and clicks by notification id. When the application id is
 * empty, the id is stored in the shared "pushNotifications" preferences under a per-event key,
 * where the get, has and remove methods let a caller read and discard it. Otherwise a request
 * naming the event is queued with MRGSTransferManager. One id per event is kept, so a second save
 * before removal overwrites the first.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Tracks delivery and clicks of remote notifications.
 */
class NotificationTracker {
    private static final String SHARED_PREF_NAME = "pushNotifications";
    private static final String TAG = "NotificationTracker";

    private static final String PUSH_ARTIKUL_ID_ACTION_NAME = "pushArtikulId";
    private static final String ACTION_NAME = "action";

    private static final String ACTION_PENDING_PUSH_NOTIFICATION = "PushNotificationDidDelivered";
    private static final String PENDING_NOTIFICATION_ID_KEY = "pending.notificationId";

    private static final String ACTION_CLICK_PUSH_NOTIFICATION = "clickPushNotification";
    private static final String CLICK_NOTIFICATION_ID_KEY = "click.notificationId";

    private static SharedPreferences preferences() {
        return MRGService.getAppContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    // -----------------------------------
    // Remote notification
    // -----------------------------------
    static long getPendingNotification() {
        if (MRGService.getAppContext() != null) {
            return preferences().getLong(PENDING_NOTIFICATION_ID_KEY, 0);
        }

        return 0L;
    }

    /**
     * Tests the key's presence rather than its value, which is what separates a stored id of 0
     * from no id.
     */
    static boolean hasPendingNotification() {
        return MRGService.getAppContext() != null
                && preferences().contains(PENDING_NOTIFICATION_ID_KEY);
    }

    static void removePendingNotification() {
        if (MRGService.getAppContext() != null) {
            preferences().edit().remove(PENDING_NOTIFICATION_ID_KEY).apply();
        }
    }

    /**
     * The app id picks the path: when it is empty the id is saved locally, and otherwise a request
     * goes into the sending buffer. Example: id 42 with an app id set queues GET {action:
     * PushNotificationDidDelivered} and POST {pushArtikulId: 42}.
     */
    static void trackPending(final long notificationId) {
        if (TextUtils.isEmpty(MRGSApplication.instance().getAppId())) {
            MRGSLog.v(TAG + " save " + ACTION_PENDING_PUSH_NOTIFICATION + " with id: " + notificationId);
            savePendingNotificationAction(notificationId);
        } else {
            final MRGSMap requestParams = new MRGSMap();
            requestParams.put("GET", new MRGSMap(ACTION_NAME, ACTION_PENDING_PUSH_NOTIFICATION));
            requestParams.put("POST", new MRGSMap(PUSH_ARTIKUL_ID_ACTION_NAME, notificationId));
            MRGSLog.v(TAG + " send " + ACTION_PENDING_PUSH_NOTIFICATION + " with id: " + notificationId);
            MRGSTransferManager.addToSendingBuffer(requestParams);
        }
    }

    /**
     * Without a context the id is dropped; the earlier log line still says it was saved.
     */
    private static void savePendingNotificationAction(long notificationId) {
        if (MRGService.getAppContext() != null) {
            preferences().edit()
                    .putLong(PENDING_NOTIFICATION_ID_KEY, notificationId)
                    .apply();
        }
    }

    // -----------------------------------
    // Remote click notification
    // -----------------------------------
    static long getClickedNotification() {
        // Same rule as for pending ids: 0 means absent or no context, so pair this with
        // hasClickedNotification.
        if (MRGService.getAppContext() != null) {
            return preferences().getLong(CLICK_NOTIFICATION_ID_KEY, 0);
        }

        return 0L;
    }

    static boolean hasClickedNotification() {
        return MRGService.getAppContext() != null
                && preferences().contains(CLICK_NOTIFICATION_ID_KEY);
    }

    static void removeClickedNotificationAction() {
        if (MRGService.getAppContext() != null) {
            preferences().edit().remove(CLICK_NOTIFICATION_ID_KEY).apply();
        }
    }

    /**
     * Mirrors trackPending with action clickPushNotification and the click key. Both events share
     * the same request layout and differ only in action name and storage key.
     */
    static void trackClick(final long notificationId) {
        if (TextUtils.isEmpty(MRGSApplication.instance().getAppId())) {
            MRGSLog.v(TAG + " save " + ACTION_CLICK_PUSH_NOTIFICATION + " with id: " + notificationId);
            saveClickNotificationAction(notificationId);
        } else {
            final MRGSMap requestParams = new MRGSMap();
            requestParams.put("GET", new MRGSMap(ACTION_NAME, ACTION_CLICK_PUSH_NOTIFICATION));
            requestParams.put("POST", new MRGSMap(PUSH_ARTIKUL_ID_ACTION_NAME, notificationId));
            MRGSLog.v(TAG + " send " + ACTION_CLICK_PUSH_NOTIFICATION + " with id: " + notificationId);
            MRGSTransferManager.addToSendingBuffer(requestParams);
        }
    }

    private static void saveClickNotificationAction(long notificationId) {
        if (MRGService.getAppContext() != null) {
            preferences().edit()
                    .putLong(CLICK_NOTIFICATION_ID_KEY, notificationId)
                    .apply();
        }
    }
}
