/*
 * Looks up the device's country from the geo host of MRGService on a background thread and hands
 * the result to one listener on the UI thread. The public fetchCountry() starts one run, guarded
 * by the isRunning flag. The private fetchCountry(retryDelay, iteration) makes the request and
 * calls itself again after any failure, and parseResponse turns a non-empty JSON body into a
 * Country. A null result, whether from an empty or unparsable body or from used-up retries, is
 * still delivered to the listener.
 */
package ru.pelraro.mrgservice.ccpa;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.data.Country;

class CountryFetcher {

  private static final String TAG = "CountryFetcher";

  /**
   * Counts retries after the first attempt, so up to four requests are made, for iterations 0
   * through 3.
   */
  private static final int MAX_TRIES = 3;
  private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(5);

  /**
   * Set before the background task is queued and cleared only after the result has been posted, so
   * calls made in between are ignored rather than starting a parallel fetch.
   */
  private volatile boolean isRunning = false;

  @Nullable
  private OnCountryChangedListener listener;

  CountryFetcher(@Nullable OnCountryChangedListener listener) {
    this.listener = listener;
  }

  interface OnCountryChangedListener {

    void onCountryChanged(@Nullable Country country);
  }

  public void fetchCountry() {
    if (!isRunning) {
      isRunning = true;
      MRGSLog.vp(TAG + " fetch country");
      MRGSThreadUtil.invokeInBackground(new Runnable() {
        @Override
        public void run() {
          Country country = fetchCountry(RETRY_DELAY, 0);
          notifyListener(country);
          isRunning = false;
        }
      });
    }
  }

  @Nullable
  private Country fetchCountry(long retryDelay, int iteration) {
    Country country = null;

    try {
      // The wait grows with the iteration: 0 ms before the first try, then 5000, 10000 and 15000
      // ms, about 30 s of waiting in the worst case.
      Thread.sleep(iteration * retryDelay);
      // Checked after the sleep, so each retry tests reachability again; an unreachable network
      // throws and counts as a failed attempt.
      checkNetworkAccessible();

      final MRGSRestClient client = new MRGSRestClient(MRGService.getMRGSHost().getGEO());
      // The 5000 ms connect and socket timeouts limit each single attempt, separately from the
      // retry delay.
      client.setConnectionTimeout(5000);
      client.setSocketTimeout(5000);
      client.Execute(MRGSRestClient.RequestMethod.GET);

      if (client.getResponseCode() != 200) {
        int status = client.getResponseCode();
        String reason = client.getErrorMessage();
        String message = "status code: " + status + " reason phrase: " + reason;

        throw new IOException(message);
      }

      country = parseResponse(client.getResponse());

    } catch (Throwable e) {
      // Any failure lands here, including the IOException for a non-200 status or no network, an
      // interrupted sleep and exceptions thrown while parsing; a null from parseResponse is not a
      // failure and is returned without a retry.
      MRGSLog.error(TAG + " cannot fetch country cause: " + e.getMessage(), e);
      if (iteration < MAX_TRIES) {
        MRGSLog.vp(TAG + " retry fetch country.");
        // The pre-increment passes the next iteration number, and the retry's result, possibly
        // null, becomes this call's result.
        country = fetchCountry(retryDelay, ++iteration);
      }
    }

    return country;
  }

  @Nullable
  private Country parseResponse(@Nullable String response) {
    // A null or empty body yields null, which the listener still receives.
    if (TextUtils.isEmpty(response)) {
      MRGSLog.vp(TAG + " Cannot fetch country cause: The response is empty.");
      return null;
    }

    MRGSMap json = MRGSJson.mapWithString(response);
    if (json == null) {
      MRGSLog.vp(TAG + " Cannot convert response: " + response);
      return null;
    }

    Country country = Country.fromMap(json);
    MRGSLog.vp(TAG + " fetching country result: " + country.toString());

    return country;
  }

  private void notifyListener(@Nullable final Country country) {
    // The listener runs on the UI thread, while isRunning is cleared on the background thread
    // right after this post.
    MRGSThreadUtil.invokeInUiThread(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onCountryChanged(country);
        }
      }
    });
  }

  private void checkNetworkAccessible() throws IOException {
    // 0 means the network is not reachable
    if (MRGSDevice.instance().getReachability() == 0) {
      throw new IOException(TAG + " The network is not accessible.");
    }
  }
}
