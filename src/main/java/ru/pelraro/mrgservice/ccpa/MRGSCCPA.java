package ru.pelraro.mrgservice.ccpa;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * CCPA: whether the user is in California, and the user's "do not sell" choice that the ad and analytics SDKs are
 * told.
 */
public abstract class MRGSCCPA {

  /** 0: the app may share the user's data (the default); 1: do not sell or share it. */
  @IntDef({0, 1})
  @Retention(RetentionPolicy.SOURCE)
  public @interface CCPAUserPreference {
  }

  public abstract boolean isUnderCCPA();

  public abstract @CCPAUserPreference int getCCPAUserPreference();

  public abstract void setCCPAUserPreference(@CCPAUserPreference int preference);

  /** Asks the MRGS geo endpoint for the country unless the user is already under CCPA. */
  public abstract void fetchCountyIfNeeded();
}
