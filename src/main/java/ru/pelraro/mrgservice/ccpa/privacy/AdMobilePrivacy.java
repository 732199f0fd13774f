/*
 * Sets the CCPA sharing choice by writing OPT_IN or OPT_OUT under the key IABUSPrivacy_String in
 * the app's default shared preferences, without calling the ads library whose AdRequest class name
 * marks its presence. Each write is wrapped so that a failure is logged through BasePrivacy
 * instead of thrown.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

class AdMobilePrivacy extends BasePrivacy {

  private static final String LIBRARY_CLASS = "com.google.android.gms.ads.AdRequest";

  AdMobilePrivacy(@NonNull Activity activity) {
    super(activity);
  }

  @Override
  public void allowShareData() {
    try {
      PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABUSPrivacy_String", OPT_IN).apply();
      logSuccessCall(true);
    } catch (Throwable e) {
      logFailedCall(true, e);
    }
  }

  @Override
  public void preventShareData() {
    try {
      PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABUSPrivacy_String", OPT_OUT).apply();
      logSuccessCall(false);
    } catch (Throwable e) {
      logFailedCall(false, e);
    }
  }

  @NonNull
  @Override
  String getLibraryName() {
    return LIBRARY_CLASS;
  }
}
