/*
 * On a dismissed notification, reads the "group_id" extra (0 when the intent lacks it) and clears
 * that group's stored entries in MRGSPushNotificationGrouping.
 */
package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The user dismissed a local notification: its group starts anew. */
public class MRGSNotificationDeleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int groupId = intent.getIntExtra("group_id", 0);
        MRGSLog.v("MRGSNotificationDeleteReceiver group " + groupId);
        MRGSPushNotificationGrouping.instance(context).clear(groupId);
    }
}
