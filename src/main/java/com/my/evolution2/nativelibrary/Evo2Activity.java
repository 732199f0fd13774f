/*
 * Starts the MRGS service and the MCSocial library when the activity is created, then passes its
 * lifecycle events on to them. onCreate, onActivityResult and onDestroy go to MCSocial parts, and
 * onActivityResult also goes to the MRGS Google Games and VK modules. onStart and onStop go only
 * to MRGService. MCSLifecycle holds the activity on its stack from onCreate to onDestroy, and
 * teardown runs in the reverse order of setup.
 */
package com.my.evolution2.nativelibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.my.mcsocial.MCSGoogleGames;
import com.my.mcsocial.MCSLifecycle;
import com.my.mcsocial.MCSocial;

import ru.pelraro.mrgservice.MRGSRecommendationsModule;
import ru.pelraro.mrgservice.MRGSSettings;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.googlegames.MRGSGoogleGames;
import ru.pelraro.mrgservice.vk.MRGSVK;

/**
 * The game's main activity. The game engine itself is not part of these sources; this activity starts
 * the SDKs that nothing else starts and hands them the activity's lifecycle.
 */
public class Evo2Activity extends Activity {
    private static final String TAG = "EVO2_Evo2Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // MRGS is started before anything else, so MRGService.instance() in onStart finds the
        // service created by MRGService.service().
        startMRGService();
        MCSocial.init(this);
        MCSLifecycle.onCreate(this);
        MCSGoogleGames.instance().attachGameActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to all three consumers whatever its request code, and each one
        // must recognise its own requests.
        MCSLifecycle.onActivityResult(this, requestCode, resultCode, data);
        MRGSGoogleGames.onActivityResult(requestCode, resultCode, data);
        MRGSVK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Detached before MCSLifecycle.onDestroy, which reverses the order that onCreate used.
        MCSGoogleGames.instance().detachGameActivity();
        MCSLifecycle.onDestroy(this);
        super.onDestroy();
    }

    /** Starts MRGS from the settings the app ships and registers its modules. */
    private void startMRGService() {
        MRGSSettings settings = new MRGSSettings();
        settings.readSettingFile(this);
        MRGService.service(this, settings.getAppId(), settings.getSecret(), settings.getOptions(),
                settings.getSdkOptions());
        MRGService.instance().addModule(new MRGSRecommendationsModule());
    }

    @Override
    protected void onStart() {
        super.onStart();
        MRGService.instance().onStart(this);
    }

    @Override
    protected void onStop() {
        MRGService.instance().onStop(this);
        super.onStop();
    }
}
