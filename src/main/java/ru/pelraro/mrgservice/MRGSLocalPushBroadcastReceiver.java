package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Shows a local notification when its alarm goes off (the extras are those addLocalPush put in). */
public class MRGSLocalPushBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MRGSLog.v("MRGSLocalPushBroadcastReceiver onReceive " + intent.getIntExtra("MRGSNotificationId", 0));
        if (MRGService.getAppContext() == null) { // the alarm started the app's process
            MRGService.setAppContext(context);
        }
        if (!MRGSNotificationCenterImpl.isInitialized()) {
            MRGSNotificationCenterImpl.initialize();
        }
        NotificationHelper.MRGSNotification notification = NotificationHelper.makeLocal(context, intent);
        if (notification != null) {
            notification.show();
        }
    }
}
