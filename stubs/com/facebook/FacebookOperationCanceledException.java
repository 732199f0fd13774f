// Stand-in for the Facebook Android SDK (com.facebook): the user cancelled an SDK operation.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
