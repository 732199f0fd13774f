package com.my.evolution2.nativelibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.my.mcsocial.MCSLifecycle;
import com.my.mcsocial.MCSocial;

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
        MCSocial.init(this);
        MCSLifecycle.onCreate(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MCSLifecycle.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        MCSLifecycle.onDestroy(this);
        super.onDestroy();
    }
}
