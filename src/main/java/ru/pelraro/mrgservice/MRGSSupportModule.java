/*
 * Module that creates the shared MRGSMyComSupport object in init and configures it from the
 * sdkOptions sub-bundle named by its getSdkName. Each key in that sub-bundle is copied as a string
 * parameter. init returns false when sdkOptions or the sub-bundle is null or empty. The static
 * accessors let other code in the package check for and fetch the object.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

class MRGSSupportModule implements MRGSModule {

    /**
     * Volatile and read through synchronized static methods; init sets it before the options are
     * checked, so isInitialized is true even when init returned false.
     */
    private static volatile MRGSMyComSupport myComSupport = null;

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public String getBuild() {
        return MRGSSupportVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getName() {
        return MRGSSupportModule.class.getSimpleName();
    }

    @Override
    public String getVersion() {
        return MRGSSupportVersion.FRAMEWORK_VERSION;
    }

    @Override
    public void onAppStart(Activity activity) { }

    @Override
    public void onAppStop(Activity activity) { }

    @Override
    public void onStart(Activity activity) { }

    @Override
    public void onStop(Activity activity) { }

    @Override
    public boolean init(MRGService service, Bundle options, Bundle sdkOptions) {
        myComSupport = new MRGSMyComSupport();
        return updateSdkOptions(sdkOptions);
    }

    /**
     * Bundle.getString yields null for a key holding a non-string value, so such keys reach
     * setParam with null.
     */
    private boolean updateSdkOptions(@Nullable Bundle sdkOptions) {
        if (sdkOptions == null || sdkOptions.isEmpty()) {
            MRGSLog.error(MRGSSupportModule.class.getSimpleName() + " updateSdkOptions sdkParams is null or empty");
            return false;
        }

        Bundle sdkMyComSupportOptions = sdkOptions.getBundle(myComSupport.getSdkName());
        if (sdkMyComSupportOptions == null || sdkMyComSupportOptions.isEmpty()) {
            MRGSLog.error(MRGSSupportModule.class.getSimpleName() + " updateSdkOptions MyComSupport params is null or empty");
            return false;
        }
        for (String key : sdkMyComSupportOptions.keySet()) {
            myComSupport.setParam(key, sdkMyComSupportOptions.getString(key));
        }

        return true;
    }

    /*package*/ synchronized static boolean isInitialized() {
        return myComSupport != null;
    }

    /**
     * Logs an error but still returns null when called before init.
     */
    @Nullable
    /*package*/ synchronized static MRGSMyComSupport getMyComSupport() {
        if(myComSupport == null) {
            MRGSLog.error("MRGSMyComSupport getMyComSupport() called before init!!!");
        }

        return myComSupport;
    }
}
