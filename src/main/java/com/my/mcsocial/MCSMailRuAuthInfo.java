/*
 * Holds one Mail.Ru OAuth session: the access and refresh tokens, the user id and the expiry in
 * epoch seconds. Instances come from the login redirect URL, a token-refresh JSON reply or
 * SharedPreferences, and save, load and clearSaved keep them in one private preferences file.
 */
package com.my.mcsocial;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class MCSMailRuAuthInfo {
	
	private String mAccessToken;
	private String mUserId;
	private String mRefreshToken;
	/**
	 * Absolute expiry in epoch seconds, computed as the current time plus expires_in.
	 */
	private long mExpirationDate;
	
	private MCSMailRuAuthInfo() {
		
	}
	
	public String userId() {
		return mUserId;
	}
	
	public String accessToken() {
		return mAccessToken;
	}
	
	public String refreshToken() {
		return mRefreshToken;
	}
	
	public long expirationDate() {
		return mExpirationDate;
	}
	
	public boolean isValid() {
		// load supplies "" and 0 when nothing is saved, so a first run is reported as not valid.
		return mAccessToken.length() > 0 && mRefreshToken.length() > 0 &&  mUserId.length() > 0 && mExpirationDate > 0;
	}
	
	/**
	 * The user id is kept, but the empty tokens and zero expiry are enough to make isValid false.
	 */
	public void clear() {
		mAccessToken = "";
		mRefreshToken = "";
		mExpirationDate = 0;
	}

	public static void clearSaved(Context context) {
		context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
				.edit()
				.clear()
				.commit();
	}
	
	boolean save(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(PREF_ACCESS_TOKEN, mAccessToken);
		ed.putString(PREF_REFRESH_TOKEN, mRefreshToken);
		ed.putLong(PREF_EXPIRATION_DATE, mExpirationDate);
		ed.putString(PREF_USER_ID, userId());
		// commit writes synchronously and returns whether the write succeeded.
		return ed.commit();
	}
	
	static MCSMailRuAuthInfo load(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		MCSMailRuAuthInfo authInfo = new MCSMailRuAuthInfo();
		authInfo.mAccessToken = sp.getString(PREF_ACCESS_TOKEN, "");
		authInfo.mRefreshToken = sp.getString(PREF_REFRESH_TOKEN, "");
		authInfo.mExpirationDate = sp.getLong(PREF_EXPIRATION_DATE, 0);
		authInfo.mUserId = sp.getString(PREF_USER_ID, "");
		return authInfo;
	}
	
	private final static String PREF_ACCESS_TOKEN = "access_token";
	private final static String PREF_REFRESH_TOKEN = "refresh_token";
	private final static String PREF_EXPIRATION_DATE = "expiration_date";
	private final static String PREF_USER_ID = "user_id";

	private final static String PREFERENCE_NAME = "my.com.mcsocial.authinfo.mailru";
	
	static MCSMailRuAuthInfo fromSuccessUrl(String successUrl) {
		// Turning '#' into '?' lets the fragment's parameters be read as a query:
		// "...#access_token=a&expires_in=86400" gives an expiration 86400 s from now.
		Uri uri = Uri.parse(successUrl.replace("#", "?"));
		String refreshToken = uri.getQueryParameter("refresh_token");
		String expiresInStr = uri.getQueryParameter("expires_in");
		String accessToken = uri.getQueryParameter("access_token");
		String userId = uri.getQueryParameter("x_mailru_vid");
		// A missing expires_in marks a denied or failed sign-in, so null is returned and no other
		// field is checked.
		if (expiresInStr == null) return null; // access denied or sign-in failed
		long expirationDate = new Date().getTime() / 1000 + Long.parseLong(expiresInStr); // convert to sec
		MCSMailRuAuthInfo authInfo = new MCSMailRuAuthInfo();
		authInfo.mAccessToken = accessToken;
		authInfo.mRefreshToken = refreshToken;
		authInfo.mExpirationDate = expirationDate;
		authInfo.mUserId = userId;
		return authInfo;
	}
	
	static MCSMailRuAuthInfo fromJSON(String jsonStr) throws JSONException {
		JSONObject json = new JSONObject(jsonStr);
		String refreshToken = json.getString("refresh_token");
		// Unlike fromSuccessUrl, any missing key throws JSONException instead of returning null.
		long expiresIn = json.getLong("expires_in");
		String accessToken = json.getString("access_token");
		String userId = json.getString("x_mailru_vid");
		long expirationDate = new Date().getTime() / 1000 + expiresIn; // convert to sec
		MCSMailRuAuthInfo authInfo = new MCSMailRuAuthInfo();
		authInfo.mAccessToken = accessToken;
		authInfo.mRefreshToken = refreshToken;
		authInfo.mExpirationDate = expirationDate;
		authInfo.mUserId = userId;
		return authInfo;
	}

}
