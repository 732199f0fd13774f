/*
 * Builds a day-scoped signature: the MD5 of the authorization type, project id, user id and secret
 * followed by the current UTC date as eight ddMMyyyy digits. Using UTC for both the formatter and
 * the calendar makes the value change at UTC midnight whatever the device time zone.
 */
package ru.pelraro.mrgservice.support.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.pelraro.mrgservice.MRGS;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DigestUtils {

    @NonNull
    public static String getSignature(String authorizationType, String projectId, String userId, String secret) {
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String digest = authorizationType + projectId + userId + secret + sdf.format(calendar.getTime());
        return MRGS.md5(digest);
    }

}
