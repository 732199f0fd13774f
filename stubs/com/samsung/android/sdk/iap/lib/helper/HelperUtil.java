// Stand-in for the Samsung IAP SDK 6.x (com.samsung.android.sdk.iap.lib): whether the Galaxy Store can take payments.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public class HelperUtil {
    static final String GALAXY_STORE = "com.sec.android.app.samsungapps";

    /** 0 when the Galaxy Store app is installed, 1 when it is not. */
    public static int checkAppsPackage(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GALAXY_STORE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
