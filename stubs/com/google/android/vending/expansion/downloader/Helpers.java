// Stand-in for the APK expansion downloader library's Helpers: the resource look-ups that the launcher uses.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {
    /** The app's bool resource of that name, false when there is none. */
    public static boolean getBoolResourceValue(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "bool", context.getPackageName());
        return id != 0 && context.getResources().getBoolean(id);
    }

    /** The app's string resource of that name. */
    public static String getStringResource(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
