/*
 * Declares the notification API that MRGSNotificationCenterImpl.getInstance() supplies: the game
 * sets delegates, schedules and removes local notifications by id, switches notification types on
 * and off and manages Android channels. MRGSGCMActivity reads the local and group delegates from
 * it when a local notification is tapped, and the alarm receiver shows scheduled ones from the
 * extras that addLocalPush put in.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Local and remote notifications: the game's delegates, local notifications scheduled by time, the on/off state
 * of each type (2 local, 3 remote, any other both) and the notification channels and their groups.
 */
public interface MRGSNotificationCenter {
    @Nullable
    String getPushIcon();

    @Nullable
    String getPushLargeIcon();

    /**
     * Non-null by contract, so the tap handler calls it without a check even when the game never
     * set one.
     */
    @NonNull
    MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getLocalDelegate();

    /**
     * Null is accepted here, yet the getter must still return a non-null delegate.
     */
    void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate);

    /** @deprecated set the {@link MRGSPushNotificationHandler.MRGSPushNotificationExDelegate} instead. */
    @Deprecated
    void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate);

    /**
     * Called on a tap while the tapped notification's group is still shown, with all ids and
     * notifications of that group.
     */
    @NonNull
    MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate getLocalGroupDelegate();

    void setLocalGroupDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate delegate);

    /** @deprecated set the {@link MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate} instead. */
    @Deprecated
    void setLocalGroupDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate);

    @NonNull
    MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getRemoteDelegate();

    void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate);

    /** @deprecated set the {@link MRGSPushNotificationHandler.MRGSPushNotificationExDelegate} instead. */
    @Deprecated
    void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate);

    /**
     * Schedules the notification; removeLocalPush and getLocalPush then find it by its int id.
     */
    void addLocalPush(@NonNull MRGSPushNotification notification);

    void removeLocalPush(int notificationId);

    /**
     * Null when no local notification with that id is known.
     */
    @Nullable
    MRGSPushNotification getLocalPush(int notificationId);

    /**
     * Never null; with nothing scheduled the list is empty.
     */
    @NonNull
    MRGSList getAllLocalPushes();

    /**
     * The type follows the codes in the interface's comment.
     */
    void enableNotifications(int messageType);

    void disableNotifications(int messageType);

    boolean isNotificationsEnabled(int messageType);

    /**
     * Takes a context, unlike isNotificationsEnabled, which checks only a type's on/off state.
     */
    boolean areNotificationsEnabled(@NonNull Context context);

    void createNotificationChannel(@NonNull Context context,
                                   @NonNull MRGSPushNotification.MRGSPushNotificationChannel channel);

    void createNotificationChannelGroup(@NonNull Context context,
                                        @NonNull MRGSPushNotification.MRGSPushNotificationChannelsGroup group);

    /**
     * Looks a channel up by its id in the given context.
     */
    boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId);

    boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId);

    /**
     * Never null; the list may be empty.
     */
    @NonNull
    List<MRGSPushNotification.MRGSPushNotificationChannel> getNotificationChannels(@NonNull Context context);

    @NonNull
    List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> getNotificationChannelGroups(@NonNull Context context);

    /**
     * Channels and groups are deleted by id, the same ids the exists checks take.
     */
    void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId);

    void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId);
}
