/*
 * Connects the app to the Huawei HMS push service. initialize stores the context and turns on
 * automatic token setup, and getToken asks the HMS instance id for a token with that stored
 * context, then logs and returns it.
 */
package ru.pelraro.mrgservice.internal.huawei;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessaging;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.internal.PushMessaging;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HuaweiPushMessaging implements PushMessaging {
    private static final String TAG = "HuaweiPushMessaging";

    /**
     * Set only by initialize and read by getToken, so initialize must be called first.
     */
    @NonNull
    private Context context;

    @Override
    public void initialize(@NonNull Context context) {
        MRGSLog.function();

        this.context = context;

        HmsMessaging instance = HmsMessaging.getInstance(context);
        // Lets the HMS push service set itself up and obtain a token on its own, without an
        // explicit call.
        instance.setAutoInitEnabled(true);
    }

    @Override
    @Nullable
    public String getToken() {
        String token = HmsInstanceId.getInstance(context).getToken();

        MRGSLog.vp(TAG + " getToken(), " + token);

        return token;
    }
}
