// Stand-in for the VK Android SDK 2.x (com.vk.api.sdk.exceptions): an answer that can't be read.
package com.vk.api.sdk.exceptions;

public class VKApiIllegalResponseException extends VKApiException {
    public VKApiIllegalResponseException(Throwable cause) {
        super(cause);
    }
}
