/*
 * Implements the notification center as a lazily created singleton that resolves push icon names
 * from options, schedules and stores local notifications, and wraps Android notification channel
 * management. initialize(Bundle) must run before local pushes work. It fixes the icons, starts
 * push messaging and restores the enabled flags. It then reports any tracked pending or clicked
 * notification and reloads saved local pushes, sending each back through addLocalPush. Local
 * pushes live as JSON strings in localNotifications, which is written to a single file after every
 * add or remove; add, remove and both read methods lock on that list. Remote delegates are
 * forwarded to MRGSPushNotificationHandler, while local ones go into two wrappers owned here.
 */
package ru.pelraro.mrgservice;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.internal.MRGSPushMessaging;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSNotificationCenterImpl implements MRGSNotificationCenter {
    private static final String TAG = MRGSNotificationCenterImpl.class.getSimpleName();
    /**
     * Option keys read by updateOptions from the push options bundle.
     */
    private static final String OPTION_PUSH_ICON_KEY = "pushIcon";
    private static final String OPTION_PUSH_LARGE_ICON_KEY = "pushLargeIcon";
    /**
     * File name appended to the app's writable path to form savePath.
     */
    private static final String LOCAL_PUSH_FILE_NAME = "localPush.buf";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object.
     */
    private static volatile MRGSNotificationCenter instance = null;

    /**
     * Resource names, not ids, filled by updateOptions and never cleared, so values from an
     * earlier initialize survive a later call whose bundle lacks the keys.
     */
    private String pushIcon;
    private String pushLargeIcon;

    /**
     * Created once and returned by the local delegate getters; the setters pass new delegates to
     * these same objects instead of replacing them, so the getters hand out one instance
     * throughout.
     */
    private final MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter singleDelegate =
            new MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter("Local");
    private final MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper groupDelegate =
            new MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper("Local");

    /**
     * Set lazily by initPath and stays null until a method that needs the file runs.
     */
    private String savePath = null;
    /**
     * Stored local pushes as JSON strings in insertion order, mirrored to savePath after each
     * change.
     */
    private final MRGSList localNotifications = new MRGSList();

    /**
     * Per-message-type enabled flags; they must be restored before loadLocalPush, which checks
     * them for every reloaded push.
     */
    private final NotificationCenterState state = new NotificationCenterState();

    private MRGSNotificationCenterImpl() {}

    /**
     * Double-checked locking: the unsynchronized first check keeps later calls lock-free, and the
     * second check stops two threads that both saw null from creating two instances.
     */
    public static MRGSNotificationCenter getInstance() {
        if (instance == null) {
            synchronized (MRGSNotificationCenterImpl.class) {
                if (instance == null) {
                    instance = new MRGSNotificationCenterImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false, before push messaging is started, when no small icon name could be resolved.
     */
    public static boolean initialize(@Nullable final Bundle pushOptions) {
        MRGSNotificationCenterImpl notificationCenter = (MRGSNotificationCenterImpl) getInstance();
        boolean isOptionsCorrect = notificationCenter.updateOptions(pushOptions);
        if (!isOptionsCorrect) {
            return false;
        }

        MRGSPushMessaging.init(pushOptions);
        MRGSPushMessaging.getInstance().initialize(MRGService.getAppContext());
        // Restore the flags before loadLocalPush, because each reloaded push passes through
        // addLocalPush, which returns early when local notifications are disabled or the icons are
        // unset; such entries are left out of the freshly cleared list.
        notificationCenter.state.restoreState();
        notificationCenter.initPush();
        notificationCenter.loadLocalPush(MRGService.getAppContext());

        MRGSIntegrationCheck.getInstance().pushNotificationsInitialized();

        return true;
    }

    /*package*/  static boolean initialize() {
        // Reads options from the settings file instead; returns false when there is no application
        // context yet.
        Context context = MRGService.getAppContext();
        if (context != null) {
            MRGSSettings settings = new MRGSSettings();
            settings.readSettingFile(context);
            return initialize(settings.getOptions());
        }

        return false;
    }

    /*package*/  static boolean isInitialized() {
        // True once updateOptions has produced both names; updateOptions sets the large icon
        // whenever the small one is set, so in practice this follows the small icon.
        MRGSNotificationCenter notificationCenter = getInstance();
        return notificationCenter.getPushIcon() != null && notificationCenter.getPushLargeIcon() != null;
    }

    /**
     * Rebuilds the in-memory list from the saved file: it clears the list, then passes each
     * non-null stored JSON back through addLocalPush, which re-arms alarms still in the future,
     * appends the entry again and rewrites the file. Entries that addLocalPush refuses are not
     * re-added. When open returns null the list stays empty.
     */
    private void loadLocalPush(Context context) {
        MRGSLog.v(TAG + " loadLocalPush");
        initPath(context);
        MRGSList list = MRGSList.open(savePath);
        localNotifications.clear();
        if (list != null) {
            for (Object object : list) {
                if (object == null) {
                    continue;
                }
                MRGSPushNotification notification = MRGSPushNotification.create(object.toString());
                addLocalPush(notification);
            }
        }
        MRGSLog.v(TAG + " loadLocalPush = " + localNotifications);
    }


    /**
     * Computes the path once; later calls keep the first value even when given another context.
     */
    private void initPath(Context context) {
        if (savePath == null) {
            savePath = MRGSFileManager.getWritableAppPath(context) + LOCAL_PUSH_FILE_NAME;
        }
    }

    /**
     * Each pending or clicked id is removed from the tracker before it is tracked, so a later
     * initialize does not find and report the same id again.
     */
    private void initPush() {
        if (NotificationTracker.hasPendingNotification()) {
            long pendingId = NotificationTracker.getPendingNotification();
            NotificationTracker.removePendingNotification();
            NotificationTracker.trackPending(pendingId);
        }

        if (NotificationTracker.hasClickedNotification()) {
            long clickId = NotificationTracker.getClickedNotification();
            NotificationTracker.removeClickedNotificationAction();
            NotificationTracker.trackClick(clickId);
        }

        MRGSPushNotificationHandler.runService();
    }

    /**
     * Values in the bundle override earlier ones. A missing or empty small icon falls back to the
     * entry name of the application icon, and a missing or empty large icon copies the small one.
     * For example, options with pushIcon "notif" and no pushLargeIcon give pushIcon =
     * pushLargeIcon = "notif". The result is false only if pushIcon is still null.
     */
    private boolean updateOptions(Bundle options) {
        if (options != null) {
            if (options.containsKey(OPTION_PUSH_ICON_KEY)) {
                pushIcon = (String) options.get(OPTION_PUSH_ICON_KEY);
            }
            if (options.containsKey(OPTION_PUSH_LARGE_ICON_KEY)) {
                pushLargeIcon = (String) options.get(OPTION_PUSH_LARGE_ICON_KEY);
            }
        }

        if (pushIcon == null || pushIcon.length() == 0) {
            Context context = MRGService.getAppContext();
            // This fallback reads the application context directly, so it needs MRGService to have
            // one already.
            int id = context.getApplicationInfo().icon;
            pushIcon = context.getResources().getResourceEntryName(id);
        }

        if (pushLargeIcon == null || pushLargeIcon.length() == 0) {
            pushLargeIcon = pushIcon;
        }

        return pushIcon != null;
    }

    @Override
    public @Nullable String getPushIcon() {
        return pushIcon;
    }

    @Override
    public @Nullable String getPushLargeIcon() {
        return pushLargeIcon;
    }

    @Override
    public @NonNull MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getLocalDelegate() {
        return singleDelegate;
    }

    @Override
    public void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate) {
        singleDelegate.setDelegate(delegate);
    }

    @Override
    @Deprecated
    public void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        // Adapts the older delegate type and forwards it to the Ex overload, so both overloads
        // feed the same wrapper.
        setLocalDelegate(PushNotificationDelegateAdapter.from(delegate));
    }

    @Override
    public @NonNull MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate getLocalGroupDelegate() {
        return groupDelegate;
    }

    @Override
    public void setLocalGroupDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate delegate) {
        groupDelegate.setDelegate(delegate);
    }

    @Override
    @Deprecated
    public void setLocalGroupDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate) {
        // Same adaptation for group delegates, ending in the same groupDelegate wrapper.
        setLocalGroupDelegate(PushNotificationGroupDelegateAdapter.from(delegate));
    }

    @Override
    public @NonNull MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getRemoteDelegate() {
        // Remote delegates are not stored here; the handler keeps them.
        return MRGSPushNotificationHandler.getDelegate();
    }

    @Override
    public void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate) {
        // A null delegate is ignored, leaving the previously set remote delegate in place.
        if (delegate != null) {
            MRGSLog.v(TAG + ".setRemoteDelegate");
            MRGSPushNotificationHandler.setDelegate(delegate);
        }
    }

    @Override
    @Deprecated
    public void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        setRemoteDelegate(PushNotificationDelegateAdapter.from(delegate));
    }

    /**
     * Turns a notification into an Intent with extras for MRGSLocalPushBroadcastReceiver and arms
     * an RTC_WAKEUP alarm for it if its date is still ahead. Once past the two early checks, its
     * JSON is always recorded in the saved list. Returns silently when the icons were never
     * resolved or local notifications are disabled.
     */
    @Override
    public void addLocalPush(@NonNull final MRGSPushNotification notification) {
        if (!isInitialized()) {
            MRGSLog.v(TAG + " is disabled. So addLocalPush does nothing.");
            return;
        }

        // 2 is the local notifications message type
        if (!isNotificationsEnabled(2)) {
            MRGSLog.v(TAG + " local notifications are disabled.");
            return;
        }

        MRGSLog.v(TAG + " addLocalPush");

        Context context = MRGService.getAppContext();
        int id = notification.getId();
        String message = notification.getMessage();
        initPath(context);
        String defaultTitle;
        String packageName = context.getPackageName();
        // The package name serves as the title fallback if the label lookup below fails.
        defaultTitle = context.getPackageName();

        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                defaultTitle = packageManager.getApplicationLabel(applicationInfo).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }

        // getIdentifier returns 0 when no resource matches, so the name is tried first as a
        // drawable and then as a mipmap; if both miss, 0 is sent as the icon.
        int icon = context.getResources().getIdentifier(
                notification.getIcon(),
                "drawable",
                packageName);

        if (icon == 0) {
            icon = context.getResources().getIdentifier(
                    notification.getIcon(),
                    "mipmap",
                    packageName);
        }

        String title = notification.getTitle();

        // Only null triggers the fallback; an empty title is kept as is.
        if (title == null) {
            title = defaultTitle;
        }

        long date = notification.getDate().getTime();
        String sound = notification.getSound();
        int badge = notification.getBadgeNumber();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Id, text, icon, sound, badge, group, custom view and visibility extras are always set;
        // the payload, custom maps, large icon and channel fields below are added only when
        // present, so a missing key means unset.
        Intent intent = new Intent(context, MRGSLocalPushBroadcastReceiver.class);
        intent.putExtra("MRGSNotificationId",       id);
        intent.putExtra("MRGSNotificationTitle",    title);
        intent.putExtra("MRGSNotificationMessage",  message);
        intent.putExtra("MRGSNotificationIcon",     icon);
        intent.putExtra("MRGSNotificationSound",    sound);
        intent.putExtra("MRGSNotificationBadgeNumber", badge);
        intent.putExtra("MRGSNotificationGroupId", notification.getGroupId());
        intent.putExtra("MRGSNotificationGroupMessage", notification.getGroupMessage());
        intent.putExtra("MRGSNotificationGroupTitle", notification.getGroupTitle());
        intent.putExtra("MRGSNotificationCustomViewId", notification.getCustomViewId());
        intent.putExtra("MRGSNotificationCustomGroupCounterId", notification.getCustomGroupCounterId());
        intent.putExtra("MRGSLargeNotificationChannelVisibility", notification.getVisibility());

        MRGSMap customImageList = notification.getCustomImage();
        MRGSMap customTextList = notification.getCustomText();
        MRGSMap customTextStringsList = notification.getCutomTextStrings();
        MRGSMap developer = notification.getDeveloperPayload();
        // Only the developer payload is null-checked; the three custom maps are read for size
        // directly.
        if (developer != null && developer.size() > 0) {
            intent.putExtra("MRGSNotificationDeveloperPayload", developer.asJsonString());
        }

        if (customImageList.size() > 0) {
            intent.putExtra("MRGSNotificationCustomImage", customImageList.asJsonString());
        }

        if (customTextList.size() > 0) {
            intent.putExtra("MRGSNotificationCustomText", customTextList.asJsonString());
        }

        if (customTextStringsList.size() > 0) {
            intent.putExtra("MRGSNotificationCustomTextStrings", customTextStringsList.asJsonString());
        }

        // The large icon uses the same drawable-then-mipmap lookup and is added only when a name
        // was given; a name that matches neither is sent as 0.
        if (notification.getLargeIcon() != null) {
            int largeIcon = context.getResources().getIdentifier(
                    notification.getLargeIcon(),
                    "drawable",
                    packageName);
            if (largeIcon == 0) {
                largeIcon = context.getResources().getIdentifier(
                        notification.getLargeIcon(),
                        "mipmap",
                        packageName);
            }
            intent.putExtra("MRGSLargeNotificationIcon",                  largeIcon);
        }

        if (notification.getChannelId() != null) {
            intent.putExtra("MRGSLargeNotificationChannelId",             notification.getChannelId());
        }
        if (notification.getChannelName() != null) {
            intent.putExtra("MRGSLargeNotificationChannelName",           notification.getChannelName());
        }
        if (notification.getChannelGroupId() != null) {
            intent.putExtra("MRGSLargeNotificationChannelGroupId",        notification.getChannelGroupId());
        }
        if (notification.getChannelGroupName() != null) {
            intent.putExtra("MRGSLargeNotificationChannelGroupName",      notification.getChannelGroupName());
        }

        // A past or current date schedules nothing, but the push is still stored below. The
        // notification id is the request code, so FLAG_UPDATE_CURRENT puts the new extras on an
        // existing PendingIntent for that id, and AlarmManager.set replaces any alarm already
        // armed with it.
        if (date > System.currentTimeMillis()) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP, date, pendingIntent);
        }

        // The entry is appended even when one with the same id exists, so adding an id twice
        // stores two entries; removeLocalPush deletes all of them.
        synchronized (localNotifications) {
            localNotifications.add(notification.getJson());
            localNotifications.save(savePath);
        }
    }

    /**
     * Cancels the alarm and removes every stored entry whose id matches, saving after each
     * removal. The cancel Intent has no extras, yet it matches the scheduled one because
     * PendingIntent matching compares the request code and the Intent's component, not its extras.
     * An entry that fails to parse is logged and skipped.
     */
    @Override
    public void removeLocalPush(int notificationId) {
        synchronized (localNotifications) {
            Context context = MRGService.getAppContext();
            initPath(context);
            int i = 0;
            while (i < localNotifications.size()) {
                try {
                    MRGSPushNotification notification = MRGSPushNotification.create(localNotifications.get(i).toString());
                    if (notification != null && notification.getId() == notificationId) {
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        PendingIntent pi = PendingIntent.getBroadcast(context, notificationId, new Intent(context, MRGSLocalPushBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                        am.cancel(pi);

                        localNotifications.remove(i);
                        localNotifications.save(savePath);
                        MRGSLog.v(TAG + " Local Notification Manager removed notification by id " + notificationId);
                        // the next element has moved to index i, so check it without advancing
                        continue;
                    }
                } catch (Throwable e) {
                    Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                }
                i++;
            }
        }
    }

    /**
     * Parses every stored entry and keeps scanning after a match, so with duplicate ids the one
     * stored last wins; returns null when none match.
     */
    @Nullable
    @Override
    public MRGSPushNotification getLocalPush(int notificationId) {
        MRGSPushNotification localPush = null;
        synchronized (localNotifications) {
            for (int i = 0; i < localNotifications.size(); i++) {
                MRGSPushNotification notification = MRGSPushNotification.create(localNotifications.get(i).toString());
                if (notification.getId() == notificationId) {
                    localPush = notification;
                }
            }
        }
        return localPush;
    }

    /**
     * Builds a new list of parsed notifications under the lock and skips null entries, so changes
     * to the result do not touch the stored list.
     */
    @NonNull
    @Override
    public MRGSList getAllLocalPushes() {
        MRGSList result = new MRGSList();
        synchronized (localNotifications) {
            for (int i = 0; i < localNotifications.size(); i++) {
                Object data = localNotifications.get(i);
                if (data != null) {
                    MRGSPushNotification notification = MRGSPushNotification.create(data.toString());
                    result.add(notification);
                }
            }
        }
        return result;
    }

    @Override
    public void enableNotifications(int messageType) {
        MRGSLog.v(TAG + " enableNotifications with type: " + messageType);
        state.enableNotifications(messageType);
    }

    @Override
    public void disableNotifications(int messageType) {
        MRGSLog.v(TAG + " disableNotifications with type: " + messageType);
        state.disableNotifications(messageType);
    }

    @Override
    public boolean isNotificationsEnabled(int messageType) {
        return state.isNotificationsEnabled(messageType);
    }

    /**
     * Asks the system whether the app may post notifications at all, independently of the per-type
     * flags in state.
     */
    @Override
    public boolean areNotificationsEnabled(@NonNull final Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    @Override
    public void createNotificationChannel(@NonNull final Context context, @NonNull final MRGSPushNotification.MRGSPushNotificationChannel channel) {
        MRGSLog.function();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channel.Id, channel.Name, channel.Importance);
            if (!MRGSStringUtils.isEmpty(channel.Description)) {
                notificationChannel.setDescription(channel.Description);
            }
            notificationChannel.enableLights(channel.ShowLights);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(channel.ShouldVibrate);
            notificationChannel.setGroup(channel.Group);
            if(!MRGSStringUtils.isEmpty(channel.Sound)) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                notificationChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + channel.Sound), audioAttributes);
            }

            MRGSLog.vp(TAG + " createNotificationChannel: " + channel.toString());

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Does nothing below API 26; only the id and name are passed to the system.
     */
    @Override
    public void createNotificationChannelGroup(@NonNull final Context context, @NonNull final MRGSPushNotification.MRGSPushNotificationChannelsGroup group) {
        MRGSLog.function();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(group.Id, group.Name);

            MRGSLog.vp(TAG + " createNotificationChannelsGroup: " + group.toString());

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.createNotificationChannelGroup(notificationChannelGroup);
        }
    }

    /**
     * Built on getNotificationChannels, so below API 26 it always returns false; ids are compared
     * exactly.
     */
    @Override
    public boolean isNotificationChannelExists(@NonNull final Context context, @NonNull final String channelId) {
        List<MRGSPushNotification.MRGSPushNotificationChannel> channels = getNotificationChannels(context);
        for (MRGSPushNotification.MRGSPushNotificationChannel channel: channels) {
            if (channel.Id.equals(channelId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built on getNotificationChannelGroups, so below API 26 it always returns false.
     */
    @Override
    public boolean isNotificationGroupExists(@NonNull final Context context, @NonNull final String groupId) {
        List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> groups = getNotificationChannelGroups(context);
        for (MRGSPushNotification.MRGSPushNotificationChannelsGroup group: groups) {
            if (group.Id.equals(groupId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies each system channel into the SDK's channel type and returns an empty list below API
     * 26. Sound becomes the URI string, or an empty string when the channel has none, so callers
     * never see null there.
     */
    @Override
    public @NonNull List<MRGSPushNotification.MRGSPushNotificationChannel> getNotificationChannels(@NonNull final Context context) {
        MRGSLog.function();
        ArrayList<MRGSPushNotification.MRGSPushNotificationChannel> result = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            List<NotificationChannel> channels = notificationManagerCompat.getNotificationChannels();
            for (NotificationChannel channel: channels) {
                MRGSPushNotification.MRGSPushNotificationChannel data = new MRGSPushNotification.MRGSPushNotificationChannel();
                data.Id = channel.getId();
                data.Description = channel.getDescription();
                data.Group = channel.getGroup();
                data.Name = channel.getName().toString();
                data.ShouldVibrate = channel.shouldVibrate();
                data.ShowLights = channel.shouldShowLights();
                data.Importance = channel.getImportance();
                if (channel.getSound() != null) {
                    data.Sound = channel.getSound().toString();
                } else {
                    data.Sound = "";
                }
                result.add(data);
            }
        }
        return result;
    }

    /**
     * Same conversion for channel groups, keeping only the id and the name.
     */
    @Override
    public @NonNull List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> getNotificationChannelGroups(@NonNull final Context context) {
        MRGSLog.function();
        ArrayList<MRGSPushNotification.MRGSPushNotificationChannelsGroup> result = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            List<NotificationChannelGroup> groups = notificationManagerCompat.getNotificationChannelGroups();
            for (NotificationChannelGroup group : groups) {
                MRGSPushNotification.MRGSPushNotificationChannelsGroup data = new MRGSPushNotification.MRGSPushNotificationChannelsGroup();
                data.Id = group.getId();
                data.Name = group.getName().toString();
                result.add(data);
            }
        }
        return result;
    }

    /**
     * No version check here; NotificationManagerCompat does nothing on platforms without channels.
     */
    @Override
    public void deleteNotificationChannel(@NonNull final Context context, @NonNull final String channelId) {
        MRGSLog.function();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.deleteNotificationChannel(channelId);
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull final Context context, @NonNull final String groupId) {
        MRGSLog.function();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.deleteNotificationChannelGroup(groupId);
    }
}
