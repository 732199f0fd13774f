/*
 * Maps allow and prevent onto AppLovinPrivacySettings.setDoNotSell, passing false to allow sharing
 * and true to prevent it. Any Throwable from the call is logged through BasePrivacy rather than
 * rethrown, and getLibraryName supplies the class name used to check that the SDK is present.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.applovin.sdk.AppLovinPrivacySettings;

class AppLovinPrivacy extends BasePrivacy {

  private static final String LIBRARY_CLASS = "com.applovin.sdk.AppLovinPrivacySettings";

  AppLovinPrivacy(@NonNull Activity activity) {
    super(activity);
  }

  @Override
  public void allowShareData() {
    try {
      AppLovinPrivacySettings.setDoNotSell(false, activity);
      logSuccessCall(true);
    } catch (Throwable e) {
      logFailedCall(true, e);
    }
  }

  @Override
  public void preventShareData() {
    try {
      AppLovinPrivacySettings.setDoNotSell(true, activity);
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
