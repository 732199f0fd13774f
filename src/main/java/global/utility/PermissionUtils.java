package global.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {
    private static final String PREFERENCES = "PermissionUtils";

    /** True when the permission was denied before and the system will no longer ask for it. */
    public static boolean neverAskAgainSelected(Activity activity, String permission) {
        boolean prevShouldShowStatus = getPreferences(activity).getBoolean(permission, false);
        boolean currShouldShowStatus = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        return prevShouldShowStatus != currShouldShowStatus;
    }

    /** Records that the permission has been denied. */
    public static void setShouldShowStatus(Context context, String permission) {
        getPreferences(context).edit().putBoolean(permission, true).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
