package ru.pelraro.mrgservice.ccpa.privacy;

/**
 * An ad or analytics SDK that can be told whether it may share the user's data.
 */
interface PrivacyLibrary {

  boolean isLibraryExists();

  void allowShareData();

  void preventShareData();
}
