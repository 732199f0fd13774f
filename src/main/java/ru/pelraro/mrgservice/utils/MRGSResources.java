/*
 * Looks up resource ids of one type by name, in the app's own package.
 */
package ru.pelraro.mrgservice.utils;

import android.content.Context;

/**
 * The app's resources by name; 0 when there is none.
 */
public class MRGSResources {
    public static int getLayoutByName(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getViewIdByName(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableIdByName(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    /**
     * Built on Resources.getIdentifier: getLayoutByName(context, "main") searches layout/main, and
     * an unknown name gives 0.
     */
    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
