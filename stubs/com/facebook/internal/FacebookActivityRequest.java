// Stand-in for the Facebook Android SDK (com.facebook): a login or dialog step, started for result on the activity
// (the Facebook app's part, which a test plays by handing back the result intent). RESULT_OK with "error_message" is an
// error, RESULT_OK with data the answer, anything else a cancel.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public abstract class FacebookActivityRequest<RESULT> {
    private final int mRequestCode;
    private final String mAction;

    protected FacebookActivityRequest(int requestCode, String action) {
        mRequestCode = requestCode;
        mAction = action;
    }

    protected abstract RESULT parseResult(Bundle data);

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(mRequestCode, new CallbackManagerImpl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                Bundle extras = data == null ? null : data.getExtras();
                if (resultCode != Activity.RESULT_OK || extras == null) {
                    callback.onCancel();
                } else if (extras.getString("error_message") != null) {
                    callback.onError(new FacebookException(extras.getString("error_message")));
                } else {
                    callback.onSuccess(parseResult(extras));
                }
            }
        });
    }

    public void start(Activity activity, Bundle parameters) {
        activity.startActivityForResult(new Intent(mAction).putExtras(parameters), mRequestCode);
    }
}
