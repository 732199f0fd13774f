// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): hears every change of the current access token.
package com.vk.sdk;

public abstract class VKAccessTokenTracker {
    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        VKAccessToken.sTrackers.add(this);
    }
}
