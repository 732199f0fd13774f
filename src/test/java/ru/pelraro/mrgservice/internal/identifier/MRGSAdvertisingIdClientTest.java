/*
 * Checks that the "billing" option given to MRGService.service chooses the advertising id source,
 * Google or Huawei, and that MRGSDevice reports the id that source gave. Each source is given a
 * fixed Info before start, and tearDown clears both so that later tests see neither.
 */
package ru.pelraro.mrgservice.internal.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGService;

@RunWith(RobolectricTestRunner.class)
public class MRGSAdvertisingIdClientTest {
    @After
    public void tearDown() {
        com.google.android.gms.ads.identifier.AdvertisingIdClient.setAdvertisingIdInfo(null);
        com.huawei.hms.ads.identifier.AdvertisingIdClient.setAdvertisingIdInfo(null);
    }

    private static void start(String billing, String expectedId) throws InterruptedException {
        Bundle options = new Bundle();
        // The host is a loopback address, so start-up network calls go nowhere, while the id
        // lookup still runs.
        options.putString("host", "http://127.0.0.1:9/");
        options.putString("billing", billing);
        MRGService.service(RuntimeEnvironment.getApplication(), "app", "secret", options, new Bundle());
        // The id is set in the background; polling 300 times at 10 ms waits about three seconds
        // before the asserts decide.
        for (int i = 0; i < 300 && !expectedId.equals(MRGSDevice.instance().getAdvertisingId()); i++) {
            Thread.sleep(10);
        }
        assertTrue(MRGSDevice.instance().isAdvertisingIdSet());
        assertEquals(expectedId, MRGSDevice.instance().getAdvertisingId());
    }

    @Test
    public void billingOptionPicksTheIdServiceAndTheDeviceReportsTheId() throws Exception {
        com.google.android.gms.ads.identifier.AdvertisingIdClient.setAdvertisingIdInfo(
                new com.google.android.gms.ads.identifier.AdvertisingIdClient.Info("google-id", false));
        com.huawei.hms.ads.identifier.AdvertisingIdClient.setAdvertisingIdInfo(
                new com.huawei.hms.ads.identifier.AdvertisingIdClient.Info("huawei-id", true));

        start("google", "google-id");
        // Starting again with "huawei" must replace the Google id set by the previous start.
        start("huawei", "huawei-id");
        // Only the Huawei Info has limit tracking on, so this shows the client now reads from the
        // Huawei source.
        assertTrue(MRGSAdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication())
                .isLimitAdTrackingEnabled());
    }
}
