/*
 * Fans one CCPA choice out to a fixed list of eleven SDK wrappers, each built with the activity. A
 * wrapper whose SDK is not in the app is skipped rather than called.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

/**
 * Passes the user's CCPA choice on to each ad and analytics SDK that the app holds.
 */
public class PrivacyMediator {

  private final List<PrivacyLibrary> libraries;

  public PrivacyMediator(@NonNull Activity activity) {
    // Arrays.asList gives a fixed-size list, so no wrapper can be added later; this order is the
    // order in which the SDKs are told.
    libraries = Arrays.<PrivacyLibrary>asList(new AdMobilePrivacy(activity), new AppLovinPrivacy(activity),
      new AppsFlyerPrivacy(activity), new ChartboostPrivacy(activity), new FacebookPrivacy(activity),
      new FirebaseAnalyticsPrivacy(activity), new FlurryPrivacy(activity), new FyberPrivacy(activity),
      new IronSourcePrivacy(activity), new MintegralPrivacy(activity), new MyTargetPrivacy(activity));
  }

  public void allowShareData() {
    for (PrivacyLibrary library : libraries) {
      // Presence is asked on every call rather than once, so each wrapper decides it itself.
      if (library.isLibraryExists()) {
        library.allowShareData();
      }
    }
  }

  public void preventShareData() {
    for (PrivacyLibrary library : libraries) {
      if (library.isLibraryExists()) {
        library.preventShareData();
      }
    }
  }
}
