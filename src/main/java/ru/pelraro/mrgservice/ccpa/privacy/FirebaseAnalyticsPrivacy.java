/*
 * Sets the allow_personalized_ads user property on FirebaseAnalytics to "true" or "false".
 * Allowing also turns analytics collection on, while preventing only changes the property and
 * leaves the collection setting as it was. Both calls are wrapped so that any Throwable is logged
 * through BasePrivacy.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseAnalyticsPrivacy extends BasePrivacy {

  private static final String LIBRARY_CLASS = "com.google.firebase.analytics.FirebaseAnalytics";

  FirebaseAnalyticsPrivacy(@NonNull Activity activity) {
    super(activity);
  }

  @Override
  public void allowShareData() {
    try {
      FirebaseAnalytics.getInstance(activity).setUserProperty("allow_personalized_ads", "true");
      FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(true);
      logSuccessCall(true);
    } catch (Throwable e) {
      logFailedCall(true, e);
    }
  }

  @Override
  public void preventShareData() {
    try {
      FirebaseAnalytics.getInstance(activity).setUserProperty("allow_personalized_ads", "false");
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
