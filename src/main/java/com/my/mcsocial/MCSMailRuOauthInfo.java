/*
 * Holds one OAuth session (token pair, expiry and profile fields) in memory and mirrors it to a
 * private SharedPreferences file. load() rebuilds an instance from that file, setTokenInfo() and
 * setUserInfo() fill it from raw JSON server responses, and save() writes it back. clearSaved()
 * wipes the file without touching any live object. Every string field is kept non-null ("" when
 * absent), which isValid() relies on.
 */
package com.my.mcsocial;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MCSMailRuOauthInfo {
    /**
     * Keys in the preference file. save() and load() must use the same key for each field, so
     * renaming one leaves previously stored values unread.
     */
    private static final String PREFERENCE_NAME = "my.com.mcsocial.authinfo.mailruoauth";
    private static final String PREF_ACCESS_TOKEN = "access_token";
    private static final String PREF_REFRESH_TOKEN = "refresh_token";
    private static final String PREF_EXPIRATION_DATE = "expiration_date";
    private static final String PREF_USER_ID = "client_id";
    private static final String PREF_USER_NAME = "user_name";
    private static final String PREF_USER_IMAGE = "image";
    private static final String PREF_EMAIL = "email";

    private String mAccessToken;
    private String mRefreshToken;
    private long mExpirationDate;
    private String mUserId;
    private String mUserName;
    private String mImage;
    private String mEmail;

    MCSMailRuOauthInfo() {
        clear();
    }

    String userId() { return mUserId; }
    String userName() { return mUserName; }
    String getUserImage() { return mImage; }
    String getEmail() { return mEmail; }
    String accessToken() { return mAccessToken; }
    String refreshToken() { return mRefreshToken; }
    long expirationDate() { return mExpirationDate; }

    /**
     * Only the two tokens decide validity. The expiration date and user fields are not checked, so
     * an expired but non-empty token still counts as valid.
     */
    boolean isValid() {
        return mAccessToken.length() > 0 && mRefreshToken.length() > 0;
    }

    /**
     * Resets every field to "" or 0 rather than null so the getters and isValid() never see null.
     */
    void clear() {
        mAccessToken = "";
        mRefreshToken = "";
        mUserId = "";
        mUserName = "";
        mEmail = "";
        mImage = "";
        mExpirationDate = 0;
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded, which becomes this
     * method's result.
     */
    boolean save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MCSMailRuOauthInfo.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_ACCESS_TOKEN, mAccessToken);
        editor.putString(PREF_REFRESH_TOKEN, mRefreshToken);
        editor.putLong(PREF_EXPIRATION_DATE, mExpirationDate);
        editor.putString(PREF_USER_ID, mUserId);
        editor.putString(PREF_USER_NAME, mUserName);
        editor.putString(PREF_USER_IMAGE, mImage);
        editor.putString(PREF_EMAIL, mEmail);
        return editor.commit();
    }

    static void clearSaved(Context context) {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Missing keys fall back to "" and 0, so on a first run the result exists but isValid() is
     * false.
     */
    static  MCSMailRuOauthInfo load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MCSMailRuOauthInfo.PREFERENCE_NAME, Context.MODE_PRIVATE);
        MCSMailRuOauthInfo authInfo = new MCSMailRuOauthInfo();
        authInfo.mAccessToken = prefs.getString(PREF_ACCESS_TOKEN, "");
        authInfo.mRefreshToken = prefs.getString(PREF_REFRESH_TOKEN, "");
        authInfo.mExpirationDate = prefs.getLong(PREF_EXPIRATION_DATE, 0);
        authInfo.mUserId = prefs.getString(PREF_USER_ID, "");
        authInfo.mUserName = prefs.getString(PREF_USER_NAME, "");
        authInfo.mEmail = prefs.getString(PREF_EMAIL, "");
        authInfo.mImage = prefs.getString(PREF_USER_IMAGE, "");
        return authInfo;
    }

    /**
     * optString and optLong yield "" and 0 for absent keys, so only malformed JSON throws. The
     * refresh token is taken only while none is held; once set, later responses keep the old one
     * until clear(). Expiry is responseTime plus expires_in, in whatever unit the caller passes,
     * e.g. 1000 + 3600 = 4600.
     */
    void setTokenInfo(String tokenResponse, long responseTime) throws JSONException {
        JSONObject jsonObj = new JSONObject(tokenResponse);
        String accessToken = jsonObj.optString("access_token");
        String refreshToken = jsonObj.optString("refresh_token");
        long expiresIn = jsonObj.optLong("expires_in");
        mAccessToken = TextUtils.isEmpty(accessToken) ? "" : accessToken;
        if (TextUtils.isEmpty(mRefreshToken))
            mRefreshToken = TextUtils.isEmpty(refreshToken) ? "" : refreshToken;
        mExpirationDate = responseTime + expiresIn;
    }

    /**
     * Missing keys become "" through optString, so a partial profile overwrites earlier values
     * with empty strings.
     */
    void setUserInfo(String userInfoResponse) throws JSONException {
        JSONObject jsonObj = new JSONObject(userInfoResponse);
        mUserId = jsonObj.optString("client_id");
        mUserName = jsonObj.optString("username");
        mImage = jsonObj.optString("image");
        mEmail = jsonObj.optString("email");
    }
}
