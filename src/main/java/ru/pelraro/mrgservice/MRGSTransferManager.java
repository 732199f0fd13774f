/*
 * addToSendingBuffer queues a request and calls sendBuffer, which, once MRGService reports a host,
 * hands every queued request to a single-thread executor, so requests go out one at a time in
 * queue order. send adds the appId, signs the query with the app secret through MRGS.formatForHTTP
 * and posts the POST fields. It then notifies, on the UI thread, each delegate MRGService lists
 * for the request's action. While there is no host, requests stay buffered until a later
 * sendBuffer call finds one.
 */
package ru.pelraro.mrgservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the SDK's requests to the MRGS server, one after another, and hands each answer to the delegates that
 * registered for its action. A request is a map {"GET": query parameters with "action", "POST": form fields,
 * "SENDING_PARAMS": options of the sending}; requests added before MRGService is started wait until it is.
 */
public class MRGSTransferManager {
    static final String SERVER_PATH = "pub/mobile.php";

    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String result, MRGSMap sendInfo);

        void uploadFailed(MRGSMap sendInfo, String errorDescription, MRGSMap errorInfo);
    }

    private static final List<MRGSMap> buffer = new ArrayList<>();
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    public static void addToSendingBuffer(MRGSMap request) {
        MRGSLog.vp("MRGSTransferManager addToSendingBuffer " + request);
        synchronized (buffer) {
            buffer.add(request);
        }
        sendBuffer();
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    /** Sends the waiting requests once the server is known. */
    static void sendBuffer() {
        final MRGSHost host = MRGService.getMRGSHost();
        // Without a host the requests stay in the buffer; the next add or sendBuffer call tries
        // again.
        if (host == null) {
            return;
        }
        synchronized (buffer) {
            for (final MRGSMap request : buffer) {
                sender.execute(new Runnable() {
                    @Override
                    public void run() {
                        send(host, request);
                    }
                });
            }
            // A request added meanwhile waits for the lock, lands after this clear and is sent by
            // its own sendBuffer call.
            buffer.clear();
        }
    }

    private static void send(MRGSHost host, final MRGSMap request) {
        MRGSMap get = new MRGSMap();
        // Copied so that appId is not written into the caller's map, which reaches the delegates
        // as it was.
        get.putAll(request.get("GET", new MRGSMap()));
        get.put("appId", MRGSApplication.instance().getAppId());
        // String.valueOf turns a missing action into "null".
        final String action = String.valueOf(get.get("action"));
        MRGSRestClient client = new MRGSRestClient(host.getMRGSHost() + SERVER_PATH + "?"
                + MRGS.formatForHTTP(get, MRGService.appSecret));
        MRGSMap post = request.get("POST", new MRGSMap());
        for (Object key : post.keySet()) {
            // Each POST value is encoded by MRGS.httpValue; the rest client then form-encodes the
            // fields into the body.
            client.AddParam(key.toString(), MRGS.httpValue(post.get(key)));
        }
        String result = null;
        String error;
        try {
            client.Execute(MRGSRestClient.RequestMethod.POST);
            result = client.getResponse();
            // Any status other than 200 is an error, e.g. 500 gives "HTTP 500" plus the status
            // line's message; a timeout before the status leaves code 0 and gives "timeout".
            error = client.getResponseCode() == 200 ? null : client.isTimeout() ? "timeout"
                    : "HTTP " + client.getResponseCode() + " " + client.getErrorMessage();
        } catch (Exception e) {
            // Other failures, such as an unreachable host, become the exception's toString text.
            error = String.valueOf(e);
        }
        MRGSLog.vp("MRGSTransferManager " + action + " answer: " + result + (error == null ? "" : ", error: " + error));
        // errorInfo is built even on success; its "code" is 0 when no status was read.
        notifyDelegates(action, request, result, error, new MRGSMap("code", client.getResponseCode()));
    }

    private static void notifyDelegates(final String action, final MRGSMap request, final String result,
                                        final String error, final MRGSMap errorInfo) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                // Delegates are looked up when this runs on the UI thread, not when the request
                // was sent.
                for (MRGSTransferManagerDelegate delegate : MRGService.instance().getDelegates(action)) {
                    if (error == null) {
                        delegate.uploadFinished(result, request);
                    } else {
                        delegate.uploadFailed(request, error, errorInfo);
                    }
                }
            }
        });
    }
}
