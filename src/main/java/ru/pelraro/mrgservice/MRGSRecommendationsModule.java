/*
 * Adds recommendations support as an MRGSModule: init creates the MRGSRecommendations instance and
 * always reports success. The version string joins version and build, giving "4.5.3:11314".
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * Class is used to add MyCOM recommendations support to MRGService instance.
 */
public class MRGSRecommendationsModule implements MRGSModule {
    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }
    @Override
    public String getBuild() {
        return MRGSRecommendationsVersion.FRAMEWORK_BUILD;
    }
    @Override
    public String getName() {
        return MRGSRecommendationsModule.class.getSimpleName();
    }
    @Override
    public String getVersion() {
        return MRGSRecommendationsVersion.FRAMEWORK_VERSION;
    }

    /**
     * Recommendations need no per-activity work, so all four lifecycle hooks are empty.
     */
    @Override
    public void onAppStart(Activity activity) {
    }

    @Override
    public void onAppStop(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public boolean init(MRGService service, Bundle options, Bundle sdkOptions) {
        MRGSRecommendations.createInstance();
        return true;
    }
}
