// Stand-in for the Samsung IAP SDK 6.x (com.samsung.android.sdk.iap.lib): the SDK's constants.
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {
    public enum OperationMode {
        OPERATION_MODE_TEST,
        OPERATION_MODE_PRODUCTION
    }
}
