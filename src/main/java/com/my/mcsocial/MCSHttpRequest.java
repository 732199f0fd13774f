package com.my.mcsocial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP requests that return the response body
 *
 * */
class MCSHttpRequest {
    /** GET; an error answer's body is returned too, so that the caller reads the service's error. */
    static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            return read(in);
        } finally {
            connection.disconnect();
        }
    }

    /** POST with the parameters in the url. */
    static String post(String url) throws IOException {
        return post(url, "", null);
    }

    /** POST of a form body, with an Authorization header unless it is null; an error answer throws. */
    static String post(String url, String formBody, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (authorization != null) connection.setRequestProperty("Authorization", authorization);
            OutputStream out = connection.getOutputStream();
            out.write(formBody.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            return body.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
