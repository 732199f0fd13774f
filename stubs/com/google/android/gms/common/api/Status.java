// Stand-in for Google Play services (com.google.android.gms.common.api): status of a call.
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status RESULT_SUCCESS = new Status(0);

    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public boolean isSuccess() { return mStatusCode <= 0; }

    public int getStatusCode() { return mStatusCode; }

    public String getStatusMessage() { return mStatusMessage; }

    /**
     * Fixed false here; Play services gives true when a resolution is attached.
     */
    public boolean hasResolution() { return false; }

    @Override
    public Status getStatus() { return this; }
}
