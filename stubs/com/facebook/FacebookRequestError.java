// Stand-in for the Facebook Android SDK (com.facebook): error of a Graph API answer.
package com.facebook;

public class FacebookRequestError {
    private final int mStatusCode;
    private final int mErrorCode;
    private final String mErrorMessage;

    public FacebookRequestError(int statusCode, int errorCode, String errorMessage) {
        mStatusCode = statusCode;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getRequestStatusCode() { return mStatusCode; }

    public int getErrorCode() { return mErrorCode; }

    public String getErrorMessage() { return mErrorMessage; }

    /**
     * Returns a new plain FacebookException on each call, not the SDK's single
     * FacebookServiceException.
     */
    public FacebookException getException() { return new FacebookException(mErrorMessage); }
}
