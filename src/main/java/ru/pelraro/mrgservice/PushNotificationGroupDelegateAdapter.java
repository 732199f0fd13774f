/*
 * Wraps a legacy group delegate so it can serve where the extended group interface is expected.
 * Group clicks are forwarded with their id, notification ids and remote flag, and the list of
 * notification maps is dropped.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Adapter for old notification group delegate
 */
@SuppressWarnings("deprecation")
class PushNotificationGroupDelegateAdapter implements MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate {
    @NonNull private MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate oldDelegate;

    /**
     * Returns null for a null delegate rather than an adapter around nothing; the private
     * constructor means every adapter holds a non-null delegate.
     */
    @Nullable
    public static PushNotificationGroupDelegateAdapter from(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate oldDelegate) {
        if (oldDelegate == null) {
            return null;
        }
        return new PushNotificationGroupDelegateAdapter(oldDelegate);
    }

    private PushNotificationGroupDelegateAdapter(@NonNull MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate oldDelegate) {
        this.oldDelegate = oldDelegate;
    }

    @Override
    public void clickOnNotificationGroup(int id, @NonNull List<Integer> notificationIds, @NonNull List<MRGSMap> notifications, boolean isRemote) {
        oldDelegate.clickOnNotificationGroup(id, notificationIds, isRemote);
    }
}
