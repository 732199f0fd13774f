/*
 * Base for Graph API calls: a subclass fixes the path, may extend it or add parameters, then calls
 * execute. Execute runs request on a background thread and sends the parsed JSON map or an
 * MRGSError to the callback. Error 57 means no network or a timeout, and 55 means a Graph "error"
 * object or any other failure.
 */
package ru.pelraro.mrgservice.facebook.request;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.facebook.data.Token;
import ru.pelraro.mrgservice.facebook.ui.WebViewFragment;

/**
 * A call of the Graph API with the user's token, run in the background; the JSON answer, or its error, goes to
 * the callback. No connection gives error 57.
 */
public abstract class GraphRequest {
    /**
     * Takes the version from WebViewFragment, so API calls use the same Graph version as the login
     * dialog.
     */
    static final String GRAPH_URL = "https://graph.facebook.com/" + WebViewFragment.GRAPH_VERSION + "/";

    protected Token token;
    private String graphPath;
    private final MRGSMap params = new MRGSMap();

    public interface RequestMapCallback {
        void onSuccess(MRGSMap response);

        void onError(MRGSError error);
    }

    protected GraphRequest(Token token, String graphPath) {
        this.token = token;
        this.graphPath = graphPath;
    }

    /**
     * Appends, so calls stack: a path of "me" followed by addPath("friends") gives "me/friends".
     */
    protected void addPath(String segment) {
        graphPath += "/" + segment;
    }

    protected void addParam(String name, String value) {
        params.put(name, value);
    }

    public void execute(final RequestMapCallback callback, final MRGSRestClient.RequestMethod method) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSError error;
                try {
                    MRGSMap response = request(method);
                    // A JSON answer with an "error" key is a failure even when the HTTP call
                    // worked; its message becomes the error text.
                    if (!response.containsKey("error")) {
                        callback.onSuccess(response);
                        return;
                    }
                    error = new MRGSError(55, response.get("error", new MRGSMap()).get("message", "Graph error"));
                } catch (IOException e) {
                    error = new MRGSError(57, "No connection: " + e.getMessage());
                } catch (Exception e) {
                    error = new MRGSError(55, String.valueOf(e.getMessage()));
                }
                callback.onError(error);
            }
        });
    }

    private MRGSMap request(MRGSRestClient.RequestMethod method) throws Exception {
        // A reachability of zero or less counts as offline, and the call fails before any request
        // is made.
        if (MRGSDevice.instance().getReachability() <= 0) {
            throw new IOException("no network");
        }
        MRGSMap query = new MRGSMap("access_token", token.getAccessToken());
        query.putAll(params);
        // All parameters go into the query string, whatever the method, DELETE included.
        MRGSRestClient client = new MRGSRestClient(GRAPH_URL + graphPath + "?" + MRGS.formatForHTTP(query, null));
        client.Execute(method);
        // Checked before the body is read, so a timed-out call is reported as 57 rather than as a
        // non-JSON 55.
        if (client.isTimeout()) {
            throw new IOException("timeout");
        }
        MRGSMap response = MRGSJson.mapWithString(client.getResponse());
        // A body that is not a JSON object gives null; the HTTP code goes into the error text.
        if (response == null) {
            throw new Exception("Graph answer " + client.getResponseCode() + " is not JSON");
        }
        return response;
    }
}
