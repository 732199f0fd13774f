/*
 * Records the CCPA choice in IronSource metadata under the key do_not_sell, writing the string
 * "false" to allow sharing and "true" to prevent it. Each call is wrapped so that a failure is
 * logged through BasePrivacy and never reaches the caller.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.ironsource.mediationsdk.IronSource;

class IronSourcePrivacy extends BasePrivacy {

  private static final String LIBRARY_CLASS = "com.ironsource.mediationsdk.IronSource";
  private static final String DO_NOT_SELL = "do_not_sell";

  IronSourcePrivacy(@NonNull Activity activity) {
    super(activity);
  }

  @Override
  public void allowShareData() {
    try {
      IronSource.setMetaData(DO_NOT_SELL, "false");
      logSuccessCall(true);
    } catch (Throwable e) {
      logFailedCall(true, e);
    }
  }

  @Override
  public void preventShareData() {
    try {
      IronSource.setMetaData(DO_NOT_SELL, "true");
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
