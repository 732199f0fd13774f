package com.my.mcsocial;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An operation queue with token refresh capability
 */
class MCSMailRuQueue {

    /**
     * Guarded by its own monitor. mEmptyLock is used only to wait for and signal new operations.
     */
    private final List<Operation> mOperations = new LinkedList<>();
    private final Object mEmptyLock = new Object();
    private Thread mThread;

    public interface Operation {
        /**
         * Executes long-running operation in background thread. If it requires access token, this queue
         * will automatically refresh token and execute operation second time. If it fails again, onError will be called
         * @return raw response from server
         * @throws IOException
         */
        String execute() throws IOException;

        /**
         * This method will be called if request fails. Note that all the operations are executed in the
         * same background thread, so please don't run heavy tasks from this method. Pass all the work
         * to external thread, if you need to stall queue for a while, this will provide better performance
         * @param exc error description
         */
        void onError(MCSocialException exc);

        /**
         * This method will be called if request is executed successfully. All the operations are executed in the
         * same background thread, so please don't run heavy tasks from this method. Pass all the work
         * to external thread, if you need to stall queue for a while, this will provide better performance
         * @param response parsed json response from server
         * @throws JSONException if somethings wrong
         */
        void onSuccess(JSONObject response) throws JSONException;
    }

    public void add(Operation operation) {
        MCSLog.i("Operation added to MCSMailRuQueue");
        synchronized (mOperations) {
            mOperations.add(operation);
        }
        // Wakes the worker if it is blocked in wait() on an empty queue.
        synchronized (mEmptyLock) {
            mEmptyLock.notifyAll();
        }
    }

    /**
     * Starts queue. It is safe to call this method several times
     */
    public synchronized void start() {
        // start and stop synchronize on the queue, so repeated calls never create two worker
        // threads.
        if (mThread != null) return;
        mThread = new Thread(new QueueRunnable());
        mThread.start();
    }

    /**
     * Stops queue. It is safe to call this method several times.
     * Note: new requests will be added but not executed until start is called
     */
    public synchronized void stop() {
        if (mThread == null) return;
        // The interrupt is seen at the next loop check or wait(), so an operation already running
        // still finishes. Queued operations stay in the list for the next start().
        mThread.interrupt();
        mThread = null;
    }

    /**
     * Returns null only for error code 102. Any other error body is returned and reaches onSuccess
     * as a normal response.
     */
    private JSONObject executeOperation(Operation operation) throws IOException, JSONException {
        JSONObject result = null;
            // Try to load response from server
            String response = operation.execute();
            // Array responses are wrapped into an object under the "array" field
            if (response.startsWith("["))
                response = "{ array: " + response + " }";

            // And so we trying to parse response into json
            result = new JSONObject(response);
            // error 102 is treated as an expired token, in the other case we assume response is fine
            if (isTokenExpired(result))
                return null;
        return result;
    }

    /**
     * getJSONObject throws if "error" is present but is not an object; the worker reports that
     * through onError.
     */
    boolean isTokenExpired(JSONObject result) throws JSONException {
        return result.has("error") && result.getJSONObject("error").has("error_code") &&
                (result.getJSONObject("error").getInt("error_code") == 102);
    }

    void refreshToken() throws IOException, JSONException {
        MCSMailRu.instance().refreshTokenSync();
    }

    /**
     * When the refresh fails, the operation gets MCSNotLoggedInException here and false tells the
     * worker to drop it.
     */
    private boolean refreshTokenSync(Operation operation) {
        try {
            refreshToken();
            return true;
        } catch (Exception exc) {
            operation.onError(new MCSNotLoggedInException());
        }
        return false;
    }

    private class QueueRunnable implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                Operation operation = null;
                // Here we synchronize queue to avoid multi-thread errors
                synchronized (mOperations) {
                    if (mOperations.size() > 0) {
                        // Operations run in FIFO order, one at a time on this single thread.
                        operation = mOperations.get(0);
                        mOperations.remove(0);
                    }
                }
                if (operation != null) {
                    MCSLog.v("Executing operation in MCSMailRuQueue");
                    try {
                        // Executing operation and trying to convert result to json
                        JSONObject result = executeOperation(operation);
                        if (result == null) {
                            // If no result came, we assume access token has expired
                            // So we try to refresh it and execute operation second time
                            if (!refreshTokenSync(operation))
                                continue;
                            // Second and last attempt. If it also reports an expired token, the
                            // operation gets the -1 error below.
                            result = executeOperation(operation);
                        }
                        if (result != null)
                            operation.onSuccess(result);
                        else
                            operation.onError(new MCSocialException(-1, "Fail to execute response or refresh access token"));
                    } catch (Exception exc) {
                        MCSLog.error("Fail to parse OkOperation response in MCSOkQueue", exc);
                        // Exceptions thrown from onSuccess also land here, so onError can follow a
                        // failed onSuccess.
                        operation.onError(new MCSocialException(exc));
                    }
                } else {
                    // Otherwise queue is empty, we wait for new operations
                    try {
                        synchronized (mEmptyLock) {
                            // Emptiness is re-checked under mEmptyLock. add() notifies under the
                            // same lock after inserting, so an operation added between the poll
                            // above and this point is never missed.
                            if (mOperations.isEmpty()) mEmptyLock.wait();
                        }
                    } catch (InterruptedException exc) {
                        MCSLog.v("MCSMailRuQueue thread has been stopped");
                        break;
                    }
                }
            }
        }
    }
}
