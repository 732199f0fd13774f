/*
 * Reports CCPA consent to Chartboost by building a CCPA object with OPT_IN_SALE or OPT_OUT_SALE
 * and passing it, with the Activity, to Chartboost.addDataUseConsent. Each call is wrapped so that
 * any Throwable is logged through BasePrivacy instead of propagating to the caller.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Privacy.model.CCPA;

class ChartboostPrivacy extends BasePrivacy {

  private static final String LIBRARY_CLASS = "com.chartboost.sdk.Chartboost";

  ChartboostPrivacy(@NonNull Activity activity) {
    super(activity);
  }

  @Override
  public void allowShareData() {
    try {
      CCPA ccpa = new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE);
      Chartboost.addDataUseConsent(activity, ccpa);
      logSuccessCall(true);
    } catch (Throwable e) {
      logFailedCall(true, e);
    }
  }

  @Override
  public void preventShareData() {
    try {
      CCPA ccpa = new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE);
      Chartboost.addDataUseConsent(activity, ccpa);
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
