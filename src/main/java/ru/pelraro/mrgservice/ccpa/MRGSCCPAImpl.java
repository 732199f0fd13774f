/*
 * Connects the stored CCPA state, the country fetcher and the privacy mediator. The user's
 * preference decides whether external SDKs are told to stop or resume sharing data, and the
 * fetched country decides whether the user is marked as under CCPA. The constructor applies the
 * saved preference once, and each setCCPAUserPreference call applies it again after saving it. The
 * fetched country comes back through onCountryChanged on the UI thread.
 */
package ru.pelraro.mrgservice.ccpa;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.ccpa.privacy.PrivacyMediator;
import ru.pelraro.mrgservice.data.Country;

public class MRGSCCPAImpl extends MRGSCCPA implements CountryFetcher.OnCountryChangedListener {

  private static final String CCPA_REQUIRED_COUNTRY = "US";
  private static final String CCPA_REQUIRED_REGION = "CA";

  private final MRGSCCPAState state;
  private final PrivacyMediator mediator;
  private final CountryFetcher countryFetcher;

  public MRGSCCPAImpl(@NonNull Activity activity) {
    state = new MRGSCCPAState(activity);
    mediator = new PrivacyMediator(activity);
    countryFetcher = new CountryFetcher(this);
    updateMediator();
  }

  /**
   * Preference 1 always calls preventShareData and records that SDKs were disabled. Any other
   * value calls allowShareData only if that record is set, then clears it, so with preference 0
   * and no record nothing is sent. The local variable shadows the field, hence this.state.
   */
  private void updateMediator() {
    int state = getCCPAUserPreference();
    if (state == 1) {
      Log.v("MRGSGDPR", "Disabling all external SDKs CCPA settings");
      this.state.setDisabledExternalSDKs(true);
      mediator.preventShareData();
    } else if (this.state.hasDisabledExternalSDKs()) {
      Log.v("MRGSGDPR", "Enabling all external SDKs CCPA settings");
      this.state.setDisabledExternalSDKs(false);
      mediator.allowShareData();
    }
  }

  @Override
  public boolean isUnderCCPA() {
    return state.isUnderCCPA();
  }

  @Override
  public @CCPAUserPreference
  int getCCPAUserPreference() {
    return state.getCCPAPreference();
  }

  @Override
  public void setCCPAUserPreference(@CCPAUserPreference int preference) {
    state.setCCPAPreference(preference);
    updateMediator();
  }

  @Override
  public void fetchCountyIfNeeded() {
    // Once a user is stored as under CCPA the fetch is skipped for good; a stored false lets each
    // call start a fetch, which CountryFetcher ignores while one is already running.
    if (!isUnderCCPA()) {
      countryFetcher.fetchCountry();
    } else {
      Log.v("MRGSGDPR", "Skip fetch a country cause: User already under CCPA");
    }
  }

  @Override
  public void onCountryChanged(@Nullable Country country) {
    // A null country, from failed retries or an unusable response, leaves the stored flag
    // unchanged.
    if (country != null) {
      Log.v("MRGSGDPR", String.format("Received country and region info for CCPA - country: %s, region: %s", country.country, country.region));
      state.setUnderCCPA(isCalifornia(country));
    }
  }

  private boolean isCalifornia(@NonNull Country country) {
    // The comparison ignores case, so country "us" with region "ca" counts; a null field does not
    // match.
    return CCPA_REQUIRED_COUNTRY.equalsIgnoreCase(country.country)
        && CCPA_REQUIRED_REGION.equalsIgnoreCase(country.region);
  }
}
