/*
 * Switches the Facebook SDK's data processing options: allowing passes an empty option list, and
 * preventing passes the single option "LDU" with the two numeric arguments 1 and 1000 as given.
 * Failures are logged through BasePrivacy instead of thrown.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.facebook.FacebookSdk;

class FacebookPrivacy extends BasePrivacy {

  private static final String LIBRARY_CLASS = "com.facebook.FacebookSdk";

  FacebookPrivacy(@NonNull Activity activity) {
    super(activity);
  }

  @Override
  public void allowShareData() {
    try {
      FacebookSdk.setDataProcessingOptions(new String[] {});
      logSuccessCall(true);
    } catch (Throwable e) {
      logFailedCall(true, e);
    }
  }

  @Override
  public void preventShareData() {
    try {
      FacebookSdk.setDataProcessingOptions(new String[] { "LDU" }, 1, 1000);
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
