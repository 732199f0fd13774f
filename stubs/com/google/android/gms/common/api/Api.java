// Stand-in for Google Play services (com.google.android.gms.common.api): an API a client connects to; its connector
// does the API's part of connecting and gives its state, or throws ApiException with the connection result's code.
package com.google.android.gms.common.api;

public final class Api<O> {
    public interface Connector {
        Object connect(GoogleApiClient client) throws Exception;
    }

    private final Connector mConnector;

    public Api(Connector connector) {
        mConnector = connector;
    }

    Object connect(GoogleApiClient client) throws Exception {
        return mConnector.connect(client);
    }
}
