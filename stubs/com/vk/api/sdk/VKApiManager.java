// Stand-in for the VK Android SDK 2.x (com.vk.api.sdk): calls the VK API over HTTPS (api.vk.com/method/<method>, with
// the user's token) and uploads files to the address the API gives; hands each answer's text to the parser.
package com.vk.api.sdk;

import android.net.Uri;

import com.vk.api.sdk.exceptions.VKApiException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class VKApiManager {
    private static final String API_HOST = "https://api.vk.com/method/";
    private static final String BOUNDARY = "VKStandInBoundary";

    private final VKApiConfig config;
    private volatile String accessToken;

    VKApiManager(VKApiConfig config) {
        this.config = config;
    }

    public VKApiConfig getConfig() {
        return config;
    }

    /**
     * The secret is dropped and only the token is kept, whereas the real SDK keeps both.
     */
    public void setCredentials(String accessToken, String secret) {
        this.accessToken = accessToken;
    }

    public <T> T execute(VKMethodCall call, VKApiResponseParser<T> parser)
            throws InterruptedException, IOException, VKApiException {
        StringBuilder form = new StringBuilder("v=").append(call.version);
        if (accessToken != null) form.append("&access_token=").append(URLEncoder.encode(accessToken, "UTF-8"));
        for (Map.Entry<String, String> arg : call.args.entrySet())
            form.append('&').append(arg.getKey()).append('=').append(URLEncoder.encode(arg.getValue(), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(API_HOST + call.method).openConnection();
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String response = post(connection, form.toString().getBytes("UTF-8"));
        try {
            JSONObject error = new JSONObject(response).optJSONObject("error");
            // The API error reaches callers only as the text "<error_code>: <error_msg>", whereas
            // the real SDK throws VKApiExecutionException, whose numeric code callers can read.
            if (error != null) throw new VKApiException(error.optInt("error_code") + ": " + error.optString("error_msg"));
        } catch (org.json.JSONException notJson) {
            // the parser says what it makes of it
        }
        return parser.parse(response);
    }

    /** Uploads the call's files as multipart/form-data, trying again on a connection error up to its retry count. */
    public <T> T execute(VKHttpPostCall call, Object progressListener, VKApiResponseParser<T> parser)
            throws InterruptedException, IOException, VKApiException {
        // The progress listener is ignored, whereas the real SDK reports upload progress to it.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, Uri> file : call.files.entrySet()) {
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + call.fileNames.get(file.getKey())
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            InputStream in = config.getContext().getContentResolver().openInputStream(file.getValue());
            copy(in, body);
            body.write("\r\n".getBytes("UTF-8"));
        }
        body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        for (int attempt = 0; ; attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(call.url).openConnection();
                connection.setConnectTimeout((int) call.timeoutMs);
                connection.setReadTimeout((int) call.timeoutMs);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                return parser.parse(post(connection, body.toByteArray()));
            } catch (IOException e) {
                if (attempt >= call.retryCount) throw e;
            }
        }
    }

    private static String post(HttpURLConnection connection, byte[] body) throws IOException {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + connection.getResponseCode());
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        copy(connection.getInputStream(), response);
        return response.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
    }
}
