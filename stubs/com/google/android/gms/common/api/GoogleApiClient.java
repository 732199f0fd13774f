// Stand-in for Google Play services (com.google.android.gms.common.api): a client that connects to its APIs off the main
// thread for a Google account of the device (AccountManager), and reports on the main thread. Without an account name
// it uses the default account, which is the last one connected; with none it needs sign-in.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Concrete here, while the real GoogleApiClient is abstract; connect() checks the account on a new
 * thread, runs each API's Connector, and posts onConnected or onConnectionFailed to the main
 * looper, and failures carry a plain Intent as resolution, or none for NETWORK_ERROR, where the
 * real service uses a PendingIntent.
 */
public class GoogleApiClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.stand_in.SIGN_IN";
    private static String sDefaultAccount;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<Api<?>> mApis = new ArrayList<Api<?>>();
        private final List<String> mScopes = new ArrayList<String>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
        private String mAccountName;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Drops the options, which the real builder passes on to the API.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            mApis.add(api);
            return this;
        }

        public Builder addApi(Api<?> api) {
            mApis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            mScopes.add(scope.getScopeUri());
            return this;
        }

        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public Builder useDefaultAccount() {
            mAccountName = null;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder mBuilder;
    private final Map<Api<?>, Object> mConnected = new HashMap<Api<?>, Object>();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private String mAccountName;
    private boolean mConnecting;

    private GoogleApiClient(Builder builder) {
        mBuilder = builder;
    }

    public Context getContext() { return mBuilder.mContext; }

    public List<String> getScopes() { return mBuilder.mScopes; }

    public synchronized String getAccountName() { return mAccountName; }

    public synchronized boolean isConnected() { return mAccountName != null && !mConnecting; }

    public synchronized boolean isConnecting() { return mConnecting; }

    public synchronized boolean hasConnectedApi(Api<?> api) { return mConnected.containsKey(api); }

    /**
     * Test accessor absent from the real client: the value the API's connector returned.
     */
    public synchronized Object getApiState(Api<?> api) { return mConnected.get(api); }

    public static synchronized void clearDefaultAccount() { sDefaultAccount = null; }

    public synchronized void connect() {
        if (mConnecting || mAccountName != null) return;
        mConnecting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ConnectionResult failure = connectApis();
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            for (ConnectionCallbacks callbacks : mBuilder.mCallbacks) callbacks.onConnected(null);
                        } else {
                            for (OnConnectionFailedListener listener : mBuilder.mFailedListeners)
                                listener.onConnectionFailed(failure);
                        }
                    }
                });
            }
        }).start();
    }

    public synchronized void disconnect() {
        mAccountName = null;
        mConnected.clear();
    }

    private ConnectionResult connectApis() {
        String account;
        synchronized (GoogleApiClient.class) {
            account = mBuilder.mAccountName != null ? mBuilder.mAccountName : sDefaultAccount;
        }
        Map<Api<?>, Object> states = new HashMap<Api<?>, Object>();
        int error = ConnectionResult.SUCCESS;
        if (account == null || !deviceHasAccount(account)) {
            error = ConnectionResult.SIGN_IN_REQUIRED;
        } else {
            synchronized (this) {
                mAccountName = account;
            }
            try {
                for (Api<?> api : mBuilder.mApis) states.put(api, api.connect(this));
            } catch (ApiException e) {
                error = e.getStatusCode();
            } catch (Exception e) {
                error = ConnectionResult.NETWORK_ERROR;
            }
        }
        synchronized (this) {
            mConnecting = false;
            if (error != ConnectionResult.SUCCESS) {
                mAccountName = null;
                return new ConnectionResult(error, error == ConnectionResult.NETWORK_ERROR ? null : new Intent(ACTION_SIGN_IN));
            }
            mConnected.putAll(states);
        }
        synchronized (GoogleApiClient.class) {
            sDefaultAccount = account;
        }
        return null;
    }

    private boolean deviceHasAccount(String name) {
        for (android.accounts.Account account : android.accounts.AccountManager.get(getContext()).getAccountsByType("com.google"))
            if (account.name.equals(name)) return true;
        return false;
    }
}
