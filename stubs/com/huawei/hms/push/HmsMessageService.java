// Stand-in for Huawei Push Kit's message service (com.huawei.hms:push): no HMS Core here.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service HMS Core hands new tokens and messages to; here only a test's own call does. */
public class HmsMessageService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
