/*
 * Connects the app to Firebase for push messaging: initialize sets up the default Firebase app
 * from the given context, and getToken reads the current instance token from Firebase, logs it and
 * returns it, which may be null.
 */
package ru.pelraro.mrgservice.internal.google;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.PushMessaging;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GooglePushMessaging implements PushMessaging {
    private static final String TAG = "GooglePushMessaging";

    @Override
    public void initialize(@NonNull Context context) {
        MRGSLog.function();

        FirebaseApp.initializeApp(context);
    }

    @Nullable
    @Override
    public String getToken() {
        // FirebaseInstanceId.getInstance() looks up the default Firebase app, so initialize has to
        // run before this.
        String token = FirebaseInstanceId.getInstance().getToken();

        MRGSLog.vp(TAG + " getToken(), " + token);

        return token;
    }
}
