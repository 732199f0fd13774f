/*
 * Passes the shared OPT_IN or OPT_OUT privacy string from BasePrivacy to
 * InneractiveAdManager.setUSPrivacyString. Presence is checked against the class named in
 * LIBRARY_CLASS, and failures are logged, not thrown.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;

class FyberPrivacy extends BasePrivacy {

  private static final String LIBRARY_CLASS = "com.fyber.fairbid.user.UserInfo";

  FyberPrivacy(@NonNull Activity activity) {
    super(activity);
  }

  @Override
  public void allowShareData() {
    try {
      InneractiveAdManager.setUSPrivacyString(OPT_IN);
      logSuccessCall(true);
    } catch (Throwable e) {
      logFailedCall(true, e);
    }
  }

  @Override
  public void preventShareData() {
    try {
      InneractiveAdManager.setUSPrivacyString(OPT_OUT);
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
