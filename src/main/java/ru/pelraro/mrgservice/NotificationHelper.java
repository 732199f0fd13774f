/*
 * Builds and posts Android notifications from two sources: local notifications delivered as an
 * Intent, and server pushes delivered as a string map. makeLocal and makeRemote first check the
 * notification center's enabled flags. For pushes they also require a parseable "aps" JSON entry.
 * They then construct a LocalNotification or RemoteNotification, and each subclass parses its
 * input in its constructor into fields of the shared base MRGSNotification. show() then calls the
 * delegate, ensures the channel group and channel exist, and posts a notification from
 * createNotificationBuilder, which calls back into the subclass for contentIntent and
 * customContentView. Neither subclass posts anything while the service reports the app as active.
 */
package ru.pelraro.mrgservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mrgservice.utils.MRGSResources;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    @Nullable
    static MRGSNotification makeLocal(@NonNull Context context, @NonNull Intent data) {
        // Returns null without building anything when the center reports local notifications
        // disabled, so callers must handle a null result.
        if (!MRGSNotificationCenterImpl.getInstance().isNotificationsEnabled(2))
        {
            MRGSLog.v(TAG + " local notifications are disabled");
            return null;
        }

        return new LocalNotification(context, data);
    }

    @Nullable
    static MRGSNotification makeRemote(@NonNull Context context, @NonNull Map<String, String> data) {
        // Same gate as makeLocal but with the push flag; a disabled push yields null before the
        // payload is even inspected.
        if (!MRGSNotificationCenterImpl.getInstance().isNotificationsEnabled(3))
        {
            MRGSLog.v(TAG + " push notifications are disabled");
            return null;
        }

        Set<String> keys = data.keySet();
        MRGSLog.v(TAG + " keyset is: " + keys);

        // A push without an "aps" entry is rejected here, which lets RemoteNotification pass the
        // aps string straight to the parser and analiseAps without its own null check.
        String apsJson = data.get(RemoteNotification.APS_KEY);
        if (apsJson == null) {
            String logMsg = TAG + " Receive push notification with wrong format: %s. Skip it.";
            MRGSLog.v(String.format(logMsg, data));
            return null;
        }

        // The aps JSON is parsed here only to validate it: a null result means it could not be
        // parsed. The map is then discarded, and RemoteNotification parses the same string again.
        MRGSMap map = MRGSJson.mapWithString(apsJson);
        if (map == null) {
            MRGSLog.v(TAG + " Map with string " + apsJson + " returns null. Skip it.");
            return null;
        }

        return new RemoteNotification(context, data);
    }

    /**
     * Notification built from a push data map. The "ref" entry gives the id, the "aps" JSON gives
     * text, channel, badge and sound, and the optional "params" JSON gives icons, vibration,
     * visibility and a server-described custom layout.
     */
    private static class RemoteNotification extends MRGSNotification {

        private static final String TAG = RemoteNotification.class.getSimpleName() + ": ";

        /**
         * Placeholders for custom layout texts: a text value equal to one of these is replaced by
         * the parsed title or message in withTexts, and any other value is shown literally.
         */
        private static final String MESSAGE_TEMPLATE = "$MESSAGE$";
        private static final String TITLE_TEMPLATE = "$TITLE$";

        private static final String TYPE_DRAWABLE = "drawable";
        private static final String TYPE_MIPMAP = "mipmap";

        /**
         * Top-level keys of the push data map; the APS_ and PARAMS_ keys below are looked up
         * inside the JSON strings held under aps and params.
         */
        private static final String APS_KEY = "aps";
        private static final String PARAMS_KEY = "params";
        private static final String NOTIFICATION_ID_KEY = "ref";

        private static final String APS_TITLE_KEY = "title";
        private static final String APS_MESSAGE_KEY = "alert";
        private static final String APS_CHANNEL_ID_KEY = "channelid";
        private static final String APS_CHANNEL_NAME_KEY = "channelname";
        private static final String APS_CHANNEL_GROUP_ID_KEY = "channelgroupid";
        private static final String APS_CHANNEL_GROUP_NAME_KEY = "channelgroupname";
        private static final String APS_BADGE_KEY = "badge";
        private static final String APS_SOUND_KEY = "sound";

        private static final String PARAMS_SMALL_ICON_KEY = "icon";
        private static final String PARAMS_LARGE_ICON_KEY = "largeIcon";
        private static final String PARAMS_VIBRATE_KEY = "vibrate";
        private static final String PARAMS_VISIBILITY_KEY = "visibility";
        private static final String PARAMS_CUSTOM_NOTIFICATION_KEY = "custom_notification";

        private static final String PARAMS_CUSTOM_NOTIFICATION_LAYOUT_KEY = "layout";
        private static final String PARAMS_CUSTOM_NOTIFICATION_IMAGES_KEY = "images";
        private static final String PARAMS_CUSTOM_NOTIFICATION_TEXTS_KEY = "texts";

        /**
         * Raw params JSON kept as a string, so contentIntent can forward it unchanged to the
         * activity and callDelegate can parse it again for the delegate.
         */
        @Nullable private String developerPayloadJson = null;
        /**
         * The params "custom_notification" sub-map; null means the standard notification template
         * is used.
         */
        @Nullable private MRGSMap customNotification = null;

        RemoteNotification(@NonNull Context context, @NonNull Map<String, String> data) {
            super(context);
            // Pushes keep lights on, while vibration stays at the base default of true unless
            // params supplies a boolean vibrate.
            this.enableLights = true;

            // Order matters: the configured default icons are resolved first so that analiseParams
            // can overwrite them with per-push icons.
            setUpDefaultsNotificationIcon();
            analiseData(data);
        }

        /**
         * Resolves the configured icon names to resource ids, trying drawable and then mipmap.
         * getIdentifier returns 0 when nothing matches, so an unknown name leaves the icon at 0,
         * which the builder treats as "no icon".
         */
        private void setUpDefaultsNotificationIcon() {
            Resources res = context.getResources();

            String smallRes = MRGSNotificationCenterImpl.getInstance().getPushIcon();
            smallIcon = res.getIdentifier(smallRes, TYPE_DRAWABLE, context.getPackageName());
            if (smallIcon == 0) {
                smallIcon = res.getIdentifier(smallRes, TYPE_MIPMAP, context.getPackageName());
            }

            String largeRes = MRGSNotificationCenterImpl.getInstance().getPushLargeIcon();
            largeIcon = res.getIdentifier(largeRes, TYPE_DRAWABLE, context.getPackageName());
            if (largeIcon == 0) {
                largeIcon = res.getIdentifier(largeRes, TYPE_MIPMAP, context.getPackageName());
            }
        }

        private void analiseData(@NonNull Map<String, String> data) {
            String value = data.get(NOTIFICATION_ID_KEY);
            // Integer.parseInt throws NumberFormatException when "ref" is missing or not numeric,
            // and the exception leaves the constructor. The id is also the system notification id
            // and the content request code, so two pushes with the same ref replace each other.
            notificationId = Integer.parseInt(value);

            String apsJson = data.get(APS_KEY);
            // makeRemote has already confirmed that this string parses to a non-null map, which
            // analiseAps relies on.
            MRGSMap apsMap = MRGSJson.mapWithString(apsJson);
            analiseAps(apsMap);

            developerPayloadJson = data.get(PARAMS_KEY);
            if (developerPayloadJson != null) {
                // paramsMap is null when the JSON does not parse. analiseParams then returns
                // early, but developerPayloadJson still keeps the raw string.
                MRGSMap paramsMap = MRGSJson.mapWithString(developerPayloadJson);
                analiseParams(paramsMap);
            }
        }

        private void analiseAps(@NonNull MRGSMap aps) {
            Object titleObject = aps.valueForKey(APS_TITLE_KEY);
            // A missing, empty or non-string title falls back to the app's display name, so the
            // title is never taken from a blank value.
            if (titleObject instanceof String && !titleObject.equals("")) {
                title = (String) titleObject;
            } else {
                title = MRGSApplication.instance().getApplicationBundleDisplayName(context);
            }

            Object messageObject = aps.valueForKey(APS_MESSAGE_KEY);
            // message stays null when "alert" is absent, and the builder then receives null for
            // the content text and the big text.
            message = messageObject != null ? messageObject.toString() : null;

            Object channelIdObject = aps.valueForKey(APS_CHANNEL_ID_KEY);
            // Each channel field falls back to the same defaults as the base fields, so a push
            // without channel keys lands in "MRGS_DEFAULT_CHANNEL" inside
            // "MRGS_DEFAULT_CHANNEL_GROUP".
            channelId = channelIdObject != null ? channelIdObject.toString() : "MRGS_DEFAULT_CHANNEL";

            Object channelNameObject = aps.valueForKey(APS_CHANNEL_NAME_KEY);
            channelName  = channelNameObject != null
                    ? channelNameObject.toString()
                    : "Default";

            Object channelGroupIdObject = aps.valueForKey(APS_CHANNEL_GROUP_ID_KEY);
            channelGroupId = channelGroupIdObject != null
                    ? channelGroupIdObject.toString()
                    : "MRGS_DEFAULT_CHANNEL_GROUP";

            Object channelGroupNameObject = aps.valueForKey(APS_CHANNEL_GROUP_NAME_KEY);
            channelGroupName = channelGroupNameObject != null
                    ? channelGroupNameObject.toString()
                    : "Default";

            Object badgeObject = aps.valueForKey(APS_BADGE_KEY);
            // Only a value the parser yields as an Integer is accepted; anything else leaves badge
            // at 0, and setNumber is then skipped.
            if (badgeObject instanceof Integer) {
                badge = (Integer)badgeObject;
            }

            Object soundObject = aps.valueForKey(APS_SOUND_KEY);
            // The sound is kept as a raw resource name; createNotificationBuilder treats null and
            // "default" as the system sound.
            sound = soundObject != null ? soundObject.toString() : null;
        }

        /**
         * Overrides values set earlier, applying each one only when it has the expected type;
         * wrong-typed or empty entries leave the earlier value in place.
         */
        private void analiseParams(@Nullable MRGSMap params) {
            if (params == null) {
                return;
            }

            Resources res = context.getResources();

            Object smallIconObject = params.valueForKey(PARAMS_SMALL_ICON_KEY);
            if (smallIconObject instanceof String && !smallIconObject.equals("")) {
                // Unlike the defaults, per-push icons are looked up only as drawables. A name that
                // exists only under mipmap yields 0 and so replaces the default icon with none.
                smallIcon = res.getIdentifier((String) smallIconObject, TYPE_DRAWABLE, context.getPackageName());
            }

            Object largeIconObject = params.valueForKey(PARAMS_LARGE_ICON_KEY);
            if (largeIconObject instanceof String && !largeIconObject.equals("")) {
                largeIcon = res.getIdentifier((String) largeIconObject, TYPE_DRAWABLE, context.getPackageName());
            }

            Object vibrateObject = params.valueForKey(PARAMS_VIBRATE_KEY);
            if (vibrateObject instanceof Boolean) {
                shouldVibrate = (Boolean) vibrateObject;
            }

            Object visibilityObject = params.valueForKey(PARAMS_VISIBILITY_KEY);
            if (visibilityObject instanceof Integer) {
                // Stored as given and applied by the builder unless it is DEFAULT_VISIBILITY.
                visibility = (Integer) visibilityObject;
            }

            // The cast throws ClassCastException if custom_notification is present but not a map;
            // when the key is absent the field stays null.
            customNotification = (MRGSMap) params.get(PARAMS_CUSTOM_NOTIFICATION_KEY);
        }

        @Override
        public void show() {
            // The delegate is told of every push, including pushes that are not displayed because
            // the app is active.
            callDelegate();

            if (!MRGService.instance()._isAppActive) {
                // The group is created before the channel because createChannelIfNeeded assigns
                // channelGroupId as the channel's group; the channel must exist before notify so
                // the notification can be placed in it.
                createChannelGroupIfNeeded();
                createChannelIfNeeded();

                // Building the notification here calls this object's contentIntent and
                // customContentView.
                NotificationManagerCompat.from(context).notify(notificationId, createNotification());
            } else {
                MRGSLog.v(TAG + " App is active. Server push will not be shown.");
            }
        }

        @NonNull
        @Override
        protected PendingIntent contentIntent() {
            // Tapping the notification opens MRGSGCMActivity with the title, message, id and raw
            // payload as extras.
            Intent notificationIntent = new Intent(context, MRGSGCMActivity.class);
            notificationIntent.putExtra(MRGS_NOTIFICATION_TITLE_KEY, title);
            notificationIntent.putExtra(MRGS_NOTIFICATION_MESSAGE_KEY, message);
            notificationIntent.putExtra(MRGS_NOTIFICATION_ID_KEY, notificationId);

            if (developerPayloadJson != null) {
                notificationIntent.putExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY, developerPayloadJson);
            }

            // SINGLE_TOP together with CLEAR_TOP reuses an existing instance of the activity,
            // clearing anything above it, instead of stacking a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code is the notification id, and FLAG_UPDATE_CURRENT rewrites the extras
            // of a matching existing PendingIntent. Local notifications add 1000 to their id, so
            // local id 5 and push ref 5 get codes 1005 and 5.
            return PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        @Nullable
        @Override
        protected RemoteViews customContentView() {
            // Without a custom_notification map the standard template is used.
            if (context == null || customNotification == null) {
                return null;
            }

            // The layout name is resolved at runtime. An unknown name gives 0, and the
            // notification then falls back to the standard view.
            String layout = (String)customNotification.get(PARAMS_CUSTOM_NOTIFICATION_LAYOUT_KEY);
            int layoutId = MRGSResources.getLayoutByName(context, layout);
            if (layoutId == 0) {
                return null;
            }

            // createNotificationBuilder installs this same RemoteViews as both the collapsed and
            // the expanded view.
            RemoteViews contentView = new RemoteViews(context.getPackageName(), layoutId);
            withImages(contentView, customNotification);
            withTexts(contentView, customNotification);
            return contentView;
        }

        /**
         * images maps view id names to drawable names, and an entry is skipped silently when
         * either name fails to resolve. Non-string keys or values make the casts throw.
         */
        private void withImages(RemoteViews remoteViews, MRGSMap custom) {
            MRGSMap images = (MRGSMap) custom.get(PARAMS_CUSTOM_NOTIFICATION_IMAGES_KEY);
            if (images == null) return;

            for (Map.Entry<Object, Object> entry : images.entrySet()) {
                String idString = (String)entry.getKey();
                String imageString = (String)entry.getValue();
                int viewId = MRGSResources.getViewIdByName(context, idString);
                int imageId = MRGSResources.getDrawableIdByName(context, imageString);

                if (viewId == 0 || imageId == 0) {
                    continue;
                }

                remoteViews.setImageViewResource(viewId, imageId);
            }
        }

        /**
         * texts maps view id names to a placeholder or to literal text. For example
         * {"tv_head":"$TITLE$","tv_note":"Hello"} sets tv_head to the parsed title and tv_note to
         * "Hello"; unknown view names are skipped.
         */
        private void withTexts(RemoteViews remoteViews, MRGSMap custom) {
            MRGSMap texts = (MRGSMap) custom.get(PARAMS_CUSTOM_NOTIFICATION_TEXTS_KEY);
            if (texts == null) return;

            for (Map.Entry<Object, Object> entry : texts.entrySet()) {
                String idString = (String)entry.getKey();
                String templateString = (String)entry.getValue();
                int viewId = MRGSResources.getViewIdByName(context, idString);

                if (viewId == 0) {
                    continue;
                }

                if (templateString.equals(TITLE_TEMPLATE)) {
                    remoteViews.setTextViewText(viewId, title);
                } else if (templateString.equals(MESSAGE_TEMPLATE)) {
                    remoteViews.setTextViewText(viewId, message);
                } else {
                    remoteViews.setTextViewText(viewId, templateString);
                }
            }
        }

        @Override
        protected void callDelegate() {
            // The push delegate comes from MRGSPushNotificationHandler, while LocalNotification
            // asks the notification center for its local delegate.
            MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate =
                    MRGSPushNotificationHandler.getDelegate();
            if (delegate != null) {
                MRGSLog.v(TAG + " has delegate");

                // The delegate always receives a non-null map: an empty one when there is no
                // params JSON or when decoding fails. A null parse result makes asJsonString
                // throw, and that NullPointerException is caught below as well.
                MRGSMap developerPayload = new MRGSMap();
                if (developerPayloadJson != null) {
                    try {
                        developerPayload = MRGSJson.mapWithString(developerPayloadJson);
                        MRGSLog.v(developerPayload.asJsonString());
                    } catch (Exception ex) {
                        MRGSLog.v(TAG + " can not decode developerPayload");
                        developerPayload = new MRGSMap();
                    }
                }

                // The final false marks the notification as remote; LocalNotification passes true.
                delegate.receivedNotification(notificationId, title, message, developerPayload, false);
            } else {
                MRGSLog.v(TAG + " delegate is null");
            }
        }
    }

    /**
     * Notification built from the extras of an Intent. Several local notifications sharing a group
     * id can be collapsed into one inbox-style group notification, or into a custom layout with a
     * message counter.
     */
    private static class LocalNotification extends MRGSNotification {

        private static final String TAG = "LocalNotification";
        private static final String MRGS_NOTIFICATION_IS_LOCAL = "MRGSNotificationIsLocal";

        private static final String EXTRA_GROUP_ID = "group_id";
        /**
         * Added to notificationId to form the request code of the content PendingIntent.
         */
        private static final int REQUEST_CODE_BASE = 1000;

        /**
         * Defaults to 0 when the extra is missing, and 0 is still passed to the grouping store as
         * an ordinary group id.
         */
        private int notificationGroupId = 0;
        /**
         * View id in the custom layout that shows the group's message count. When it is nonzero,
         * the group display uses the custom layout instead of the inbox style.
         */
        @IdRes private int customGroupCounterId = 0;

        @Nullable private String groupTitle;
        @Nullable private String groupMessage;
        @Nullable private String developerPayloadJson;
        /**
         * Parsed payload handed to the delegate and the grouping store; it is never null after
         * analiseData.
         */
        @NonNull private MRGSMap developerPayload;


        /**
         * Kept because customContentView reads the custom layout extras from it each time the
         * notification is built.
         */
        @NonNull private final Intent data;

        private LocalNotification(@NonNull Context context, @NonNull Intent data) {
            super(context);

            this.data = data;

            // reset and clear default values of MRGSNotification class
            enableLights = false;
            // No extra turns lights or vibration back on, and these values reach the channel only
            // when createChannelIfNeeded creates it.
            shouldVibrate = false;

            analiseData();
        }

        private void analiseData() {
            // Missing ids default to 0, so local notifications without an id all share system id 0
            // and replace one another.
            notificationId = data.getIntExtra(MRGS_NOTIFICATION_ID_KEY, 0);
            notificationGroupId = data.getIntExtra(MRGS_NOTIFICATION_GROUP_ID_KEY, 0);

            // title and message are null when their extras are missing.
            title = data.getStringExtra(MRGS_NOTIFICATION_TITLE_KEY);
            message = data.getStringExtra(MRGS_NOTIFICATION_MESSAGE_KEY);

            // The channel extras override the base defaults only when they are present.
            String stringValue = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_ID_KEY);
            if (stringValue != null) {
                channelId = stringValue;
            }

            stringValue = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_NAME_KEY);
            if (stringValue != null) {
                channelName = stringValue;
            }

            stringValue = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_GROUP_ID_KEY);
            if (stringValue != null) {
                channelGroupId = stringValue;
            }

            stringValue = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_GROUP_NAME_KEY);
            if (stringValue != null) {
                channelGroupName = stringValue;
            }

            // DEFAULT_VISIBILITY when absent, which leaves the builder's visibility unset.
            visibility = data.getIntExtra(MRGS_NOTIFICATION_CHANNEL_VISIBILITY_KEY, DEFAULT_VISIBILITY);

            // Icons arrive as resource ids rather than names, unlike pushes; 0 means no icon.
            smallIcon = data.getIntExtra(MRGS_NOTIFICATION_SMALL_ICON_KEY, 0);
            largeIcon = data.getIntExtra(MRGS_NOTIFICATION_LARGE_ICON_KEY, 0);

            sound = data.getStringExtra(MRGS_NOTIFICATION_SOUND_KEY);

            groupTitle = data.getStringExtra(MRGS_NOTIFICATION_GROUP_TITLE_KEY);
            groupMessage = data.getStringExtra(MRGS_NOTIFICATION_GROUP_MESSAGE_KEY);

            badge = data.getIntExtra(MRGS_NOTIFICATION_BADGE_KEY, 0);
            customGroupCounterId = data.getIntExtra(MRGS_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY, 0);

            developerPayloadJson = data.getStringExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY);
            MRGSMap payload = null;
            if (developerPayloadJson != null) {
                // When the payload does not parse, payload stays null and is replaced by an empty
                // map, while developerPayloadJson still holds the raw string for contentIntent.
                payload = MRGSJson.mapWithString(developerPayloadJson);
            }

            developerPayload = payload != null ? payload : new MRGSMap();
        }

        @Override
        public void show() {
            // Every failure while showing is logged and swallowed, so removeLocalPush below still
            // runs.
            try {
                // The delegate is called first, whether or not the app is active.
                callDelegate();

                if (!MRGService.instance()._isAppActive) {
                    createChannelGroupIfNeeded();
                    createChannelIfNeeded();

                    MRGSPushNotificationGrouping grouping =
                            MRGSPushNotificationGrouping.instance(context);

                    // The message is added to the group before the display form is chosen, so the
                    // group count and the inbox lines include this notification.
                    grouping.add(notificationGroupId, notificationId, developerPayload, message);
                    // A visible group is posted under the group's own system id, replacing the
                    // earlier group notification; otherwise this notification is posted under its
                    // own id.
                    if (grouping.isGroupVisible(notificationGroupId)) {
                        Notification groupNotification = createGroupNotification();
                        // Dismissing either form sends the group id to
                        // MRGSNotificationDeleteReceiver through deleteIntent.
                        groupNotification.deleteIntent = deleteIntent();

                        NotificationManager manager =
                                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.notify(grouping.getNotificationId(notificationGroupId), groupNotification);
                    } else {
                        Notification notification = createNotification();
                        notification.deleteIntent = deleteIntent();

                        NotificationManager manager =
                                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                        manager.notify(notificationId, notification);
                    }

                    // Recorded only when a notification was actually posted.
                    MRGSMetrics.addMetric(-6, 1, 0, notificationId);

                    MRGSLog.v(TAG + " showNotification");
                } else {
                    MRGSLog.v(TAG + " App is active. Local push will not be shown.");
                }
            } catch (Throwable e) {
                MRGSLog.error(e);
            }

            // Outside the try, so removeLocalPush is called for this id whether the notification
            // was posted, skipped while active, or failed.
            MRGSNotificationCenterImpl.getInstance().removeLocalPush(notificationId);
        }

        @NonNull
        @Override
        protected PendingIntent contentIntent() {
            Intent notificationIntent = new Intent(context, MRGSGCMActivity.class);
            notificationIntent.putExtra(MRGS_NOTIFICATION_TITLE_KEY, title);
            notificationIntent.putExtra(MRGS_NOTIFICATION_MESSAGE_KEY, message);
            notificationIntent.putExtra(MRGS_NOTIFICATION_ID_KEY, notificationId);
            // The group id and the local flag let the receiving activity tell local notifications
            // from pushes and know which group was opened.
            notificationIntent.putExtra(MRGS_NOTIFICATION_GROUP_ID_KEY, notificationGroupId);
            notificationIntent.putExtra(MRGS_NOTIFICATION_IS_LOCAL, true);

            if (developerPayloadJson != null) {
                notificationIntent.putExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY, developerPayloadJson);
            }

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // local notifications use request codes offset from the notification id
            int requestCode = notificationId + REQUEST_CODE_BASE;
            // For example, id 7 gives request code 1007; FLAG_UPDATE_CURRENT refreshes the extras
            // when that code is reused.
            return PendingIntent.getActivity(context, requestCode,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        @Nullable
        @Override
        protected RemoteViews customContentView() {
            // The layout arrives as a resource id, and 0 or a missing extra gives the standard
            // view. Images, texts and the counter are applied in that order.
            int customLayoutId = data.getIntExtra(MRGS_NOTIFICATION_CUSTOM_VIEW_ID_KEY, 0);
            if (customLayoutId != 0) {
                RemoteViews contentView = new RemoteViews(context.getPackageName(), customLayoutId);
                withImages(contentView);
                withTexts(contentView);
                withCounts(contentView);
                return contentView;
            }

            return null;
        }

        /**
         * The JSON maps view ids written as decimal strings to drawable ids; for example {"12":
         * 34} puts drawable 34 into view 12. Parse or cast failures propagate up to show, which
         * logs them and skips posting.
         */
        private void withImages(@NonNull RemoteViews remoteViews) {
            String images = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_IMAGE_KEY);
            if (!TextUtils.isEmpty(images)) {
                MRGSMap map = MRGSJson.mapWithString(images);
                for (Map.Entry<Object, Object> entry : map.entrySet()) {
                    remoteViews.setImageViewResource(Integer.parseInt((String)entry.getKey()), (Integer)entry.getValue());
                }
            }
        }

        /**
         * Applies two optional JSON maps in turn. When both name the same view, the literal text
         * from the second map wins because it is set last.
         */
        private void withTexts(@NonNull RemoteViews remoteViews) {
            // view id -> string resource id
            String texts = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_TEXT_KEY);
            if (!TextUtils.isEmpty(texts)) {
                MRGSMap map = MRGSJson.mapWithString(texts);
                for (Map.Entry<Object, Object> entry : map.entrySet()) {
                    String viewId = (String)entry.getKey();
                    // The value must be an Integer string resource id, resolved through the
                    // context's resources.
                    String text = context.getResources().getString((Integer)entry.getValue());
                    remoteViews.setTextViewText(Integer.parseInt(viewId), text);
                }
            }

            // view id -> literal text
            texts = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY);
            if (!TextUtils.isEmpty(texts)) {
                MRGSMap map = MRGSJson.mapWithString(texts);
                for (Map.Entry<Object, Object> entry : map.entrySet()) {
                    String viewId = (String)entry.getKey();
                    String text = (String)entry.getValue();
                    remoteViews.setTextViewText(Integer.parseInt(viewId), text);
                }
            }
        }

        private void withCounts(@NonNull RemoteViews remoteViews) {
            // Runs only when a counter view id was supplied.
            if (this.customGroupCounterId != 0) {
                MRGSPushNotificationGrouping grouping =  MRGSPushNotificationGrouping.instance(context);

                // The list already includes the current message, because show adds it to the group
                // before building.
                List<String> strings = grouping.getGroupMessages(notificationGroupId);
                if (strings.size() > 1) { // counter is shown only when the group holds more than one message
                    remoteViews.setTextViewText(customGroupCounterId, String.valueOf(strings.size()));
                    remoteViews.setViewVisibility(customGroupCounterId, View.VISIBLE);
                } else {
                    // Hidden for a single message, so a lone notification shows no counter.
                    remoteViews.setViewVisibility(customGroupCounterId, View.GONE);
                }
            }
        }

        @Override
        protected void callDelegate() {
            MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate =
                    MRGSNotificationCenterImpl.getInstance().getLocalDelegate();
            if (delegate != null) {
                // true marks the notification as local.
                delegate.receivedNotification(notificationId, title, message, developerPayload, true);
            }
        }

        /**
         * With a counter view, the group is shown through the custom layout, built by
         * createNotification with withCounts, instead of the inbox style.
         */
        private Notification createGroupNotification() {
            if (customGroupCounterId != 0) {
                return createNotification();
            }

            // The group title and group message replace the notification's own; either may be null
            // if its extra was missing.
            NotificationCompat.Builder notificationBuilder =
                    createNotificationBuilder(groupTitle, groupMessage);

            NotificationCompat.InboxStyle inboxStyle =
                    new NotificationCompat.InboxStyle(notificationBuilder);

            MRGSPushNotificationGrouping grouping =  MRGSPushNotificationGrouping.instance(context);

            // The inbox lists at most 5 messages; for example, 8 messages give 5 lines and the
            // summary "+3 more".
            int max = 5;
            int skipped = 0;
            int current = 0;

            List<String> strings = grouping.getGroupMessages(notificationGroupId);
            for (String line : strings) {
                if (current < max) {
                    inboxStyle.addLine(line);
                } else {
                    skipped++;
                }

                current++;
            }

            if (skipped > 0) {
                String summary = "+" + skipped + " more";
                inboxStyle.setSummaryText(summary);
            }

            Notification notification = inboxStyle.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            return notification;
        }

        /**
         * The request code is the group id, so every notification of one group shares it.
         * FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with that code, so the receiver
         * gets a fresh intent.
         */
        private PendingIntent deleteIntent() {
            Intent deleteIntent =
                    new Intent(context, MRGSNotificationDeleteReceiver.class);
            deleteIntent.putExtra(EXTRA_GROUP_ID, notificationGroupId);

            return PendingIntent.getBroadcast(
                    context,
                    notificationGroupId,
                    deleteIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Shared state and building logic. Subclasses fill the protected fields in their constructors,
     * and show then uses the final helpers. createNotificationBuilder calls the abstract
     * contentIntent and customContentView, so those must work once the fields are set.
     */
    abstract static class MRGSNotification {

        private static final String TAG = "MRGSNotification";

        /**
         * Intent extra keys, used both to read local notification data and to write the extras
         * passed to MRGSGCMActivity.
         */
        static final String MRGS_NOTIFICATION_TITLE_KEY = "MRGSNotificationTitle";
        static final String MRGS_NOTIFICATION_MESSAGE_KEY = "MRGSNotificationMessage";
        static final String MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY = "MRGSNotificationDeveloperPayload";
        static final String MRGS_NOTIFICATION_ID_KEY = "MRGSNotificationId";
        static final String MRGS_NOTIFICATION_SOUND_KEY = "MRGSNotificationSound";
        static final String MRGS_NOTIFICATION_CHANNEL_ID_KEY = "MRGSLargeNotificationChannelId";
        static final String MRGS_NOTIFICATION_CHANNEL_NAME_KEY = "MRGSLargeNotificationChannelName";
        static final String MRGS_NOTIFICATION_CHANNEL_VISIBILITY_KEY = "MRGSLargeNotificationChannelVisibility";
        static final String MRGS_NOTIFICATION_CHANNEL_GROUP_ID_KEY = "MRGSLargeNotificationChannelGroupId";
        static final String MRGS_NOTIFICATION_CHANNEL_GROUP_NAME_KEY = "MRGSLargeNotificationChannelGroupName";
        static final String MRGS_NOTIFICATION_SMALL_ICON_KEY = "MRGSNotificationIcon";
        static final String MRGS_NOTIFICATION_LARGE_ICON_KEY = "MRGSLargeNotificationIcon";
        static final String MRGS_NOTIFICATION_GROUP_ID_KEY = "MRGSNotificationGroupId";
        static final String MRGS_NOTIFICATION_GROUP_TITLE_KEY = "MRGSNotificationGroupTitle";
        static final String MRGS_NOTIFICATION_GROUP_MESSAGE_KEY = "MRGSNotificationGroupMessage";
        static final String MRGS_NOTIFICATION_CUSTOM_VIEW_ID_KEY = "MRGSNotificationCustomViewId";
        static final String MRGS_NOTIFICATION_CUSTOM_IMAGE_KEY = "MRGSNotificationCustomImage";
        static final String MRGS_NOTIFICATION_CUSTOM_TEXT_KEY = "MRGSNotificationCustomText";
        static final String MRGS_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY = "MRGSNotificationCustomTextStrings";
        static final String MRGS_NOTIFICATION_BADGE_KEY = "MRGSNotificationBadgeNumber";
        static final String MRGS_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY = "MRGSNotificationCustomGroupCounterId";

        /**
         * Sentinel meaning "leave visibility unset"; it lies outside the Notification visibility
         * constants -1, 0 and 1.
         */
        static protected final int DEFAULT_VISIBILITY = -1000;

        protected Context context;
        protected int notificationId;

        /**
         * Defaults used when no channel data is given; both subclasses may override them.
         */
        @NonNull protected String channelId = "MRGS_DEFAULT_CHANNEL";
        @NonNull protected String channelName = "Default";

        @NonNull protected String channelGroupId = "MRGS_DEFAULT_CHANNEL_GROUP";
        @NonNull protected String channelGroupName = "Default";

        @NonNull protected String title;
        @Nullable protected String message;

        protected int badge = 0;
        @Nullable protected String sound = null;

        /**
         * The base defaults turn both on, and LocalNotification turns both off.
         */
        protected boolean enableLights = true;
        protected boolean shouldVibrate = true;
        protected int visibility = DEFAULT_VISIBILITY;

        /**
         * 0 means no icon: the small icon is then not set, and the large icon decodes to nothing.
         */
        @IdRes protected int smallIcon = 0;
        @IdRes protected int largeIcon = 0;

        /**
         * A private constructor, so only classes nested in NotificationHelper can subclass it.
         */
        private MRGSNotification(@NonNull Context applicationContext) {
            context = applicationContext;
        }

        public abstract void show();

        @NonNull
        protected abstract PendingIntent contentIntent();

        @Nullable
        protected abstract RemoteViews customContentView();

        protected abstract void callDelegate();

        /**
         * The group is created only when missing, so an existing group keeps its original name.
         */
        protected final void createChannelGroupIfNeeded() {
            MRGSNotificationCenter center = MRGSNotificationCenterImpl.getInstance();

            if (!center.isNotificationGroupExists(context, channelGroupId)) {
                MRGSPushNotification.MRGSPushNotificationChannelsGroup group =
                        new MRGSPushNotification.MRGSPushNotificationChannelsGroup();
                group.Id = channelGroupId;
                group.Name = channelGroupName;

                center.createNotificationChannelGroup(context, group);
                MRGSLog.v(TAG + " notification group created: " + channelGroupId);
            } else {
                MRGSLog.v(TAG + " notification group exists: " + channelGroupId);
            }
        }

        /**
         * The channel is created only when missing, so an existing channel keeps its original
         * name, group, lights, vibration and sound; later notifications cannot change them here.
         */
        protected final void createChannelIfNeeded() {
            MRGSNotificationCenter center = MRGSNotificationCenterImpl.getInstance();

            if (!center.isNotificationChannelExists(context, channelId)) {
                MRGSPushNotification.MRGSPushNotificationChannel channel =
                        new MRGSPushNotification.MRGSPushNotificationChannel();
                channel.Id = channelId;
                channel.Name = channelName;
                channel.Group = channelGroupId;
                channel.ShowLights = enableLights;
                channel.ShouldVibrate = shouldVibrate;

                // A null or empty sound leaves channel.Sound unset, whereas the builder treats
                // null as the default sound.
                if (!MRGSStringUtils.isEmpty(sound)) {
                    channel.Sound = sound;
                }

                center.createNotificationChannel(context, channel);
                MRGSLog.v(TAG + " notification channel created: " + channelId);
            } else {
                MRGSLog.v(TAG + " notification channel exists: " + channelId);
            }
        }

        @NonNull
        protected final Notification createNotification() {
            // Uses the notification's own title and message; createGroupNotification calls the
            // builder with the group texts instead.
            return createNotificationBuilder(title, message).build();
        }

        @NonNull
        protected final NotificationCompat.Builder createNotificationBuilder(String title, String message) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent())
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            if (smallIcon != 0) {
                notificationBuilder.setSmallIcon(smallIcon);
            }

            // A null result, meaning no decodable bitmap such as when largeIcon is 0, leaves the
            // large icon unset.
            Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
            if (largeIconBitmap != null) {
                notificationBuilder.setLargeIcon(largeIconBitmap);
            }

            // A badge of 0 or below sets no number.
            if (badge > 0) {
                notificationBuilder.setNumber(badge);
            }

            int defaults = 0;

            if (shouldVibrate) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }

            setVisibility(notificationBuilder, visibility);

            if (sound == null || sound.equals("default")) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
                notificationBuilder.setSound(uri);
            }

            // defaults holds at most the vibrate and sound bits; enableLights affects only the
            // channel, never these defaults.
            notificationBuilder.setDefaults(defaults);

            // customContentView runs on every build, so a local group counter reflects the group
            // size at that moment.
            RemoteViews contentView = customContentView();
            if (contentView != null) {
                notificationBuilder.setCustomContentView(contentView);
                notificationBuilder.setCustomBigContentView(contentView);
            }

            // Must come last: for VISIBILITY_PUBLIC the public version is built from this fully
            // configured builder, so the lock screen shows the same content.
            setPublicVersion(notificationBuilder, visibility);
            return notificationBuilder;
        }

        private void setVisibility(@NonNull NotificationCompat.Builder notificationBuilder, int value) {
            // DEFAULT_VISIBILITY keeps the builder's own default visibility.
            if (value != DEFAULT_VISIBILITY) {
                notificationBuilder.setVisibility(value);
            }
        }

        private void setPublicVersion(@NonNull NotificationCompat.Builder notificationBuilder, int visibility) {
            if (visibility == Notification.VISIBILITY_PUBLIC) {
                notificationBuilder.setPublicVersion(notificationBuilder.build());
            }
        }
    }
}
