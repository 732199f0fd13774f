package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * A part of the SDK that MRGService initialises with the app's options and tells of the app's lifecycle.
 */
public interface MRGSModule {
    boolean init(MRGService service, Bundle options, Bundle sdkOptions);

    String getName();

    String getVersion();

    String getBuild();

    String getVersionString();

    void onAppStart(Activity activity);

    void onAppStop(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);
}
