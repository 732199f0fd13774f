// Stand-in for Google+ (com.google.android.gms.plus): reads profiles from the Google+ REST API with the account's token.
package com.google.android.gms.plus.internal;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class PlusApi {
    private static final String PEOPLE_URL = "https://www.googleapis.com/plus/v1/people/";

    public static String token(GoogleApiClient client) throws Exception {
        StringBuilder scopes = new StringBuilder("oauth2:");
        for (String scope : client.getScopes()) scopes.append(scopes.length() > 7 ? " " : "").append(scope);
        return GoogleAuthUtil.getToken(client.getContext(), client.getAccountName(), scopes.toString());
    }

    public static PersonEntity person(String token, String userId) throws Exception {
        URL url = new URL(PEOPLE_URL + URLEncoder.encode(userId, "UTF-8") + "?access_token=" + URLEncoder.encode(token, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() >= 400) throw new IOException("HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            in.close();
            return new PersonEntity(new JSONObject(body.toString("UTF-8")));
        } finally {
            connection.disconnect();
        }
    }
}
