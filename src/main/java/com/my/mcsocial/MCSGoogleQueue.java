/*
 * Runs work against a GoogleApiClient only once it is connected. Callers queue operations with
 * add(); process() either starts a connection and returns, or drains the queue in FIFO order. UI
 * operations are posted to the main looper and background ones go to the MCSThreadUtil pool.
 * onConnected resumes the draining and onConnectionFailed fails every pending operation. The
 * queue, the client and the stop flag are guarded by this object's monitor, and init() must be
 * called before anything can run.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedList;
import java.util.List;

/**
 * Operations on a GoogleApiClient: each waits until the client is connected, then runs on the UI thread
 * (GoogleUIOperation) or in the background (GoogleBackgroundOperation); a failed connection fails all waiting ones
 *
 * */
class MCSGoogleQueue implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Every operation gets two failure paths: onError when its own execute throws, and
     * onConnectionFailed when the client cannot connect before it runs.
     */
    interface Operation {
        void onError(MCSocialException e);
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    public static abstract class GoogleUIOperation implements Operation {
        public abstract void execute(GoogleApiClient apiClient);
    }

    public static abstract class GoogleBackgroundOperation implements Operation {
        /**
         * Background operations receive the UI handler so they can post their results back to the
         * main thread themselves.
         */
        public abstract void execute(GoogleApiClient apiClient, Handler uiHandler);
    }

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final List<Operation> mOperations = new LinkedList<Operation>();
    private GoogleApiClient mApiClient;
    private Activity mActivity;
    /**
     * Set by stop() to halt draining. Any later add() or init() clears it again, so new work
     * restarts the queue.
     */
    private boolean mStopped;

    synchronized void init(GoogleApiClient.Builder builder, Activity activity) {
        // The old client is disconnected before it is replaced. Operations that are still queued
        // stay queued and run on the new client.
        if (mApiClient != null) mApiClient.disconnect();
        mActivity = activity;
        // This queue registers as the new client's callbacks, which is how onConnected and
        // onConnectionFailed reach process().
        mApiClient = builder.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        mStopped = false;
        process();
    }

    synchronized void add(GoogleUIOperation operation) {
        // enqueue is not synchronized itself and relies on these synchronized add() methods
        // holding the lock.
        enqueue(operation);
    }

    synchronized void add(GoogleBackgroundOperation operation) {
        enqueue(operation);
    }

    synchronized void stop() {
        mStopped = true;
    }

    synchronized void disconnectApiClient() {
        if (mApiClient != null) mApiClient.disconnect();
    }

    void connectApiClient(final MCSocial social, final MCSocial.LoginCallback callback) {
        // This is a no-op UI operation. It can only run once the client is connected, so running
        // it reports the login as successful on the UI thread.
        add(new GoogleUIOperation() {
            @Override
            public void execute(GoogleApiClient apiClient) {
                callback.onSuccess(social);
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(social, e);
            }

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                callback.onError(social, new MCSGoogleConnectionException(connectionResult));
            }
        });
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        process();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logs. Queued operations stay put, and the next process() call finds the client
        // disconnected and calls connect() again.
        MCSLog.w("Google API client connection suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        List<Operation> failed;
        synchronized (this) {
            // The list is copied and cleared under the lock, and the callbacks run on the copy
            // outside the lock. A callback that queues new work therefore does not change the list
            // being iterated, and that new work is not failed by this result.
            failed = new LinkedList<Operation>(mOperations);
            mOperations.clear();
        }
        for (Operation operation : failed) operation.onConnectionFailed(connectionResult);
    }

    private void enqueue(Operation operation) {
        mStopped = false;
        mOperations.add(operation);
        process();
    }

    private synchronized void process() {
        if (mStopped || mApiClient == null || mOperations.isEmpty()) return;
        if (!mApiClient.isConnected()) {
            // Draining resumes from onConnected, or ends in onConnectionFailed.
            mApiClient.connect();
            return;
        }
        // The client is captured so that operations already dispatched keep using it even if
        // init() later replaces mApiClient.
        final GoogleApiClient apiClient = mApiClient;
        while (!mOperations.isEmpty() && !mStopped) {
            final Operation operation = mOperations.remove(0);
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (operation instanceof GoogleUIOperation) ((GoogleUIOperation) operation).execute(apiClient);
                        else ((GoogleBackgroundOperation) operation).execute(apiClient, mUiHandler);
                    } catch (Exception e) {
                        MCSLog.error("Google operation failed", e);
                        operation.onError(new MCSocialException(e));
                    }
                }
            };
            // A background operation needs MCSThreadUtil.init() to have run, because the pool is
            // created there.
            if (operation instanceof GoogleUIOperation) mUiHandler.post(run);
            else MCSThreadUtil.invokeInBackground(run);
        }
    }
}
