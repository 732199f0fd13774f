/*
 * Holds the four OAuth values of the logged-in account and keeps them in a private
 * SharedPreferences file. Instances come only from load, which substitutes empty strings for
 * absent keys, or from fromAccessToken after a login. save writes all four back, clear empties the
 * in-memory copy, and clearSaved wipes the stored file.
 */
package com.my.mcsocial;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

class MCSTwitterAuthInfo {

    private static final String PREFERENCE_NAME = "my.com.mcsocial.authinfo.twitter";

    private static final String PREF_ACCESS_TOKEN = "access_token";
    private static final String PREF_TOKEN_SECRET = "token_secret";
    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_SCREEN_NAME = "screen_name";

    private String mAccessToken;
    private String mTokenSecret;
    private String mUserId;
    private String mScreenName;

    /**
     * The private constructor means instances are created only by load or fromAccessToken.
     */
    private MCSTwitterAuthInfo() {
    }

    public String userId() {
        return mUserId;
    }

    public String accessToken() {
        return mAccessToken;
    }

    public String tokenSecret() {
        return mTokenSecret;
    }

    public String screenName() {
        return mScreenName;
    }

    /**
     * Valid only if all four values are non-empty, so after clear, or after load on a fresh
     * install, this is false.
     */
    public boolean isValid() {
        return mAccessToken.length() > 0 && mTokenSecret.length() > 0 &&
                mUserId.length() > 0 && mScreenName.length() > 0;
    }

    public void clear() {
        mAccessToken = "";
        mTokenSecret = "";
        mUserId = "";
        mScreenName = "";
    }

    /**
     * Clears the whole preference file without touching any in-memory instance; commit writes
     * synchronously.
     */
    public static void clearSaved(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        preferences.edit().clear().commit();
    }
    
    /**
     * Returns commit's result, which is true when the values were written.
     */
    boolean save(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_ACCESS_TOKEN, mAccessToken);
        editor.putString(PREF_TOKEN_SECRET, mTokenSecret);
        editor.putString(PREF_USER_ID, mUserId);
        editor.putString(PREF_SCREEN_NAME, mScreenName);
        return editor.commit();
    }

    /**
     * The empty-string defaults keep every field non-null, so isValid can compare lengths
     * directly.
     */
    static MCSTwitterAuthInfo load(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        MCSTwitterAuthInfo info = new MCSTwitterAuthInfo();
        info.mAccessToken = preferences.getString(PREF_ACCESS_TOKEN, "");
        info.mTokenSecret = preferences.getString(PREF_TOKEN_SECRET, "");
        info.mUserId = preferences.getString(PREF_USER_ID, "");
        info.mScreenName = preferences.getString(PREF_SCREEN_NAME, "");
        return info;
    }

    static MCSTwitterAuthInfo fromAccessToken(AccessToken accessToken) {
        MCSTwitterAuthInfo info = new MCSTwitterAuthInfo();
        info.mAccessToken = accessToken.getToken();
        info.mTokenSecret = accessToken.getTokenSecret();
        // The numeric user id is stored as a decimal string, which getUser later parses back with
        // Long.parseLong.
        info.mUserId = String.valueOf(accessToken.getUserId());
        info.mScreenName = accessToken.getScreenName();
        return info;
    }

}
