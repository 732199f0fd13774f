/*
 * Shared base for the per-SDK privacy adapters. It keeps the Activity they pass to their SDKs,
 * holds the two privacy strings some of them send, detects whether an SDK is present by the class
 * name each subclass returns, and formats verbose log lines under the MRGSGDPR tag. Subclasses
 * supply allowShareData, preventShareData and getLibraryName.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSReflection;

abstract class BasePrivacy implements PrivacyLibrary {

  protected static final String OPT_IN = "1YN-";
  protected static final String OPT_OUT = "1YY-";

  @NonNull
  protected Activity activity;

  BasePrivacy(@NonNull Activity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean isLibraryExists() {
    return MRGSReflection.isClassExists(getLibraryName());
  }

  @NonNull
  abstract String getLibraryName();

  /**
   * isAllow picks the Enabled or Disabled label; for example, a successful prevent logs "<OK>
   * Disabled CCPA sharing for SDK - " followed by the class name.
   */
  protected void logSuccessCall(boolean isAllow) {
    String format = "<OK> %s CCPA sharing for SDK - %s";
    String message = String.format(format, isAllow ? "Enabled": "Disabled", getLibraryName());
    Log.v("MRGSGDPR", message);
  }

  protected void logFailedCall(boolean isAllow, @NonNull Throwable e) {
    String format = "<ERROR> Failed to %s CCPA sharing for SDK - %s cause: \n %s";
    String message = String.format(format, isAllow ? "Enabled": "Disabled", getLibraryName(), e.getMessage());
    Log.v("MRGSGDPR", message);
  }
}
