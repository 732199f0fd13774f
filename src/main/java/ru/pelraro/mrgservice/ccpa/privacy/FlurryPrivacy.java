/*
 * Forwards the choice to FlurryAgent.setDataSaleOptOut, where false means sharing is allowed and
 * true means it is prevented; any Throwable is logged through BasePrivacy rather than thrown.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.flurry.android.FlurryAgent;

class FlurryPrivacy extends BasePrivacy {

  private static final String LIBRARY_CLASS = "com.flurry.android.FlurryAgent";

  FlurryPrivacy(@NonNull Activity activity) {
    super(activity);
  }

  @Override
  public void allowShareData() {
    try {
      FlurryAgent.setDataSaleOptOut(false);
      logSuccessCall(true);
    } catch (Throwable e) {
      logFailedCall(true, e);
    }
  }

  @Override
  public void preventShareData() {
    try {
      FlurryAgent.setDataSaleOptOut(true);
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
