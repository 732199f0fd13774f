// Stand-in for Google Play services (com.google.android.gms.common): the screen that fixes a Play services problem.
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class GooglePlayServicesUtil {
    public static final String ACTION_RESOLVE = "com.google.android.gms.stand_in.RESOLVE_ERROR";

    public static PendingIntent getErrorPendingIntent(int errorCode, Context context, int requestCode) {
        Intent intent = new Intent(ACTION_RESOLVE).putExtra("errorCode", errorCode);
        return PendingIntent.getActivity(context, requestCode, intent, 0);
    }
}
