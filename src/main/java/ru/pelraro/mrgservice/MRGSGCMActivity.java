/*
 * Runs when a notification is tapped: it reads the notification's id, title, text and JSON
 * developer payload from the intent extras, routes a local notification to the notification
 * center's local or group delegate and a remote one to the push handler's delegate, then starts
 * the app's launch activity and closes itself.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on a notification: tells the game's delegate (the group delegate for a group summary),
 * reports a remote notification's click to the MRGS server, and opens the app.
 */
public class MRGSGCMActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MRGService.getAppContext() == null) { // the tap started the app's process
            MRGService.setAppContext(this);
        }
        Intent intent = getIntent();
        // A missing id extra reads as 0.
        int id = intent.getIntExtra("MRGSNotificationId", 0);
        String title = intent.getStringExtra("MRGSNotificationTitle");
        String message = intent.getStringExtra("MRGSNotificationMessage");
        // An absent payload or one that is not a JSON object gives null here, so it is replaced by
        // an empty map and the delegates never get null data.
        MRGSMap data = MRGSJson.mapWithString(intent.getStringExtra("MRGSNotificationDeveloperPayload"));
        if (data == null) {
            data = new MRGSMap();
        }
        MRGSLog.v("MRGSGCMActivity click on notification " + id);

        // The flag is set only for local notifications; a missing flag counts as remote.
        if (intent.getBooleanExtra("MRGSNotificationIsLocal", false)) {
            MRGSNotificationCenter center = MRGSNotificationCenterImpl.getInstance();
            int groupId = intent.getIntExtra("MRGSNotificationGroupId", 0);
            MRGSPushNotificationGrouping grouping = MRGSPushNotificationGrouping.instance(this);
            // While the group is still shown, the group delegate gets every id and notification of
            // the group instead of the one tapped.
            if (grouping.isGroupVisible(groupId)) {
                center.getLocalGroupDelegate().clickOnNotificationGroup(groupId, grouping.getNotificationIds(groupId),
                        grouping.getNotifications(groupId), true);
            } else {
                // The notification center's local delegate is declared non-null, so it is called
                // without a check.
                center.getLocalDelegate().clickOnNotification(id, title, message, data, true);
            }
            // The group's record is cleared after either branch, so a later tap does not report
            // the same notifications again.
            grouping.clear(groupId);
        } else {
            // Unlike the local delegates, this one may be unset, hence the check.
            MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate = MRGSPushNotificationHandler.getDelegate();
            if (delegate != null) {
                delegate.clickOnNotification(id, title, message, data, false);
            }
            // The click is tracked even when the game set no delegate.
            NotificationTracker.trackClick(id);
        }

        // Null when the package has no launcher activity; then nothing is opened.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            startActivity(launch);
        }
        // Finishing keeps this activity out of the back stack once the app is opened.
        finish();
    }
}
