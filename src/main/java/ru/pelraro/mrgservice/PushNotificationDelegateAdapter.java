/*
 * Lets a legacy notification delegate receive callbacks through the extended delegate interface by
 * forwarding click and receive events to it. The data map from the extended callbacks is
 * discarded, so the legacy delegate gets only the id, sender, message and remote flag.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Adapter for old notification delegate
 */
@SuppressWarnings("deprecation")
class PushNotificationDelegateAdapter implements MRGSPushNotificationHandler.MRGSPushNotificationExDelegate {
    @NonNull private MRGSPushNotificationHandler.MRGSPushNotificationDelegate oldDelegate;

    /**
     * Maps null to null, so callers can wrap an optional delegate without a separate check; the
     * private constructor makes this the only way to build an adapter.
     */
    @Nullable
    public static PushNotificationDelegateAdapter from(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate oldDelegate) {
        if (oldDelegate == null) {
            return null;
        }
        return new PushNotificationDelegateAdapter(oldDelegate);
    }

    private PushNotificationDelegateAdapter(@NonNull MRGSPushNotificationHandler.MRGSPushNotificationDelegate oldDelegate) {
        this.oldDelegate = oldDelegate;
    }

    @Override
    public void clickOnNotification(int id, @Nullable String senderId, @NonNull String message, @NonNull MRGSMap data, boolean isRemote) {
        oldDelegate.clickOnNotification(id, senderId, message, isRemote);
    }

    @Override
    public void receivedNotification(int id, @Nullable String senderId, @NonNull String message, @NonNull MRGSMap data, boolean isRemote) {
        oldDelegate.receivedNotification(id, senderId, message, isRemote);
    }
}
