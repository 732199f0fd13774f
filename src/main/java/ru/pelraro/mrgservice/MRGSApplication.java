package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app that runs the SDK: its MRGS app id, name, package and version.
 */
public class MRGSApplication {
    private static final MRGSApplication instance = new MRGSApplication();

    public static MRGSApplication instance() {
        return instance;
    }

    /** The MRGS app id; empty until MRGService is started. */
    public String getAppId() {
        return MRGService.appId == null ? "" : MRGService.appId;
    }

    public String getApplicationBundleDisplayName(Context context) {
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }

    public String getApplicationBundleName() {
        Context context = MRGService.getAppContext();
        return context == null ? "" : context.getPackageName();
    }

    public String getApplicationVersion() {
        Context context = MRGService.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return "";
        }
    }
}
