package ru.pelraro.mrgservice.support.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.PermissionChecker;

import ru.pelraro.mrgservice.MRGSLog;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PermissionUtils {

    // Minimum API level on which each permission exists
    private static final SimpleArrayMap<String, Integer> MinSdkPermission = new SimpleArrayMap<>(5);

    /**
     * 0 means not read yet. The value is cached after the first check that reaches the try block.
     */
    private static int targetSdkVersion = 0;

    static {
        // API level on which each permission first appears. Permissions not in this map are
        // treated as existing on every level.
        MinSdkPermission.put("android.permission.READ_EXTERNAL_STORAGE", 16);
        MinSdkPermission.put("android.permission.READ_CALL_LOG", 16);
        MinSdkPermission.put("android.permission.WRITE_CALL_LOG", 16);
        MinSdkPermission.put("android.permission.USE_SIP", 9);
        MinSdkPermission.put("android.permission.BODY_SENSORS", 20);
    }

    /**
     * Check if the context has been granted the given permission. Returns false if the context or the permission
     * is null, and true if the permission doesn't exist on the device's API level. Otherwise uses
     * PermissionChecker when the app's target sdk is above 22, or checkCallingOrSelfPermission if not.
     *
     * @param context    The {@link Context}
     * @param permission A dangerous API permission.
     * @return Whether the Context has been granted the given permission.
     */
    public static boolean checkSelfPermission(@Nullable Context context, @Nullable String permission) {
        if (context == null || permission == null) {
            return false;
        }

        // The permission doesn't exist on this API level, so treat it as granted.
        if (!permissionExists(permission)) {
            return true;
        }

        try {
            // The application context is used, so the cached value belongs to the app and not to
            // whichever context was passed first.
            if (targetSdkVersion == 0) {
                targetSdkVersion = context.getApplicationContext().getApplicationInfo().targetSdkVersion;
            }

            // Above API 22, PermissionChecker also counts an app-op denial as not granted, because
            // only PERMISSION_GRANTED passes the comparison.
            if (targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                return PermissionChecker.checkSelfPermission(context, permission) ==
                        PackageManager.PERMISSION_GRANTED;
            } else {
                return context.checkCallingOrSelfPermission(permission) ==
                        PackageManager.PERMISSION_GRANTED;
            }
        } catch (Throwable t) {
            // Any failure during the check is reported as not granted.
            MRGSLog.error("Exception: checkSelfPermission() called with: context = [" + context + "], permission = [" + permission + "]", t);
            return false;
        }

    }

    private static boolean permissionExists(String permission) {
        // Check if the permission exists on this sdk version
        Integer minSdk = MinSdkPermission.get(permission);
        // Example: BODY_SENSORS (20) on an SDK 19 device gives false, so checkSelfPermission
        // returns true.
        return minSdk == null || minSdk <= Build.VERSION.SDK_INT;
    }

}
