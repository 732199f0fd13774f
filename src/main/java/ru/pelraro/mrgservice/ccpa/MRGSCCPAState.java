/*
 * Persists three CCPA values in the preferences file named by PREF_NAME, obtained through
 * MRGService.getSharedPreferences on every read and write rather than cached here. Getters return
 * the defaults false, 0 and false until a value is written. Writes use apply, so they are visible
 * in memory at once and saved to disk in the background.
 */
package ru.pelraro.mrgservice.ccpa;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGService;

class MRGSCCPAState {

  private static final String PREF_NAME = "mrgsccpa";

  private static final String UNDER_CCPA_KEY = "is_under_ccpa";
  private static final String CCPA_USER_PREFERENCE_KEY = "ccpa_user_preference";
  private static final String HAS_DISABLE_EXTERNAL_SDK_KEY = "has_disabled_external_sdks";

  private static final boolean UNDER_CCPA_DEFAULT = false;
  private static final int CCPA_USER_PREFERENCE_DEFAULT = 0;
  private static final boolean HAS_DISABLE_EXTERNAL_SDK_DEFAULT = false;

  @NonNull
  private Context context;

  MRGSCCPAState(@NonNull Context context) {
    this.context = context;
  }

  private SharedPreferences pref() {
    return MRGService.getSharedPreferences(context, PREF_NAME);
  }

  boolean isUnderCCPA() {
    return pref().getBoolean(UNDER_CCPA_KEY, UNDER_CCPA_DEFAULT);
  }

  void setUnderCCPA(boolean isUnderCCPA) {
    pref().edit().putBoolean(UNDER_CCPA_KEY, isUnderCCPA).apply();
  }

  int getCCPAPreference() {
    return pref().getInt(CCPA_USER_PREFERENCE_KEY, CCPA_USER_PREFERENCE_DEFAULT);
  }

  void setCCPAPreference(int value) {
    pref().edit().putInt(CCPA_USER_PREFERENCE_KEY, correctPreference(value)).apply();
  }

  boolean hasDisabledExternalSDKs() {
    return pref().getBoolean(HAS_DISABLE_EXTERNAL_SDK_KEY, HAS_DISABLE_EXTERNAL_SDK_DEFAULT);
  }

  void setDisabledExternalSDKs(boolean isDisabled) {
    pref().edit().putBoolean(HAS_DISABLE_EXTERNAL_SDK_KEY, isDisabled).apply();
  }

  /**
   * Only 0 and 1 are stored as given; for example 2 or -1 is saved as 0. getCCPAPreference does
   * not check again, so it returns whatever the file holds.
   */
  private int correctPreference(int value) {
    switch (value) {
      case 0:
      case 1:
        return value;
      default:
        // unknown values fall back to the default
        return CCPA_USER_PREFERENCE_DEFAULT;
    }
  }
}
