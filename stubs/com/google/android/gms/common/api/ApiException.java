// Stand-in for Google Play services (com.google.android.gms.common.api): a call failed with a status.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final Status mStatus;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
        mStatus = status;
    }

    public int getStatusCode() { return mStatus.getStatusCode(); }
}
