/*
 * Stores one OAuth session (tokens, expiry, user id and name) in memory and in its own private
 * SharedPreferences file, using a load, save and clearSaved flow. Token and user fields arrive
 * from raw JSON responses through setTokenInfo and setUserInfo.
 */
package com.my.mcsocial;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

class MCSMyComAuthInfo {
    private static final String PREFERENCE_NAME = "my.com.mcsocial.authinfo.mycom";
    private static final String PREF_ACCESS_TOKEN = "access_token";
    private static final String PREF_REFRESH_TOKEN = "refresh_token";
    private static final String PREF_EXPIRATION_DATE = "expiration_date";
    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_USER_NAME = "user_name";

    private String mAccessToken;
    private String mRefreshToken;

    private long mExpirationDate;
    private String mUserId;
    private String mUserName;

    MCSMyComAuthInfo() {
        clear();
    }

    String userId() { return mUserId; }
    String userName() { return mUserName; }
    String accessToken() { return mAccessToken; }
    String refreshToken() { return mRefreshToken; }
    long expirationDate() { return mExpirationDate; }

    /**
     * Requires all four strings to be non-empty and the expiry to be positive, so a session saved
     * without user info is not valid.
     */
    boolean isValid() {
        return mAccessToken.length() > 0 && mRefreshToken.length() > 0 &&
                mUserId.length() > 0 && mUserName.length() > 0 && mExpirationDate > 0;
    }

    /**
     * Empty strings instead of null keep isValid() from failing on a fresh object.
     */
    void clear() {
        mAccessToken = "";
        mRefreshToken = "";
        mUserId = "";
        mUserName = "";
        mExpirationDate = 0;
    }

    boolean save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_ACCESS_TOKEN, mAccessToken);
        editor.putString(PREF_REFRESH_TOKEN, mRefreshToken);
        editor.putLong(PREF_EXPIRATION_DATE, mExpirationDate);
        editor.putString(PREF_USER_ID, mUserId);
        editor.putString(PREF_USER_NAME, mUserName);
        return editor.commit();
    }

    static void clearSaved(Context context) {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Absent keys give "" and 0, which isValid() rejects.
     */
    static MCSMyComAuthInfo load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        MCSMyComAuthInfo authInfo = new MCSMyComAuthInfo();
        authInfo.mAccessToken = prefs.getString(PREF_ACCESS_TOKEN, "");
        authInfo.mRefreshToken = prefs.getString(PREF_REFRESH_TOKEN, "");
        authInfo.mExpirationDate = prefs.getLong(PREF_EXPIRATION_DATE, 0);
        authInfo.mUserId = prefs.getString(PREF_USER_ID, "");
        authInfo.mUserName = prefs.getString(PREF_USER_NAME, "");
        return authInfo;
    }

    /**
     * getString and getLong throw JSONException when a key is missing or expires_in is not
     * numeric. All three reads come before any assignment, so a failed parse leaves the previous
     * token state untouched. A successful response always replaces both tokens. Expiry is
     * responseTime plus expires_in, e.g. 500 + 3600 = 4100.
     */
    void setTokenInfo(String tokenResponse, long responseTime) throws JSONException {
        JSONObject jsonObj = new JSONObject(tokenResponse);
        String accessToken = jsonObj.getString("access_token");
        String refreshToken = jsonObj.getString("refresh_token");
        long expiresIn = jsonObj.getLong("expires_in");
        mAccessToken = accessToken == null ? "" : accessToken;
        mRefreshToken = refreshToken == null ? "" : refreshToken;
        mExpirationDate = responseTime + expiresIn;
    }

    /**
     * Both keys are read before either field is set, so a missing "user_id" or "username" throws
     * and keeps the previous values.
     */
    void setUserInfo(String userInfoResponse) throws JSONException {
        JSONObject jsonObj = new JSONObject(userInfoResponse);
        String userId = jsonObj.getString("user_id");
        String userName = jsonObj.getString("username");
        mUserId = userId == null ? "" : userId;
        mUserName = userName == null ? "" : userName;
    }
}
