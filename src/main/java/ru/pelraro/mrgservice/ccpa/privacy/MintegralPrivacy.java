/*
 * Gets the SDK instance from MIntegralSDKFactory on each call and sets its do-not-track status,
 * false to allow sharing and true to prevent it. Because the instance is fetched inside the try, a
 * failure there is logged through BasePrivacy just like a failure of the setter.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;

class MintegralPrivacy extends BasePrivacy {

  private static final String LIBRARY_CLASS = "com.mintegral.msdk.MIntegralSDK";

  MintegralPrivacy(@NonNull Activity activity) {
    super(activity);
  }

  @Override
  public void allowShareData() {
    try {
      MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
      sdk.setDoNotTrackStatus(false);
      logSuccessCall(true);
    } catch (Throwable e) {
      logFailedCall(true, e);
    }
  }

  @Override
  public void preventShareData() {
    try {
      MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
      sdk.setDoNotTrackStatus(true);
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
