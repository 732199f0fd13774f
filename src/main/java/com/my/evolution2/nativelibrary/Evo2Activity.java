package com.my.evolution2.nativelibrary;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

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
    }
}
