// Stand-in for Huawei Push Kit's HmsMessaging (com.huawei.hms:push): no HMS Core here to register with.
package com.huawei.hms.push;

import android.content.Context;

public class HmsMessaging {
    private static final HmsMessaging instance = new HmsMessaging();

    public static HmsMessaging getInstance(Context context) {
        return instance;
    }

    /** HMS Core would fetch a token by itself; here tokens come only from a test (HmsInstanceId.setToken). */
    public void setAutoInitEnabled(boolean enabled) {
    }
}
