/*
 * Stores the shown local notifications for each group id (id, message and developer payload) as
 * one JSON map in private shared preferences under "groups". add appends an entry and clear drops
 * a whole group; both read, change and rewrite the whole map under a class-wide lock, so
 * concurrent callers in the process don't overwrite each other's changes. isGroupVisible and the
 * getters read the stored state without the lock.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The local notifications shown per group (group 0 is no group), kept until the group is opened or dismissed:
 * a group of more than one shows as one summary, posted under the id of its first notification.
 */
class MRGSPushNotificationGrouping {
    private static final String PREFERENCES = "MRGSPushNotificationGrouping";
    private static final String GROUPS_KEY = "groups";

    private final SharedPreferences preferences;

    private MRGSPushNotificationGrouping(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The groups are kept in the app's preferences, so every instance sees the same. */
    static MRGSPushNotificationGrouping instance(@NonNull Context context) {
        return new MRGSPushNotificationGrouping(context);
    }

    private MRGSMap groups() {
        // A missing key reads as "{}"; stored text that does not parse also yields a fresh empty
        // map rather than null.
        MRGSMap groups = MRGSJson.mapWithString(preferences.getString(GROUPS_KEY, "{}"));
        return groups == null ? new MRGSMap() : groups;
    }

    private MRGSList group(int groupId) {
        return groups().get(String.valueOf(groupId), new MRGSList());
    }

    void add(int groupId, int notificationId, MRGSMap developerPayload, String message) {
        // Ungrouped notifications are never recorded, so group 0's list stays empty.
        if (groupId == 0) {
            return;
        }
        synchronized (MRGSPushNotificationGrouping.class) {
            MRGSMap groups = groups();
            MRGSList group = groups.get(String.valueOf(groupId), new MRGSList());
            group.add(new MRGSMap("id", notificationId).addObject("message", message)
                    .addObject("data", developerPayload));
            groups.put(String.valueOf(groupId), group);
            // apply() writes to disk asynchronously, but the in-memory preferences change at once,
            // so a read right after sees the new list.
            preferences.edit().putString(GROUPS_KEY, groups.asJsonString()).apply();
        }
    }

    void clear(int groupId) {
        synchronized (MRGSPushNotificationGrouping.class) {
            MRGSMap groups = groups();
            groups.remove(String.valueOf(groupId));
            preferences.edit().putString(GROUPS_KEY, groups.asJsonString()).apply();
        }
    }

    boolean isGroupVisible(int groupId) {
        // True only from the second notification on: ids [7] are not visible as a group, [7, 9]
        // are.
        return group(groupId).size() > 1;
    }

    int getNotificationId(int groupId) {
        // Throws IndexOutOfBoundsException when the group has no entries, so the group must be
        // known to be non-empty, for example after isGroupVisible.
        return getNotificationIds(groupId).get(0);
    }

    List<Integer> getNotificationIds(int groupId) {
        return values(groupId, "id");
    }

    List<String> getGroupMessages(int groupId) {
        return values(groupId, "message");
    }

    List<MRGSMap> getNotifications(int groupId) {
        return values(groupId, "data");
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> values(int groupId, String key) {
        List<T> values = new ArrayList<>();
        for (Object entry : group(groupId)) {
            // The cast is unchecked, so a mismatch between T and the stored value's type shows up
            // only where the caller uses an element.
            values.add((T) ((MRGSMap) entry).get(key));
        }
        return values;
    }
}
