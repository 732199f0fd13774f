// Stand-in for the old VK Android SDK (com.vk:androidsdk 1.6, com.vk.sdk): the access token, kept as query text under a key of the default SharedPreferences.
package com.vk.sdk;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VKAccessToken {
    static final List<VKAccessTokenTracker> sTrackers = new CopyOnWriteArrayList<VKAccessTokenTracker>();
    private static VKAccessToken sCurrent;

    public String accessToken;
    public String secret;
    public String userId;
    public int expiresIn;
    public long created = System.currentTimeMillis();

    /**
     * This gives only the token set in memory by sign-in or logout, whereas the real SDK also
     * loads one saved in the default preferences when none is set.
     */
    public static VKAccessToken currentToken() {
        return sCurrent;
    }

    static void setCurrent(VKAccessToken token) {
        VKAccessToken old = sCurrent;
        sCurrent = token;
        for (VKAccessTokenTracker tracker : sTrackers) tracker.onVKAccessTokenChanged(old, token);
    }

    public void saveTokenToSharedPreferences(Context context, String key) {
        String text = new Uri.Builder().appendQueryParameter("access_token", accessToken)
                .appendQueryParameter("secret", secret).appendQueryParameter("user_id", userId)
                .appendQueryParameter("expires_in", String.valueOf(expiresIn))
                .appendQueryParameter("created", String.valueOf(created)).build().getEncodedQuery();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, text).commit();
    }

    public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
        String text = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (text == null) return null;
        Uri uri = Uri.parse("?" + text);
        VKAccessToken token = new VKAccessToken();
        token.accessToken = uri.getQueryParameter("access_token");
        token.secret = uri.getQueryParameter("secret");
        token.userId = uri.getQueryParameter("user_id");
        token.expiresIn = Integer.parseInt(uri.getQueryParameter("expires_in"));
        token.created = Long.parseLong(uri.getQueryParameter("created"));
        return token;
    }
}
