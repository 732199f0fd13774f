/*
 * Applies CCPA choices to AppsFlyer: preventing sets a sharing filter for all partners, and a
 * failure is logged rather than thrown. Since allowShareData does nothing, this class makes no
 * call to undo an earlier filter when sharing is allowed again.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;

class AppsFlyerPrivacy extends BasePrivacy {

  private static final String LIBRARY_CLASS = "com.appsflyer.AppsFlyerLib";

  AppsFlyerPrivacy(@NonNull Activity activity) {
    super(activity);
  }

  @Override
  public void allowShareData() {
    // no opt-in call is made for AppsFlyer
  }

  @Override
  public void preventShareData() {
    try {
      AppsFlyerLib.getInstance().setSharingFilterForAllPartners();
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
