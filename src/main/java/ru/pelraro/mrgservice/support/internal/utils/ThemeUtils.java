/*
 * Maps the app's current night-mode configuration to a support widget theme.
 */
package ru.pelraro.mrgservice.support.internal.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSMyComSupport;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ThemeUtils {

    public static MRGSMyComSupport.WidgetTheme getCurrentOsTheme(@NonNull Context context) {
        // Masking uiMode keeps only the night bits, dropping the UI type bits that share the
        // field.
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        boolean isDarkTheme;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                isDarkTheme = true;
                break;
            // Only an explicit night-yes setting counts as dark; night-no and undefined both give
            // LIGHT.
            default:
                isDarkTheme = false;
        }

        return isDarkTheme ? MRGSMyComSupport.WidgetTheme.DARK : MRGSMyComSupport.WidgetTheme.LIGHT;
    }
}
