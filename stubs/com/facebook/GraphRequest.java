// Stand-in for the Facebook Android SDK (com.facebook): a Graph API request over HTTP, answered on the main thread.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GraphRequest {
    /**
     * Requests go to the Graph root with no API version segment, while the SDK puts a version
     * after the host.
     */
    private static final String GRAPH_URL = "https://graph.facebook.com/";
    private static final String BOUNDARY = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final HttpMethod mMethod;
    private final Callback mCallback;
    private Bundle mParameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        mParameters = parameters != null ? parameters : new Bundle();
        mMethod = method;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject object = response.getJSONObject();
                callback.onCompleted(object == null ? null : object.optJSONArray("data"), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Starts a new thread on each call and returns nothing, unlike the SDK, which returns a
     * GraphRequestAsyncTask.
     */
    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) mCallback.onCompleted(response);
                    }
                });
            }
        }).start();
    }

    private GraphResponse execute() {
        try {
            Uri.Builder url = Uri.parse(GRAPH_URL + mGraphPath).buildUpon();
            if (mAccessToken != null) url.appendQueryParameter("access_token", mAccessToken.getToken());
            if (mMethod != HttpMethod.POST) {
                for (String key : mParameters.keySet())
                    url.appendQueryParameter(key, String.valueOf(mParameters.get(key)));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.build().toString()).openConnection();
            connection.setRequestMethod(mMethod.name());
            if (mMethod == HttpMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                OutputStream out = connection.getOutputStream();
                writeMultipart(out);
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            JSONObject json = new JSONObject(body.size() == 0 ? "{}" : body.toString("UTF-8"));
            JSONObject error = json.optJSONObject("error");
            if (status >= 400 || error != null) {
                error = error != null ? error : new JSONObject();
                return new GraphResponse(null, new FacebookRequestError(status, error.optInt("code", -1),
                        error.optString("message", "HTTP " + status)));
            }
            return new GraphResponse(json, null);
        } catch (Exception e) {
            return new GraphResponse(null, new FacebookRequestError(-1, -1, String.valueOf(e.getMessage())));
        }
    }

    private void writeMultipart(OutputStream out) throws java.io.IOException {
        for (String key : mParameters.keySet()) {
            Object value = mParameters.get(key);
            boolean bytes = value instanceof byte[];
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\""
                    + (bytes ? "; filename=\"" + key + "\"\r\nContent-Type: image/png" : "") + "\r\n\r\n").getBytes("UTF-8"));
            out.write(bytes ? (byte[]) value : String.valueOf(value).getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
    }
}
