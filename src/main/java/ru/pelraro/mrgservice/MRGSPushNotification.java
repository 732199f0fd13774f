package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import java.util.Date;

/**
 * A local notification as the game describes it in JSON: "id", "title", "message", "date" (the time to show it,
 * milliseconds since the epoch), "icon", "largeIcon", "sound", "badgeNumber", "groupId", "groupTitle",
 * "groupMessage", "customViewId", "customGroupCounterId", "visibility", "channelId", "channelName",
 * "channelGroupId", "channelGroupName", "customImage" (view id: drawable id), "customText" (view id: string id),
 * "customTextStrings" (view id: text) and "developerPayload".
 */
public class MRGSPushNotification {
    private final MRGSMap data;

    private MRGSPushNotification(@NonNull MRGSMap data) {
        this.data = data;
    }

    /** The notification the JSON describes, or null when it is not a JSON object. */
    @Nullable
    public static MRGSPushNotification create(String json) {
        MRGSMap data = MRGSJson.mapWithString(json);
        return data == null ? null : new MRGSPushNotification(data);
    }

    @NonNull
    public String getJson() {
        return data.asJsonString();
    }

    private long number(String key, long defaultValue) {
        return ((Number) data.get(key, defaultValue)).longValue();
    }

    private int integer(String key, int defaultValue) {
        return (int) number(key, defaultValue);
    }

    private MRGSMap map(String key) {
        return data.get(key, new MRGSMap());
    }

    public int getId() {
        return integer("id", 0);
    }

    /** Null when the app's label is to be shown. */
    @Nullable
    public String getTitle() {
        return data.get("title", null);
    }

    public String getMessage() {
        return data.get("message", "");
    }

    @NonNull
    public Date getDate() {
        return new Date(number("date", 0));
    }

    /** Name of the drawable or mipmap; the centre's push icon when the game gives none. */
    public String getIcon() {
        return data.get("icon", MRGSNotificationCenterImpl.getInstance().getPushIcon());
    }

    public String getLargeIcon() {
        return data.get("largeIcon", MRGSNotificationCenterImpl.getInstance().getPushLargeIcon());
    }

    /** Name of a raw resource, "default" or null for the system's sound. */
    @Nullable
    public String getSound() {
        return data.get("sound", null);
    }

    public int getBadgeNumber() {
        return integer("badgeNumber", 0);
    }

    /** 0 when the notification is in no group. */
    public int getGroupId() {
        return integer("groupId", 0);
    }

    public String getGroupTitle() {
        return data.get("groupTitle", null);
    }

    public String getGroupMessage() {
        return data.get("groupMessage", null);
    }

    public int getCustomViewId() {
        return integer("customViewId", 0);
    }

    public int getCustomGroupCounterId() {
        return integer("customGroupCounterId", 0);
    }

    public int getVisibility() {
        return integer("visibility", NotificationHelper.MRGSNotification.DEFAULT_VISIBILITY);
    }

    @Nullable
    public String getChannelId() {
        return data.get("channelId", null);
    }

    @Nullable
    public String getChannelName() {
        return data.get("channelName", null);
    }

    @Nullable
    public String getChannelGroupId() {
        return data.get("channelGroupId", null);
    }

    @Nullable
    public String getChannelGroupName() {
        return data.get("channelGroupName", null);
    }

    @NonNull
    public MRGSMap getCustomImage() {
        return map("customImage");
    }

    @NonNull
    public MRGSMap getCustomText() {
        return map("customText");
    }

    @NonNull
    public MRGSMap getCutomTextStrings() {
        return map("customTextStrings");
    }

    @Nullable
    public MRGSMap getDeveloperPayload() {
        return data.get("developerPayload", null);
    }

    /** A notification channel (Android 8 and later). */
    public static class MRGSPushNotificationChannel {
        public String Id;
        public String Name;
        public String Description;
        public String Group;
        public String Sound;
        /** The channels the SDK makes for notifications show them, so the default is not "none". */
        public int Importance = NotificationManagerCompat.IMPORTANCE_DEFAULT;
        public boolean ShowLights;
        public boolean ShouldVibrate;

        @Override
        public String toString() {
            return "MRGSPushNotificationChannel{Id=" + Id + ", Name=" + Name + ", Description=" + Description
                    + ", Group=" + Group + ", Sound=" + Sound + ", Importance=" + Importance
                    + ", ShowLights=" + ShowLights + ", ShouldVibrate=" + ShouldVibrate + "}";
        }
    }

    /** A group of notification channels (Android 8 and later). */
    public static class MRGSPushNotificationChannelsGroup {
        public String Id;
        public String Name;

        @Override
        public String toString() {
            return "MRGSPushNotificationChannelsGroup{Id=" + Id + ", Name=" + Name + "}";
        }
    }
}
