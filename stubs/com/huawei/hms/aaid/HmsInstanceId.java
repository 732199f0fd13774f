// Stand-in for Huawei's HmsInstanceId (com.huawei.hms:push): no HMS Core here, so no token unless a test sets one.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {
    private static final HmsInstanceId instance = new HmsInstanceId();
    private static String token;

    /** Test hook: the token HMS Core would give (null: none). */
    public static void setToken(String answer) {
        token = answer;
    }

    public static HmsInstanceId getInstance(Context context) {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
