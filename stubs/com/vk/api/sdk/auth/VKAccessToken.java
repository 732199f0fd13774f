// Stand-in for the VK Android SDK 2.x (com.vk.api.sdk.auth): the token VK grants a user, kept in SharedPreferences.
package com.vk.api.sdk.auth;

import android.content.SharedPreferences;

public class VKAccessToken {
    public static final Companion Companion = new Companion();

    private final int userId;
    private final String accessToken;
    private final String secret;
    private final long created;

    public VKAccessToken(int userId, String accessToken, String secret, long created) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.secret = secret;
        this.created = created;
    }

    public int getUserId() { return userId; }

    public String getAccessToken() { return accessToken; }

    public String getSecret() { return secret; }

    public long getCreated() { return created; }

    public void save(SharedPreferences prefs) {
        prefs.edit().putInt("user_id", userId).putString("access_token", accessToken).putString("secret", secret)
                .putLong("created", created).apply();
    }

    public static final class Companion {
        private Companion() {
        }

        /** The token saved in the preferences, or null. */
        public VKAccessToken restore(SharedPreferences prefs) {
            if (!prefs.contains("access_token")) return null;
            return new VKAccessToken(prefs.getInt("user_id", 0), prefs.getString("access_token", null),
                    prefs.getString("secret", null), prefs.getLong("created", 0));
        }
    }
}
