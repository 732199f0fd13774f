/*
 * Handles push tokens and data messages from the HMS push service. When a new token arrives, it is
 * sent to the server and saved if the app is active; otherwise it is only stored for later. Any
 * exception in that path is logged and swallowed. When a message arrives, the service sets the app
 * context, makes sure the notification center is initialized, builds a notification from the
 * message data, and records its id as pending before showing it.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

import androidx.annotation.NonNull;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.Map;

public class MRGSHuaweiPushMessageService extends HmsMessageService {
    private static final String TAG = "MRGSHuaweiPushMessageService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        MRGSLog.vp(TAG + " receive token:" + token);

        try {
            // The context is set only if it is missing, so the calls below have one to use.
            if (MRGService.getAppContext() == null)
                MRGService.setAppContext(getApplicationContext());

            if (MRGService.instance().isAppActive()) { // request came from the foreground
                MRGSPushNotificationHandler.sendTokenToServerAsync(token);

                MRGSPushNotificationHandler.saveToken(token);

                MRGSLog.vp(TAG + String.format("Token has been refreshed: %s", token));
            } else { // request came from the background
                // In the background the token is only stored locally; no server request is made.
                NotificationTokenStore.savePushToken(token);

                MRGSLog.v(TAG + String.format("Token has been refreshed and stored: %s", token));
            }
        } catch (Exception e) {
            MRGSLog.error(TAG + "Fail to refresh Firebase token", e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        MRGSLog.function();

        // Unlike onNewToken, the context is overwritten here on every message.
        MRGService.setAppContext(getApplicationContext());

        Map<String, String> data = remoteMessage.getDataOfMap();

        MRGSLog.v(TAG + " received new remote message");

        if (isReady()) {
            showNotification(this, data);
        } else {
            MRGSLog.error(TAG + " received but MRGSNotifications module not ready");
        }
    }

    /**
     * Tries lazy initialization once if the center is not yet initialized. It returns true only
     * when initialize succeeds and the center then reports itself as initialized.
     */
    boolean isReady() {
        if (MRGSNotificationCenterImpl.isInitialized()) {
            return true;
        }
        if (MRGSNotificationCenterImpl.initialize()) {
            return MRGSNotificationCenterImpl.isInitialized();
        }
        return false;
    }

    private void showNotification(@NonNull Context context, Map<String, String> data) {
        NotificationHelper.MRGSNotification notification = NotificationHelper.makeRemote(context, data);
        // makeRemote may return null; in that case nothing is tracked or shown.
        if (notification != null) {
            // The id is recorded as pending before show is called.
            NotificationTracker.trackPending(notification.notificationId);
            notification.show();
        }
    }
}
