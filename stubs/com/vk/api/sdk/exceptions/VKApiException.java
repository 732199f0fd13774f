// Stand-in for the VK Android SDK 2.x (com.vk.api.sdk.exceptions): a failed API call.
package com.vk.api.sdk.exceptions;

public class VKApiException extends Exception {
    public VKApiException(String message) {
        super(message);
    }

    public VKApiException(Throwable cause) {
        super(cause);
    }
}
