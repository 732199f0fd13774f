/*
 * Performs one blocking HTTP exchange through HttpURLConnection. The parameters are form-encoded
 * by MRGS.formatForHTTP, then appended to the URL for GET or written as the body for POST. Callers
 * set timeouts, parameters, headers and optionally an output stream before Execute, then read the
 * code, body and error message afterwards. The result fields are not reset, so each client is
 * meant for one call.
 */
package ru.pelraro.mrgservice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request: GET or POST with form fields and headers; keeps the response code, body and error.
 */
public class MRGSRestClient {
    public enum RequestMethod { GET, POST, DELETE }

    private final String url;
    private final MRGSMap params = new MRGSMap();
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Both timeouts are in milliseconds, default to 30 s and go straight to setConnectTimeout and
     * setReadTimeout.
     */
    private int connectionTimeout = 30000;
    private int socketTimeout = 30000;
    /**
     * When set, a successful body is copied here and response stays null.
     */
    private OutputStream outputStream;
    private int responseCode;
    private String response;
    private String errorMessage;
    private boolean timeout;

    public MRGSRestClient(String url) {
        this.url = url;
    }

    public void setConnectionTimeout(int milliseconds) {
        connectionTimeout = milliseconds;
    }

    public void setSocketTimeout(int milliseconds) {
        socketTimeout = milliseconds;
    }

    public void AddParam(String name, String value) {
        params.put(name, value);
    }

    public void AddHeader(String name, String value) {
        headers.put(name, value);
    }

    /** The response body goes to this stream instead of getResponse(). */
    public void setOutputStream(ByteArrayOutputStream stream) {
        outputStream = stream;
    }

    public void Execute(RequestMethod method) throws Exception {
        String query = MRGS.formatForHTTP(params, null);
        // Appends with "&" when the URL already has a query, e.g. "h/p?a=1" plus "b=2" gives
        // "h/p?a=1&b=2"; an empty query leaves the URL as it is.
        String target = method == RequestMethod.GET && !query.isEmpty()
                ? url + (url.contains("?") ? "&" : "?") + query : url;
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(socketTimeout);
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // doOutput and the body must be set before getResponseCode, which sends the request.
            if (method == RequestMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream body = connection.getOutputStream()) {
                    body.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and reads the status line; its IOExceptions reach
            // the caller, as only SocketTimeoutException is caught below.
            responseCode = connection.getResponseCode();
            errorMessage = connection.getResponseMessage();
            // Codes of 400 and above carry their body on the error stream, where getInputStream
            // would throw; getErrorStream may be null when there is no body, hence the null check.
            InputStream input = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (input != null) {
                try (InputStream in = input) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            // Error bodies always land in response, even with an output stream set, so getResponse
            // carries the server's error text.
            if (outputStream != null && responseCode < 400) {
                body.writeTo(outputStream);
            } else {
                // Decoded as UTF-8 whatever charset the server declares.
                response = body.toString("UTF-8");
            }
        } catch (SocketTimeoutException e) {
            // A timeout does not throw: responseCode keeps what was set before it (0 if it came
            // before the status line) and isTimeout turns true.
            timeout = true;
            errorMessage = e.getMessage();
        } finally {
            // Runs on every path, also when another exception leaves Execute.
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isTimeout() {
        return timeout;
    }
}
