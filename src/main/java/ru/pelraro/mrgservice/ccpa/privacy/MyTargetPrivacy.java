/*
 * Sets CCPA user consent in the myTarget SDK, true to allow sharing and false to prevent it. The
 * SDK class is written with its full package name because this adapter's own class is also named
 * MyTargetPrivacy and would otherwise shadow it.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

class MyTargetPrivacy extends BasePrivacy {

  private static final String LIBRARY_CLASS = "com.my.target.common.MyTargetPrivacy";

  MyTargetPrivacy(@NonNull Activity activity) {
    super(activity);
  }

  @Override
  public void allowShareData() {
    try {
      com.my.target.common.MyTargetPrivacy.setCcpaUserConsent(true);
      logSuccessCall(true);
    } catch (Throwable e) {
      logFailedCall(true, e);
    }
  }

  @Override
  public void preventShareData() {
    try {
      com.my.target.common.MyTargetPrivacy.setCcpaUserConsent(false);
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
