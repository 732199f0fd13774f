// Stand-in for the old VK Android SDK (com.vk.sdk): error of a VK call, with the fields MCSocialException reads.
package com.vk.sdk.api;

public class VKError {
    public static final int VK_API_ERROR = -101;
    public static final int VK_CANCELED = -102;
    public static final int VK_REQUEST_HTTP_FAILED = -105;

    public int errorCode;
    public VKError apiError;
    public String errorMessage;
    public String errorReason;
    public Exception httpError;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }
}
