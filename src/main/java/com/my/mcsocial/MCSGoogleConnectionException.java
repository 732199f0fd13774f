/*
 * Wraps a Play services ConnectionResult as an MCSocialException whose code is the result's error
 * code, and tells whether the failure lies with Play services itself.
 */
package com.my.mcsocial;

import com.google.android.gms.common.ConnectionResult;

/**
 * Google specific connection exception
 *
 *
 * */
public class MCSGoogleConnectionException extends MCSocialException {

    private ConnectionResult mResult;

    MCSGoogleConnectionException(ConnectionResult result) {
        super(result.getErrorCode(), result.toString());
        mResult = result;
    }

    public boolean isServiceProblem() {
        int error = mResult.getErrorCode();
        // Missing, outdated or disabled services count; other codes, such as sign-in errors, do
        // not.
        return error == ConnectionResult.SERVICE_MISSING ||
               error == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
               error == ConnectionResult.SERVICE_DISABLED;
    }

    ConnectionResult connectionResult() {
        return mResult;
    }
}
