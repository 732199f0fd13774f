// Stand-in for the VK Android SDK 2.x (com.vk.api.sdk): the app's VK id and the API version it calls.
package com.vk.api.sdk;

import android.content.Context;

public class VKApiConfig {
    private final Context context;
    private final int appId;

    public VKApiConfig(Context context, int appId) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    public Context getContext() { return context; }

    public int getAppId() { return appId; }

    public String getVersion() { return "5.131"; }
}
